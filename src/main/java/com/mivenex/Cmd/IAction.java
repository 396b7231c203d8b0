/*
 * Contract for local actions: execute gets the action node, the data and a reply slot and returns
 * a code, finish follows, and an optional Delegate observes each stage.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * 动作接口
 */
public interface IAction {
	String type();

	int execute(TreeNode root, TreeNode config, TreeNode data, int slot, int tag);

	void finish(TreeNode root, TreeNode config);

	/**
	 * 执行过程通知
	 */
	interface Delegate {
		void beginExecute(int n, TreeNode data);

		void endExecute(int n, TreeNode data);

		void exceptinExecute(int n, TreeNode data);

		void finishExecute(int n, TreeNode data);
	}
}
