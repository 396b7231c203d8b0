/*
 * Layout that keeps its owning ConfigActivity and a title. trans returns that page's parameters to
 * creators, so _ctrl must be set before a creator is created on it.
 */
package com.mivenex.View;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class MyRelativeLayout extends RelativeLayout {
	public int				_iw, _ih;
	public float			_vw, _vh;
	public ConfigActivity	_ctrl;
	private String			_title = "";

	public MyRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * 从本视图发起的动作所带的参数
	 */
	public TreeNode trans() {
		return _ctrl._parms;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String title() {
		return _title;
	}
}
