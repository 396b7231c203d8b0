/*
 * Manages one BLE GATT link. connect opens it, and the callback then discovers the service,
 * enables notifications on its characteristic and marks the protocol object connected. Incoming
 * notifications are hex-encoded and passed to that object. Callback work touching the protocol
 * object is posted to the main looper. sendCfg writes through the shared gatt and characteristic,
 * so connect and discovery must have set both first.
 */
package com.mivenex.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;

import java.util.UUID;

/**
 * 蓝牙连接 (BLE), 协议为 BleOFAN1
 */
public class BluetoothControl {
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes the device
	 * send notifications.
	 */
	static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final IBleCmd _cmd = new BleOFAN1();
	private static final Handler _main = new Handler(Looper.getMainLooper());
	private static BluetoothGatt _gatt;
	private static BluetoothGattCharacteristic _chr;

	private static BluetoothAdapter adapter(Context context) {
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm == null ? null : bm.getAdapter();
	}

	/**
	 * 0 已打开, 1 没有蓝牙, 2 已关闭
	 */
	public static int isBLEOK(Context context) {
		BluetoothAdapter adapter = adapter(context);
		if (adapter == null) return 1;
		return adapter.isEnabled() ? 0 : 2;
	}

	public static void enableBLE(Context context) {
		// Asks the user to enable Bluetooth only when an adapter exists but is off.
		if (isBLEOK(context) != 2) return;
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void connect(Context context, String mac) {
		// autoConnect false makes a direct connection attempt; the returned gatt replaces any
		// previous one.
		_gatt = adapter(context).getRemoteDevice(mac).connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
				_main.post(new Runnable() {
					@Override
					public void run() {
						// Any state other than connected, including connecting, marks the protocol
						// disconnected.
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							gatt.discoverServices();
						} else {
							_cmd.setConnect(false);
						}
					}
				});
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BluetoothGattService service = gatt.getService(SERVICE);
				// Without the expected service or characteristic, setConnect(true) is never
				// called.
				if (service == null || service.getCharacteristic(CHARACTERISTIC) == null) return;
				_chr = service.getCharacteristic(CHARACTERISTIC);
				// Enables local delivery of notifications; the descriptor write below enables them
				// on the device.
				gatt.setCharacteristicNotification(_chr, true);
				BluetoothGattDescriptor notify = _chr.getDescriptor(NOTIFY);
				if (notify != null) {
					notify.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(notify);
				}
				_main.post(new Runnable() {
					@Override
					public void run() {
						_cmd.setConnect(true);
					}
				});
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				StringBuilder hex = new StringBuilder();
				// Each byte becomes two uppercase hex digits, e.g. {0x0A, 0xFF} gives "0AFF",
				// built before posting to the main thread.
				for (byte b : characteristic.getValue()) hex.append(String.format("%02X", b & 0xff));
				_main.post(new Runnable() {
					@Override
					public void run() {
						_cmd.onReceive(hex.toString());
					}
				});
			}
		});
	}

	public static void sendCfg(String hex) {
		char[] k = Hex.hex2char(hex);
		byte[] bytes = new byte[k.length];
		// Each char is narrowed to its low byte.
		for (int i = 0; i < k.length; i++) bytes[i] = (byte) k[i];
		_chr.setValue(bytes);
		_gatt.writeCharacteristic(_chr);
	}

	public static boolean isConnected() {
		return _cmd.isValid();
	}

	public static void sendCmd(CmdRequest req) {
		_cmd.sendCmd(req);
	}
}
