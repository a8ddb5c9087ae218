/*
 * Shows a web page in an X5WebView, set up from the intent's orientation, fullscreen, title,
 * refresh and url extras. onCreate sets the window before super.onCreate, then init configures the
 * view, installs a logging client and the "Android" JavaScript bridge, and loads the url. There is
 * no loading overlay, full-screen video handling or refresh receiver. The back key and the
 * bridge's exit both destroy the view and send "refresh". A title of "exam" disables the back key.
 */
package com.mirerio.mixmic.activity.main;

import android.webkit.JavascriptInterface;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.webview.core.WebViewJavaScriptFunction;
import com.tencent.webview.core.X5WebView;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV2;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

public class WebviewActivityTencent extends Activity {

	X5WebView webView;
	private String refresh = "";
	private String fullscreen = "";
	/**
	 * Besides arriving as an extra, "exam" here makes onKeyDown ignore the back key.
	 */
	private String title = "";
	private String ORIENTATION = "landscape";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 区别每个栏目，什么横竖屏
		Bundle bundle = getIntent().getExtras();
		String orientation = bundle.getString("orientation", "landscape");
		ORIENTATION = orientation;
		
		refresh = bundle.getString("refresh", "");
		fullscreen = bundle.getString("fullscreen","");
		title = bundle.getString("title","");
		
		if(fullscreen.equals("1"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 加载默认横竖屏
		if (getIntent().getExtras().getString("orientation") != null) {
			if (orientation.equals("landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Called after the window feature and fullscreen flag, which must precede content.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_tencent);
		init();
	}

	private void init(){
		webView = (X5WebView)findViewById(R.id.wv_common);	
		// Always uses a hardware layer; there is no "soft" extra here.
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);				
		webView.setHapticFeedbackEnabled(false);
		webView.setDrawingCacheEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		// The bridge is added before loadUrl, so the first page can call window.Android.
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Util.LogD("跳转链接:" + url);
				// Returning the default result keeps link navigation inside the view.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);	
			}
		});
		
		String url = getIntent().getExtras().getString("url", "");
		Util.LogD("url:" + url);
		webView.loadUrl(url);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// One try covers teardown and the broadcast, so a failure in destroy skips the
			// refresh_exam_detail broadcast.
			webView.removeAllViews();
			webView.destroy();			
			if (refresh.equals("refresh_exam_detail"))
				this.getApplication().sendBroadcast(new Intent("refresh_exam_detail"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			webView.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			webView.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
					/* exam页面屏蔽返回键，其他页面返回时关闭网页 */
					if(!title.equals("exam")){						
						try {
							webView.removeAllViews();
							webView.destroy();
							System.gc();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Util.finishActivity(WebviewActivityTencent.this);
						getApplicationContext().sendBroadcast(new Intent("refresh"));
					}else{
						// Returning false without calling super.onKeyDown leaves the back key
						// unconsumed and skips the default back handling.
						return false;
					}
			
			// After teardown, control still reaches super.onKeyDown below.
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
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

	/* Js和android交互对象 */
	class WebAppInterface implements WebViewJavaScriptFunction {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public String getbulletin(String ID) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bulletin><ID>#id#</ID><Title>#title#</Title><Content>#content#</Content><Source>#source#</Source><AddTime>#addtime#</AddTime></Bulletin>";
			String bulletin = "";
			// First ADID match with the trimmed ID wins; unlike WebviewActivity there is no
			// curPopo fallback, so no match returns "".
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

			return bulletin;
		}

		@JavascriptInterface
		public void gocourse(String ID) {
			GlobalData.curCourseID = ID;
			// Opens CourseInfoActivityV2, not V3, after storing the id in GlobalData.curCourseID.
			Util.startActivity((Activity) mContext, CourseInfoActivityV2.class, false);
		}

		@JavascriptInterface
		public void goexam(String ID) {
			GlobalData.curExamID = ID;
			Util.startActivity((Activity) mContext, ExamDetailActivityV2.class, false);
		}

		/** 退出 */
		@JavascriptInterface
		public void exit() {
			try {
				webView.removeAllViews();
				webView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Hands the hosting activity to Util.finishActivity, then sends "refresh".
			Util.finishActivity((Activity) mContext);
			getApplicationContext().sendBroadcast(new Intent("refresh"));
		}

		@Override
		public void onJsFunctionCalled(String paramString) {
			
		}

	}
}
