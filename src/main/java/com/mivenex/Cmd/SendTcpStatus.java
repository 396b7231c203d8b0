/*
 * Hands a device status node to every registered view creator through ViewHelper.updateField.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class SendTcpStatus {
	/**
	 * 设备新状态交给界面
	 */
	public static void onStatusBt(TreeNode status) {
		ViewHelper.updateField(status);
	}
}
