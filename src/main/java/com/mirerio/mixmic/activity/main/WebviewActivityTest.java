/*
 * Shows a web page whose URL and display options come from the launching Intent's extras, and lets
 * that page call back into the app. onCreate reads orientation, fullscreen, title and refresh
 * extras before the content view exists, then init binds the views and initWebview attaches the
 * clients and the JavaScript bridge before the URL loads. MyChromeClient swaps the WebView for a
 * full-screen video view inside frameLayout, and myView records whether that view is showing; both
 * back paths check it first. Pages reach the bridge as "Android" to read a bulletin from
 * GlobalData.listAd, open course or exam screens through GlobalData IDs, or close the screen.
 * Every exit path removes and destroys the WebView, and some also send a broadcast.
 */
package com.mirerio.mixmic.activity.main;

import android.webkit.JavascriptInterface;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseInfoActivityV2;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

public class WebviewActivityTest extends Activity implements OnClickListener{
	
	private LinearLayout layout_loading;
	private WebView wv;
	private FrameLayout frameLayout = null;
	private WebChromeClient chromeClient = null;
	/**
	 * Holds the view handed to onShowCustomView while video is full screen and is null otherwise;
	 * onBackPressed and the back key branch of onKeyDown use it to decide between leaving full
	 * screen and leaving the page.
	 */
	private View myView = null;
	/**
	 * Saved together with myView, so it is non-null whenever onHideCustomView reaches its notify
	 * call.
	 */
	private WebChromeClient.CustomViewCallback myCallBack = null;
	/**
	 * Defaults to landscape when the extra is absent, so init hides the toolbar even though no
	 * orientation is requested.
	 */
	private String ORIENTATION = "landscape";
	private RelativeLayout layout_widget,layout_webview;
	private LinearLayout layout_widget_back;
	private ImageView btn_widget_search,img_widget_btn_review;
	private TextView txt_widget_btn_back;
	/**
	 * Only the exact value "refresh_exam_detail" matters: onDestroy then broadcasts an Intent with
	 * that action.
	 */
	private String refresh = "";
	private String fullscreen = "";
	/**
	 * Also checked in onKeyDown, where the value "exam" turns off the back key.
	 */
	private String title = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {        
		
		// Window features and flags must be set before setContentView adds content, so this step
		// and the fullscreen flag come before it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching Intent must carry extras, because bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		ORIENTATION = bundle.getString("orientation","landscape");
		refresh = bundle.getString("refresh","");
		fullscreen = bundle.getString("fullscreen","");
		title = bundle.getString("title", "");
		if (fullscreen.equals("1")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Orientation is locked only when the extra is present; any value other than "landscape",
		// for example "portrait" or "x", locks portrait.
		if(bundle.getString("orientation") != null) {
			 if(ORIENTATION.equals("landscape")) {
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			 }else  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview); 
        init();
        // Runs after init because txt_widget_btn_back is bound there.
        FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	
	}
	
	private void init(){
		// Publishes this activity through a static field that other code can read.
		Constant.mContext = this;
		layout_webview = (RelativeLayout) findViewById(R.id.layout_webview);
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		
		//widget layout
		layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		if(title.equals("公告")) {
			txt_widget_btn_back.setText(title);
		}else txt_widget_btn_back.setText("网页浏览");
		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);

		layout_widget_back.setOnClickListener(this);
		// Only the exact string "portrait" shows the toolbar with its back button; every other
		// value hides it.
		if(ORIENTATION.equals("portrait")) {
			layout_widget.setVisibility(View.VISIBLE);
		}
		else layout_widget.setVisibility(View.GONE);
		wv = (WebView)findViewById(R.id.wv_common);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        frameLayout = (FrameLayout) findViewById(R.id.layout_wv);
        // Clients and the bridge must be attached before loadUrl so the first page already gets
        // them.
        initWebview();
		// A missing url extra falls back to an empty string, which is still passed to loadUrl.
		String url = getIntent().getExtras().getString("url","");
		Util.LogD("url:" + url);
		wv.loadUrl(url);
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
    protected void onPause() {
        super.onPause();
        // Exceptions are printed and swallowed so that the activity's lifecycle call still
        // completes.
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
	//WebView
	private void initWebview(){
		
		WebSettings mWebSettings = wv.getSettings();
		// kept so that onBackPressed can leave the custom (full-screen) view
		chromeClient = new MyChromeClient();
		wv.setWebChromeClient(chromeClient);
		
		//支持Javascript,设置webview关联手机屏幕
		
		mWebSettings.setUseWideViewPort(true);
	    // Wide viewport together with overview mode scales the page to fit the screen width.
	    mWebSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);  
		mWebSettings.setLoadWithOverviewMode(true);   
		
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLightTouchEnabled(true);
		// Used only for pages that don't declare their own encoding.
		mWebSettings.setDefaultTextEncodingName("gbk");
		mWebSettings.setSaveFormData(true);
		mWebSettings.setPluginState(PluginState.ON);
		mWebSettings.setRenderPriority(RenderPriority.HIGH);

		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);      //支持javascript对windows的操作

		mWebSettings.setDomStorageEnabled(true);

		//开启h5本地缓存功能
		String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebSettings.setAllowFileAccess(true);

		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.setHapticFeedbackEnabled(false);
		wv.setDrawingCacheEnabled(true);
		// Methods marked @JavascriptInterface become callable from page scripts as window.Android;
		// the WebView runs them on its own bridge thread, not the UI thread.
		wv.addJavascriptInterface(new WebAppInterface(this), "Android"); 
		//WebView Client
		wv.setWebViewClient(new WebViewClient(){
			// Only logs the URL; the default returns false, so the WebView loads the link itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Util.LogD("跳转链接:" + url);
				return super.shouldOverrideUrlLoading(view, url);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The loading overlay stays visible from onPageStarted until this call, for each
				// page that loads.
				layout_loading.setVisibility(View.GONE);
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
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

	@Override
	public void onBackPressed() {
		// With no custom view the activity closes; otherwise the back press only leaves
		// full-screen video.
		if(myView==null){
			super.onBackPressed();
		}else{ 
			chromeClient.onHideCustomView();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is detached from its parent before destroy, and any failure is printed
			// without stopping the broadcast step.
			layout_webview.removeView(wv);	
			wv.removeAllViews();
			wv.destroy();
			if(refresh.equals("refresh_exam_detail")) {
				this.getApplication().sendBroadcast(new Intent("refresh_exam_detail"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public class MyChromeClient extends WebChromeClient{
		@Override
        /* 播放网络视频时全屏会被调用的方法 */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view is allowed; a second request is refused at once through its own
            // callback.
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Replaces the WebView with the video view in the same container, and onHideCustomView
            // reverses the swap.
            frameLayout.removeView(wv);
            frameLayout.addView(view);
            myView = view;
            myCallBack = callback;
        }
 
		@Override
        /* 视频播放退出全屏会被调用的 */
        public void onHideCustomView() {
			if (myView != null) {
				frameLayout.removeView(myView);
				myView = null;
				frameLayout.addView(wv);
				// The page is told that full screen ended only after the WebView is back in the
				// layout.
				myCallBack.onCustomViewHidden();
			}
        }
		
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager mAudioManager; 
		mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// Each press changes the media stream by one step with the system volume UI shown, for
		// example 5 to 6. Returning true consumes the key so the default handling doesn't change
		// the volume again.
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前的媒体音量
		switch (keyCode) {
			
		case KeyEvent.KEYCODE_VOLUME_UP:// 按下音量增加键 
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:// 按下音量减小键
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
			return true;

		case KeyEvent.KEYCODE_BACK:
			{if(title.equals("exam")) return false;
			// Breaks to super.onKeyDown, whose default handling leads to onBackPressed, which
			// hides the custom view.
			if(myView!=null) break;// 全屏时交给onBackPressed退出全屏
			try {
				layout_webview.removeView(wv);	
				wv.removeAllViews();
				wv.destroy();
				// After teardown the code finishes the screen and broadcasts "refresh", then still
				// falls through to super.onKeyDown.
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
 			
			Util.finishActivity(this);
			this.getApplicationContext().sendBroadcast(new Intent("refresh"));}break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_widget_back: {
				Util.finishActivity(this);
				break;
			}
		}
		
	}
	
	class WebAppInterface {  
	    Context mContext;  
	  
	    /** Instantiate the interface and set the context */  
	    WebAppInterface(Context c) {  
	        mContext = c;  
	    }  
	  
	    @JavascriptInterface
	    public String getbulletin(final String id) {  
       		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bulletin><ID>#id#</ID><Title>#title#</Title><Content>#content#</Content><Source>#source#</Source><AddTime>#addtime#</AddTime></Bulletin>";
       		String bulletin = "";
       		for (int i = 0; i < GlobalData.listAd.size(); i++) {
       			if(GlobalData.listAd.get(i).ADID.equals(id.trim())) {
       				bulletin = xml.replace("#id#", GlobalData.listAd.get(i).ADID)
	       			.replace("#title#", GlobalData.listAd.get(i).Title)
	       			.replace("#content#", GlobalData.listAd.get(i).Content)
	       			.replace("#source#", GlobalData.listAd.get(i).Source)
	       			.replace("#addtime#", GlobalData.listAd.get(i).AddTime);
	       			break;
       			}

       		}
       		
       		return bulletin;
	    }  
		    
	    
	    @JavascriptInterface
	    public void gocourse(final String id) {  
	    	// The chosen ID is stored in a shared static field before CourseInfoActivityV2 starts;
	    	// goexam does the same for exams.
	    	GlobalData.curCourseID = id;
       		Util.startActivity(WebviewActivityTest.this, CourseInfoActivityV2.class, false);
	    }  
	    
	    @JavascriptInterface
	    public void goexam(final String id) {  
	    	GlobalData.curExamID = id;
       		Util.startActivity(WebviewActivityTest.this, ExamDetailActivityV2.class, false);
	    }  
	    
	    @JavascriptInterface
	    public void exit() {  
			try {
				layout_webview.removeView(wv);	
				wv.removeAllViews();
				wv.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
	 			
	    	Util.finishActivity(WebviewActivityTest.this);
	    	WebviewActivityTest.this.getApplicationContext().sendBroadcast(new Intent("refresh"));
	    }  
	    
	}   
}
