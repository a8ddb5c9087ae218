/*
 * Drives the system-message screen and the change service against the test server's "system" data.
 * `shown` unwraps the pull-refresh list's adapter so counts cover messages only, and `unread`
 * counts a member's unread rows straight from the server data. The tests show two modes: when
 * unread messages exist, only those are listed and then marked read on the server; when none are
 * unread, paged history is listed and grows on scroll. The history pages are 10 rows, with the
 * later rows coming on scroll to a total of 14.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.entity.EntitySystemMessage;
import com.mirerio.mixmic.service.ChangeService;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** System messages and the new-message notification. */
public class SystemMessageActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		// Global data is cleared before `login()` so no earlier test's member or lists remain.
		GlobalData.clearData();
		login();
	}

	private static ListAdapter shown(SystemMessageActivity a) {
		PullRefreshListView list = a.findViewById(R.id.list_message);
		// The list adds a header view, so its adapter is a `HeaderViewListAdapter`. The wrapped
		// adapter holds only message rows, so a count of 2 means two messages.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String content(ListAdapter shown, int i) {
		return ((EntitySystemMessage) shown.getItem(i)).getContent();
	}

	/**
	 * This reads the server's data directly, so it shows what the screen's mark-as-read call did
	 * on the server, not what the screen displays.
	 */
	private static int unread(String memberId) {
		int n = 0;
		for (JsonElement e : server.data.get("system").getAsJsonArray("Messages"))
			if (e.getAsJsonObject().get("MemberID").getAsString().equals(memberId) && !e.getAsJsonObject().get("IsRead").getAsBoolean())
				n++;
		return n;
	}

	@Test
	public void unreadOnesShowThenAreMarkedRead() {
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		// Only the two unread messages are listed while unread ones exist.
		waitFor("unread messages", () -> shown(a).getCount() == 2);
		assertEquals("请于本周五前完成《安全生产基础》课程学习。", content(shown(a), 0));
		waitFor("marked read", () -> unread("m-1001") == 0);
	}

	@Test
	public void noneUnreadShowsHistoryWhichLoadsMorePages() {
		// Marking every message read forces the history mode instead of the unread one.
		for (JsonElement e : server.data.get("system").getAsJsonArray("Messages"))
			e.getAsJsonObject().addProperty("IsRead", true);
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		waitFor("first history page", () -> shown(a).getCount() == 10);
		assertEquals("请于本周五前完成《安全生产基础》课程学习。", content(shown(a), 0));
		PullRefreshListView list = a.findViewById(R.id.list_message);
		waitFor("second history page after scrolling down", () -> {
			// Each poll scrolls down one screen height and advances the main looper 50 ms, so the
			// load started at the bottom and its callback both run. The list goes from 10 rows to
			// 14.
			list.scrollListBy(list.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return shown(a).getCount() == 14;
		});
		assertEquals("欢迎使用企业学习平台。", content(shown(a), 13));
	}

	@Test
	public void aFailedHistoryPageKeepsTheRowsAndItsPage() {
		for (JsonElement e : server.data.get("system").getAsJsonArray("Messages"))
			e.getAsJsonObject().addProperty("IsRead", true);
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		waitFor("first history page", () -> shown(a).getCount() == 10);
		PullRefreshListView list = a.findViewById(R.id.list_message);
		// Clearing the sessions makes the next page request fail, while the 10 rows already shown
		// stay.
		server.sessions.clear();
		waitFor("failed second page", () -> {
			list.scrollListBy(list.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast());
		});
		// The list stays visible after the failure and is not replaced by an empty or error view.
		assertEquals(android.view.View.VISIBLE, list.getVisibility());
		login();
		waitFor("second history page", () -> {
			// Scrolling up and back down reaches the bottom again, which requests the page once
			// more. Ending at 14 shows that the failed page was retried rather than skipped.
			list.scrollListBy(-list.getHeight());
			list.scrollListBy(list.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return shown(a).getCount() == 14;
		});
	}

	@Test
	public void pullToRefreshBringsNewMessages() {
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		waitFor("unread messages", () -> shown(a).getCount() == 2);
		// The existing unread messages must be marked read first. Otherwise the refresh would list
		// three unread rows instead of only the new one.
		waitFor("marked read", () -> unread("m-1001") == 0);
		// The nanosecond suffix makes the text unique, so a match can only come from this message.
		String text = "新课程《安全月》已发布 " + System.nanoTime();
		JsonObject msg = new JsonObject();
		msg.addProperty("MessageID", "msg-new");
		msg.addProperty("MemberID", "m-1001");
		msg.addProperty("Content", text);
		msg.addProperty("CreateDate", "2026-12-01 09:00:00");
		msg.addProperty("Creator", "培训部");
		msg.addProperty("IsRead", false);
		server.data.get("system").getAsJsonArray("Messages").add(msg);
		PullRefreshListView list = a.findViewById(R.id.list_message);
		long now = SystemClock.uptimeMillis();
		// The gesture is a touch down at y=10, a move to y=400 and a release, a 390-pixel downward
		// pull from the top. This drives the list's own pull-to-refresh handling.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		// After the refresh, only the newly added unread message is listed.
		waitFor("new message", () -> shown(a).getCount() == 1 && content(shown(a), 0).equals(text));
	}

	@Test
	public void aMessageOfAnotherShapeSaysLoadFailed() {
		// "Content" is sent as a JSON object instead of a string. The screen cannot read that as a
		// message and must report a load failure rather than crash.
		server.api("Message.Message.GetMessageList", r -> {
			JsonObject msg = new JsonObject();
			msg.add("Content", new JsonObject());
			JsonArray a = new JsonArray();
			a.add(msg);
			return a;
		});
		Robolectric.buildActivity(SystemMessageActivity.class).setup();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changeServicePostsNotificationOpeningMessagesOverMain() {
		// The service is created, then given one start command (flags 0, start id 1). That single
		// run must post the notification before `startCommand` returns.
		Robolectric.buildService(ChangeService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(65670);
		assertNotNull(n);
		assertEquals("您有新的企业网校系统消息", shadowOf(n).getContentTitle().toString());
		// The content intent starts two activities, main screen first and messages second, so the
		// message screen opens on top of the main screen.
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(2, opens.length);
		assertEquals(MainActivity_V2.class.getName(), opens[0].getComponent().getClassName());
		assertEquals(SystemMessageActivity.class.getName(), opens[1].getComponent().getClassName());
	}
}
