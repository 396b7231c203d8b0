/*
 * Permission checks, location state and asset reading. On Android 12 (S) and newer, canBle needs
 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT; before that it needs fine location. can checks each
 * permission against the application. At the first missing one it can ask the top page for the
 * whole list with request code 1.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Utils {
	public static boolean canCamera(boolean ask) {
		return can(ask, Manifest.permission.CAMERA);
	}

	public static boolean canBle(boolean ask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return can(ask, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		return can(ask, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean canLocal(boolean ask) {
		return can(ask, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * 是否已有权限; 没有且ask为真时向顶层页面申请
	 */
	private static boolean can(boolean ask, String... perms) {
		for (String p : perms) {
			// Returns false at the first missing permission even when it makes a request; the
			// result of the request arrives later through the page's permission callback.
			if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), p) != PackageManager.PERMISSION_GRANTED) {
				if (ask) ActivityCompat.requestPermissions(ConfigActivity.topActivity(), perms, 1);
				return false;
			}
		}
		return true;
	}

	public static boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		return lm.isLocationEnabled();
	}

	public static String readAsset(String name) {
		try (InputStream in = MyApplication.getInstance().getAssets().open(name)) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (IOException e) {
			e.printStackTrace();
			// A missing asset reads as "{}", so callers parse it into an empty tree.
			return "{}";
		}
	}
}
