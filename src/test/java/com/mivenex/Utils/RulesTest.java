/*
 * Checks the path-based TreeNode, DateTime.format, and CmdHelper's message slots and actions. It
 * runs under Robolectric so the main looper can be idled by hand.
 */
package com.mivenex.Utils;

import android.os.Looper;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void treeNodePathsArraysAndCopies() {
        TreeNode t = new TreeNode("{'a':{'b':'x','n':7,'f':0.5,'ok':true,'no':null},'l':[{'v':1},'s']}");
        assertEquals("x", t.get("a.b"));
        // Reading an object node as text gives an empty string, as does a JSON null. A non-number
        // read as int gives 0.
        assertEquals("", t.get("a"));
        assertEquals(7, t.getInt("a.n"));
        assertEquals(0, t.getInt("a.b"));
        assertEquals(0.5f, t.getFloat("a.f"), 0);
        assertEquals("true", t.get("a.ok"));
        assertEquals("", t.get("a.no"));
        assertEquals("1", t.get("l.0.v"));
        // The enumerator argument filters the listed keys: with -14 only index 0 of the list comes
        // back, with 0 both indexes do.
        assertEquals(Arrays.asList("0"), t.node("l").enumerator(-14));
        assertEquals(Arrays.asList("0", "1"), t.node("l").enumerator(0));

        // node() on a missing key gives a detached node, so writing into it adds nothing to t. set
        // with a path creates or replaces each level, turning the string at a.b into an object.
        t.node("missing").set("k", "v");
        assertFalse(t.has("missing"));
        t.set("a.b.c", "deep");
        assertEquals("deep", t.get("a.b.c"));

        TreeNode c = new TreeNode("{'a':{'keep':'1'}}");
        // copy replaces the whole content of c, dropping a.keep, and gives c its own nodes, so
        // changing c leaves t untouched.
        c.copy(t);
        c.set("a.b.c", "changed");
        assertEquals("deep", t.get("a.b.c"));
        assertEquals("", c.get("a.keep"));
        assertEquals(t.toJson(), new TreeNode(t.toJson()).toJson());
        assertEquals(0, new TreeNode("not json").enumerator(0).size());
    }

    @Test
    public void dateTimeFormatsFields() {
        assertTrue(DateTime.format("Y-m-d H:i:s").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // Letters that are not format codes pass through unchanged.
        assertEquals("at", DateTime.format("at"));
    }

    @Test
    public void slotsDeliverOnceAndUnknownActionsDoNothing() {
        TreeNode[] got = new TreeNode[1];
        int slot = CmdHelper.slot(m -> { got[0] = (TreeNode) m.obj; return true; });
        // Delivery goes through the main looper, so nothing arrives until it is idled. After the
        // first delivery the slot is spent, and the later message leaves got unchanged.
        CmdHelper.sendMessage(slot, 0, new TreeNode("{'a':'1'}"));
        assertNull(got[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", got[0].get("a"));
        CmdHelper.sendMessage(slot, 0, new TreeNode("{'a':'2'}"), true);
        assertEquals("1", got[0].get("a"));

        Probe probe = new Probe();
        // An unknown command and an unknown control action must not reach the registered view.
        CmdHelper.viewAction(probe.vid, new TreeNode(), new TreeNode("{'cmd':'Nothing'}"), null, null);
        CmdHelper.ctrlAction(new TreeNode(), "none", probe.vid, "{'a':'1'}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(probe.last);
    }
}
