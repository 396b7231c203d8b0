/*
 * Robolectric tests for four actions, run on a fully set up MainActivity. Replies for direct
 * execute calls go to slots made by slot(), whose callback counts into replies. Calls through
 * CmdHelper.viewAction instead deliver their reply to the creators under probe.vid. run idles the
 * main looper so that replies queued by sendMessage arrive before counts are checked. The tests
 * also check permission requests, started intents, popups and saved data.
 */
package com.mivenex.Cmd;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Probe;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    Application app;
    MainActivity act;
    ShadowActivity shadow;
    Probe probe;
    /**
     * Counts callbacks on slots from slot() only; viewAction's own slots are not counted.
     */
    int replies;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the activity is ConfigActivity's top page and
        // permission requests are recorded on its shadow.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(act);
        probe = new Probe();
    }

    int slot() {
        return CmdHelper.slot(msg -> { replies++; return true; });
    }

    int run(IAction action, String config, TreeNode data) {
        int n = action.execute(act._widget, new TreeNode(config), data, slot(), 0);
        // Delivers replies that sendMessage posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    void grant(String... perms) {
        shadowOf(app).grantPermissions(perms);
    }

    @Test
    public void avatarPopupPicksFromTheGalleryOnlyWithPermission() {
        // Slots start at 1, so slot 0 has no target and nothing is delivered.
        CmdHelper.sendMessage(0, 0, null);
        int slot = slot();
        // The reply is expected before execute returns, with no looper idle.
        new ActionAvatar().execute(act._widget, new TreeNode("{'cmd':'Avatar'}"), null, slot, 0);
        assertEquals(1, replies);
        PopupWindow popup = popup();
        View v = popup.getContentView();
        assertEquals("Take a photo", ((TextView) v.findViewById(R.id.btn_camera)).getText().toString());
        assertEquals("Cancel", ((TextView) v.findViewById(R.id.btn_cancel)).getText().toString());

        // Without storage permission, Photo is expected to request it with code 203 and close the
        // popup instead of opening the gallery.
        v.findViewById(R.id.btn_photo).performClick();
        assertEquals(203, shadow.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        // The permission request is the only thing started.
        assertNull(shadow.getNextStartedActivityForResult());
        assertFalse(popup.isShowing());

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // This goes through viewAction, so the reply goes to the view rather than to replies.
        CmdHelper.viewAction(probe.vid, act._widget, new TreeNode("{'cmd':'Avatar'}"), null, null);
        v = popup().getContentView();
        v.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(201, started.requestCode);
        // The started intent wraps the gallery pick intent in EXTRA_INTENT.
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        popup = popup();
        popup.getContentView().findViewById(R.id.btn_camera).performClick();
        // Camera is expected to ask for CAMERA, which this test never grants.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertFalse(popup.isShowing());
        // An empty config still opens the popup, and Cancel closes it.
        new ActionAvatar().execute(act._widget, new TreeNode("{}"), null, slot(), 0);
        popup = popup();
        popup.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void bleDebugSwitchesAndSavesAndAlwaysReplies() {
        // A disabled adapter makes isBLEOK return 2, the case in which enableBLE starts the enable
        // request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        run(new ActionBleDebug(), "{'check':'blepower'}", null);
        Intent enable = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The request starts from the application rather than an Activity, so enableBLE adds
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((enable.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "settings";
        info.activityInfo.name = "Location";
        // Makes the location settings intent resolvable, so the action can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, info);
        run(new ActionBleDebug(), "{'check':'gpspower'}", null);
        assertEquals(769, shadow.getNextStartedActivityForResult().requestCode);

        run(new ActionBleDebug(), "{'check':'authgps'}", null);
        // Matches the second permission in canBle's Android 12 and newer list.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadow.getLastRequestedPermission().requestedPermissions[1]);

        CmdHelper.viewAction(probe.vid, act._widget, new TreeNode("{'cmd':'BleDebug','check':'blesw'}"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Reloading from preferences shows the switch was saved, not only set in memory.
        DataHelper.load(app);
        assertEquals("1", DataHelper.getcfg("config.setting.btble"));
        assertEquals("1", DataHelper.getcfg("var.appsave"));
        run(new ActionBleDebug(), "{'check':'blesw'}", null);
        // A second blesw turns the setting from "1" back to "0".
        assertEquals("0", DataHelper.getcfg("config.setting.btble"));

        run(new ActionBleDebug(), "{'check':'other'}", null);
        // Five run calls, each expected to reply once, including the unknown check.
        assertEquals(5, replies);
    }

    @Test
    public void permissionAsksOrSwitchesBluetoothOnAndReportsErrors() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        run(new ActionCmdPermission(), "{'mode':'ble'}", null);
        // Bluetooth permissions are missing, so they are requested and no reply is sent.
        assertEquals(0, replies);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadow.getLastRequestedPermission().requestedPermissions[0]);
        run(new ActionCmdPermission(), "{'mode':'gps'}", null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // gps mode asks for fine location and still replies.
        assertEquals(1, replies);

        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        run(new ActionCmdPermission(), "{'mode':'ble'}", null);
        // With permissions granted and the adapter off, ble mode starts the enable request and
        // replies.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
        assertEquals(2, replies);

        // Even with _mainAct cleared, the action is expected to return the given data as its
        // reply.
        ConfigActivity._mainAct = null;
        CmdHelper.viewAction(probe.vid, act._widget, new TreeNode("{'cmd':'CmdPermission','mode':'ble'}"),
                new TreeNode("{'why':'failed'}"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // viewAction's reply callback hands the data to each creator under probe.vid, and
        // probe.last is expected to hold it.
        assertEquals("failed", probe.last.get("why"));
    }

    @Test
    public void deviceExpireUpdatesModulesOrExpiryThenReplies() {
        DataHelper.setcfg("tid", "t1");
        // setcfg creates devs and devs.t1 as nodes along the path.
        DataHelper.setcfg("devs.t1.expire", "20260101");
        DataHelper.setcfg("devs.t2.expire", "20260101");
        CmdHelper.viewAction(probe.vid, act._widget, new TreeNode("{'cmd':'DeviceExpire'}"),
                new TreeNode("{'module':'1','rows':[{'id':'fan'}]}"), null);
        // The rows array is stored as a node keyed "0", "1" and so on, so the first row's id sits
        // at modules.0.id.
        assertEquals("fan", DataHelper.getcfg("devs.t1.modules.0.id"));
        // Compared against today's date in Ymd form, so the check holds on any day.
        assertEquals(DateTime.format("Ymd"), DataHelper.getcfg("var.expireqry"));

        run(new ActionDeviceExpire(), "{}", new TreeNode("{'rows':[{'tid':'t2','expire':'20271231'},{'tid':'t9','expire':'1'}]}"));
        // Only this run counts here; the earlier viewAction reply went to the view.
        assertEquals(1, replies);
        assertEquals("20271231", DataHelper.getcfg("devs.t2.expire"));
        assertEquals("20260101", DataHelper.getcfg("devs.t1.expire"));
        // updateExpire merges only rows whose tid already exists under devs, so t9 is skipped and
        // t1, absent from rows, keeps its value.
        assertFalse(DataHelper.data().has("devs.t9"));

        // With null data, execute returns -1 and sends no reply, so replies stays at 1.
        assertEquals(-1, run(new ActionDeviceExpire(), "{}", null));
        assertEquals(1, replies);
    }
}
