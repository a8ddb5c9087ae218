/*
 * Shows one web page in a WebView, set up from the launching intent's extras: orientation,
 * fullscreen, title, soft, refresh and url. onCreate reads the extras and sets the window before
 * content exists, then init finds the views, registers the "refresh_web" receiver and calls
 * initWebview before loading the url. MyChromeClient swaps the WebView for a full-screen custom
 * view, and onBackPressed and onKeyDown read its shared myView field. Page JavaScript reaches
 * WebAppInterface as "Android". The back key, the bridge's exit and onDestroy each tear down wv
 * the same way.
 */
package com.mirerio.mixmic.activity.main;

import android.webkit.JavascriptInterface;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

public class WebviewActivity extends Activity implements OnClickListener{

	private ImageView btn_widget_search, img_widget_btn_review; // 右上角按钮
	private LinearLayout layout_widget_back, layout_loading;
	private TextView txt_widget_btn_back;
	private RelativeLayout layout_widget,layout_webview;

	private WebView wv;
	private FrameLayout frameLayout = null;
	private WebChromeClient chromeClient = null;
	private View myView = null;
	private CustomViewCallback myCallBack = null;
	/**
	 * Holds the "orientation" extra; only "portrait" shows the header bar in init.
	 */
	private String ORIENTATION = "landscape";
	private String refresh = "";
	private String fullscreen = "";
	private String titleOri = "";
	/**
	 * "1" switches wv to a software layer on KitKat and later; any other value keeps the default
	 * layer type.
	 */
	private String soft = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this and the fullscreen flag
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 区别每个栏目，什么横竖屏
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras, because the bundle is used without a null check.
		String orientation = bundle.getString("orientation", "landscape");
		ORIENTATION = orientation;
		
		refresh = bundle.getString("refresh", "");
		fullscreen = bundle.getString("fullscreen","");
		titleOri = bundle.getString("title", "");
		soft = bundle.getString("soft", "0");
		
		if(fullscreen.equals("1"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 加载默认横竖屏
		if (getIntent().getExtras().getString("orientation") != null) {
			if (orientation.equals("landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// super.onCreate runs only after the window feature and flags are set.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_webview);
		
		

		this.init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	private void init() {
		// 注册广播
		IntentFilter intentFilter = new IntentFilter("refresh_web");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, intentFilter);

		// Stores this activity in the static Constant.mContext, so the most recently created
		// instance replaces any earlier one.
		Constant.mContext = this;

		layout_webview = (RelativeLayout)findViewById(R.id.layout_webview);
		layout_loading = (LinearLayout) findViewById(R.id.loading);

		layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		// Header text: "公告" is shown as given, "外部链接" shows "返回", and any other title, including
		// the empty default, shows "网页浏览".
		if(titleOri.equals("公告"))
			txt_widget_btn_back.setText(titleOri);
		else if(titleOri.equals("外部链接"))
			txt_widget_btn_back.setText("返回");
		else
			txt_widget_btn_back.setText("网页浏览");

		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);

		layout_widget_back.setOnClickListener(this);

		if (ORIENTATION.equals("portrait"))
			layout_widget.setVisibility(View.VISIBLE);
		else
			layout_widget.setVisibility(View.GONE);

		wv = (WebView) findViewById(R.id.wv_common);
		
		// Both conditions must hold: API 19 or higher and soft equal to "1".
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			if(soft.equals("1"))
				wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// MyChromeClient removes wv from this container and adds it back, so the field must be set
		// before any page asks for full screen.
		this.frameLayout = (FrameLayout) this.findViewById(R.id.layout_wv);

		// Clients and the bridge are installed before loadUrl, so the first page already has the
		// loading overlay and window.Android.
		initWebview();

		// A missing "url" extra loads the empty string.
		String url = getIntent().getExtras().getString("url", "");
		Util.LogD("url:" + url);
		wv.loadUrl(url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			wv.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			wv.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initWebview() {
		WebSettings mWebSettings = wv.getSettings();
		chromeClient = new MyChromeClient();
		wv.setWebChromeClient(chromeClient);

		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);

		// Enable Javascript
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLightTouchEnabled(true);
		// Used to decode pages that do not declare their own charset.
		mWebSettings.setDefaultTextEncodingName("gbk");
		mWebSettings.setSaveFormData(true);
				
		mWebSettings.setPluginState(PluginState.ON);
		mWebSettings.setRenderPriority(RenderPriority.HIGH);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// 添加HTML5H的支持(本地缓存)
		mWebSettings.setDomStorageEnabled(true);
		String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		wv.setHapticFeedbackEnabled(false);
		wv.setDrawingCacheEnabled(true);

		// JS和android交互
		wv.addJavascriptInterface(new WebAppInterface(this), "Android");

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Util.LogD("跳转链接:" + url);
				// Returning the default result lets the WebView itself follow the link instead of
				// handing it to another app.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The overlay shown in onPageStarted is hidden again when each navigation
				// finishes.
				layout_loading.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);	
				layout_loading.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);	

			}

		});

	}

	// 全屏视频播放
	public class MyChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view can be shown at a time; a second request is refused by calling
			// its callback at once.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The custom view takes wv's place in frameLayout; onHideCustomView reverses this and
			// then notifies the saved callback.
			WebviewActivity.this.frameLayout.removeView(wv);
			WebviewActivity.this.frameLayout.addView(view);
			myView = view;
			myCallBack = callback;
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				WebviewActivity.this.frameLayout.removeView(myView);
				myView = null;
				WebviewActivity.this.frameLayout.addView(wv);
				myCallBack.onCustomViewHidden();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);

		}

	}

	/* Js和android交互对象 */
	class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public String getbulletin(String ID) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bulletin><ID>#id#</ID><Title>#title#</Title><Content>#content#</Content><Source>#source#</Source><AddTime>#addtime#</AddTime></Bulletin>";
			String bulletin = "";
			// Searches listAd for the first entry whose ADID equals the trimmed ID; with no match,
			// bulletin stays empty.
			for (int i = 0; i < GlobalData.listAd.size(); i++) {
				if (GlobalData.listAd.get(i).ADID.equals(ID.trim())) {
					bulletin = xml.replace("#id#", GlobalData.listAd.get(i).ADID)
							.replace("#title#", GlobalData.listAd.get(i).Title)
							.replace("#content#",	GlobalData.listAd.get(i).Content)
							.replace("#source#", GlobalData.listAd.get(i).Source)
							.replace("#addtime#",GlobalData.listAd.get(i).AddTime);
					break;
				}
			}

			//点击泡泡公告的情况
			if(bulletin.isEmpty() && GlobalData.curPopo!=null){
				bulletin = xml.replace("#id#", GlobalData.curPopo.BubbleID)
						.replace("#title#", GlobalData.curPopo.BulletinTitle)
						.replace("#content#",	GlobalData.curPopo.Content)
						.replace("#source#", GlobalData.curPopo.Source)
						.replace("#addtime#",GlobalData.curPopo.AddTime);
			}
			
			// Returns "" when there is no matching ad and curPopo is null.
			return bulletin;
		}

		@JavascriptInterface
		public void gocourse(String ID) {
			// The course id travels through GlobalData.curCourseID rather than intent extras, so
			// it must be set before the activity starts.
			GlobalData.curCourseID = ID;
			Util.startActivity((Activity) mContext, CourseInfoActivityV3.class,
					false);
		}

		@JavascriptInterface
		public void goexam(String ID) {
			GlobalData.curExamID = ID;
			Util.startActivity((Activity) mContext, ExamDetailActivityV2.class,
					false);
		}

		/** 退出 */
		@JavascriptInterface
		public void exit() {
			try {
				// Same teardown as the back key: detach wv from its parent, clear its children,
				// then destroy it.
				layout_webview.removeView(wv);
				wv.removeAllViews();
				wv.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Util.finishActivity((Activity) mContext);
			// Sends "refresh" after the finish call.
			getApplicationContext().sendBroadcast(new Intent("refresh"));
		}

	}

	@Override
	public void onBackPressed() {
		// While a full-screen video is shown, Back returns to the page instead of closing the
		// activity.
		if (myView == null)
			super.onBackPressed();
		else
			chromeClient.onHideCustomView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// All steps share one try, so an exception in any of them skips the rest, including
			// the refresh_exam_detail broadcast.
			unregisterReceiver(this.receiver);
			layout_webview.removeView(wv);
			wv.removeAllViews();
			wv.destroy();
			
			// Sent only when the activity was started with refresh = "refresh_exam_detail".
			if (refresh.equals("refresh_exam_detail"))
				this.getApplication().sendBroadcast(new Intent("refresh_exam_detail"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The current music volume is read for every key, but only the volume cases use it.
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In full screen the key goes on to super.onKeyDown, which routes Back to
			// onBackPressed to leave full screen.
			if (myView != null)// 全屏时交给onBackPressed退出全屏
				break;
			try {
				layout_webview.removeView(wv);
				wv.removeAllViews();
				wv.destroy();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Util.finishActivity(WebviewActivity.this);
			getApplicationContext().sendBroadcast(new Intent("refresh"));
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Returning true consumes the key, so the system's own volume handling does not also
			// change it.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume + 1, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume - 1, AudioManager.FLAG_SHOW_UI);
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh_web")) {
				// Reloads whatever page the WebView is showing now, which can differ from the
				// starting url after navigation.
				wv.loadUrl(wv.getUrl());
			}

		}
	};

	@Override
	public void onClick(View v) {
		// The header's back bar is the only view that has this listener.
		switch(v.getId()){
		case R.id.layout_widget_back: // 返回
			Util.finishActivity(this);
			break;			
		}
		
	}
}
