/*
 * Keeps a static registry from view numbers to lists of IViewCreator, builds creators by
 * reflection from a type name, finds them by id within one view, and pushes TreeNode data to every
 * registered creator.
 */
package com.mivenex.ViewCreator;

import android.util.SparseArray;

import com.mivenex.Utils.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 按视图号管理控件生成器
 */
public class ViewHelper {
	private static final SparseArray<List<IViewCreator>> _views = new SparseArray<>();
	/**
	 * Pre-incremented, so the first view number is 1.
	 */
	private static int _vid = 0;

	public static int getViewId() {
		return ++_vid;
	}

	public static List<IViewCreator> getViewList(int vid) {
		List<IViewCreator> lst = _views.get(vid);
		// Never returns null: a missing list is created and stored.
		return lst != null ? lst : getViewListForce(vid);
	}

	/**
	 * Replaces any existing list for vid with an empty one.
	 */
	public static List<IViewCreator> getViewListForce(int vid) {
		List<IViewCreator> lst = new ArrayList<>();
		_views.put(vid, lst);
		return lst;
	}

	/**
	 * com.mivenex.ViewCreator.Creator + type, 未知类型为null
	 */
	public static IViewCreator newViewCreator(String type, TreeNode widget) {
		try {
			// Type "Edit" loads CreatorEdit; any failure yields null.
			IViewCreator c = (IViewCreator) Class.forName("com.mivenex.ViewCreator.Creator" + type).newInstance();
			c._widget = widget;
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	public static IViewCreator getCreator(int vid, String id) {
		for (IViewCreator c : getViewList(vid))
			if (c._id.equals(id)) return c;
		return null;
	}

	public static void updateField(TreeNode data) {
		for (int i = 0; i < _views.size(); i++)
			for (IViewCreator c : new ArrayList<>(_views.valueAt(i))) c.updateField(data);
	}
}
