/*
 * Tests paging, tag filtering and failure handling of FavouriteActivity against the server's
 * favourites. Loading is asynchronous, so checks wait with waitFor on adapter counts or the latest
 * toast. The list is a PullRefreshListView with header views. Rows are therefore read through the
 * wrapped adapter, clicks are offset by the header count, and its mEndRootView footer asks for the
 * next page. A tag is chosen by opening the filter panel and clicking the tag row whose text
 * matches.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerFavourite;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Favourites, opened from the My tab with no extras. */
public class FavouriteActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private FavouriteActivity screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// The static favourite list is cleared so rows from an earlier test are not counted.
		GlobalData.listFavouriteObj.clear();
	}

	private void open() {
		screen = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
	}

	private PullRefreshListView list() {
		return screen.findViewById(R.id.list_favourite);
	}

	private ListAdapter rows() {
		// Unwrapping the HeaderViewListAdapter makes counts and positions exclude the list's
		// header and footer views.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String title(int row) {
		return ((TextView) rows().getView(row, null, list()).findViewById(R.id.txt_favourite_item_title)).getText().toString();
	}

	private ListView tags() {
		return screen.findViewById(R.id.list_favourite_tags);
	}

	/**
	 * Opens the tag panel, then clicks the first tag row whose text equals name, passing its
	 * position as both position and id; throws AssertionError if no row matches.
	 */
	private void pickTag(String name) {
		screen.findViewById(R.id.layout_favourite_filter).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_favourite_tags).getVisibility());
		for (int i = 0; i < tags().getAdapter().getCount(); i++) {
			TextView t = tags().getAdapter().getView(i, null, tags()).findViewById(R.id.txt_favourite_item_tagname);
			if (t.getText().toString().equals(name)) {
				tags().performItemClick(t, i, i);
				return;
			}
		}
		throw new AssertionError("no tag " + name);
	}

	@Test
	public void listPagesFiltersByTagAndOpensTheCourse() {
		// The random suffix keeps this tag apart from tags saved by other runs against the same
		// server.
		String tag = "复习-" + UUID.randomUUID().toString().substring(0, 6);
		for (String c : new String[] { "c-101", "c-102", "c-104", "c-105", "c-106", "c-107", "c-108", "c-109", "c-110" })
			assertEquals("success", ManagerFavourite.AddFavouriteTag(app, c, c, tag, 1));
		open();
		// Ten rows make a full page, and the newest favourite, c-110, comes first.
		waitFor("first page", () -> rows().getCount() == 10);
		assertEquals("c-110", title(0));
		list().mEndRootView.performClick();
		// The footer click fetches the next page, which adds one row to the ten.
		waitFor("second page", () -> rows().getCount() == 11);
		assertEquals("领导力提升", title(10));

		// Tags load separately from rows, so their count is awaited before a tag is picked.
		waitFor("tags", () -> tags().getAdapter().getCount() == 4);
		pickTag("产品");
		assertEquals("产品", ((TextView) screen.findViewById(R.id.txt_favourite_filter)).getText().toString());
		waitFor("tag filter", () -> rows().getCount() == 1);
		assertEquals("产品基础知识", title(0));
		assertEquals("64人学过", ((TextView) rows().getView(0, null, list()).findViewById(R.id.txt_favourite_item_people)).getText().toString());

		// Clicks on the list count the header rows, so the first data row sits at
		// getHeaderViewsCount(); the click stores that favourite's course id c-112 and opens its
		// course screen.
		list().performItemClick(null, list().getHeaderViewsCount(), 0);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(CourseInfoActivityV3.class.getName(), info.getComponent().getClassName());
		assertEquals("c-112", GlobalData.curCourseID);

		// Choosing the all-favourites entry drops the filter and reloads the first page of ten.
		pickTag(app.getString(R.string.favourite_tv_all_fav));
		waitFor("all again", () -> rows().getCount() == 10);
	}

	@Test
	public void aTagWithoutFavouritesShowsTheEmptyView() {
		// Deleting c-112 from tag-2 leaves the 产品 tag listed with no favourites under it.
		assertEquals("success", ManagerFavourite.DeleteFavourite(app, "c-112", "tag-2"));
		open();
		waitFor("the first page", () -> rows().getCount() > 0);
		waitFor("tags", () -> tags().getAdapter().getCount() == 3);
		pickTag("产品");
		waitFor("empty view", () -> screen.findViewById(R.id.layout_no_result).getVisibility() == View.VISIBLE);
		// With no rows the list is hidden and the empty view is shown.
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void aFailedLoadMoreKeepsTheRowsAndItsPage() {
		for (String c : new String[] { "c-101", "c-102", "c-104", "c-105", "c-106", "c-107", "c-108", "c-109", "c-110" })
			assertEquals("success", ManagerFavourite.AddFavouriteTag(app, c, c, "复习", 1));
		open();
		waitFor("first page", () -> rows().getCount() == 10);
		// Dropping the server's sessions makes the next request fail while the rows already shown
		// stay in place.
		server.sessions.clear();
		list().mEndRootView.performClick();
		waitFor("failure", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed load-more keeps the list visible and does not switch to the empty view.
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_no_result).getVisibility());
		login();
		// After logging back in, the same footer click returns the second page, so the failed
		// attempt did not move the page on.
		list().mEndRootView.performClick();
		waitFor("second page", () -> rows().getCount() == 11);
	}

	@Test
	public void aFailedLoadSaysSo() {
		// With no session the first load fails, so the failure toast appears and the empty view is
		// shown.
		server.sessions.clear();
		open();
		waitFor("failure", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_result).getVisibility());
	}
}
