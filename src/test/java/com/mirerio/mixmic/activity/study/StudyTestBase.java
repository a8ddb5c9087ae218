/*
 * Helpers shared by the study screen tests: signing in, and finding views in laid-out hierarchies
 * by text, by containing row or by list title. Sign-in works either as a fixed demo account or as
 * any given account. find and rowOf work together: find locates the TextView showing a title, and
 * rowOf climbs from it to the clickable row inside a given container. nextStarted and clearStarted
 * share Robolectric's queue of started intents. Draining the queue before a click leaves only the
 * intents that click produced.
 */
package com.mirerio.mixmic.activity.study;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** View lookups shared by the study-plan screen tests. */
abstract class StudyTestBase extends ServerTestBase {

	/** Logs in as zhangsan (ManagerLogin stores prefs through Constant.mContext). */
	static void signIn() {
		loginAs("DEMO", "zhangsan", "123456");
	}

	static void loginAs(String code, String user, String pwd) {
		Constant.mContext = RuntimeEnvironment.getApplication();
		GlobalData.CustomerCode = code;
		GlobalData.UserName = user;
		GlobalData.Pwd = pwd;
		// Login must report success, or the test stops here before any screen opens.
		assertEquals("success", ManagerLogin.login(RuntimeEnvironment.getApplication()));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The TextView under root that shows exactly this text, or null. */
	static TextView find(View root, String text) {
		// Searches depth-first, in child order, and returns the first exact match, so a title
		// shown twice resolves to the earlier one.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The ancestor of v that is a direct child of the view with the given id. */
	static View rowOf(View v, int containerId) {
		// v must sit somewhere below a view with containerId. The loop stops at the first ancestor
		// whose parent has that id, which may be v itself.
		while (((View) v.getParent()).getId() != containerId)
			v = (View) v.getParent();
		return v;
	}

	/** The titles of the list's laid-out data rows, in order. */
	static List<String> titles(ListView list, int titleId) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without the title view, such as header rows, are skipped, so only data rows
			// are listed.
			View t = list.getChildAt(i).findViewById(titleId);
			if (t != null)
				out.add(((TextView) t).getText().toString());
		}
		return out;
	}

	/** Clicks the laid-out row of the list that shows this title. */
	static void clickRow(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), title) != null) {
				// Child indexes count from the first visible row, so adding
				// getFirstVisiblePosition gives the adapter position: child 2 with first visible 5
				// is position 7.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		// Reached only when no laid-out row shows the title.
		throw new AssertionError("no row " + title);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void clearStarted() {
		// Each call removes one intent from the queue, so looping until null empties it.
		while (nextStarted() != null) {
		}
	}
}
