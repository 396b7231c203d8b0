/*
 * Application singleton: it stores itself for getInstance and loads saved data before any Activity
 * starts.
 */
package com.mivenex.Utils;

import android.app.Application;

import com.mivenex.Data.DataHelper;

public class MyApplication extends Application {
	private static MyApplication _app;

	public static MyApplication getInstance() {
		return _app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_app = this;
		DataHelper.load(this);
	}
}
