/*
 * Posts a system-message notification each time the service receives a start command. Tapping the
 * notification launches MainActivity_V2 with SystemMessageActivity above it. Because a fixed ID is
 * used, each new post replaces the earlier one instead of adding another. Binding is not
 * supported, so the service is only ever started.
 */
package com.mirerio.mixmic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.my.SystemMessageActivity;
import com.mirerio.qixuntong2018.R;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChangeService extends Service {

	DefaultHttpClient httpClient;
	HttpPost post;

	/**
	 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	public static int TIME = 2 * 60 * 60 * 1000;

	public static int count = 0;
	ChangeService act;
	String username, password;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	int current = 0;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(act, "net error", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on every start command, including repeated ones, so each start posts the
		// notification again.
		doShowNotifi();
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * 通知栏
	 */
	private void doShowNotifi() {

		// 创建Intent
		Intent mainIntent = new Intent(this, MainActivity_V2.class);
		Intent messageIntent = new Intent(this, SystemMessageActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Tapping opens MainActivity_V2 with SystemMessageActivity on top, so Back returns to
		// MainActivity_V2. Both intents carry FLAG_ACTIVITY_NEW_TASK because they launch from a
		// service context.
		PendingIntent pi = PendingIntent.getActivities(this, 0,
				new Intent[] { mainIntent, messageIntent }, 0);

		String title = "您有新的企业网校系统消息";
		String click = "点击后查看";
		Notification notify = new Notification.Builder(this)
				.setContentTitle(title)
				.setContentText(click)
				.setContentIntent(pi).build();
		// The icon, ticker and timestamp are assigned on the built Notification object rather than
		// through the builder.
		notify.icon = R.drawable.icon;
		notify.tickerText = "有系统消息";
		notify.when = System.currentTimeMillis();

		// DEFAULT_ALL requests the default sound, vibration and lights.
		notify.defaults = Notification.DEFAULT_ALL;

		NotificationManager mgr = (NotificationManager) this
				.getSystemService(this.NOTIFICATION_SERVICE);
		// With the constant ID 65670, a newer notification from this service replaces an older one
		// that is still shown.
		mgr.notify(65670, notify);
	}
}
