/*
 * Keeps all app data in one static TreeNode, read from and written as JSON to the "data" key of
 * private "data" preferences. getcfg and setcfg address it by dotted path, and changes stay in
 * memory until save.
 */
package com.mivenex.Data;

import android.content.Context;

import com.mivenex.Utils.TreeNode;

/**
 * 保存的数据: config.setting.* 设置, tid 当前设备, devs.<tid> 设备, var.* 变量
 */
public class DataHelper {
	private static TreeNode _data = new TreeNode();

	public static TreeNode data() {
		return _data;
	}

	public static String getcfg(String path) {
		return _data.get(path);
	}

	public static void setcfg(String path, String value) {
		_data.set(path, value);
	}

	public static void load(Context context) {
		_data = new TreeNode(context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", "{}"));
	}

	public static void save(Context context) {
		context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("data", _data.toJson()).apply();
	}
}
