/*
 * At app startup, calls Whale.start with this application and prints any Exception it throws
 * instead of letting it crash.
 */
package com.mirerio.mixmic.activity.login;

import android.app.Application;

import cn.albatross.anchovy.whale.Whale;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Whale.start(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
