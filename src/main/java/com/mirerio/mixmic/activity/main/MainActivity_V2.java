package com.mirerio.mixmic.activity.main;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.mixmic.activity.course.CourseCatalogActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamCatalogActivity;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.my.UpdatePasswordActivity;
import com.mirerio.mixmic.activity.offline.OfflineCourseActivity;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.activity.study.StudyMapActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class MainActivity_V2 extends ActivityGroup implements
		View.OnClickListener {
	private LinearLayout containerBody;
	private ImageView btnToday, btnStudy,  btnMy;

	private LinearLayout layoutMenu;
	private LinearLayout layout_loading;
	private LinearLayout layout_main_menu_offline, layout_main_menu_qr_code,
			layout_main_menu_suggest;

	private ImageView iv_msg_remind;

	private ImageButton btn_guide,btn_guide_exam;
	private RelativeLayout layout_guide,layout_guide_exam;
	private ImageView btn_main_circle;
	private ImageView iv_popo;

	private RelativeLayout layout_popo, layout_popo_show,layout_force_update_password;

	private TextView tv_popo_go;

	private TextView tv_popo_cancel;

	private TextView tv_popo_title;

	private TextView tv_popo_content;
	private TextView  tv_update_password;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题部分
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 禁止横竖屏转换
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕不自动锁定
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		init();
		setLockPatternEnabled(false);
	}

	public void setLockPatternEnabled(boolean enabled) {
		setBoolean(Settings.Secure.LOCK_PATTERN_ENABLED, enabled);
	}

	private void setBoolean(String systemSettingKey, boolean enabled) {
		Settings.System.putInt(getContentResolver(), systemSettingKey,
				enabled ? 1 : 0);
	}

	/**
	 * 再按一次返回键退出的标记
	 */
	boolean isExit = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Util.hasInternet(this)) {
			try {
				// 保存完播放记录后需要上传进度
				CommonDAO dao = CommonDAO.getInstance(this);
				// 查询当前未上传的课程
				dao.openWrite();
				ArrayList<String> listCourseID = dao
						.GetUnuploadCourseIDSet();
				dao.close();
				// 逐个上传页面停留时间
				AsyncUploadProgress(listCourseID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Util.createToast(this, R.string.common_network_error,
					3000).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == layout_main_menu_offline.getId()) {
			// 发送结束广播
			getApplicationContext().sendBroadcast(new Intent("finish"));
			Util.startActivity(this, OfflineMainActivity.class, true);
		} else if (v.getId() == layout_main_menu_qr_code.getId()) {
			Util.startActivity(this, CaptureActivity.class, false);
		} else if (v.getId() == layout_main_menu_suggest.getId()) {
			Util.startActivity(this, FeedbackActivity.class, false);
		}else if (v.getId()==btn_guide.getId()) {
			PrefUtil.setPref(this, "isfirstlogin", 1);
			layout_guide.setVisibility(View.GONE);
		}else if (v.getId()==btn_guide_exam.getId()) {
			PrefUtil.setPref(this, "isfirstuseexam", 1);
			layout_guide_exam.setVisibility(View.GONE);
		}else if (v.getId() == tv_popo_go.getId()) {
			if (GlobalData.curPopo.Type.equals("3"))// 公告
			{
				Bundle b = new Bundle();
				b.putString(
						"url",
						"file:///android_asset/gonggao/BulletinInfo.htm?client=android&id="
								+ GlobalData.curPopo.BubbleID);
				b.putString("title", "公告");
				b.putString("orientation", "portrait");
				Util.startActivity(this, WebviewActivity.class, b, false);
				layout_popo.setVisibility(View.GONE);
			} else if (GlobalData.curPopo.Type.equals("4")) {// 外部链接
				String url = GlobalData.curPopo.Content;
				if (url.contains("/m2/#/") || (url.contains("OfflineID") && (url.toLowerCase().contains("reg.aspx") || url.toLowerCase().contains("check.aspx")))) {
					url += (url.indexOf("?") >= 0 ? "&" : "?")
							+ "ua="
							+ GlobalData.UserName.toLowerCase()
							+ "&cc="
							+ GlobalData.CustomerCode.toLowerCase()
							+ "&sig="
							+ Util.MD5(GlobalData.UserName.toLowerCase() + "|"
									+ GlobalData.CustomerCode.toLowerCase() + "|"
									+ "YOUR_SIGNATURE_SECRET").toLowerCase();
				}

				Bundle b = new Bundle();
				b.putString("url",url);
				b.putString("title", "外部链接");
				b.putString("orientation", "portrait");
				Util.startActivity(this, WebviewActivity.class, b, false);
				layout_popo.setVisibility(View.GONE);
			} else {
				// 否则是课程或者考试
				new AsyncAuthorizationTask()
						.execute();
			}
		} else if (v.getId() == tv_popo_cancel.getId()) {
			PrefUtil.setPref(Constant.mContext,
					tv_popo_cancel.getTag().toString(), "0");

			layout_popo.setVisibility(View.GONE);

		}else if (v.getId()==tv_update_password.getId()) {
			Util.startActivity(this, UpdatePasswordActivity.class, false);
		} else if (v.getId() != layout_popo.getId()) {
			btnToday
					.setImageResource(R.drawable.btn_menu_home_1);
			btnStudy
					.setImageResource(R.drawable.btn_menu_course_1);
			btnMy.setImageResource(R.drawable.btn_menu_mine_1);
			btn_main_circle
					.setImageResource(R.drawable.btn_menu_test_1);

			layout_line_main.setVisibility(View.INVISIBLE);
			layout_line_course.setVisibility(View.INVISIBLE);
			layout_line_exam.setVisibility(View.INVISIBLE);
			layout_line_my.setVisibility(View.INVISIBLE);
			if (v.getId() == btnToday.getId()) {
				PrefUtil.isFirstUseSystem(this);
				CourseCatalogActivity.DEFAULT_SHOW_TYPE=1;
				btnToday.setImageResource(R.drawable.btn_menu_home_2);
				layout_line_main.setVisibility(View.VISIBLE);
			} else if (v.getId() == btnStudy.getId()) {
				btnStudy
						.setImageResource(R.drawable.btn_menu_course_2);
				layout_line_course.setVisibility(View.VISIBLE);
			} else if (v.getId() == btnMy.getId()) {
				CourseCatalogActivity.DEFAULT_SHOW_TYPE=1;
				btnMy.setImageResource(R.drawable.btn_menu_mine_2);
				layout_line_my.setVisibility(View.VISIBLE);
			}else if (v.getId() == btn_main_circle.getId()) {
				CourseCatalogActivity.DEFAULT_SHOW_TYPE=1;
				PrefUtil.isFirstUseExam(this,true);
				btn_main_circle
				.setImageResource(R.drawable.btn_menu_test_2);
				layout_line_exam.setVisibility(View.VISIBLE);
			}
			AddView(v.getId());
		}

	}

	private LinearLayout layout_line_main, layout_line_course,
			layout_line_exam, layout_line_my;

	private void init() {

		Util.LogD("initinitinit");
		// 赋给常量
		Constant.mContext = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("hide_msg_icon");
		filter.addAction("finish");
		filter.addAction("password_update_complete");
		filter.addAction("ACTION_SELECT_COURSE_CATALOG_BUTTON");

		registerReceiver(receiver, filter);
		layout_guide = (RelativeLayout) findViewById(R.id.layout_guide);
		btn_guide = (ImageButton) findViewById(R.id.btn_guide);
		layout_guide_exam = (RelativeLayout) findViewById(R.id.layout_guide_exam);
		btn_guide_exam = (ImageButton) findViewById(R.id.btn_guide_exam);
		containerBody = (LinearLayout) findViewById(R.id.layout_main_container_body);
		btnToday = (ImageView) findViewById(R.id.btn_main_today);
		btnStudy = (ImageView) findViewById(R.id.btn_main_study);
		btnMy = (ImageView) findViewById(R.id.btn_main_my);
		btn_main_circle = (ImageView) findViewById(R.id.btn_main_circle);

		layoutMenu = (LinearLayout) findViewById(R.id.layout_main_menu);
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		layout_main_menu_offline = (LinearLayout) findViewById(R.id.layout_main_menu_offline);
		layout_main_menu_qr_code = (LinearLayout) findViewById(R.id.layout_main_menu_qr_code);
		layout_main_menu_suggest = (LinearLayout) findViewById(R.id.layout_main_menu_suggest);

		iv_msg_remind = (ImageView) findViewById(R.id.iv_msg_remind);

		// 四条横线
		layout_line_main = (LinearLayout) findViewById(R.id.layout_line_main);
		layout_line_course = (LinearLayout) findViewById(R.id.layout_line_course);
		layout_line_exam = (LinearLayout) findViewById(R.id.layout_line_exam);
		layout_line_my = (LinearLayout) findViewById(R.id.layout_line_my);
		btn_guide.setOnClickListener(this);
		btn_guide_exam.setOnClickListener(this);
		layout_main_menu_offline.setOnClickListener(this);
		layout_main_menu_qr_code.setOnClickListener(this);
		layout_main_menu_suggest.setOnClickListener(this);

		btnToday.setOnClickListener(this);
		btnStudy.setOnClickListener(this);
		btnMy.setOnClickListener(this);
		btn_main_circle.setOnClickListener(this);

		layout_popo = (RelativeLayout) findViewById(R.id.layout_popo);
		layout_popo_show = (RelativeLayout) findViewById(R.id.layout_popo_show);
		tv_popo_go = (TextView) findViewById(R.id.tv_popo_go);
		tv_popo_cancel = (TextView) findViewById(R.id.tv_popo_cancel);
		tv_popo_title = (TextView) findViewById(R.id.tv_popo_title);
		tv_popo_content = (TextView) findViewById(R.id.tv_popo_content);
		iv_popo = (ImageView) findViewById(R.id.iv_popo);

		layout_popo.setOnClickListener(this);
		tv_popo_go.setOnClickListener(this);
		tv_popo_cancel.setOnClickListener(this);
		

		
		tv_update_password = (TextView) findViewById(R.id.tv_update_password);
		tv_update_password.setOnClickListener(this);
		
		btnToday.performClick();
		
		
		//判断是否进行强制修改密码
		layout_force_update_password=(RelativeLayout) findViewById(R.id.layout_force_update_password);
		if (GlobalData.IsModifyPassword) {
			layout_force_update_password.setVisibility(View.VISIBLE);
		}
		
		// 开启线程异步加载信息
		new AsyncLoadMessageCount()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// 开启线程异步加载弹出气泡
		new AsyncLoadPopo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void showLoading(int visibility) {
		layout_loading.setVisibility(visibility);
	}

	private void AddView(int viewId) {
		Intent intent = null;

		if (viewId == btnToday.getId()) {

			intent = new Intent(Constant.mContext, TodayActivityV3.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		} else if (viewId == btnStudy.getId()) {

			intent = new Intent(Constant.mContext, CourseCatalogActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		}  else if (viewId == btnMy.getId()) {

			intent = new Intent(Constant.mContext, MyInfoActivity2016.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		}else if (viewId==-1) {
			
			Util.LogD("加载离线");
			intent = new Intent(Constant.mContext, OfflineCourseActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else if (viewId == btn_main_circle.getId()) {

			intent = new Intent(Constant.mContext, ExamCatalogActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		}

		if (intent != null) {
			containerBody.removeAllViews();
			final Window window = getLocalActivityManager().startActivity(
					viewId + "", intent);
			final View v = window.getDecorView();
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			containerBody.addView(v);
			for (int i = 0; i < containerBody.getChildCount(); i++) {
				if (i != containerBody.getChildCount() - 1) {
					containerBody.getChildAt(i).setVisibility(View.GONE);
				}
			}

		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 按下的如果是BACK，同时没有重复
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exit();
				return false;
			} else
				return super.dispatchKeyEvent(event);
		} else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0)
				exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(),
					R.string.common_exit_repeat_press, Toast.LENGTH_SHORT)
					.show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			getApplicationContext().sendBroadcast(new Intent("finish"));
			GlobalData.clearData();
			Util.finishActivity(MainActivity_V2.this);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("hide_msg_icon")) {
				iv_msg_remind.setVisibility(View.GONE);
			} else if (intent.getAction().equals("finish")) {
				finish();
				System.gc();
			}else if (intent.getAction().equals("ACTION_SELECT_COURSE_CATALOG_BUTTON")) {
				CourseCatalogActivity.DEFAULT_SHOW_TYPE=2;
				btnStudy.performClick();
			}
			else if (intent.getAction().equals("password_update_complete")) {
				layout_force_update_password.setVisibility(View.GONE);
			}
		}

	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void AsyncUploadProgress(final ArrayList<String> listCourseID) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				CommonDAO dao = CommonDAO.getInstance(MainActivity_V2.this);
				dao.openWrite();
				try {
					for (int i = 0; i < listCourseID.size(); i++) {

						JSONArray jarr = dao
								.UploadSectionRunTimeForCourse(listCourseID
										.get(i));
						Util.LogD(jarr.toString());
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("SectionStudyRecord", jarr.toString());

						String result = ManagerCourse.SectionCommit(
								Constant.mContext, listCourseID.get(i), map);

						if (result.equals("success")) {
							Util.LogD("提交成功" + result);
							dao.clearSectionCurRunTimeForCourse(listCourseID
									.get(i));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dao.close();
				}

			}
		}).start();
	}

	class AsyncAuthorizationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerMain.AuthorizationTask(MainActivity_V2.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				layout_popo.setVisibility(View.GONE);

				if (result.equals("success")) {
					if (GlobalData.curPopo.Type.equals("1"))// 课程
					{
						GlobalData.curCourseID = GlobalData.curPopo.Content;
						Util.startActivity(MainActivity_V2.this,
								CourseInfoActivityV3.class, false);
					} else if (GlobalData.curPopo.Type.equals("2"))// 考试
					{
						GlobalData.curExamID = GlobalData.curPopo.Content;
						Util.startActivity(MainActivity_V2.this,
								ExamDetailActivityV2.class, false);
					} else if (GlobalData.curPopo.Type.equals("5"))// 培训
					{
						Bundle b = new Bundle();
						b.putString("planID", GlobalData.curPopo.Content);
						b.putString("batchID", GlobalData.curPopo.BatchID);
						Util.startActivity(MainActivity_V2.this,
								StudyMapActivity.class, b, false);
					}

				} else {
					Util.createToast(MainActivity_V2.this, "授权访问失败！", 1500)
							.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 判断是否有未读取的消息
	class AsyncLoadMessageCount extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			Util.LogD("today开始加载信息");
			return ManagerMain.GetMessageCountUnRead(MainActivity_V2.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Util.LogD("today信息加载完毕");
			try {
				int unreadCount = Integer.parseInt(result.toString());

				if (unreadCount != 0) {
					// 有未读取的消息，显示出来红点
					iv_msg_remind.setVisibility(View.VISIBLE);
				} else {
					// 去掉红点
					iv_msg_remind.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 加载弹出气泡
	class AsyncLoadPopo extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return ManagerMain.GetBubble(MainActivity_V2.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (GlobalData.curPopo != null
						&& !GlobalData.curPopo.BubbleID
								.equals(WebserviceMethodFactory.UUID_EMPTY)) {
					// 判断如果读取了，就不显示，否则显示
					final String popoID = GlobalData.curPopo.BubbleID;
					String key = GlobalData.MemberId + popoID;// 区分登陆用户的键值
					if (PrefUtil.getPref(Constant.mContext, key, "1").equals(
							"1")) {
						iv_popo.setTag(GlobalData.curPopo.Icon);

						tv_popo_go.setText(GlobalData.curPopo.ButtonText);
						tv_popo_title.setText(GlobalData.curPopo.Title);
						tv_popo_content.setText(GlobalData.curPopo.Summary);
						tv_popo_cancel.setTag(key);

						Bitmap cachedImage = asyncImageLoader.loadDrawable(
								GlobalData.curPopo.Icon,
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Bitmap bitmap, String imageUrl) {
										iv_popo.setImageBitmap(bitmap);
									}
								});
						if (cachedImage != null) {
							iv_popo.setImageBitmap(cachedImage);
						}
						layout_popo.setVisibility(View.VISIBLE);
						// 弹出图标
						Animation anim_scale_big = AnimationUtils
								.loadAnimation(MainActivity_V2.this,
										R.anim.anim_scale_big);
						anim_scale_big.setFillAfter(true);
						layout_popo_show.startAnimation(anim_scale_big);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

}
