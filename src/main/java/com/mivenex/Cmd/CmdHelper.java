/*
 * Runs view actions and routes their replies. slot registers a one-shot callback under a fresh
 * number, and sendMessage removes it and delivers a Message, so each slot answers at most once.
 * viewAction takes one of two paths. An action with a trcd key becomes a CmdRequest sent over
 * Bluetooth behind a waiting dialog. Any other action is loaded as an Action<cmd> class and run
 * locally. Both paths end with the reply data pushed to every creator of the view.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

import java.util.HashMap;

/**
 * 动作执行与应答
 */
public class CmdHelper {
	/**
	 * Callbacks awaiting a reply, keyed by slot and guarded by the class lock.
	 */
	private static final HashMap<Integer, Handler.Callback> _slots = new HashMap<>();
	private static int _next = 0;

	/**
	 * The pre-increment makes slots start at 1, so slot 0 is never issued.
	 */
	public static synchronized int slot(Handler.Callback target) {
		_slots.put(++_next, target);
		return _next;
	}

	public static void sendMessage(int slot, int n, TreeNode data) {
		sendMessage(slot, n, data, false);
	}

	/**
	 * 发给句柄的目标并释放句柄; now为真时在当前线程立即处理
	 */
	public static void sendMessage(int slot, int n, TreeNode data, boolean now) {
		Handler.Callback target;
		synchronized (CmdHelper.class) {
			// Removing under the lock makes delivery one-shot: a second send on the same slot
			// finds nothing and returns.
			target = _slots.remove(slot);
		}
		if (target == null) return;
		Message msg = Message.obtain();
		msg.what = n;
		msg.obj = data;
		// When now is true the callback runs on the calling thread before this returns; otherwise
		// the message is queued to the main thread.
		if (now) target.handleMessage(msg);
		else new Handler(Looper.getMainLooper(), target).sendMessage(msg);
	}

	public static void viewAction(final int vid, TreeNode widget, TreeNode action, TreeNode data, TreeNode trans) {
		final boolean device = action.has("trcd");
		IAction act = null;
		if (!device) {
			try {
				// A cmd of "Avatar" loads com.mivenex.Cmd.ActionAvatar. An unknown cmd or a failed
				// instantiation drops the action before any slot is taken.
				act = (IAction) Class.forName("com.mivenex.Cmd.Action" + action.get("cmd")).newInstance();
			} catch (Exception e) {
				return;
			}
		}
		final int slot = slot(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only the device path showed the waiting dialog, so only that path hides it.
				if (device) UtilsDialog.hideWaiting();
				if (msg.obj != null)
					for (IViewCreator c : ViewHelper.getViewList(vid)) c.updateField((TreeNode) msg.obj);
				return true;
			}
		});
		if (device) {
			CmdRequest req = new CmdRequest();
			req._trcd = action.get("trcd");
			req._keys = action;
			req._slot = slot;
			// The reply deadline is five seconds from now, in wall-clock milliseconds.
			req._expire = System.currentTimeMillis() + 5000;
			req._hb = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Wraps the JSON text in a TreeNode and delivers it inline, since this handler
					// already runs on the main looper.
					sendMessage(slot, msg.what, new TreeNode((String) msg.obj), true);
					return true;
				}
			});
			UtilsDialog.showWaiting();
			BluetoothControl.sendCmd(req);
			return;
		}
		IAction.Delegate delegate = act instanceof IAction.Delegate ? (IAction.Delegate) act : null;
		// Without explicit data, the page parameters passed as trans are used.
		if (data == null) data = trans;
		int n = 0;
		// Delegate hooks run as begin, then end or exception, then finish. n stays 0 when execute
		// throws, and finish and act.finish run in both cases.
		if (delegate != null) delegate.beginExecute(0, data);
		try {
			n = act.execute(widget, action, data, slot, 0);
			if (delegate != null) delegate.endExecute(n, data);
		} catch (Exception e) {
			e.printStackTrace();
			if (delegate != null) delegate.exceptinExecute(-1, data);
		}
		if (delegate != null) delegate.finishExecute(n, data);
		act.finish(widget, action);
	}

	/**
	 * 执行控件的 actions.<act>
	 */
	public static void ctrlAction(TreeNode widget, String act, int vid, String parms) {
		// An empty parms string means no data, and trans is null here, so execute then gets null.
		// A missing actions.<act> node yields an empty node, not null.
		viewAction(vid, widget, widget.node("actions." + act), parms.isEmpty() ? null : new TreeNode(parms), null);
	}
}
