/*
 * Stand-in for the Bluetooth fan device (not the real device): a plain replacement on
 * Robolectric's Bluetooth shadows. It offers the ffe0/ffe1 service on the app's BluetoothGatt,
 * reports the connection, takes each frame the app writes and answers it from its own state.
 */
package fan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class FanDevice extends BluetoothGattCallback {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every frame the app wrote, as upper-case hex. */
    public final List<String> frames = new ArrayList<>();
    /** The 14 status bytes: power and level, modes, idle and work times, and so on. */
    public final int[] status = {0x05, 0x02, 180, 20, 0, 0, 0, 0, 0x81, 0, 0, 0, 0, 0};
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic chr;

    /** Waits for the app's connectGatt to the device with this address, then connects. */
    public static FanDevice attach(String mac) {
        FanDevice fan = new FanDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt sg = shadowOf(gatt);
            fan.gatt = gatt;
            fan.app = sg.getGattCallback();
            fan.chr = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            fan.chr.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(fan.chr);
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(fan.chr);
            sg.setGattCallback(fan);
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        return fan;
    }

    public void disconnect() {
        gatt.disconnect();
    }

    /** Sends raw bytes to the app as a notification, as the device does. */
    public void notifyApp(String hex) {
        byte[] value = bytes(hex);
        chr.setValue(value);
        app.onCharacteristicChanged(gatt, chr, value);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        byte[] in = c.getValue();
        StringBuilder hex = new StringBuilder();
        for (byte b : in) hex.append(String.format("%02X", b & 0xff));
        frames.add(hex.toString());
        int sum = 0;
        for (int i = 1; i < in.length - 1; i++) sum += in[i] & 0xff;
        int seq = in.length > 1 ? in[1] & 0xff : 0;
        if (in.length < 5 || (sum & 0xff) != (in[in.length - 1] & 0xff)) {
            notifyApp(frame(seq, 0x70, new int[]{0xFF, 0xFF}));
            return;
        }
        if ((in[3] & 0xff) == 0x60 && (in[4] & 0xff) == 0x10 && in.length >= 8) {
            status[2] = in[5] & 0xff;
            status[3] = in[6] & 0xff;
        }
        notifyApp(frame(seq, 0x60, status));
    }

    /** A5, seq, length (type and payload), type, payload, checksum of the bytes after A5. */
    public static String frame(int seq, int type, int[] payload) {
        int[] f = new int[payload.length + 5];
        f[0] = 0xA5;
        f[1] = seq;
        f[2] = payload.length + 1;
        f[3] = type;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i];
        f[f.length - 1] = sum & 0xff;
        StringBuilder hex = new StringBuilder();
        for (int b : f) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
