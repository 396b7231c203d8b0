/*
 * Looks texts up in lang.json, loaded on first use; a missing key returns itself.
 */
package com.mivenex.Utils;

/**
 * 语言表 (assets/lang.json)
 */
public class Lang {
	private static TreeNode _table;

	public static String get(String key) {
		if (_table == null) _table = new TreeNode(Utils.readAsset("lang.json"));
		String s = _table.get(key);
		return s.isEmpty() ? key : s;
	}
}
