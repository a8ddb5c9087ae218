/*
 * Exercises LiveDetailActivity opened with only GlobalData.curLiveID set. The tests cover the
 * loaded session details, joining, and the refusals for a session closed to the member, an ended
 * session and an unknown id. open signs in and clears both the cached live entity and the toast
 * record, so only this screen's data and toasts count. The join button becomes enabled once the
 * session info arrives, so tests wait on it before clicking.
 */
package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A live session opened from a study task (GlobalData.curLiveID set first, no extras). */
public class LiveDetailActivityTest extends StudyTestBase {

	private LiveDetailActivity open(String id) {
		signIn();
		GlobalData.curLiveID = id;
		// Clearing the cached entity makes the screen load the session by id rather than reuse one
		// from an earlier test.
		GlobalData.curEntityLive = null;
		// Otherwise a toast left by an earlier test could satisfy the getTextOfLatestToast checks.
		ShadowToast.reset();
		return Robolectric.buildActivity(LiveDetailActivity.class).setup().get();
	}

	private static String shown(LiveDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSessionAndJoins() {
		LiveDetailActivity a = open("live-1");
		Button join = a.findViewById(R.id.btn_live_join);
		waitFor("live info", join::isEnabled);
		assertEquals("新员工入职直播答疑", shown(a, R.id.txt_live_name));
		assertEquals("直播时间：2024-01-01 09:00 至 2099-12-31 18:00", shown(a, R.id.txt_live_time));
		assertEquals("直播中", shown(a, R.id.txt_live_status));
		join.performClick();
		waitFor("joined", () -> "已成功加入直播".equals(ShadowToast.getTextOfLatestToast()));
		// The server records the join in the study data's LiveJoins. The check matches the
		// serialized VCID and MemberID fields in that order.
		assertTrue(server.data.get("study").getAsJsonArray("LiveJoins").toString().contains("\"VCID\":\"live-1\",\"MemberID\":\"m-1001\""));
	}

	@Test
	public void sessionNotOpenToMemberCannotBeJoined() {
		LiveDetailActivity a = open("live-4");
		Button join = a.findViewById(R.id.btn_live_join);
		waitFor("live info", join::isEnabled);
		join.performClick();
		waitFor("refused", () -> "当前不能加入该直播".equals(ShadowToast.getTextOfLatestToast()));
		// A refused join leaves the button enabled, so the member can try again.
		assertTrue(join.isEnabled());
	}

	@Test
	public void endedSessionCannotBeJoined() {
		LiveDetailActivity a = open("live-3");
		waitFor("live info", () -> "已结束".equals(shown(a, R.id.txt_live_status)));
		assertFalse(a.findViewById(R.id.btn_live_join).isEnabled());
	}

	@Test
	public void unknownSessionShowsLoadFailed() {
		LiveDetailActivity a = open("live-none");
		String msg = a.getString(R.string.msg_load_failed);
		waitFor("failure toast", () -> msg.equals(ShadowToast.getTextOfLatestToast()));
		// After a failed load the join button stays disabled.
		assertFalse(a.findViewById(R.id.btn_live_join).isEnabled());
	}
}
