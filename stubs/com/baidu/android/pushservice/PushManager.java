// Stand-in for Baidu Cloud Push's PushManager: no push service here, it only keeps what it is given.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static boolean started = false;
	public static int loginType;
	public static String apiKey;

	public static boolean isPushEnabled(Context context) {
		return started;
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.loginType = loginType;
		PushManager.apiKey = apiKey;
		started = true;
	}

	public static void stopWork(Context context) {
		started = false;
	}
}
