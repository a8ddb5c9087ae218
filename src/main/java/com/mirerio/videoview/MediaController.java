/*
 * Full-screen control layer over ControllerView: adds a top bar with back and chapter buttons,
 * shown and hidden with the bottom bar through mBars, and a right-hand scrolling chapter menu that
 * toggles on its own. setChapters builds one row per chapter JSONObject; tapping a row records its
 * index and SectionID, re-highlights and asks the player's chapter listener to play it.
 * markCurrent colours the row whose SectionID equals curSectionID and runs on each show, each menu
 * opening and each rebuild.
 */
package com.mirerio.videoview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirerio.qixuntong2018.R;

import org.json.JSONObject;

import java.util.List;

/** 全屏播放器的控制层：返回、章节菜单和底部控制条；整层也是手势区 */
public class MediaController extends ControllerView {
	public int curChapterIndex = 0;
	public String curSectionID = "";
	/** 章节菜单（右侧） */
	public View layout_scroll_out;
	/** 章节行：LinearLayout，tag 为章节的 JSONObject */
	public ViewGroup layoutScroll;

	public MediaController(Context context) {
		this(context, null);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable makes the whole layer consume touches, so taps do not fall through to
		// views behind it.
		setClickable(true);
		LinearLayout top = new LinearLayout(context);
		top.setBackgroundColor(BAR_COLOR);
		top.addView(button("返回", new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null && mPlayer.mChapterListener != null) {
					mPlayer.mChapterListener.OnCancelConfirm();
				}
			}
		}));
		// A zero-width spacer with weight 1 pushes the chapter button to the right end.
		top.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
		top.addView(button("章节", new OnClickListener() {
			public void onClick(View v) {
				// Toggles the menu from its current visibility and restarts the auto-hide, so the
				// bars stay up while the menu is used.
				showChapterMenu(layout_scroll_out.getVisibility() != View.VISIBLE);
				show(DEFAULT_TIMEOUT);
			}
		}));
		addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		mBars.add(top);
		top.setVisibility(View.GONE);

		ScrollView scroll = new ScrollView(context);
		scroll.setBackgroundColor(0xCC000000);
		layoutScroll = new LinearLayout(context);
		((LinearLayout) layoutScroll).setOrientation(LinearLayout.VERTICAL);
		scroll.addView(layoutScroll);
		layout_scroll_out = scroll;
		LayoutParams lp = new LayoutParams(dp(240), LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		lp.topMargin = dp(40);
		lp.bottomMargin = dp(40);
		addView(scroll, lp);
		scroll.setVisibility(View.GONE);
	}

	void showChapterMenu(boolean visible) {
		layout_scroll_out.setVisibility(visible ? View.VISIBLE : View.GONE);
		VideoView.isShowChapterMenu = visible;
		if (visible) {
			markCurrent();
			if (mPlayer != null && mPlayer.mChapterListener != null) {
				mPlayer.mChapterListener.OnUpdateChapterProgress();
			}
		}
	}

	/** 按章节列表重建菜单行；点一行即播放该章节 */
	void setChapters(List<JSONObject> chapters) {
		layoutScroll.removeAllViews();
		if (chapters == null) {
			return;
		}
		for (int i = 0; i < chapters.size(); i++) {
			final int index = i;
			final JSONObject chapter = chapters.get(i);
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(10), dp(10), dp(10), dp(10));
			// markCurrent casts this tag back to JSONObject, so every child of layoutScroll must
			// carry one.
			row.setTag(chapter);
			TextView title = label();
			title.setText(chapter.optString("ScoTitle", ""));
			row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			LinearLayout progress = new LinearLayout(getContext());
			// Fixed ids let findViewById on a row reach the track, its fill block and the
			// completion dot.
			progress.setId(R.id.imgProgress);
			progress.setBackgroundColor(Color.GRAY);
			ImageView block = new ImageView(getContext());
			block.setId(R.id.imgProgressBlock1);
			block.setBackgroundColor(0xFF3CB371);
			// The fill starts at zero width, so it shows no progress until its layout params are
			// changed.
			progress.addView(block, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			row.addView(progress, new LinearLayout.LayoutParams(53, dp(6)));

			ImageView complete = new ImageView(getContext());
			complete.setId(R.id.imgProgressComplete);
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(0xFF3CB371);
			complete.setImageDrawable(dot);
			complete.setVisibility(View.GONE);
			row.addView(complete, new LinearLayout.LayoutParams(dp(12), dp(12)));

			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					curChapterIndex = index;
					curSectionID = chapter.optString("SectionID", "");
					markCurrent();
					if (mPlayer != null && mPlayer.mChapterListener != null) {
						// Per OnChapterChangeListener, -1 means play the chapter now selected in
						// this controller, which is why the fields are set before the call.
						mPlayer.mChapterListener.OnPlayChapter(-1);
					}
				}
			});
			layoutScroll.addView(row);
		}
		// Re-highlights after a rebuild; with null chapters the early return leaves the menu empty
		// and skips this.
		markCurrent();
	}

	/** 当前章节行高亮 */
	void markCurrent() {
		for (int i = 0; i < layoutScroll.getChildCount(); i++) {
			View row = layoutScroll.getChildAt(i);
			// Matches by SectionID, not by position, so curChapterIndex plays no part in the
			// highlight.
			String id = ((JSONObject) row.getTag()).optString("SectionID", "");
			row.setBackgroundColor(id.equals(curSectionID) ? 0x663CB371 : Color.TRANSPARENT);
		}
	}

	@Override
	void onShown() {
		markCurrent();
	}
}
