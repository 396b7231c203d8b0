/*
 * Accessors over the saved devices. tid holds the current device id and devs.<tid> its record.
 * Updates change existing records in memory only, and saveLogin persists all data.
 */
package com.mivenex.Utils;

import com.mivenex.Data.DataHelper;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;

public class UtilsField {
	public static String tid() {
		return DataHelper.getcfg("tid");
	}

	/**
	 * devs.<tid>, 没有时为null
	 */
	private static TreeNode dev(String tid) {
		TreeNode devs = DataHelper.data().node("devs");
		// has is checked first because node would return a detached empty node for an unknown tid.
		return devs.has(tid) ? devs.node(tid) : null;
	}

	public static TreeNode curdev() {
		return dev(tid());
	}

	public static void saveLogin() {
		DataHelper.save(MyApplication.getInstance());
	}

	public static void updateModules(String tid, TreeNode rows) {
		DataHelper.data().set("devs." + tid + ".modules", rows);
	}

	public static void updateExpire(TreeNode rows) {
		for (String k : rows.enumerator(-1)) {
			TreeNode row = rows.node(k);
			TreeNode dev = dev(row.get("tid"));
			// Merges every field of the row, including tid, into the stored device.
			if (dev != null) dev.copy(row);
		}
	}

	public static void setRetCode(TreeNode node, String code) {
		node.set("retcode", code);
	}

	public static void parseVstStatus(TreeNode status) {
		TreeNode dev = dev(status.get("tid"));
		// Stores the status node itself as lloc, replacing the previous lloc.
		if (dev != null) dev.set("lloc", status);
	}

	public static void updateBtSt() {
		TreeNode dev = curdev();
		if (dev == null) return;
		// Sets the btst flag under lloc, then pushes lloc to every view.
		dev.set("lloc.btst", BluetoothControl.isConnected() ? "1" : "0");
		ViewHelper.updateField(dev.node("lloc"));
	}
}
