/*
 * Shows the comments and average rating of the course held in GlobalData.curCourseInfo and lets
 * the user post a rated comment. AsyncLoadComment runs on creation and on the refresh button. It
 * calls ManagerCourse.GetCourseComment off the UI thread and, on a "success" result, reads
 * GlobalData.curCourseInfoComment to fill the header and a new AdapterCourseComment.
 * AsyncAddComment sends the typed text and rating, then starts another load so the list reflects
 * the post. Both tasks show the loading panel before their work and hide it afterwards whatever
 * the result.
 */
package com.mirerio.mixmic.activity.course;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.entity.EntityCourseCommentInfo;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class CourseCommentActivity extends BaseActivity implements View.OnClickListener {
	private TextView txt_widget_btn_back;
	private LinearLayout layout_widget_back;
	private ImageView img_widget_btn_review;
	private LinearLayout loading;
	/**
	 * One loader instance serves every row of the comment list.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private RatingBar rb_course_comment_user_score;
	private TextView btn_send;
	private EditText et_course_comment_user_content;
	private TextView tv_course_name;
	private TextView tv_course_comment_title;
	private RatingBar rb_course_comment_avg_score;
	private LinearLayout layout_course_comment_user;
	private PullRefreshListView mListView;
	private AdapterCourseComment mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_comment);
		init();
	}

	private void init() {
		tv_course_name = (TextView) findViewById(R.id.tv_course_name);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("课程评论");
		layout_widget_back.setOnClickListener(this);

		img_widget_btn_review = (ImageView) findViewById(R.id.btn_widget_search);
		img_widget_btn_review.setImageResource(R.drawable.refresh_icon);
		img_widget_btn_review.setOnClickListener(this);

		tv_course_comment_title = (TextView) findViewById(R.id.tv_course_comment_title);
		rb_course_comment_avg_score = (RatingBar) findViewById(R.id.rb_course_comment_avg_score);
		rb_course_comment_user_score = (RatingBar) findViewById(R.id.rb_course_comment_user_score);
		btn_send = (TextView) findViewById(R.id.btn_course_comment_send);
		et_course_comment_user_content = (EditText) findViewById(R.id.et_course_comment_user_content);
		layout_course_comment_user = (LinearLayout) findViewById(R.id.layout_course_comment_user);
		btn_send.setOnClickListener(this);

		loading = (LinearLayout) findViewById(R.id.loading);
		mListView = (PullRefreshListView) findViewById(R.id.list_course_comment);

		// curCourseInfo must be set before this screen opens; both tasks also read its course id.
		tv_course_name.setText(GlobalData.curCourseInfo.getCourseName());

		new AsyncLoadComment().execute();
	}

	@Override
	public void onClick(View v) {
		// The refresh button reuses the layout's search button id, so btn_widget_search triggers a
		// reload.
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			new AsyncLoadComment().execute();
			break;
		case R.id.btn_course_comment_send:
			new AsyncAddComment().execute();
			break;
		default:
			break;
		}
	}

	private class AdapterCourseComment extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<EntityCourseCommentInfo> mList;

		public AdapterCourseComment(ArrayList<EntityCourseCommentInfo> mList) {
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// With no items there is nothing to bind, and null is returned.
			if (getCount() == 0) {
				return null;
			}
			try {
				if (mInflater == null) {
					// The inflater is created once, on first use, from Constant.mContext rather
					// than from the activity.
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_course_comment, null);
					holder = new ViewHolder();
					holder.img_user = (ImageView) convertView.findViewById(R.id.img_user);
					holder.rb_score = (RatingBar) convertView.findViewById(R.id.rb_score);
					holder.txt_comment = (TextView) convertView.findViewById(R.id.tv_comment);
					holder.tv_username = (TextView) convertView.findViewById(R.id.tv_user_name);
					holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.rb_score.setProgress(mList.get(pos).Score);
				holder.txt_comment.setText(Html.fromHtml(mList.get(pos).Comment));
				holder.tv_username.setText(mList.get(pos).RealName);
				holder.tv_time.setText(mList.get(pos).AddTime);
				String imageUrl = mList.get(pos).HeaderUrl;
				holder.img_user.setTag(imageUrl);
				// The default avatar is set first so a recycled row never shows the previous
				// user's image while the new one loads.
				holder.img_user.setImageResource(R.drawable.user_logo_default);
				// Rows whose URL yields an empty file name keep the default avatar and start no
				// load.
				if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
					// The image view is tagged with its URL so the async result lands on the right row
					Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bmp, String url) {
							// The callback looks the view up by its URL tag instead of using
							// holder, because the row may have been recycled for another comment
							// by the time the image arrives. In that case no view carries the tag
							// and the bitmap is dropped.
							ImageView iv = (ImageView) mListView.findViewWithTag(url);
							if (iv != null && bmp != null) {
								iv.setImageBitmap(bmp);
							}
						}
					});
					// A non-null return means the image was available at once, so it is shown
					// without waiting for the callback.
					if (cachedImage != null) {
						holder.img_user.setImageBitmap(cachedImage);
					}
				}
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A row whose binding throws is still returned, so the list always gets a view.
			return convertView;
		}
	}

	private static class ViewHolder {
		private ImageView img_user;
		private RatingBar rb_score;
		private TextView txt_comment;
		private TextView tv_username;
		private TextView tv_time;

	}

	class AsyncLoadComment extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerCourse.GetCourseComment(CourseCommentActivity.this, GlobalData.curCourseInfo.getCourseID());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			// Any result other than "success" only hides the loading panel and leaves the previous
			// list in place.
			if (result.equals("success")) {
				// The comment entry area is shown only while the user has not yet commented on
				// this course.
				if (!GlobalData.curCourseInfoComment.HasComment)
					layout_course_comment_user.setVisibility(View.VISIBLE);
				else
					layout_course_comment_user.setVisibility(View.GONE);
				// The average is rounded to whole progress steps for the bar, so 7.6 becomes 8,
				// while the title shows the unrounded value followed by the score unit.
				rb_course_comment_avg_score.setProgress((int) Math.round(GlobalData.curCourseInfoComment.CommentAvgScore));
				tv_course_comment_title.setText(GlobalData.curCourseInfoComment.CommentAvgScore + "分");
				// Each load builds a new adapter around the freshly loaded list instead of
				// updating the old one.
				mAdapter = new AdapterCourseComment(GlobalData.curCourseInfoComment.listCommentInfo);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	class AsyncAddComment extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The content is trimmed and the bar's progress is doubled before sending, so a
			// progress of 4 is submitted as a score of 8.
			return ManagerCourse.AddCourseComment(CourseCommentActivity.this, GlobalData.curCourseInfo.getCourseID(), et_course_comment_user_content.getText().toString().trim(), rb_course_comment_user_score.getProgress() * 2);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			if (result.equals("success")) {
				Util.createToast(CourseCommentActivity.this, "完成评论", 3000).show();
				// A successful post triggers a reload, which refreshes the list, the average and
				// whether the entry area is shown.
				new AsyncLoadComment().execute();
			}
		}
	}
}
