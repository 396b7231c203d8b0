/*
 * Main page: after the configured page is built, it opens a BLE connection to the current device
 * when the saved Bluetooth switch is on.
 */
package com.mivenex.Activity;

import android.os.Bundle;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;

/**
 * 主页面
 */
public class MainActivity extends ConfigActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so _mainAct already points here while ConfigActivity.onCreate
		// builds the page's creators.
		_mainAct = this;
		super.onCreate(savedInstanceState);
		// curdev is null when tid has no entry under devs. A missing btble or btmac reads as "".
		// canBle(true) may only start a permission request and return false, in which case no
		// connection is made on this pass.
		TreeNode dev = UtilsField.curdev();
		// APP蓝牙通信开关打开且当前设备有蓝牙地址时连接
		if (DataHelper.getcfg("config.setting.btble").equals("1") && dev != null && !dev.get("btmac").isEmpty()
				&& Utils.canBle(true))
			BluetoothControl.connect(this, dev.get("btmac"));
	}
}
