/*
 * Base for widget creators. create records the view number, parent, config, a copy of the area and
 * the page parameters, and returns 0. initSize copies the area into the float size fields.
 * Subclasses handle resizing, labels, field updates and checks.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.ViewGroup;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * 控件生成器基类
 */
public abstract class IViewCreator {
	protected int			_vidx;///< 视图号
	protected TreeNode		_node;///< 配置
	protected TreeNode		_trans;///< 传给动作的参数
	protected TreeNode		_widget;///< 所在控件
	public Rect				_prect;///< 区域
	protected ViewGroup		_parent;
	protected String		_id = "";
	protected float			il, it, iw, ih, w, h;

	public void setId(String id) {
		_id = id;
	}

	public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
		_vidx = vid;
		_parent = parent;
		_node = node;
		// A copy of rect, so later changes to the caller's Rect do not move this area;
		// ConfigActivity updates _prect itself on resize.
		_prect = new Rect(rect);
		_trans = parent.trans();
		return 0;
	}

	protected void initSize() {
		w = _prect.width();
		h = _prect.height();
		il = _prect.left;
		it = _prect.top;
		iw = w;
		ih = h;
	}

	public abstract void onResize();

	public abstract String getLabel();

	public abstract boolean setField(TreeNode variables);

	public abstract boolean updateField(TreeNode data);

	public abstract boolean verify();
}
