/*
 * An ordered tree of strings built from JSON. Objects become child nodes, arrays become child
 * nodes keyed "0", "1" and so on, and other values become their text, with null as "". Dotted
 * paths such as "devs.t1.expire" walk child nodes. Reads return "" or an empty node instead of
 * failing, and writes create missing nodes along the path. toJson writes the tree back, so arrays
 * return as objects with numeric keys and every scalar as a string.
 */
package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON树: 有序的键值表, 值为文本或子节点
 */
public class TreeNode {
	private final LinkedHashMap<String, Object> _map = new LinkedHashMap<>();

	public TreeNode() {
	}

	public TreeNode(String json) {
		try {
			// Invalid JSON leaves the node empty; the error is only printed.
			fill(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void fill(JSONObject o) {
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			_map.put(k, value(o.opt(k)));
		}
	}

	private static Object value(Object v) {
		if (v instanceof JSONObject) {
			TreeNode n = new TreeNode();
			n.fill((JSONObject) v);
			return n;
		}
		if (v instanceof JSONArray) {
			TreeNode n = new TreeNode();
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++)
				n._map.put(String.valueOf(i), value(a.opt(i)));
			return n;
		}
		// Numbers and booleans are kept as text, so 12 becomes "12", which getInt parses back.
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
	}

	public String toJson() {
		return json().toString();
	}

	private JSONObject json() {
		JSONObject o = new JSONObject();
		try {
			for (Map.Entry<String, Object> e : _map.entrySet())
				o.put(e.getKey(), e.getValue() instanceof TreeNode ? ((TreeNode) e.getValue()).json() : e.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	private Object find(String path) {
		String[] keys = path.split("\\.");
		TreeNode n = this;
		// Every segment except the last must name a child node. A text value midway ends the walk
		// with null, as with "a.b" when a is "x".
		for (int i = 0; i < keys.length - 1; i++) {
			Object o = n._map.get(keys[i]);
			if (!(o instanceof TreeNode)) return null;
			n = (TreeNode) o;
		}
		return n._map.get(keys[keys.length - 1]);
	}

	private void put(String path, Object v) {
		String[] keys = path.split("\\.");
		TreeNode n = this;
		for (int i = 0; i < keys.length - 1; i++) {
			Object o = n._map.get(keys[i]);
			// A missing or text segment is replaced by a new empty node, so set("a.b", v) where a
			// is "x" discards "x".
			if (!(o instanceof TreeNode)) n._map.put(keys[i], o = new TreeNode());
			n = (TreeNode) o;
		}
		n._map.put(keys[keys.length - 1], v);
	}

	public String get(String path) {
		Object o = find(path);
		// A missing key and a child node both read as "".
		return o instanceof String ? (String) o : "";
	}

	public int getInt(String path) {
		try {
			// Blank or non-numeric text yields 0, so a stored 0 cannot be told from a missing
			// value.
			return Integer.parseInt(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public float getFloat(String path) {
		try {
			return Float.parseFloat(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public TreeNode node(String path) {
		Object o = find(path);
		// When nothing is found it returns a new detached node, so writing into it leaves this
		// tree unchanged.
		return o instanceof TreeNode ? (TreeNode) o : new TreeNode();
	}

	public boolean has(String path) {
		// True for both text and node values, including empty text.
		return find(path) != null;
	}

	public void set(String path, String value) {
		// null is stored as "", so get never returns null.
		put(path, value == null ? "" : value);
	}

	public void set(String path, TreeNode value) {
		put(path, value);
	}

	public void clear() {
		_map.clear();
	}

	/**
	 * 深拷贝src的子项并合并到本节点
	 */
	public void copy(TreeNode src) {
		// Child nodes are copied recursively and strings shared. Keys already present are
		// overwritten and the rest kept.
		for (Map.Entry<String, Object> e : src._map.entrySet()) {
			Object v = e.getValue();
			if (v instanceof TreeNode) {
				TreeNode n = new TreeNode();
				n.copy((TreeNode) v);
				v = n;
			}
			_map.put(e.getKey(), v);
		}
	}

	/**
	 * 子项的键; type为负数时只取子节点
	 */
	public ArrayList<String> enumerator(int type) {
		// Any non-negative type returns every key; a negative type keeps only keys of child nodes.
		ArrayList<String> keys = new ArrayList<>();
		for (Map.Entry<String, Object> e : _map.entrySet())
			if (type >= 0 || e.getValue() instanceof TreeNode) keys.add(e.getKey());
		return keys;
	}
}
