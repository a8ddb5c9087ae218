// Stand-in for Baidu Mobile Statistics' StatService: sends nothing, it only keeps the settings and events it is given.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatService {

	public static String appKey;
	public static String appChannel;
	public static int sessionTimeOut;
	public static int on;
	public static int logSenderDelayed;
	public static SendStrategyEnum sendStrategy;
	public static boolean debugOn;
	/** Recorded events: {eventId, label, count or duration in ms}. */
	public static final List<String[]> events = new ArrayList<String[]>();
	private static final Map<String, Long> started = new HashMap<String, Long>();

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setAppChannel(Context context, String channel, boolean withManifest) {
		appChannel = channel;
	}

	public static void setSessionTimeOut(int seconds) {
		sessionTimeOut = seconds;
	}

	public static void setOn(Context context, int flag) {
		on = flag;
	}

	public static void setLogSenderDelayed(int seconds) {
		logSenderDelayed = seconds;
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
		// The interval and Wi-Fi-only arguments are ignored here, while Baidu's StatService uses
		// them for timed sending and for sending only over Wi-Fi.
		sendStrategy = strategy;
	}

	public static void setDebugOn(boolean debug) {
		debugOn = debug;
	}

	public static synchronized void onEvent(Context context, String eventId, String label, int acc) {
		events.add(new String[] { eventId, label, String.valueOf(acc) });
	}

	public static synchronized void onEventStart(Context context, String eventId, String label) {
		started.put(eventId + "|" + label, System.currentTimeMillis());
	}

	public static synchronized void onEventEnd(Context context, String eventId, String label) {
		Long start = started.remove(eventId + "|" + label);
		if (start != null)
			events.add(new String[] { eventId, label, String.valueOf(System.currentTimeMillis() - start) });
	}
}
