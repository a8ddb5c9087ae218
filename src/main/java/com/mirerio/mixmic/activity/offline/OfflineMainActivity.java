/*
 * Shows the offline home screen as an ActivityGroup: it embeds the window of OfflineCourseActivity
 * in a container, keeps the screen on in portrait, and closes itself when a "finish" broadcast
 * arrives. The back key needs two presses within two seconds. The first press sets isExit and
 * posts a delayed Handler message that clears it again. Tapping the offline-menu row, when a
 * network is present, starts a background task that logs in and fetches the online count, then
 * opens the main or login screen depending on the result. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.mirerio.mixmic.activity.offline;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

public class OfflineMainActivity extends ActivityGroup implements View.OnClickListener {

	private LinearLayout containerBody;
	private Button btn_main_circle, btnToday, btnStudy, btnMy, btnMenu;
	private LinearLayout layoutMenu ;
    private LinearLayout layout_loading;
	
    private LinearLayout layout_main_menu_offline;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_main);
		init();
		// This must come after init, because init is what assigns these buttons; before it they
		// are still null.
		FontUtil.SET_TYPEFACE(this, new Button[]{btnToday,btnStudy,btnMy});	
		
		// Writes 0 to the system setting each time the screen is created.
		setLockPatternEnabled(false);
		
		// Any broadcast with action "finish" closes this activity; the matching unregister is in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish");
		registerReceiver(mFinishReceiver, filter);
	}
	
	/**
	 * 设置 手势密码是否可用
	 */
    public void setLockPatternEnabled(boolean enabled)
    {
    	// setBoolean stores true as 1 and false as 0.
    	setBoolean("lock_pattern_autolock", enabled);    	
    }
	
    private void setBoolean(String systemSettingKey, boolean enabled) 
    {
    	Settings.System.putInt(getContentResolver(), systemSettingKey, enabled ? 1 : 0);
    }
    	
	public BroadcastReceiver mFinishReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("finish".equals(action)){
				Util.LogD("I am " + getLocalClassName() + ",now finishing myself...");
				OfflineMainActivity.this.finish();
			}
		}
	};
	/**
	 * True only during the two seconds after a first back press; while it is true, the next press
	 * finishes the activity.
	 */
	private boolean isExit = false;
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The only message ever sent is the delayed one from exit, so any message here ends
			// the two-second window.
			isExit = false;
		}
	};
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true, so every touch that reaches the activity itself is consumed.
        return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is always consumed and routed to exit; every other key keeps its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void exit() {
		// Example: a press at 0 s shows the toast, and a press at 1.5 s finishes the activity; a
		// second press at 2.5 s instead finds the flag cleared and shows the toast again.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.common_exit_repeat_press, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Util.finishActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a StatService event with count 1 on every resume, not just on the first start.
		StatService.onEvent(this, "tap_offline", "离线模式", 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
	}
	
	@Override
	public void onClick(View v) {
		// All five views registered in init share this method; they are told apart by view id.
		if(v.getId()==layout_main_menu_offline.getId())
		{
			// Constant.mContext is a shared static context that init sets to this activity; other
			// screens assign it as well.
			if(Util.hasInternet(Constant.mContext))
			{
				new AsyncLoadOnlineCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				Toast.makeText(this, R.string.common_online_change_failed, 3000).show();
			}
		}
		else if(v.getId()==btnMenu.getId())
		{
			// Toggles the extra menu between VISIBLE and GONE.
			layoutMenu.setVisibility( layoutMenu.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE ) ;
		}
		else
		{
			// The today, study, my and circle buttons land here, and each of them only shows a
			// toast.
			Toast.makeText(this, R.string.common_offline_change_success, 3000).show();
		}
	}
	
	private void init(){
		// Must be set before onClick uses it for the network check.
		Constant.mContext = this ;
    	containerBody = (LinearLayout)this.findViewById(R.id.layout_offline_main_container_body);
    	btn_main_circle = (Button)findViewById(R.id.btn_main_circle);
    	
    	btnToday = (Button) findViewById(R.id.btn_offline_main_today);
    	btnStudy = (Button) findViewById(R.id.btn_offline_main_study);
        btnMy = (Button) findViewById(R.id.btn_offline_main_my);
        btnMenu = (Button) findViewById(R.id.btn_offline_main_othermenu);
        
        layoutMenu = (LinearLayout)findViewById(R.id.layout_offline_main_menu);
        
        layout_loading = (LinearLayout)findViewById(R.id.loading);
        layout_main_menu_offline = (LinearLayout)findViewById(R.id.layout_offline_main_menu_offline);
        
        layout_main_menu_offline.setOnClickListener(this);
    	btnToday.setOnClickListener(this);
    	btnStudy.setOnClickListener(this);
    	btnMy.setOnClickListener(this);
    	btnMenu.setOnClickListener(this);
    	btn_main_circle.setOnClickListener(this);
    	
    	
        // Runs last, because it needs containerBody, which is looked up above.
        AddView();
    }
    
	
	private void AddView(){
		
		Intent intent = new Intent(this, OfflineCourseActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	if(intent != null){
	   		// The container is emptied first, so it ends up holding only the embedded view.
	   		containerBody.removeAllViews();
			// Starts OfflineCourseActivity inside this group under the id "-1" and takes its decor
			// view for embedding.
			View v = getLocalActivityManager().startActivity("-1", intent).getDecorView();
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			containerBody.addView(v);
			
			// Hides every child except the last one; right after removeAllViews only one child
			// exists, so nothing is hidden.
			for(int i = 0 ; i < containerBody.getChildCount() ; i++){
				if(i == containerBody.getChildCount() - 1)
					continue ;
				else
					containerBody.getChildAt(i).setVisibility(View.GONE);
			}
	   	}
	}
	
	/**
	 * doInBackground runs on a pool thread, and onPostExecute then acts on its result string on
	 * the UI thread.
	 */
	class AsyncLoadOnlineCount extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// "success" opens MainActivity_V2 unless the online limit is reached. "nologin" opens
			// LoginActivity.
			if(result.equals("success"))
			{
				// IsReached is read from the shared GlobalData.curOnlineCount.
				if(GlobalData.curOnlineCount.IsReached)
				{
					Util.createToast(OfflineMainActivity.this, "当前在线人数已达上限，请稍后再试。", 3000).show();
				}
				else
				{
					Util.startActivity(OfflineMainActivity.this, MainActivity_V2.class,true);
				}
			}
			else if(result.equals("nologin"))
			{
				Util.startActivity(OfflineMainActivity.this, LoginActivity.class,true);	
			}
			else
			{
				//失败的情况也切换
				Util.startActivity(OfflineMainActivity.this, MainActivity_V2.class,true);
			}
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			// The empty default is overwritten in both branches below.
			String result = "";
			// The count is requested only after a successful login; any other login result becomes
			// "nologin", whatever the cause.
			if(ManagerLogin.login(OfflineMainActivity.this).equals("success"))
			{
				// The count call's result is passed on unchanged; any value other than "success"
				// or "nologin" still opens MainActivity_V2 in onPostExecute.
				result = ManagerLogin.GetOnlineCount(OfflineMainActivity.this);
			}
			else
			{
				result = "nologin";
			}

			return result;
		}
	}
    
    
}
