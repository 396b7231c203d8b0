/*
 * Keeps at most one indeterminate progress dialog on the top page; showWaiting first dismisses any
 * earlier one.
 */
package com.mivenex.export;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.mivenex.Controller.ConfigActivity;

/**
 * 等待框
 */
public class UtilsDialog {
	private static Dialog _waiting;

	public static void showWaiting() {
		hideWaiting();
		_waiting = ProgressDialog.show(ConfigActivity.topActivity(), null, null, true);
	}

	public static void hideWaiting() {
		if (_waiting != null && _waiting.isShowing())
			_waiting.dismiss();
		_waiting = null;
	}
}
