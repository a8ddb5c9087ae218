package com.mirerio.mixmic.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseMyActivity;
import com.mirerio.mixmic.activity.exam.ExamMyActivity;
import com.mirerio.mixmic.activity.my.FavouriteActivity;
import com.mirerio.mixmic.activity.my.MyInfoActivitySetting2016;
import com.mirerio.mixmic.activity.my.MySubscribeActivity;
import com.mirerio.mixmic.activity.my.SystemMessageActivity;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.mixmic.widget.MyScrollView;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.mixmic.widget.ScrollViewListener;
import com.mirerio.qixuntong2018.R;

/**
 * 2016 profile tab. The top bar fades from transparent to opaque as the page scrolls down.
 */
public class MyInfoActivity2016 extends BaseActivity implements View.OnClickListener {

	private TextView tv_dialog_title;
	private RelativeLayout layout_my_favourite, layout_my_course, layout_my_exam, layout_my_subscribe, layout_my_feedback;
	private LinearLayout layout_top_info;
	private RelativeLayout layout_widget;

	private MyScrollView scroll_my;

	private ImageView btn_widget_setting, btn_widget_msg;
	private TextView txt_my_nickname, txt_my_depart, txt_my_year_score, txt_my_total_score;
	private ImageView img_my_user_logo, img_my_info_count;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * Reloads the avatar on "refresh_header". It is registered in init and unregistered in
	 * onDestroy, so the two must stay paired.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh_header")) {
				RefreshHeader();
			}
		}
	};

	/**
	 * alpha runs 0 to 255 for the top bar. alphaDouble keeps the fraction, so many small scroll
	 * steps still add up. headerHeight stays 255 until the header is measured.
	 */
	private Drawable drawableBg = null;

	// 顶部栏背景的透明度，0代表完全透明，255代表完全不透明
	int alpha = 0;
	// 顶部栏背景的透明度
	double alphaDouble = 0;

	// 顶部信息区域的高度
	int headerHeight = 255;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_my_2016);
		init();

		// 根据滚动位置设置顶部栏背景的透明度

		drawableBg = layout_widget.getBackground().mutate();
		// mutate() on the line above gives this bar its own drawable state, so changing alpha does
		// not affect other views using the same background. The bar starts fully transparent.
		drawableBg.setAlpha(alpha);
		layout_widget.setBackgroundDrawable(drawableBg);

		scroll_my.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(PullRefreshListView scrollView, int x, int y, int oldx, int oldy) {
			}

			@Override
			public void onScrollChangedForScrollView(ScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Scrolling by headerHeight pixels moves alpha by the full 255. With headerHeight 300, a
				// 60 px step gives t = 60 * 0.85 = 51.
				double t = 0;

				// 向下滚动
				if (y > oldy && y > 0 && oldy > 0) {

					// 255/headerHeight = x/(y-oldy)
					t = (y - oldy) * (255.0 / headerHeight);

					// Additions stop once the value reaches 255 and are clamped there.
					if (alphaDouble < 255) {
						alphaDouble += t;
						alphaDouble = alphaDouble > 255 ? 255 : alphaDouble;
					}

					// Rounding up means any fraction above 0 shows as at least 1.
					alpha = (int) Math.ceil(alphaDouble);

					alpha = alpha > 255 ? 255 : alpha;
				} else {

					// Covers upward scrolls, and also equal or near-top moves where the downward
					// test fails.
					t = (oldy - y) * (255.0 / headerHeight);
					// Fading out happens only inside the header height. At the very top the value
					// resets to 0, and it is only reduced while above 1.
					if (y < headerHeight) {

						if (y <= 0) {
							alphaDouble = 0;
						} else {
							if (alphaDouble > 1) {
								alphaDouble -= t;
								alphaDouble = alphaDouble < 0 ? 0 : alphaDouble;

							}
						}
					}
					alpha = (int) Math.ceil(alphaDouble);
					alpha = alpha < 0 ? 0 : alpha;

				}

				drawableBg.setAlpha(alpha);
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init. Skipping it leaks the receiver.
		unregisterReceiver(receiver);
	}

	private void init() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_header");
		this.registerReceiver(receiver, filter);

		Constant.mContext = this;

		img_my_info_count = (ImageView) findViewById(R.id.img_my_info_count);

		layout_top_info = (LinearLayout) findViewById(R.id.layout_top_info);

		// The listener is never removed, so headerHeight follows every layout pass of the header.
		layout_top_info.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Util.LogD("height:" + layout_top_info.getHeight());

				// 获取顶部信息区域的高度
				headerHeight = layout_top_info.getHeight();
			}
		});

		scroll_my = (MyScrollView) findViewById(R.id.scroll_my);
		layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		btn_widget_setting = (ImageView) findViewById(R.id.btn_widget_setting);
		btn_widget_msg = (ImageView) findViewById(R.id.btn_widget_msg);
		layout_my_favourite = (RelativeLayout) findViewById(R.id.layout_my_favourite);

		img_my_user_logo = (ImageView) findViewById(R.id.img_my_user_logo);
		txt_my_nickname = (TextView) findViewById(R.id.txt_my_nickname);
		txt_my_depart = (TextView) findViewById(R.id.txt_my_depart);
		txt_my_year_score = (TextView) findViewById(R.id.txt_my_year_score);
		txt_my_total_score = (TextView) findViewById(R.id.txt_my_total_score);

		layout_my_course = (RelativeLayout) findViewById(R.id.layout_my_course);
		layout_my_exam = (RelativeLayout) findViewById(R.id.layout_my_exam);
		layout_my_subscribe = (RelativeLayout) findViewById(R.id.layout_my_subscribe);
		layout_my_feedback = (RelativeLayout) findViewById(R.id.layout_my_feedback);

		layout_my_feedback.setOnClickListener(this);

		layout_my_subscribe.setOnClickListener(this);

		btn_widget_setting.setOnClickListener(this);
		btn_widget_msg.setOnClickListener(this);

		layout_my_course.setOnClickListener(this);
		layout_my_exam.setOnClickListener(this);
		layout_my_favourite.setOnClickListener(this);

		FontUtil.SET_TYPEFACE(this, txt_my_nickname, txt_my_total_score, txt_my_year_score, tv_dialog_title);

		new AsyncLoadMessageCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		txt_my_nickname.setText(GlobalData.RealName);
		txt_my_depart.setText(GlobalData.DepartmentName);
		RefreshHeader();
	}

	private void RefreshHeader() {
		Bitmap cacheImage = asyncImageLoader.loadDrawable(GlobalData.UserHeadImgUrl, new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (img_my_user_logo != null && bitmap != null) {
					img_my_user_logo.setImageBitmap(bitmap);
				}
			}
		});
		// 判断logo是否已经存在
		if (cacheImage != null) {
			img_my_user_logo.setImageBitmap(cacheImage);
		}
	}

	public void onResume() {
		super.onResume();
		StatService.onEventStart(this, "stay_my", "我页面停留时长");
		new AsyncLoadMessageCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void onPause() {
		super.onPause();
		StatService.onEventEnd(this, "stay_my", "我页面停留时长");
	}

	@Override
	public void onClick(View v) {

		if (!Util.hasInternet(Constant.mContext)) {
			getParent().recreate();
		}

		switch (v.getId()) {
		case R.id.layout_my_message:
			Util.startActivity(getParent(), SystemMessageActivity.class, false);
			break;
		case R.id.layout_my_favourite:
			Util.startActivity(getParent(), FavouriteActivity.class, false);
			break;

		case R.id.layout_my_course: // 我的课程

			Util.startActivity(getParent(), CourseMyActivity.class, false);

			break;
		case R.id.layout_my_feedback:
			Util.startActivity(this, FeedbackActivity.class, false);
			break;
		case R.id.layout_my_exam: // 我的测试
			Util.startActivity(getParent(), ExamMyActivity.class, false);
			break;

		case R.id.layout_my_subscribe:
			Util.startActivity(getParent(), MySubscribeActivity.class, false);
			break;
		case R.id.btn_widget_setting:
			Util.startActivity(getParent(), MyInfoActivitySetting2016.class, false);
			break;

		case R.id.btn_widget_msg:
			// 去掉消息数提醒，传递一个广播给主activity当中
			Util.startActivity(getParent(), SystemMessageActivity.class, false);
			getApplication().sendBroadcast(new Intent("hide_msg_icon"));
			break;

		}
	}

	/**
	 * 获取消息数量
	 * */
	class AsyncLoadMessageCount extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 加载用户总分、年分
			ManagerLogin.GetMemberScoreMethod(MyInfoActivity2016.this);
			// Uses this activity as the context instead of Constant.mContext, so the result does
			// not depend on which screen set that last.
			return ManagerMain.GetMessageCountUnRead(MyInfoActivity2016.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			txt_my_total_score.setText(String.format(getString(R.string.user_tv_totalscore), GlobalData.TotalScore));

			try {
				// Here the marker is hidden with GONE, which frees its space. Text that cannot be
				// parsed is silently ignored.
				int count = Integer.parseInt(result.toString());
				if (count > 0) {
					img_my_info_count.setVisibility(View.VISIBLE);
				} else {
					img_my_info_count.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
			}
		}
	}
}
