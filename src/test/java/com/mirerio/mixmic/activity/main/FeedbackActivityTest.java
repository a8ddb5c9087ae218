/*
 * Sends user feedback to the test server. Each test starts logged in. A click on the title's send
 * button posts the text. On success the box is cleared and the server's Feedbacks array gains an
 * entry with the text and the member ID. An empty box is refused before any request.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback, opened from the main menu or the Me tab. */
public class FeedbackActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		GlobalData.clearData();
		// `login()` leaves member m-1001 logged in, and that ID is what the server stores with the
		// feedback.
		login();
	}

	private JsonArray stored() {
		return server.data.get("system").getAsJsonArray("Feedbacks");
	}

	@Test
	public void textIsSentStoredAndBoxCleared() {
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// The nanoTime suffix ties the stored entry to this send.
		String text = "希望增加夜间模式 " + System.nanoTime();
		EditText box = a.findViewById(R.id.et_feedback_content);
		box.setText(text);
		a.findViewById(R.id.txt_widget_title_sendmsg).performClick();
		// The box being emptied is the first sign the send succeeded, so the toast and the stored
		// entry are checked after it.
		waitFor("sent", () -> box.getText().length() == 0);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored().size());
		assertEquals(text, stored().get(0).getAsJsonObject().get("Content").getAsString());
		assertEquals("m-1001", stored().get(0).getAsJsonObject().get("MemberID").getAsString());
	}

	@Test
	public void emptyTextIsRefused() {
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		a.findViewById(R.id.txt_widget_title_sendmsg).performClick();
		// The refusal happens locally, so idling the main looper posts the toast and the server
		// keeps zero entries.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored().size());
	}
}
