/*
 * Hosts the app's tabbed main screen as an ActivityGroup. Each bottom tab (today, courses, exam,
 * my info) starts a child activity through the local activity manager, and its window is placed
 * into containerBody. The menu items open the download center, QR scanner or feedback screens, and
 * the two guide overlays record a preference when dismissed. It also reads unuploaded course IDs
 * on resume when online, fetches the unread message count in the background and listens for a
 * "hide_msg_icon" broadcast to hide the badge. Back is handled as press-twice-to-exit within 2
 * seconds.
 */
package com.mirerio.mixmic.activity.main;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirerio.mixmic.activity.course.CourseCatalogActivity;
import com.mirerio.mixmic.activity.exam.ExamCatalogActivity;
import com.mirerio.mixmic.activity.offline.OfflineCourseActivity;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup implements View.OnClickListener {
	private ImageView btnToday, btnStudy, btnMy;
	private LinearLayout containerBody, layoutMenu,layout_loading;
	private boolean isExit = false;
	private LinearLayout layout_main_menu_offline,layout_main_menu_qr_code,layout_main_menu_suggest;//底部菜单菜单信息展开
	private ImageView iv_msg_remind;//消息提醒图标
	private RelativeLayout layout_guide;//教程
	private ImageButton btn_guide;
	private ImageView btn_main_circle;//考试按钮
	private RelativeLayout layout_guide_exam;//考试教程
	private ImageButton btn_guide_exam;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉头部标题
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏模式
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//-保持屏幕常亮
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		setLockPatternEnabled(false);
	}

	public void setLockPatternEnabled(boolean enabled) {
		// Writes 0 or 1 under the given key through Settings.System.putInt.
		setBoolean(Settings.Secure.LOCK_PATTERN_ENABLED, enabled);
	}
	private void setBoolean(String systemSettingKey, boolean enabled) {
		Settings.System.putInt(getContentResolver(), systemSettingKey, enabled ? 1 : 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch event that reaches the activity itself.
		return true;
	}

	/**
	 *		检测有没有没提交的数据
	*
	*/
	@Override
	protected void onResume() {
		super.onResume();
		// Without a connection the pending list is not read at all; only a network-error toast is
		// shown.
		if(Util.hasInternet(this)){
			try{
				CommonDAO dao = CommonDAO.getInstance(this);
				dao.openWrite();
				ArrayList<String> listCourseID = dao.GetUnuploadCourseIDSet();
				// The DAO is closed before the list is handed on, so the upload step works only on
				// the in-memory list.
				dao.close();
				AsyncUploadProgress(listCourseID);							
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			Util.createToast(this, R.string.common_network_error,3000).show();
		}
	}

	private void AsyncUploadProgress(final ArrayList<String> dataUploadList){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
			}
		}).start();
	}
	
	/** 
	 * desc:显示中间加载圈
	 * @方法名:showLoading
	 * @返回类型:void
	 * @param visibility void
	 */
	void showLoading(int visibility){
		layout_loading.setVisibility(visibility);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==layout_main_menu_offline.getId()){
			//菜单-下载中心
			getApplicationContext().sendBroadcast(new Intent("finish"));
			Util.startActivity(MainActivity.this, OfflineMainActivity.class, true);
		}else if(v.getId()==layout_main_menu_qr_code.getId()){//菜单：扫一扫功能
			Util.startActivity(MainActivity.this, CaptureActivity.class,false);
		}else if(v.getId()==layout_main_menu_suggest.getId()){
			//菜单-意见反馈
			Util.startActivity(MainActivity.this, FeedbackActivity.class, false);
		}else if(v.getId() == btn_guide.getId()){
			// Storing 1 marks the general guide as seen so the overlay can be skipped next time.
			PrefUtil.setPref(MainActivity.this, "isfirstlogin", 1);
			layout_guide.setVisibility(LinearLayout.GONE);
		}else if(v.getId() == btn_guide_exam.getId()){
			PrefUtil.setPref(MainActivity.this, "isfirstuseexam", 1);
			layout_guide_exam.setVisibility(LinearLayout.GONE);
		}else{
			// Every tab icon is reset to its unselected image first, so only the tapped tab ends
			// up highlighted.
			btnToday.setImageResource(R.drawable.btn_menu_home_1);
			btnStudy.setImageResource(R.drawable.btn_menu_course_1);
			btnMy.setImageResource(R.drawable.btn_menu_mine_1);
			btn_main_circle.setImageResource(R.drawable.btn_menu_test_1);
			if (v.getId() == btnToday.getId()) {
				// Tapping the Today tab checks the first-use state through PrefUtil.
				PrefUtil.isFirstUseSystem(MainActivity.this);
				btnToday.setImageResource(R.drawable.btn_menu_home_2);
			} else if (v.getId() == btnStudy.getId()) {
				btnStudy.setImageResource(R.drawable.btn_menu_course_2);
			} else if (v.getId() == btnMy.getId()) {
				btnMy.setImageResource(R.drawable.btn_menu_mine_2);
			}else if(v.getId()==btn_main_circle.getId()){
				PrefUtil.isFirstUseExam(MainActivity.this, true);
				btn_main_circle.setImageResource(R.drawable.btn_menu_test_2);	
			}
			// Only views that fall through to this branch switch the embedded screen, and the
			// view's id becomes the key in AddView.
			AddView(v.getId());
		}
	}

	private void init() {
		Util.LogD("initinitinit");
		//初始化静态上下文
		Constant.mContext = MainActivity.this;
		IntentFilter iFilter = new IntentFilter("hide_msg_icon");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, iFilter);
		layout_guide=(RelativeLayout) findViewById(R.id.layout_guide);
		btn_guide=(ImageButton) findViewById(R.id.btn_guide);
		layout_guide_exam=(RelativeLayout) findViewById(R.id.layout_guide_exam);
		btn_guide_exam=(ImageButton) findViewById(R.id.btn_guide_exam);
		containerBody = (LinearLayout) findViewById(R.id.layout_main_container_body);

		btnToday = (ImageView) findViewById(R.id.btn_main_today);
		btnStudy = (ImageView) findViewById(R.id.btn_main_study);
		btnMy = (ImageView) findViewById(R.id.btn_main_my);
		btn_main_circle=(ImageView) findViewById(R.id.btn_main_circle);
		
		layoutMenu = (LinearLayout) findViewById(R.id.layout_main_menu);
		layout_loading=(LinearLayout) findViewById(R.id.loading);
		
		layout_main_menu_offline=(LinearLayout) findViewById(R.id.layout_main_menu_offline);
		layout_main_menu_qr_code=(LinearLayout) findViewById(R.id.layout_main_menu_qr_code);
		layout_main_menu_suggest=(LinearLayout) findViewById(R.id.layout_main_menu_suggest);
		//提示信息
		iv_msg_remind=(ImageView) findViewById(R.id.iv_msg_remind);
		
		btn_guide.setOnClickListener(this);
		btn_guide_exam.setOnClickListener(this);
		layout_main_menu_offline.setOnClickListener(this);
		layout_main_menu_qr_code.setOnClickListener(this);
		layout_main_menu_suggest.setOnClickListener(this);
		btnToday.setOnClickListener(this);
		btnStudy.setOnClickListener(this);
		btnMy.setOnClickListener(this);
		btn_main_circle.setOnClickListener(this);
		// Must come after the listeners are set; it runs onClick for the Today tab so that screen
		// is shown on launch.
		btnToday.performClick();
		//加载消息数量
		new AsyncLoadMessageCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/** 
	 * desc:调整选项
	 * @方法名:AddView
	 * @返回类型:void
	 */
	private void AddView(int id) {
		Intent intent = null;
		// Maps the tab id to its child activity, and an id of -1 selects the offline course
		// screen. Any other id leaves intent null, and nothing changes.
		if (id == btnToday.getId()) {
			intent = new Intent(Constant.mContext,TodayActivityV3.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (id == btnStudy.getId()) {
			intent = new Intent(Constant.mContext,CourseCatalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (id == btnMy.getId()) {
			intent = new Intent(Constant.mContext,MyInfoActivity2016.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (id == -1) {
			Util.LogD("加载离线");
			intent = new Intent(Constant.mContext,OfflineCourseActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else if(id==btn_main_circle.getId()){
			intent = new Intent(Constant.mContext,ExamCatalogActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		if (intent != null) {
			containerBody.removeAllViews();
			// The id string is the key for the child activity, so returning to a tab reuses that
			// key; FLAG_ACTIVITY_CLEAR_TOP goes with the Intent.
			Window window = getLocalActivityManager().startActivity( id + "", intent);

			/**
			 * 当使用TabActiviti/ActivityGroup在多个Activity之间跳转时，
			 * 如果新打开的Activity窗口与之前的Activity窗口相同，
			 * 那么新打开的Activity窗口就无法充满整个Activity。
			 * 所以需要调用下面的代码，以确保新打开的Activity窗口能够跟整个父容器大小一样。
			 */
			View view = window.getDecorView();
			view.setLayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			
			containerBody.addView(view);

			//隐藏其它layout
			for (int i = 0; i < containerBody.getChildCount(); i++) {
				if (i != containerBody.getChildCount() - 1) {
					containerBody.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}

	}

	@Override
	// 按两次退出应用
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first ACTION_DOWN of a back press runs exit(). Returning false without
			// calling super stops the event from going further, while key-ups and repeats still
			// pass to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exit();
				return false;
			}
			return super.dispatchKeyEvent(event);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Long-press repeats are ignored, so holding back cannot trigger both presses of the
			// exit sequence.
			if (event.getRepeatCount() == 0)
				exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 退出
	 */
	public void exit() {
		// First press: sets isExit, shows a hint and schedules the reset. A second press within
		// 2000 ms broadcasts "finish", clears GlobalData and finishes this activity.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), R.string.common_exit_repeat_press,
					Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			getApplicationContext().sendBroadcast(new Intent("finish")); 
			GlobalData.clearData();
			Util.finishActivity(MainActivity.this);
		}
	}
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs 2000 ms after the first back press and restores the single-press state.
			isExit = false;
		}
	};
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "hide_msg_icon" action registered in init() is acted on; it hides the
			// unread-message badge.
			if("hide_msg_icon".equals(intent.getAction())){
				iv_msg_remind.setVisibility(View.GONE);
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/** 
	 * desc:获取消息未读数量
	 * @类名:MainActivity.java
	 */
	class AsyncLoadMessageCount extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			Util.LogD("today开始加载信息");
			return ManagerMain.GetMessageCountUnRead(MainActivity.this);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Util.LogD("today信息加载完毕");
			try {
				// A null or non-numeric reply throws here and is caught below, leaving the badge
				// as it was. For example, "3" shows the badge and "0" hides it.
				int unreadCount=Integer.parseInt(result.toString());
				if(unreadCount!=0){
					iv_msg_remind.setVisibility(View.VISIBLE);
				}else{
					iv_msg_remind.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
