/*
 * Builds a page from JSON. The Intent's widget extra names an asset file, main.json by default,
 * whose view and menu nodes build turns into layouts through a creator chosen by type. The menu
 * layout lies hidden over the page, and openMenu and closeMenu toggle it. _top follows the most
 * recently created or resumed page, which other helpers use as the Activity for dialogs and
 * permission requests.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * 配置驱动的页面: Intent的 widget 指定 assets 中的配置, parms 为页面参数
 */
public class ConfigActivity extends Activity {
	public static ConfigActivity	_mainAct;
	/**
	 * Updated in onCreate and onResume, and never reset in this class.
	 */
	private static ConfigActivity	_top;
	public TreeNode					_parms;
	public TreeNode					_widget;
	private MyRelativeLayout		_menu;

	public static Activity topActivity() {
		return _top;
	}

	public String getParms(String key) {
		return _parms.get(key);
	}

	public int getParmsInt(String key) {
		return _parms.getInt(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_top = this;
		String parms = getIntent().getStringExtra("parms");
		String widget = getIntent().getStringExtra("widget");
		// Missing parms become an empty object, so getParms returns "" rather than failing.
		_parms = new TreeNode(parms == null ? "{}" : parms);
		_widget = new TreeNode(Utils.readAsset((widget == null ? "main" : widget) + ".json"));
		MyRelativeLayout layout = build(_widget.node("view"));
		setContentView(layout);
		_menu = build(_widget.node("menu"));
		_menu.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
		_menu.setVisibility(View.GONE);
		// Added last, so the menu covers the whole page when visible.
		layout.addView(_menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 按配置节点生成控件到新布局; 布局尺寸变化时重排
	 */
	private MyRelativeLayout build(TreeNode node) {
		MyRelativeLayout layout = new MyRelativeLayout(this);
		layout._ctrl = this;
		final IViewCreator root = ViewHelper.newViewCreator(node.get("type"), _widget);
		// For an unknown type the layout stays empty and no view number is used.
		if (root == null) return layout;
		int vid = ViewHelper.getViewId();
		ViewHelper.getViewList(vid).add(root);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The creator starts with the full screen in pixels as its area and the display density as
		// its scale.
		root.create(vid, layout, node, new Rect(0, 0, dm.widthPixels, dm.heightPixels), dm.density);
		layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a real size change updates _prect and calls onResize. The call is posted,
				// so it runs after the current layout pass.
				if (root._prect.width() == r - l && root._prect.height() == b - t) return;
				root._prect.set(0, 0, r - l, b - t);
				v.post(new Runnable() {
					@Override
					public void run() {
						root.onResize();
					}
				});
			}
		});
		return layout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		_top = this;
	}

	public void openMenu() {
		_menu.setVisibility(View.VISIBLE);
	}

	public void closeMenu() {
		_menu.setVisibility(View.GONE);
	}
}
