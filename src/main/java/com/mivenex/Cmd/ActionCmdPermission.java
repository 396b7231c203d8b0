/*
 * Asks for Bluetooth or location permission depending on config "mode". For "ble", a false
 * canBle(true) returns before any message is sent. Otherwise it enables Bluetooth and sends 0.
 * "gps" and other modes send 0 at once. Of the delegate callbacks, only the exception one acts: it
 * relays its code and data to the stored slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.ble.BluetoothControl;

/**
 * 权限请求
 */
public class ActionCmdPermission implements IAction, IAction.Delegate {
	protected TreeNode		_cfg;
	protected int			_slot;///< 消息句柄

	static Callback.Alert		alertCallback = new Callback.Alert() {
	    @Override
	    public void execute(int id) {
	    }
	};

	@Override
	public String type() {
		return "fldcmp";
	}
	
	@Override
	public int execute(TreeNode root, TreeNode config, TreeNode data, int slot, int tag) {
		String mode = config.get("mode");

		_cfg = config;
		_slot = slot;

		if (mode.equals("ble"))
		{
			// Returns without notifying the slot, so the caller gets no completion message in this
			// case.
			if (!Utils.canBle(true))
				return 0;
			BluetoothControl.enableBLE(MainActivity._mainAct);
		}
		else if (mode.equals("gps"))
			Utils.canLocal(true);

		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode root, TreeNode config) {
	}

	@Override
	public void beginExecute(int n, TreeNode data) {

	}

	@Override
	public void endExecute(int n, TreeNode data) {

	}

	@Override
	public void exceptinExecute(int n, TreeNode data) {
		// Uses the slot saved by execute, so it relays correctly only after execute has run.
		CmdHelper.sendMessage(_slot, n, data);
	}

	@Override
	public void finishExecute(int n, TreeNode data) {

	}
}
