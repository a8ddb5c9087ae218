/*
 * A ListView with a pull-to-refresh header and an optional load-more footer. The header is row 0,
 * hidden by negative top padding. onTouchEvent reveals it as the user drags down from the top,
 * moves it through PULL, RELEASE and REFRESHING, and then calls the refresh listener. The caller
 * must call onRefreshComplete to hide it again. Load-more starts from a footer tap or from
 * scrolling to the bottom, and the caller must call onLoadMoreComplete before another load can
 * start. The view also listens to its own scrolling to build an approximate scroll offset for the
 * ScrollViewListener.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** 带下拉刷新头（列表第0行）和加载更多尾的ListView */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * Header states: DONE means hidden, PULL means dragged short of the threshold, RELEASE means
	 * dragged far enough, and REFRESHING means shown while the caller loads.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private LinearLayout mHeadView;
	private TextView mHeadText;
	private int mHeadHeight;
	private int mHeadState = DONE;
	/**
	 * Y position of the touch where the pull started, or -1 while no pull is being tracked.
	 */
	private float mStartY = -1;

	/** 列表尾，可由调用者替换为自己的布局(setUserFooterView) */
	public View mEndRootView;
	/**
	 * Becomes true once a caller's footer is installed. After that, the default footer text is no
	 * longer updated and scrolling no longer triggers load-more.
	 */
	public boolean isUserEndView = false;
	private TextView mEndText;
	private boolean mLoadingMore = false;

	private boolean mCanRefresh = true;
	private boolean mCanLoadMore = false;
	private boolean mAutoLoadMore = true;
	private boolean mMoveToFirstItemAfterRefresh = false;
	private boolean mDoRefreshOnUIChanged = false;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	private ScrollViewListener mScrollViewListener;

	/**
	 * Last seen height of each list position, including the header at 0. Used to add up the rows
	 * above the first visible one.
	 */
	private SparseIntArray mItemHeights = new SparseIntArray();
	private int mScrollY = 0;

	public PullRefreshListView(Context context) {
		this(context, null);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadHeight = dp(50);
		mHeadView = new LinearLayout(context);
		mHeadView.setGravity(Gravity.CENTER);
		mHeadText = new TextView(context);
		mHeadText.setTextColor(Color.GRAY);
		mHeadText.setText("下拉刷新");
		mHeadView.addView(mHeadText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mHeadHeight));
		// A top padding of minus the header height hides the header row while keeping it in the
		// list.
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// Added as a non-selectable header, so it takes position 0 and every adapter row sits one
		// position lower.
		addHeaderView(mHeadView, null, false);
		// Registers this view as its own scroll listener, which is what drives onScroll below.
		super.setOnScrollListener(this);
	}

	private int dp(int v) {
		// Converts dp to px and rounds to nearest. For example, 50 dp at density 1.5 gives 75 +
		// 0.5 = 75.5, which truncates to 75.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadMoreListener l) {
		mLoadMoreListener = l;
	}

	public void setScrollViewListener(ScrollViewListener l) {
		mScrollViewListener = l;
	}

	public void setCanRefresh(boolean b) {
		mCanRefresh = b;
	}

	public void setCanLoadMore(boolean b) {
		mCanLoadMore = b;
		// Turning load-more on builds the default footer once. Turning it off leaves the footer
		// attached, and its text is hidden the next time changeEndViewByState runs.
		if (b && mEndRootView == null) {
			addDefaultEndView();
		}
	}

	public void setAutoLoadMore(boolean b) {
		mAutoLoadMore = b;
	}

	public void setMoveToFirstItemAfterRefresh(boolean b) {
		mMoveToFirstItemAfterRefresh = b;
	}

	public void setDoRefreshOnUIChanged(boolean b) {
		mDoRefreshOnUIChanged = b;
	}

	public void setTvHeadVisible(int visibility) {
		mHeadText.setVisibility(visibility);
	}

	/** 用调用者自己的尾布局代替默认的“加载更多” */
	public void setUserFooterView(View v) {
		if (mEndRootView != null) {
			// Removes any earlier footer, default or the caller's, so only one footer stays
			// attached.
			removeFooterView(mEndRootView);
		}
		mEndRootView = v;
		isUserEndView = true;
		// Unlike the default footer, this one is added as selectable, and changeEndViewByState
		// never changes it.
		addFooterView(v);
	}

	private void addDefaultEndView() {
		LinearLayout end = new LinearLayout(getContext());
		end.setGravity(Gravity.CENTER);
		mEndText = new TextView(getContext());
		mEndText.setTextColor(Color.GRAY);
		mEndText.setGravity(Gravity.CENTER);
		end.addView(mEndText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(45)));
		end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mEndRootView = end;
		isUserEndView = false;
		addFooterView(end, null, false);
		changeEndViewByState();
	}

	/** 按当前状态刷新列表尾 */
	public void changeEndViewByState() {
		// Only the default footer has text to change. Before that footer exists, or once a
		// caller's footer replaces it, this does nothing.
		if (isUserEndView || mEndRootView == null || mEndText == null) {
			return;
		}
		mEndRootView.setVisibility(View.VISIBLE);
		if (!mCanLoadMore) {
			mEndText.setVisibility(View.GONE);
			return;
		}
		mEndText.setVisibility(View.VISIBLE);
		if (mLoadingMore) {
			mEndText.setText("正在加载...");
		} else {
			mEndText.setText(mAutoLoadMore ? "加载更多" : "点击加载更多");
		}
	}

	private void startLoadMore() {
		// Stops a second request while one is still running, and stops load-more while a refresh
		// is running.
		if (!mCanLoadMore || mLoadingMore || mHeadState == REFRESHING || mLoadMoreListener == null) {
			return;
		}
		mLoadingMore = true;
		changeEndViewByState();
		mLoadMoreListener.onLoadMore();
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
		changeEndViewByState();
	}

	/** 不用手势，直接显示刷新头并刷新 */
	public void pull2RefreshManually() {
		if (!mCanRefresh) {
			return;
		}
		// Scrolls to row 0 so the header shown for the refresh is on screen.
		setSelection(0);
		setHeadState(REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		setHeadState(DONE);
		if (mMoveToFirstItemAfterRefresh) {
			setSelection(0);
		}
	}

	private void setHeadState(int state) {
		mHeadState = state;
		switch (state) {
		case DONE:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mHeadText.setText("下拉刷新");
			break;
		case PULL:
			mHeadText.setText("下拉刷新");
			break;
		case RELEASE:
			mHeadText.setText("松开刷新");
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadText.setText("正在刷新...");
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCanRefresh && mHeadState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull is tracked only when the header row is the first visible row at
				// touch-down.
				mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// If the list reaches the top during the drag, the pull starts from this point
				// instead.
				if (mStartY < 0 && getFirstVisiblePosition() == 0) {
					mStartY = ev.getY();
				}
				// Only half the finger movement is applied, so the drag must cover twice the
				// header height. With a 75 px header, a 150 px drag gives dy 75 and switches to
				// RELEASE.
				int dy = mStartY < 0 ? 0 : (int) (ev.getY() - mStartY) / 2;
				if (dy > 0 && getFirstVisiblePosition() == 0) {
					// The padding grows from -mHeadHeight toward 0 and beyond, so the header opens
					// with the drag.
					mHeadView.setPadding(0, dy - mHeadHeight, 0, 0);
					setHeadState(dy >= mHeadHeight ? RELEASE : PULL);
					setSelection(0);
					// Consuming the move keeps the list from scrolling while the header is being
					// pulled.
					return true;
				} else if (mHeadState != DONE) {
					// An upward move, or a drag while the top row is off screen, hides the header
					// again.
					setHeadState(DONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mStartY = -1;
				// Releasing past the threshold starts the refresh. Releasing short of it hides the
				// header.
				if (mHeadState == RELEASE) {
					setHeadState(REFRESHING);
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				} else if (mHeadState == PULL) {
					setHeadState(DONE);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The oldw + oldh > 0 test skips the first sizing from zero, so only later size changes
		// trigger a refresh.
		if (mDoRefreshOnUIChanged && oldw + oldh > 0) {
			pull2RefreshManually();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
		// Auto load-more fires when the last position is visible, its bottom lies within the view
		// (1 px slack), and the list holds at least one row besides the header and footers.
		if (mAutoLoadMore && !isUserEndView && visibleCount > 0 && first + visibleCount >= totalCount
				&& getChildAt(visibleCount - 1).getBottom() <= getHeight() + 1 && totalCount > getHeaderViewsCount() + getFooterViewsCount()) {
			startLoadMore();
		}
		if (mScrollViewListener != null && visibleCount > 0) {
			for (int i = 0; i < visibleCount; i++) {
				// Heights are recorded as rows come into view. Positions never seen count as 0 in
				// the sum below.
				mItemHeights.put(first + i, getChildAt(i).getHeight());
			}
			// The offset is the part of the first visible row above the top plus the heights of
			// all rows before it. With 100 px rows, first position 3 and top -20, it is 20 + 300 =
			// 320.
			int y = -getChildAt(0).getTop();
			for (int i = 0; i < first; i++) {
				y += mItemHeights.get(i);
			}
			if (y != mScrollY) {
				int old = mScrollY;
				mScrollY = y;
				// Reported only when the offset changes, with x fixed at 0 and the previous offset
				// passed as oldy.
				mScrollViewListener.onScrollChanged(this, 0, y, 0, old);
			}
		}
	}
}
