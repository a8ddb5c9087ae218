/*
 * Lists the user's favourite courses with pull-to-refresh, paging and a tag filter. Each refresh
 * or load-more starts an AsyncLoadFavourite. Its onPostExecute clones the shared
 * GlobalData.listFavouriteObj into AdapterFavourite and decides whether more pages may be loaded.
 * Page index and filter tag live in static WebserviceMethodFactory fields that the listeners set
 * before a load starts. AsyncLoadFavouriteTag fills the filter panel once, with an "all" entry at
 * index 0. The collection button's view tag acts as an edit flag that shows or hides a delete area
 * on each row, and a delete runs AsyncDeleteFavourite.
 */
package com.mirerio.mixmic.activity.my;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.entity.EntityFavouriteObj;
import com.mirerio.mixmic.entity.EntityFavouriteTag;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateUtil;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerFavourite;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * 收藏列表
 * */
public class FavouriteActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used only by the log calls in the refresh and load-more listeners.
	 */
	private static final String TAG = "SingleLayoutActivity";

	private static final int REFRESH_DATA_FINISH = 11;
	private static final int LOAD_DATA_FINISH = 10;

	private TextView txt_widget_btn_back;
	/**
	 * Its view tag, "normal" or "cancel", is the edit-mode flag that getView reads on every row
	 * bind.
	 */
	private TextView txt_widget_btn_collection;
	private LinearLayout layout_widget_back;
	private PullRefreshListView listViewFavourite;
	private ListView list_favourite_tags;
	private TextView txt_favourite_filter;
	private LinearLayout layout_favourite_filter;
	private LinearLayout layout_no_result;
	private RelativeLayout layout_favourite_tags;

	/**
	 * Filled in the background by the tag loader, then given the "all" entry at index 0. Tag item
	 * clicks index this list directly.
	 */
	private ArrayList<EntityFavouriteTag> listFavouriteTag = new ArrayList<EntityFavouriteTag>();
	private AdapterFavouriteTag mAdapterTag;
	private AdapterFavourite mAdapter;
	/**
	 * Holds only the newest load task, because each refresh or load-more replaces it. onDestroy
	 * therefore cancels just the latest one.
	 */
	private AsyncLoadFavourite asyncLoadFavourite;
	private AsyncLoadFavouriteTag asyncLoadFavouriteTag;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The page index is static and outlives earlier visits, so it is reset before anything can
		// load.
		WebserviceMethodFactory.PAGEINDEX_FAVOURITE = 1;
		setContentView(R.layout.activity_favourite);
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mList is always the adapter's own clone, so this leaves GlobalData.listFavouriteObj as it is.
		if (mAdapter != null)
			mAdapter.mList.clear();
		if (asyncImageLoader != null)
			asyncImageLoader.clear();
		// cancel(true) makes AsyncTask skip onPostExecute, so a finished load no longer touches
		// the views of a destroyed screen.
		if (asyncLoadFavourite != null && !asyncLoadFavourite.isCancelled())
			asyncLoadFavourite.cancel(true);
		if (asyncLoadFavouriteTag != null
				&& !asyncLoadFavouriteTag.isCancelled())
			asyncLoadFavouriteTag.cancel(true);
	}

	private void init() {
		// Adapters inflate rows from Constant.mContext, and the tasks pass it to ManagerFavourite
		// and to toasts. It must point at this activity before any row is drawn or any task runs.
		Constant.mContext = this;
		// 默认显示全部收藏
		WebserviceMethodFactory.FAVOURITE_TAGID = WebserviceMethodFactory.UUID_EMPTY;

		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);

		ImageView btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		/**
		 * 不显示搜索按钮
		 * */
		btn_widget_search.setVisibility(View.GONE);

		txt_widget_btn_collection = (TextView) findViewById(R.id.txt_widget_btn_collection);
		// Set here because getView calls getTag().toString() with no null check.
		txt_widget_btn_collection.setTag("normal");
		txt_widget_btn_collection.setVisibility(View.GONE);

		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);

		txt_favourite_filter = (TextView) findViewById(R.id.txt_favourite_filter);
		layout_favourite_tags = (RelativeLayout) findViewById(R.id.layout_favourite_tags);
		list_favourite_tags = (ListView) findViewById(R.id.list_favourite_tags);
		layout_favourite_filter = (LinearLayout) findViewById(R.id.layout_favourite_filter);
		listViewFavourite = (PullRefreshListView) findViewById(R.id.list_favourite);

		// Starts over the live tag list. Once tags arrive, AsyncLoadFavouriteTag swaps in a clone.
		mAdapterTag = new AdapterFavouriteTag(listFavouriteTag);
		list_favourite_tags.setAdapter(mAdapterTag);

		txt_widget_btn_back.setText(R.string.common_back_favourite);
		layout_favourite_filter.setOnClickListener(this);
		layout_widget_back.setOnClickListener(this);
		txt_widget_btn_collection.setOnClickListener(this);
		layout_favourite_tags.setOnClickListener(this);

		// The adapter holds a clone of the shared list, renewed after each successful load.
		mAdapter = new AdapterFavourite((ArrayList<EntityFavouriteObj>) GlobalData.listFavouriteObj.clone());
		listViewFavourite.setAdapter(mAdapter);

		listViewFavourite.setCanLoadMore(true);
		listViewFavourite.setCanRefresh(true);
		listViewFavourite.setAutoLoadMore(true);
		listViewFavourite.setMoveToFirstItemAfterRefresh(true);
		listViewFavourite.setDoRefreshOnUIChanged(false);

		listViewFavourite
				.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						Log.e(TAG, "onRefresh");
						// A refresh always restarts at page 1. isRefresh makes the task scroll to
						// the top, end the refresh animation and judge load-more against the page
						// size.
						WebserviceMethodFactory.PAGEINDEX_FAVOURITE = 1;

						asyncLoadFavourite = new AsyncLoadFavourite();
						asyncLoadFavourite.isRefresh = true;
						asyncLoadFavourite.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					}
				});

		listViewFavourite
				.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
					@Override
					public void onLoadMore() {
						Log.e(TAG, "onLoad");
						// The page advances before the request is made, e.g. 2 to 3. If the load
						// fails, onPostExecute steps it back to 2, so the next load-more asks for
						// page 3 again.
						WebserviceMethodFactory.PAGEINDEX_FAVOURITE = WebserviceMethodFactory.PAGEINDEX_FAVOURITE + 1;

						asyncLoadFavourite = new AsyncLoadFavourite();
						asyncLoadFavourite.isRefresh = false;
						asyncLoadFavourite.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					}
				});

		listViewFavourite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The clicked position is shifted down by one before indexing mList. A
					// position that falls outside the list throws, the empty catch swallows it,
					// and nothing opens.
					GlobalData.curCourseID = mAdapter.mList.get(position - 1)
							.getKeyID();
					// The chosen course id reaches CourseInfoActivityV3 through the static
					// GlobalData.curCourseID, which is set just before the start.
					Util.startActivity(FavouriteActivity.this,
							CourseInfoActivityV3.class, false);
				} catch (Exception ex) {
				}
			}
		});

		list_favourite_tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position also fits the adapter's clone, because that clone was taken after
				// the "all" entry went in at index 0.
				txt_favourite_filter.setText(listFavouriteTag.get(position)
						.getTagName());
				WebserviceMethodFactory.FAVOURITE_TAGID = listFavouriteTag.get(
						position).getTagID();
				// The panel is visible while its list is tapped, so this toggle hides it. The
				// manual refresh then reloads from page 1 with the new tag id.
				showMenu(layout_favourite_filter);
				listViewFavourite.pull2RefreshManually();
			}
		});

		// Tag loading runs beside the first favourite load and only updates the filter panel and
		// its label.
		asyncLoadFavouriteTag = new AsyncLoadFavouriteTag();
		asyncLoadFavouriteTag.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		// The first page is requested through a manual pull-to-refresh rather than by starting a
		// task directly.
		listViewFavourite.pull2RefreshManually();
	}

	/**
	 * Ignores its argument. GONE becomes VISIBLE, and any other visibility, INVISIBLE included,
	 * becomes GONE.
	 */
	private void showMenu(View v) {
		if (layout_favourite_tags.getVisibility() == View.GONE) {
			layout_favourite_tags.setVisibility(View.VISIBLE);
		} else {
			layout_favourite_tags.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on layout_favourite_tags, registered in init, fall through to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.txt_widget_btn_collection:
			showCancelBtn();
			break;
		case R.id.layout_favourite_filter:
			showMenu(v);
			break;
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips the edit flag between "normal" and "cancel" and relabels the button. A null tag is
	 * first set to "normal" and then flipped at once, so it ends as "cancel". The final notify
	 * redraws every visible row's delete area.
	 */
	private void showCancelBtn() {
		if (txt_widget_btn_collection.getTag() == null) {
			txt_widget_btn_collection.setTag("normal");
			txt_widget_btn_collection.setText(R.string.btn_edit);
		}
		if (txt_widget_btn_collection.getTag().toString().equals("normal")) {
			txt_widget_btn_collection.setTag("cancel");
			txt_widget_btn_collection.setText(R.string.btn_edit_complete);
		} else {
			txt_widget_btn_collection.setTag("normal");
			txt_widget_btn_collection.setText(R.string.btn_edit);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Its public mList is replaced wholesale by AsyncLoadFavourite and edited in place by
	 * AsyncDeleteFavourite. Both happen in onPostExecute on the main thread.
	 */
	private class AdapterFavourite extends BaseAdapter {
		public ArrayList<EntityFavouriteObj> mList;
		private LayoutInflater mInflater;

		public AdapterFavourite(ArrayList<EntityFavouriteObj> list) {
			this.mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (getCount() == 0)
				return null;
			try {
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);

				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_favourite,
							null);
					holder = new ViewHolder();
					holder.img_favourite_item = (ImageView) convertView
							.findViewById(R.id.img_favourite_item);
					holder.ratingbar_favourite_item = (RatingBar) convertView
							.findViewById(R.id.ratingbar_favourite_item);
					holder.txt_favourite_item_people = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_people);
					holder.txt_favourite_item_time = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_time);
					holder.txt_favourite_item_title = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_title);
					holder.txt_favourite_item_schedule = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_schedule);
					holder.layout_item_favourite_cancel = (LinearLayout) convertView
							.findViewById(R.id.layout_item_favourite_cancel);
					holder.txt_item_favourite_latest = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_latest);
					holder.txt_item_favourite_recommend = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_recommend);

					// The listener is attached once per new row view and reads its entity from the
					// view tag. Because that tag is reset on every bind, a recycled row deletes
					// the item it currently shows.
					holder.layout_item_favourite_cancel
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									EntityFavouriteObj fav = (EntityFavouriteObj) v
											.getTag();
									new AsyncDeleteFavourite()
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[] {
															fav.getKeyID(),
															fav.getFavoriteID() });
								}
							});
					// Keeping the holder in the view tag lets recycled rows skip the findViewById
					// calls.
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				/**
				 * 最新课程推荐课程
				 * */
				if (mList.get(position).getCourseInfo().getIsLastest() == 0)
					holder.txt_item_favourite_latest.setVisibility(View.GONE);
				else
					holder.txt_item_favourite_latest.setVisibility(View.VISIBLE);

				// Any non-zero flag shows the badge. Only 0 hides it.
				if (mList.get(position).getCourseInfo().getIsRecommend() == 0)
					holder.txt_item_favourite_recommend.setVisibility(View.GONE);
				else
					holder.txt_item_favourite_recommend
							.setVisibility(View.VISIBLE);

				// Read on every bind, so a notifyDataSetChanged after a toggle is enough to update
				// all rows.
				if (txt_widget_btn_collection.getTag().toString()
						.equals("normal"))
					holder.layout_item_favourite_cancel.setVisibility(View.GONE);
				else
					holder.layout_item_favourite_cancel
							.setVisibility(View.VISIBLE);

				// Rebound each time so the delete click always refers to this position's entity.
				holder.layout_item_favourite_cancel
						.setTag(mList.get(position));

				// The cast truncates the average score, e.g. 3.8 becomes progress 3.
				holder.ratingbar_favourite_item.setProgress((int) mList.get(
						position).getCourseInfo().getCommentAvgScore());
				holder.txt_favourite_item_title.setText(mList.get(position)
						.getTitle());
				holder.txt_favourite_item_people.setText(mList.get(position)
						.getCourseInfo().getStudyCount() + "人学过");
				holder.txt_favourite_item_schedule.setText(mList
						.get(position).getCourseInfo().getProgress()
						+ "%已学习");
				holder.txt_favourite_item_time.setText(DateUtil
						.getDateAndTimeByString(mList.get(position)
								.getCourseInfo().getAddTime(), "yyyy-MM-dd",
								"--"));

				String imageUrl = mList.get(position).getPicture();
				ImageView imageView = holder.img_favourite_item;
				// The URL tag lets the load callback find this view with findViewWithTag. If the
				// row has since been rebound to another URL, no view matches and the bitmap is
				// dropped. The default background is set first.
				imageView.setTag(imageUrl);
				imageView
						.setBackgroundResource(R.drawable.img_course_default);

				// A URL whose file-name part comes out empty is never requested.
				if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
					Bitmap cacheImage = asyncImageLoader.loadDrawable(imageUrl,
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Bitmap bitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) listViewFavourite
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null
											&& bitmap != null) {
										imageViewByTag
												.setImageBitmap(bitmap);

									}
								}
							});
					// A cached bitmap comes back synchronously and is shown at once. Otherwise the
					// callback sets it later.
					if (cacheImage != null)
						imageView.setImageBitmap(cacheImage);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				convertView = null;
			}
			return convertView;
		}

	}

	/**
	 * Shows one tag name per row from its own clone of the tag list.
	 */
	class AdapterFavouriteTag extends BaseAdapter {
		public ArrayList<EntityFavouriteTag> mList;
		private LayoutInflater mInflater;

		public AdapterFavouriteTag(ArrayList<EntityFavouriteTag> list) {
			this.mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (getCount() == 0)
				return null;
			try {
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);

				ViewHolderTagItem holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_favourite_type,
							null);
					holder = new ViewHolderTagItem();
					holder.txt_favourite_item_tagname = (TextView) convertView
							.findViewById(R.id.txt_favourite_item_tagname);
					convertView.setTag(holder);
				} else
					holder = (ViewHolderTagItem) convertView.getTag();

				holder.txt_favourite_item_tagname.setText(mList.get(position)
						.getTagName());
			} catch (Exception ex) {
				ex.printStackTrace();
				convertView = null;
			}
			return convertView;
		}
	}

	/**
	 * Caches the views of one favourite row so rebinding does no lookups.
	 */
	private static class ViewHolder {
		private ImageView img_favourite_item;
		private RatingBar ratingbar_favourite_item;
		private TextView txt_favourite_item_people;
		private TextView txt_favourite_item_time;
		private TextView txt_favourite_item_title;
		private TextView txt_favourite_item_schedule;
		private LinearLayout layout_item_favourite_cancel;
		private TextView txt_item_favourite_latest;
		private TextView txt_item_favourite_recommend;
	}

	private static class ViewHolderTagItem {
		private TextView txt_favourite_item_tagname;
	}

	/**
	 * Only called with the "all" entry, when tags finish loading.
	 */
	private void setTagName(EntityFavouriteTag tag) {
		txt_favourite_filter.setText(tag.getTagName());
	}

	/**
	 * Deletes one favourite on the server. On "success" it removes the first row with a matching
	 * key id from the adapter's list only, leaving GlobalData.listFavouriteObj as it is, until the
	 * next load clones it again.
	 */
	class AsyncDeleteFavourite extends AsyncTask<String, Void, String> {

		String curDeleteFavouriteKeyID = "";
		String curDeleteTagID = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			curDeleteFavouriteKeyID = params[0];

			// The current filter tag id is sent along with the key id.
			return ManagerFavourite.DeleteFavourite(Constant.mContext,
					curDeleteFavouriteKeyID,
					WebserviceMethodFactory.FAVOURITE_TAGID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String msg = "";
			if (result.equals("success")) {
				msg = getString(R.string.course_fav_cancel);
				// Stops at the first match, so at most one row is removed per delete.
				for (int i = 0; i < mAdapter.mList.size(); i++) {
					if (curDeleteFavouriteKeyID.equals(mAdapter.mList.get(i)
							.getKeyID())) {
						mAdapter.mList.remove(i);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else {
				msg = getString(R.string.course_fav_cancel_failed);
			}
			Util.createToast(Constant.mContext, msg, 3000).show();
		}
	}

	class AsyncLoadFavourite extends AsyncTask<Void, Void, String> {

		boolean isRefresh = false;
		/**
		 * Snapshot of the shared list size taken on the worker thread before the request. It is
		 * compared after a load-more to see whether anything was added.
		 */
		int preLoadDataCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (isRefresh) {
					// Jumps to the top before a refresh so the new first page is shown from its
					// start.
					listViewFavourite.setSelection(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			listViewFavourite.setVisibility(View.VISIBLE);
			layout_no_result.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			Util.LogD("loading");
			preLoadDataCount = GlobalData.listFavouriteObj.size();
			return ManagerFavourite.GetFavouriteList(Constant.mContext,
					"&TagID=", isRefresh);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {

				if (isRefresh) {
					// The matching spinner is ended before the result is checked, so the list
					// never stays in a loading state on failure.
					listViewFavourite.onRefreshComplete();
				} else {
					listViewFavourite.onLoadMoreComplete();
				}

				if (result.equals("success")) {
					// Rows removed locally by a delete come back only if the server still returns
					// them.
					mAdapter.mList = (ArrayList<EntityFavouriteObj>) GlobalData.listFavouriteObj
							.clone();
					mAdapter.notifyDataSetChanged();

					if (isRefresh) {
						// On refresh, fewer rows than a page means everything fits, e.g. page size
						// 10 with 7 rows turns load-more off. Exactly 10 keeps it on, and a later
						// load-more that adds nothing turns it off.
						if (mAdapter.getCount() < WebserviceMethodFactory.PAGESIZE_FAVOURITE) {
							listViewFavourite.setCanLoadMore(false);
						} else {
							listViewFavourite.setCanLoadMore(true);
						}
					} else {
						// On load-more, an unchanged shared-list size means the page was empty,
						// e.g. 20 before and after, so paging stops.
						if (preLoadDataCount == GlobalData.listFavouriteObj
								.size())
							listViewFavourite.setCanLoadMore(false);
						else
							listViewFavourite.setCanLoadMore(true);
					}
					// Redraws the list footer to match the new load-more state.
					listViewFavourite.changeEndViewByState();

					// An empty result swaps the list out for the no-result view.
					if (mAdapter.getCount() > 0) {
						if (listViewFavourite.getVisibility() == View.GONE)
							listViewFavourite.setVisibility(View.VISIBLE);
						layout_no_result.setVisibility(View.GONE);
					} else {
						listViewFavourite.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					}
				} else {
					Util.createToast(Constant.mContext,
							R.string.msg_load_failed, 3000).show();
					// A failed load-more keeps the rows shown and gives its page back.
					if (isRefresh) {
						// A failed refresh shows the no-result view even when rows were on screen.
						listViewFavourite.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					} else {
						WebserviceMethodFactory.PAGEINDEX_FAVOURITE = WebserviceMethodFactory.PAGEINDEX_FAVOURITE - 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Fills listFavouriteTag in the background, then on the main thread puts an "all" entry at
	 * index 0 and labels the filter with it. onPostExecute never checks the result, so the "all"
	 * entry is added even when the tag request fails.
	 */
	class AsyncLoadFavouriteTag extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerFavourite.GetFavouriteTagList(Constant.mContext,
					listFavouriteTag);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			EntityFavouriteTag tag = new EntityFavouriteTag();
			// UUID_EMPTY is the same tag id init sets for the unfiltered default, so choosing
			// "all" reloads without a filter.
			tag.setTagID(WebserviceMethodFactory.UUID_EMPTY);
			tag.setTagName(getString(R.string.favourite_tv_all_fav));
			setTagName(tag);
			/**
			 * 第 0 项为全部收藏
			 * */
			listFavouriteTag.add(0, tag);
			// The clone is taken after the insert, so adapter positions match listFavouriteTag
			// positions used by the item click.
			mAdapterTag.mList = (ArrayList<EntityFavouriteTag>) listFavouriteTag
					.clone();
			mAdapterTag.notifyDataSetChanged();
		}
	}
}
