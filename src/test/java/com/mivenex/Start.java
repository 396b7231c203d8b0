/*
 * Runs MainActivity under Robolectric with a simulated Bluetooth fan already saved as the current
 * device. It renders the window to a PNG, then prints each visible text and the device's lloc
 * status. saveFanDevice is shared with BleTest, which starts from the same state.
 */
package com.mivenex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import fan.FanDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: mvn test -Dtest=Start. Writes target/screen.png and prints
 * the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** A saved fan device, as a login would leave it, with the app's Bluetooth switch on. */
    public static FanDevice saveFanDevice() {
        // Makes fan1 the current device, with the same MAC that FanDevice.attach is given below.
        // The interceptor is set on that address only, so the two must match.
        DataHelper.setcfg("tid", "fan1");
        DataHelper.setcfg("devs.fan1.btmac", "00:11:22:33:44:55");
        DataHelper.setcfg("config.setting.btble", "1");
        UtilsField.saveLogin();
        // Grants the Bluetooth permissions and switches the shadow adapter on, as they would be on
        // a device in use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only registers the connection interceptor. The link comes up once the app calls
        // connectGatt and the main looper runs the posted connect, so this must run before the
        // activity is built.
        return FanDevice.attach("00:11:22:33:44:55");
    }

    @Test
    public void start() throws Exception {
        saveFanDevice();
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs posted work such as the Bluetooth connect.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw() paint
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(decor);
        System.out.println("device status: " + UtilsField.curdev().node("lloc").toJson());
    }

    static void print(View v) {
        // A hidden view is skipped together with its children, so only texts on screen are
        // printed, in depth-first order.
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
