/*
 * Runs one debug switch chosen by config's "check" value. It can enable Bluetooth when isBLEOK
 * reports nonzero, open the system location settings when location is off, run the Bluetooth
 * permission check, or flip the app's BLE setting and persist it. Every path, including an
 * unmatched value, ends by sending result 0 on the slot.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.provider.Settings;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

/**
 * 蓝牙调试项
 */
public class ActionBleDebug implements IAction {
	protected TreeNode		_cfg;
	protected int			_vid;
	protected int			_slot;

	@Override
	public String type() {
		return "fldmake";
	}
	
	@Override
	public int execute(TreeNode root, TreeNode config, TreeNode data, int slot, int tag) {
		String check = config.get("check");

		_cfg = config;
		if (check.equals("blepower"))//蓝牙电源
		{
			if (BluetoothControl.isBLEOK(MyApplication.getInstance()) != 0)
			{
				BluetoothControl.enableBLE(MyApplication.getInstance());
			}
		}
		else if (check.equals("gpspower"))//GPS电源
		{
			if (!Utils.isLocationEnabled())
			{
				Intent			locIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

				// The resolveActivity check skips the launch when no app handles location
				// settings. 769 is the request code returned to _mainAct.
				if (locIntent.resolveActivity(MainActivity._mainAct.getPackageManager()) != null)
					MainActivity._mainAct.startActivityForResult(locIntent, 769);
			}
		}
		else if (check.equals("authgps"))
		{
			Utils.canBle(true);
		}
		else if (check.equals("blesw"))//APP蓝牙通信开关
		{
			// "1" becomes "0"; any other stored value becomes "1". The change is then flagged for
			// saving and written through saveLogin.
			DataHelper.setcfg("config.setting.btble", DataHelper.getcfg("config.setting.btble").equals("1") ? "0" : "1");
			UtilsVar.setAppSave("1");
			UtilsField.saveLogin();
		}

		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode root, TreeNode config) {
	}
}
