/*
 * Drives the app's Bluetooth link against the simulated FanDevice: link up and down, status
 * notifications including one split in two, and commands the app writes and the device answers.
 * Each test starts from Start.saveFanDevice, with a Probe registered before MainActivity is built.
 * A looper idle then lets the posted connect run, and the fan is disconnected after each test.
 */
package com.mivenex.ble;

import android.os.Looper;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Probe;
import com.mivenex.Start;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import fan.FanDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    FanDevice fan;
    MainActivity act;
    Probe probe;

    @Before
    public void start() {
        fan = Start.saveFanDevice();
        // Lets the status test check that saved fields such as name stay in lloc next to the
        // values taken from the frame.
        DataHelper.setcfg("devs.fan1.lloc.name", "hall");
        probe = new Probe();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        fan.disconnect();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TreeNode lloc() {
        return UtilsField.curdev().node("lloc");
    }

    void command(String json) {
        // Each command goes through viewAction as a view would send it. Idling lets the write, the
        // fan's answer and the reply to the probe all run.
        CmdHelper.viewAction(probe.vid, act._widget, new TreeNode(json), null, null);
        idle();
    }

    /**
     * FanDevice records each written frame as upper-case hex, in order.
     */
    String last() {
        return fan.frames.get(fan.frames.size() - 1);
    }

    @Test
    public void linkUpAndDownReachTheDeviceAndViews() {
        // After the connect posted by FanDevice.attach, both the device record and the probe's
        // view see btst 1.
        assertTrue(BluetoothControl.isConnected());
        assertEquals("1", lloc().get("btst"));
        assertEquals("1", probe.last.get("btst"));
        fan.disconnect();
        idle();
        assertFalse(BluetoothControl.isConnected());
        assertEquals("0", lloc().get("btst"));
    }

    @Test
    public void statusFrameUpdatesTheDeviceAlsoWhenSplit() {
        fan.status[0] = 0x03;
        fan.status[1] = 0x42;
        fan.status[2] = 200;
        fan.status[4] = 0x1F;
        // The frame arrives as two notifications, the first 12 hex digits (6 bytes) alone. Nothing
        // may be applied until the rest arrives.
        String frame = "0102" + FanDevice.frame(7, 0x60, fan.status);
        fan.notifyApp(frame.substring(0, 12));
        idle();
        assertEquals("", lloc().get("fs"));
        fan.notifyApp(frame.substring(12));
        idle();
        TreeNode l = lloc();
        assertEquals("1", l.get("fs"));
        assertEquals("4", l.get("st_lev"));
        assertEquals("3", l.get("st_lef"));
        assertEquals("200", l.get("opt_idle"));
        assertEquals("20", l.get("opt_work"));
        assertEquals("1F", l.get("ctrl_bg"));
        assertEquals("0", l.get("summer"));
        assertEquals("2", l.get("sf_idx"));
        assertEquals("1", l.get("voice"));
        assertEquals("fan1", l.get("tid"));
        assertEquals("hall", l.get("name"));
        // The values also reach the registered view, not only the stored device.
        assertEquals("200", probe.last.get("opt_idle"));
    }

    @Test
    public void commandsAreWrittenAndAnswered() {
        command("{'trcd':'303221','opt_idle':'180','opt_work':'20'}");
        String sent = last();
        // The sequence number is the byte after the leading A5, so the expected frame is rebuilt
        // with it. The command's 180 and 20 appear as B4 and 14.
        int seq = Integer.parseInt(sent.substring(2, 4), 16);
        assertEquals(FanDevice.frame(seq, 0x60, new int[]{0x10, 0xB4, 0x14}), sent);
        assertEquals("000000", probe.last.get("retcode"));
        // Once the command is answered, the dialog is not showing and a tone has been played.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        command("{'trcd':'303212'}");
        // The slice covers the type byte and the first three payload bytes. B4 and 14 carry the
        // 180 and 20 set by the first command.
        assertEquals("6008B414", last().substring(6, 14));

        int frames = fan.frames.size();
        // An unprompted error frame from the fan must not make the app write anything.
        fan.notifyApp(FanDevice.frame(9, 0x70, new int[]{0xFF, 0xFF}));
        idle();
        assertEquals(fan.frames.get(frames - 1), last());

        command("{'trcd':'999999'}");
        // An unknown trcd answers the view with EC0179. After a disconnect, a known command
        // answers EC0175 and no dialog is left showing.
        assertEquals("EC0179", probe.last.get("retcode"));

        fan.disconnect();
        idle();
        command("{'trcd':'303212'}");
        assertEquals("EC0175", probe.last.get("retcode"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
