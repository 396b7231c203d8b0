/*
 * Test double for a view. It adds itself to the list of its own view id when built and keeps the
 * last node given to updateField, so tests can see what reached views. Its other hooks do nothing.
 */
package com.mivenex;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/** A view creator that records what the app hands to its views. */
public class Probe extends IViewCreator {
    public final int vid = ViewHelper.getViewId();
    public TreeNode last;

    public Probe() {
        ViewHelper.getViewList(vid).add(this);
    }

    @Override public void onResize() { }
    @Override public String getLabel() { return null; }
    @Override public boolean setField(TreeNode variables) { return true; }
    @Override public boolean updateField(TreeNode data) { last = data; return true; }
    @Override public boolean verify() { return true; }
}
