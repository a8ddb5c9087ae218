/*
 * Shows a landscape, title-less WebView that loads a course player page from local storage,
 * passing the current course, member, customer and name from GlobalData in its query string. The
 * page calls back into the app through a "Android" object, which reads course and section rows
 * through CommonDAO, returns them as XML strings, adds study progress back to the database, and
 * can close the activity after a confirmation dialog. A receiver registered in onCreate and
 * unregistered in onDestroy finishes the activity on a "finish" broadcast. The Back key finishes
 * the activity through the WebView's message queue, and the volume keys step the music stream
 * volume.
 */
package com.mirerio.mixmic.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

public class WebviewOfflineActivity extends Activity implements View.OnClickListener{
	
	private WebView wv;
	private LinearLayout layout_loading;
	private RelativeLayout layout_webview;
	
	/**
	 * Broadcasts with the "finish" action close this activity; the filter registered in onCreate
	 * admits only that action.
	 */
	public BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("finish".equals(intent.getAction())) {
                Util.LogD("I am "+getLocalClassName()+",now finishing myself...");
                finish();
            }
        }
    };
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, so it runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// init looks up views from the layout, so it must follow setContentView.
		init();
		IntentFilter filter = new IntentFilter();
        filter.addAction("finish");
        registerReceiver(mFinishReceiver, filter);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the activity would stay
        // registered after it is gone.
        unregisterReceiver(mFinishReceiver);
    }
	
	private void init(){
		// Stores this activity in the static Constant.mContext.
		Constant.mContext = this;
		layout_webview = (RelativeLayout)findViewById(R.id.layout_webview);
		layout_loading = (LinearLayout)findViewById(R.id.loading);
		wv = (WebView)findViewById(R.id.wv_common);
		initWebview();
		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		// The url is only logged; the page loaded below is built from GlobalData instead.
		String url = getIntent().getExtras().getString("url");
		Util.LogD("url:"+url);
		// 转向离线html
		wv.loadUrl("file:"+ConfigUtil.GetVideoNamePrefix()+
				"mixplayer/Course/MobilePlay/courseofflineV2.htm?courseid="
				+GlobalData.curCourseID+"&memberid="+GlobalData.MemberId +"&customerid="+GlobalData.CustomerID
				+"&name="+GlobalData.RealName+"&client=android");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView along with the activity so that page activity stops while the
		// activity is hidden.
		wv.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the WebView that was paused in onPause.
		wv.onResume();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview(){
		WebSettings mWebSettings = wv.getSettings();	
		// The loaded page calls the injected "Android" object, so JavaScript must be on.
		mWebSettings.setJavaScriptEnabled(true);	
		mWebSettings.setLightTouchEnabled(true);
		// Text is decoded as GBK when a page does not declare its own charset.
		mWebSettings.setDefaultTextEncodingName("gbk");
		mWebSettings.setSaveFormData(true);
		mWebSettings.setPluginState(WebSettings.PluginState.ON);
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		mWebSettings.setDomStorageEnabled(true);
		    	    	
    	String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
    	// The page is loaded from a file: URL, so file access must be allowed.
    	mWebSettings.setAllowFileAccess(true);
    	// Resources are always fetched fresh, never from the WebView cache.
    	mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		wv.setHapticFeedbackEnabled(false);
	    wv.setDrawingCacheEnabled(true);
	    
	    // Exposes WebAppInterface to page scripts as window.Android. Only methods annotated
	    // @JavascriptInterface can be called from the page.
	    wv.addJavascriptInterface(new WebAppInterface(), "Android");
	    
	    wv.setWebChromeClient(new WebChromeClient(){
	    	
	    	@Override
	        public void onCloseWindow(WebView window) {
	    		super.onCloseWindow(window);
	    	}
	    });
	    wv.setWebViewClient(new WebViewClient(){
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		super.onPageFinished(view, url);
	    		// Hides the loading overlay shown by onPageStarted, so the overlay covers each
	    		// page load from start to finish.
	    		layout_loading.setVisibility(View.GONE);
	    	}
	    	
	    	@Override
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
	
	/**
	 * The volume keys are consumed here. Back posts a finish request and then still falls through
	 * to the default handling in super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// The current music volume is read once, before the switch, for both volume branches.
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: 
				try {
					// Posting to the WebView runs the finish on the UI thread after work the
					// WebView has already queued.
					wv.post(new Runnable() {
						  @Override
						  public void run() {
							  Util.finishActivity(WebviewOfflineActivity.this);
						  }
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Steps the volume up by one and shows the system volume UI, e.g. from 7 to 8.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI); 
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN :
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI); 
				return true;
			default :
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value stays null. Otherwise each quote is doubled, e.g. O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Methods the page calls from JavaScript. Each database method opens the shared CommonDAO
	 * itself and closes it before returning.
	 */
	class WebAppInterface {
        Context mContext;
        
        /**
         * Page scripts see "injectedObject" when they convert the Android object to a string.
         */
        @JavascriptInterface
        @Override
        public String toString()
        {
           return "injectedObject";
        }
        
        /**
         * Returns an XML course record built from the first matching course row. If there is no
         * row, the result is just the header and an empty Course element. If an exception is
         * thrown before the closing tag is added, the partial string is returned as it stands.
         */
        @JavascriptInterface
        public String getcourse(String courseID) {
        	String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        	
        	result+="<Course>";
        	
        	CommonDAO dao = CommonDAO.getInstance(WebviewOfflineActivity.this);
        	dao.openRead();
        	Cursor cs=null;
        	try{
        		cs = dao.get("course", null, " CourseID=? ", new String []{courseID}, null, null, null);
        		if(cs.moveToNext()){
        			result+="<CourseID>"+courseID+"</CourseID>";
        			result+="<CourseName>"+cs.getString(cs.getColumnIndex("CourseName"))+"</CourseName>";
        			result+="<SerialNumber>"+cs.getString(cs.getColumnIndex("SerialNumber"))+"</SerialNumber>";
        			result+="<CourseType>"+cs.getString(cs.getColumnIndex("CourseType"))+"</CourseType>";
        			
        			cs.getString(cs.getColumnIndex("LastStudySectionID"));
        			
        			// The course folder is the MD5 of the file name derived from the ZipFile
        			// column (getFileNameFromUrl is applied twice), followed by a slash.
        			result+="<CourseHref>"+Util.MD5(FileUtil.getFileNameFromUrl(FileUtil.getFileNameFromUrl(cs.getString(cs.getColumnIndex("ZipFile")))))+"/"
        				+"</CourseHref>";
        		}
        		
        		result+="</Course>";
        		Util.LogD("课程信息:"+result);
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}finally{
        		// Runs on both the success path and the exception path, so the cursor and DAO are
        		// always released.
        		if(cs!=null && !cs.isClosed()){
        			cs.close();
        		}
        		dao.close();
        	}
			return result;
        }
        
        @JavascriptInterface
        public String getcoursesection(String CourseID,String MemberID) {
        	String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        	
        	result+="<CourseSection>";
        	
        	CommonDAO dao = CommonDAO.getInstance(WebviewOfflineActivity.this);
        	dao.openRead();
        	Cursor cs=null;
        	try{
        		String LastStudySectionID="";
        		cs = dao.get("course", null, " CourseID=? ", new String[]{CourseID}, null, null, null);
        		if(cs.moveToNext()){
        			LastStudySectionID = cs.getString(cs.getColumnIndex("LastStudySectionID"));
        		}
        		// The variable is reused for the second query, so the first cursor is closed here;
        		// the finally block only sees the last cursor.
        		cs.close();
        		cs = dao.get("course_chapter_new", null, " CourseID=? ", new String[]{CourseID}, null, null, null);
        		while(cs.moveToNext()){
        			
        			result+="<Section>";
        			result+="<SectionID>"+cs.getString(cs.getColumnIndex("SectionID"))+"</SectionID>";
        			result+="<ScoTitle>"+cs.getString(cs.getColumnIndex("ScoTitle"))+"</ScoTitle>";
        			
            		// The ScoHref form depends on the offline course type. Type 1 uses the stored
            		// href; type 4 prefixes it with the MD5 of the Zipfile name and a slash; any
            		// other type writes no ScoHref.
            		if(GlobalData.curCourseInfoOffline.getCourseType()==1){
            			result+="<ScoHref>"+cs.getString(cs.getColumnIndex("ScoHref"))+"</ScoHref>";
            		}else if(GlobalData.curCourseInfoOffline.getCourseType()==4){
            			String scoHref = cs.getString(cs.getColumnIndex("ScoHref"));
            			String zipFile = cs.getString(cs.getColumnIndex("Zipfile"));
            			scoHref = Util.MD5(FileUtil.getFileNameFromUrl(zipFile))+"/"+scoHref;
            			result+="<ScoHref>"+scoHref+"</ScoHref>";
            		}
        			result+="<ScoNumber>"+cs.getString(cs.getColumnIndex("ScoNumber"))+"</ScoNumber>";
        			result+="<RunStatus>"+cs.getString(cs.getColumnIndex("RunStatus"))+"</RunStatus>";
        			// Score and Progress are always written as 0 and SuspendData is always empty,
        			// whatever is stored.
        			result+="<Score>"+0+"</Score>";
        			result+="<TotalRunTime>"+cs.getString(cs.getColumnIndex("RunTime"))+"</TotalRunTime>";
        			result+="<SecLength>"+cs.getString(cs.getColumnIndex("SecLength"))+"</SecLength>";
        			result+="<Location>"+cs.getString(cs.getColumnIndex("Location"))+"</Location>";
        			result+="<SuspendData></SuspendData>";
        			result+="<Progress>"+0+"</Progress>";
        			
        			// Marks the section whose ID equals the course's LastStudySectionID as the
        			// start section. If the course row is missing, the ID stays empty and matches
        			// no normal section.
        			if(LastStudySectionID!=null && LastStudySectionID.equals(cs.getString(cs.getColumnIndex("SectionID")))){
        				result+="<IsStartSection>true</IsStartSection>";
        			}else{
        				result+="<IsStartSection>false</IsStartSection>";
        			}
        			result+="</Section>";
        		}
        		cs.close();
        		
        		result+="</CourseSection>";
        	} catch (Exception e) {
        		e.printStackTrace();
			}finally{
				if(cs!=null && !cs.isClosed()){
					cs.close();
				}
				dao.close();
			}
    		return result;
        }
        
        @JavascriptInterface
        public String updatecoursesection(String SectionID,String CourseID,int Runtime,int TotalRuntime,int Progress,String RunStatus,int Score,String Location,String SuspendData,String UpdateDate){
        	CommonDAO dao = CommonDAO.getInstance(WebviewOfflineActivity.this);
        	dao.openWrite();
        	// RunTime is increased rather than replaced: a stored 120 plus a Runtime of 30 becomes
        	// 150.
        	String sql = " update course_chapter_new set " +
					"  Location ="+(ConvertUtil.GetInt32(Location, 0))+
					" ,RunTime = RunTime+"+Runtime+ //申明是增量修改
					", RunStatus='"+escapeSql(RunStatus)+"',Updatedate=datetime(CURRENT_TIMESTAMP,'localtime') " +
					" where SectionID='"+escapeSql(SectionID)+"'";
			dao.execSql(sql);
			dao.close();
        	return "success";
        }
        
        @JavascriptInterface
        public void exit(){
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WebviewOfflineActivity.this);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.setTitle("提示信息");
			dialogBuilder.setMessage("确定要退出吗?");
			dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
				          wv.post(new Runnable() {
				              public void run() {
				                  Util.finishActivity(WebviewOfflineActivity.this);
				              }
				          });
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
        }
    }
	
	@Override
	public void onClick(View v) {
	}

}
