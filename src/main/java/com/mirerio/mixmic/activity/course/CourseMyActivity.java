/*
 * Shows my courses as a pull-to-refresh list that pages through ManagerCourse.GetMyCourseList. A
 * refresh resets WebserviceMethodFactory.PAGEINDEX_COURSE to 1 and a load-more raises it by one.
 * Either way an AsyncLoadCourseMy task fetches on a pool thread, then copies
 * GlobalData.listMyCourse into the adapter and decides whether more pages exist. Tapping a row
 * stores the course ID in GlobalData.curCourseID and opens CourseInfoActivityV3 with the empty
 * catalog ID.
 */
package com.mirerio.mixmic.activity.course;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * 我的课程：分页显示GlobalData.listMyCourse，点击进入课程详情。
 */
public class CourseMyActivity extends BaseActivity implements View.OnClickListener {

	private PullRefreshListView list_course_my;
	private LinearLayout layout_no_result;
	private TextView txt_widget_btn_back;
	private AdapterCourseMy mAdapter;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_my);
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		asyncImageLoader.clear();
	}

	private void init() {
		Constant.mContext = this;
		LinearLayout layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);
		list_course_my = (PullRefreshListView) findViewById(R.id.list_course_my);
		layout_widget_back.setOnClickListener(this);

		// The adapter starts empty; after each successful load its list is replaced, not appended
		// to.
		mAdapter = new AdapterCourseMy(new ArrayList<EntityCourseNew>());
		list_course_my.setAdapter(mAdapter);
		list_course_my.setCanLoadMore(true);
		list_course_my.setCanRefresh(true);
		list_course_my.setAutoLoadMore(true);
		list_course_my.setMoveToFirstItemAfterRefresh(true);

		list_course_my.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				WebserviceMethodFactory.PAGEINDEX_COURSE = 1;
				AsyncLoadCourseMy task = new AsyncLoadCourseMy();
				task.isRefresh = true;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		list_course_my.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				WebserviceMethodFactory.PAGEINDEX_COURSE++;
				AsyncLoadCourseMy task = new AsyncLoadCourseMy();
				task.isRefresh = false;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		list_course_my.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表有一个刷新头，位置比数据下标大1
				int index = position - 1;
				// With the header at position 0, tapping the third data row gives position 3 and
				// index 2. Any position outside the data, such as the header itself, is ignored.
				if (index < 0 || index >= mAdapter.mList.size())
					return;
				GlobalData.curCourseID = mAdapter.mList.get(index).getCourseID();
				Bundle b = new Bundle();
				b.putString("catalogID", WebserviceMethodFactory.UUID_EMPTY);
				Util.startActivity(CourseMyActivity.this, CourseInfoActivityV3.class, b, false);
			}
		});

		list_course_my.pull2RefreshManually();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_widget_back)
			Util.finishActivity(this);
	}

	class AdapterCourseMy extends BaseAdapter {
		ArrayList<EntityCourseNew> mList;
		private LayoutInflater mInflater;

		public AdapterCourseMy(ArrayList<EntityCourseNew> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mInflater == null)
				mInflater = LayoutInflater.from(CourseMyActivity.this);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_course_my, null);
				holder = new ViewHolder();
				holder.img_course_my_item = (ImageView) convertView.findViewById(R.id.img_course_my_item);
				holder.txt_course_my_item_title = (TextView) convertView.findViewById(R.id.txt_course_my_item_title);
				holder.txt_course_my_item_catalog = (TextView) convertView.findViewById(R.id.txt_course_my_item_catalog);
				holder.txt_course_my_item_schedule = (TextView) convertView.findViewById(R.id.txt_course_my_item_schedule);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EntityCourseNew course = mList.get(position);
			holder.txt_course_my_item_title.setText(course.getCourseName());
			holder.txt_course_my_item_catalog.setText(course.getCatalogName());
			// Progress is shown as a bare number before the suffix; for example 40 gives "40%已学习".
			holder.txt_course_my_item_schedule.setText(course.getProgress() + "%已学习");

			String imageUrl = course.getCoursePicture();
			// The view is first tagged with its URL and reset to the default picture, so a
			// recycled row never keeps the previous course's image. The callback looks the view up
			// by that tag and draws only if a row still shows that URL.
			holder.img_course_my_item.setTag(imageUrl);
			holder.img_course_my_item.setImageResource(R.drawable.img_course_default);
			// A URL from which FileUtil.getFileNameFromUrl yields an empty name is not fetched,
			// and the row keeps the default picture.
			if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
				Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) list_course_my.findViewWithTag(imageUrl);
						if (imageViewByTag != null && bitmap != null)
							imageViewByTag.setImageBitmap(bitmap);
					}
				});
				// A non-null return means the bitmap is already at hand and is set at once;
				// otherwise the callback fills it in later.
				if (cachedImage != null)
					holder.img_course_my_item.setImageBitmap(cachedImage);
			}
			return convertView;
		}
	}

	class AsyncLoadCourseMy extends AsyncTask<Void, Void, String> {
		boolean isRefresh = false;
		/**
		 * Size of the shared list before this fetch, compared afterwards to tell whether a
		 * load-more added anything.
		 */
		int preLoadDataCount = 0;

		@Override
		protected String doInBackground(Void... params) {
			preLoadDataCount = GlobalData.listMyCourse.size();
			return ManagerCourse.GetMyCourseList(CourseMyActivity.this, isRefresh);
		}

		@Override
		protected void onPostExecute(String result) {
			// The header or footer is closed before the result is checked, so it stops spinning
			// even on failure.
			if (isRefresh)
				list_course_my.onRefreshComplete();
			else
				list_course_my.onLoadMoreComplete();
			if (result.equals("success")) {
				// The adapter gets its own copy, so later fetches that change
				// GlobalData.listMyCourse do not alter the shown rows until this step runs again.
				mAdapter.mList = (ArrayList<EntityCourseNew>) GlobalData.listMyCourse.clone();
				// After a refresh, more pages are assumed when the first page came back full: with
				// a page size of 10, 10 items allow load-more and 7 do not. After a load-more,
				// paging stops once a fetch leaves the list size unchanged, for example 20 before
				// and 20 after.
				if (isRefresh)
					list_course_my.setCanLoadMore(mAdapter.getCount() >= WebserviceMethodFactory.PAGESIZE_COURSE);
				else
					list_course_my.setCanLoadMore(preLoadDataCount != GlobalData.listMyCourse.size());
				list_course_my.changeEndViewByState();
				mAdapter.notifyDataSetChanged();
				layout_no_result.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			} else {
				Util.createToast(CourseMyActivity.this, R.string.msg_load_failed, 3000).show();
				// On failure the rows already shown stay, and the empty-state view appears only if
				// there are none.
				layout_no_result.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	private static class ViewHolder {
		private ImageView img_course_my_item;
		private TextView txt_course_my_item_title, txt_course_my_item_catalog, txt_course_my_item_schedule;
	}
}
