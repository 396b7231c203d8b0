/*
 * Applies a server reply about device expiry or modules. Null data returns -1 and sends nothing.
 * Otherwise, "module" equal to "1" sends the rows to updateModules for the current tid, and any
 * other value sends them to updateExpire. It then sends result 0 and stores today's date, in "Ymd"
 * form, as the last expiry query date.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**************************************************************************************************
 ** 设备到期模块
 */
public class ActionDeviceExpire implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int      _slot;
    int      _vid;

    @Override
    public String type() {
        return "";
    }


    @Override
    public int execute(TreeNode root, TreeNode config, TreeNode data, int slot, int tag) {
        if (data == null)
            return -1;

        TreeNode rows = data.node("rows");

        if (data.get("module").equals("1")) {
            UtilsField.updateModules(UtilsField.tid(), rows);
        } else
            UtilsField.updateExpire(rows);
        CmdHelper.sendMessage(slot, 0, null);

        // Stored after the message is sent, and only when data was non-null, so a null reply
        // leaves the last query date unchanged.
        UtilsVar.setExpireQry(DateTime.format("Ymd"));
        return 0;
    }

    @Override
    public void finish(TreeNode root, TreeNode config) {
    }

    @Override
    public void beginExecute(int n, TreeNode data) {

    }

    @Override
    public void endExecute(int n, TreeNode data) {

    }

    @Override
    public void exceptinExecute(int n, TreeNode data) {
    }

    @Override
    public void finishExecute(int n, TreeNode data) {

    }
}
