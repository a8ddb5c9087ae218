/*
 * Shows one course: its details, its section list and, for video courses (course type 2), an
 * embedded player with swipe gestures for seeking, volume and brightness. Course info loads first,
 * then the section list. Exam sections are split out of that list to drive the exam badge, and the
 * last studied or first section becomes current. Playing a section goes through
 * AsyncAddStudyCount, which opens a web player, the exam screen or playChapter, while AsyncTimer
 * counts watched seconds in curPlayTime. UploadProgress writes progress to the local database, and
 * this activity's own receiver sends it to the server on an "uploadSection" broadcast; the
 * activity then either finishes or reloads course info.
 */
package com.mirerio.mixmic.activity.course;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.share.ShareUtil;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateTools;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.util.VolleyLog;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerFavourite;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.MyScrollView;
import com.mirerio.qixuntong2018.R;
import com.mirerio.videoview.MediaControllerSimple;
import com.mirerio.videoview.OnChapterChangeListener;
import com.mirerio.videoview.VideoViewSimple;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CourseInfoActivityV3 extends BaseActivity implements View.OnClickListener,View.OnTouchListener,
GestureDetector.OnGestureListener {
	private TextView txtBufferSize;
	private ListView list_course_info_section;
	private ArrayList<EntityCourseSection> listSectionNew = new ArrayList<EntityCourseSection>();
	private AdapterSection adapterSection = new AdapterSection();
	
	/** 发起异步请求进行处理 */
	private AsyncLoadCourseInfo asyncLoadCourseInfo;
	private AsyncLoadCourseSection asyncLoadCourseSection;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private ImageView img_course_info_image, img_video_play, img_back,img_course_info_favourite,img_course_info_share;
	private TextView txt_course_info_coursename, txt_course_info_coursesize,txt_course_info_totallength;
	private TextView txt_course_info_catalog, txt_course_info_content;
	private LinearLayout layout_loading,layout_comment;
	
	private boolean isIncludeExam = false;
	private boolean isExamPass = false;
	private String includeExamID = "";
	private boolean isExamCanTest = false;
	
	private AsyncAddStudyCount asyncAddStudyCount;
	private AsyncAddFavouriteTag asyncAddFavouriteTag;
	int alpha = 0;
	double alphaDouble = 0;
	int adHeight = 255;
	
	private String catalogID = "";
	private MyScrollView scrollview_course_info_content_desc;
	private ImageView img_widget_btn_review,iv_exam_status,iv_close_course_desc,iv_course_type;
	private TextView tv_dialog_title,txt_course_desc_tag;
	private LinearLayout layout_course_desc;
	// 播放器
	private ImageView iv_video_img;
	private RelativeLayout root_layout,layout_video,widget_video,layout_video_parent,layout_widget,layout_top_course;
	private LinearLayout layout_bottom_course;
	private VideoViewSimple vv_play;
	private MediaControllerSimple mc_simple;
	private int playerWidth;
	private RelativeLayout gesture_bright_layout,gesture_volume_layout,gesture_progress_layout;
	private TextView geture_tv_progress_time,geture_tv_volume_percentage,geture_tv_bright_percentage;
	private ImageView gesture_iv_progress,gesture_iv_player_volume,gesture_iv_player_bright;
	private int playerHeight;
	private GestureDetector gestureDetector;	
	private int playingTime;
	private int videoTotalTime;
	private AudioManager audiomanager;
	private int maxVolume, currentVolume;
	private int mBrightness = -1;
	private static final float STEP_VOLUME = 2;// 协调音量滑动时的步长，避免每次滑动都改变，导致改变过快
	private static final float STEP_PROGRESS = 2f;// 协调进度滑动时的步长，避免每次滑动都改变，导致改变过快
	
	private String curSectionID = "";
	private EntityCourseSection curSection = null;
	private static final int TYPE_WEB_VIDEO = 0;//flash视频
	private static final int TYPE_VIDEO = 1;//普通视频
	private static final int TYPE_EXAM = 2;//考试
	
	private static final int GESTURE_MODIFY_PROGRESS = 1;
	private static final int GESTURE_MODIFY_VOLUME = 2;
	private static final int GESTURE_MODIFY_BRIGHT = 3;
	
	
	/**
	 * Receivers are registered before init starts the first load, and each registration is paired
	 * with one unregisterReceiver call in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_info_v3);
		
		registerUploadReceiver();
		
		init();
		
		FontUtil.SET_TYPEFACE(this, tv_dialog_title);
	}
	
	/**
	 * Unregisters both receivers from onCreate and stops the watch timer so its background loop
	 * ends. It then broadcasts "refresh_web" and "refresh_course_list" to whatever listens for
	 * them.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
		unregisterReceiver(receiver);
		stopTimer();
		
		getApplicationContext().sendBroadcast(new Intent("refresh_web"));
    	getApplication().sendBroadcast(new Intent("refresh_course_list"));
	}
	
	/**
	 * Back on a playable video course does not close at once. It records whether playback was
	 * running, so cancelling the dialog can resume it, and asks through ConfirmExit. Other courses
	 * finish directly, and other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.err.println("onKeyDown");
			if(GlobalData.curCourseInfo.getCourseType()==2 && GlobalData.curCourseInfo.isCanPlay()){
				if(vv_play.isPlaying()){
					need_continue_play = true;
				}
				ConfirmExit();
			}else{
				Util.finishActivity(this);
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}
	
	
	/**
	 * 跳转到视频播放界面
	 * @param sectionID
	 */
	private void StartVideoActivity(String sectionID) {
		// Hands the section and the current course ID to VideoView2016 under the keys "sectionID"
		// and "courseID".
		Bundle data = new Bundle();
		data.putString("sectionID", sectionID);
		data.putString("courseID", GlobalData.curCourseID);
		Util.startActivity(this, VideoView2016.class, data, false);
	}
	/**
	 * 播放webview视频
	 * @param isExam 是否是考试
	 * @param str  如果是考试的话，即是examid,是章节的话，即是sectionid
	 */
	private void StartWebviewPlayer(boolean isExam,String str)
	{
		Bundle b = new Bundle();
		String url = "";
		if(isExam){
			url = ConfigUtil.URL_VIDEO_EXAM+"?client=android"+"&courseid="+GlobalData.curCourseID+"&memberid="+GlobalData.MemberId
					+"&customerid="+GlobalData.CustomerID+"&realname="+URLEncoder.encode(GlobalData.RealName)
					+(str.isEmpty()?"":"&sectionid="+str);
		}else{
			if(str.contains("http://"))
				url = str;
			else
				url = "http://" + str;
		}
		
		b.putString("url", url);
		b.putString("fullscreen", "1");
		
		Util.LogD(url);
		b.putString("title", getResources().getString(R.string.common_back_title_webview_video));
		// Course type 3 also passes "soft" = "1". Both branches open WebviewActivity fullscreen
		// with the same title.
		if (GlobalData.curCourseInfo.getCourseType() == 3){
			b.putString("soft", "1");
			Util.startActivity(this, WebviewActivity.class, b, false);
		}
		else
			Util.startActivity(this, WebviewActivity.class, b, false);
	}

	/** 按钮点击侦听 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.img_course_info_play://课程播放键
			// Nothing happens unless the course can be played. For a video course, the one-shot
			// stop flags are cleared so the prepared video starts by itself, and the player
			// replaces the cover image. playChapter(-1, false) then loads the current section
			// without sending an upload broadcast.
			if (GlobalData.curCourseInfo.isCanPlay()) {
				if (GlobalData.curCourseInfo.getCourseType() == 2 && GlobalData.curCourseInfo.isCanPlay()) {//播放视频
					stop_play_prepared = false;
					stop_play_buffered_end = false;
					widget_video.setVisibility(View.VISIBLE);
					mc_simple.setVisibility(View.VISIBLE);
					img_course_info_image.setVisibility(View.GONE);
					handlerVideoFullscreen();
					playChapter(-1, false);
				}else{
				
				// In this branch the course type is not 2, so the task always gets TYPE_WEB_VIDEO
				// and opens the last studied section in the web player. No study count is sent for
				// that type.
				asyncAddStudyCount = new AsyncAddStudyCount();
				asyncAddStudyCount.sectionID = GlobalData.curCourseInfo.getLastStudySectionID();
				
				if(GlobalData.curCourseInfo.getCourseType()!=2){//播放webview视频
					asyncAddStudyCount.type = TYPE_WEB_VIDEO;//播放flash视频
				}else if(GlobalData.curCourseInfo.getCourseType()==2){//播放视频
					asyncAddStudyCount.type = TYPE_VIDEO;//播放普通视频
				}
				asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			break;
		case R.id.iv_exam_status://考试
			// Setting both stop flags makes a video that is still preparing or buffering pause and
			// show its cover, instead of playing behind the exam screen. TYPE_EXAM skips the
			// server call and opens ExamDetailActivityV2 for GlobalData.curExamID.
			stop_play_prepared = true;
			stop_play_buffered_end = true;
			GlobalData.curExamID = includeExamID;
			asyncAddStudyCount = new AsyncAddStudyCount();
			asyncAddStudyCount.type = TYPE_EXAM;
			asyncAddStudyCount.execute();
			
			break;
		case R.id.img_course_info_favourite://收藏课程
			// The local favourite flag decides which way the toggle goes. Each task changes the
			// flag and icon only when the server reports success.
			if(GlobalData.curCourseInfo.isHasFavorite()){//已经收藏，点击后将为取消收藏
				new AsyncDeleteFavourite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{//点击后收藏该课程
				asyncAddFavouriteTag = new AsyncAddFavouriteTag();
				asyncAddFavouriteTag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.img_back:
			// Same exit path as the back key.
			if(GlobalData.curCourseInfo.getCourseType()==2 && GlobalData.curCourseInfo.isCanPlay()){
				if(vv_play.isPlaying()){
					need_continue_play = true;
				}
				ConfirmExit();
			}else{
				Util.finishActivity(this);
			}
			break;
		case R.id.img_course_info_share:
			// 实例化ShareUtil类
			ShareUtil shareUtil = new ShareUtil();
			// 生成窗口并定位，添加课程描述
			shareUtil.showShare(CourseInfoActivityV3.this, GlobalData.curCourseInfo.getToWeiXin(),GlobalData.curCourseInfo.getCourseName(),GlobalData.curCourseInfo.getDescription());
			break;
		case R.id.txt_course_desc_tag:
			//显示课程详细，有滚轴
			layout_course_desc.setVisibility(View.VISIBLE);
			
			
			break;
		case R.id.layout_comment:
			// The stop flags make any video that finishes preparing or buffering while the comment
			// screen is open pause instead of play.
			stop_play_prepared = true;
			stop_play_buffered_end = true;
			Util.startActivity(this, CourseCommentActivity.class, false);
			break;
		case R.id.iv_close_course_desc://关闭课程详细
			layout_course_desc.setVisibility(View.GONE);
			break;
		}
		
	}

	/** 初始化 */
	private void init() {
		
		//获得授课页面传值
		try{
			// A missing extras bundle throws here and falls back to the empty UUID, the same as a
			// missing "catalogID" key.
			Bundle b = this.getIntent().getExtras();
			catalogID = b.getString("catalogID", WebserviceMethodFactory.UUID_EMPTY);
		}catch(Exception ex){
			catalogID = WebserviceMethodFactory.UUID_EMPTY;
		}
		// Set before any task runs, because the tasks, toasts and the adapter's inflater all use
		// Constant.mContext as their context.
		Constant.mContext = this;
		
		layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		
		img_back = (ImageView) findViewById(R.id.img_back);
		img_widget_btn_review = (ImageView) findViewById(R.id.img_widget_btn_review);
		
		layout_comment = (LinearLayout)findViewById(R.id.layout_comment);
		
		txt_course_info_coursesize = (TextView) findViewById(R.id.txt_course_info_coursesize);
		txt_course_info_coursename = (TextView) findViewById(R.id.txt_course_info_coursename);
		
		img_video_play = (ImageView) findViewById(R.id.img_course_info_play);
		
		img_course_info_image = (ImageView) findViewById(R.id.img_course_info_image);
		
		list_course_info_section = (ListView) findViewById(R.id.list_course_info_section);
		
		scrollview_course_info_content_desc = (MyScrollView) findViewById(R.id.scrollview_course_info_content_desc);
		txt_course_info_content = (TextView) findViewById(R.id.txt_course_info_content);
		txt_course_info_totallength = (TextView) findViewById(R.id.txt_course_info_totallength);
		txt_course_info_catalog = (TextView) findViewById(R.id.txt_course_info_catalog);
		img_course_info_favourite = (ImageView) findViewById(R.id.img_course_info_favourite);
		img_course_info_share = (ImageView) findViewById(R.id.img_course_info_share);
		
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		
		iv_exam_status = (ImageView) findViewById(R.id.iv_exam_status);
		iv_close_course_desc = (ImageView) findViewById(R.id.iv_close_course_desc);
		layout_course_desc = (LinearLayout) findViewById(R.id.layout_course_desc);
		txt_course_desc_tag = (TextView) findViewById(R.id.txt_course_desc_tag);
		
		iv_course_type = (ImageView) findViewById(R.id.iv_course_type);
		
		
		txt_course_desc_tag.setOnClickListener(this);
		iv_close_course_desc.setOnClickListener(this);
		iv_exam_status.setOnClickListener(this);
		img_back.setOnClickListener(this);
		layout_comment.setOnClickListener(this);
		img_video_play.setOnClickListener(this);
		img_course_info_favourite.setOnClickListener(this);
		img_course_info_share.setOnClickListener(this);
		
		// 视频播放器
		layout_bottom_course = (LinearLayout) findViewById(R.id.layout_bottom_course);
		layout_top_course = (RelativeLayout) findViewById(R.id.layout_top_course);
		layout_video_parent = (RelativeLayout) findViewById(R.id.layout_video_parent);	
		vv_play = (VideoViewSimple)findViewById(R.id.vv_simple);
		iv_video_img = (ImageView) findViewById(R.id.iv_video_img);
		widget_video = (RelativeLayout) findViewById(R.id.widget_video);
		mc_simple = (MediaControllerSimple)findViewById(R.id.mc_simple);
		list_course_info_section.setAdapter(adapterSection);

		// Row taps are ignored unless the course supports mobile. The row becomes the current
		// section before the type checks. For a video section the task later calls playChapter(-1,
		// …), which replays curSectionIndex, so tapping row 3 plays section 3.
		list_course_info_section.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int pos, long id) {
				if(GlobalData.curCourseInfo.isSupportMobile()){
					asyncAddStudyCount = new AsyncAddStudyCount();
					// The first tap on a video course reveals and wires the player.
					// needUploadProgress false then keeps playChapter from broadcasting an upload,
					// since nothing has been watched yet.
					if(GlobalData.curCourseInfo.getCourseType()==2 && GlobalData.curCourseInfo.isCanPlay() && widget_video.getVisibility()==View.GONE){//播放视频
						widget_video.setVisibility(View.VISIBLE);
						mc_simple.setVisibility(View.VISIBLE);
						img_course_info_image.setVisibility(View.GONE);
						handlerVideoFullscreen();
						asyncAddStudyCount.needUploadProgress = false;
					}
					// Tapping the row that is already current does nothing more if it is playing.
					// If it is paused, it resumes and still goes through the reload below.
					if(curSectionIndex == pos && GlobalData.curCourseInfo.getCourseType()==2){//点了同样的视频
						if(vv_play.isPlaying()){
							return;
						}else{
							vv_play.start();
						}
					}
					int sectionType = listSectionNew.get(pos).getSectionType();
					String secID = listSectionNew.get(pos).getSectionID();
					
					curSectionIndex = pos;
					curSection = listSectionNew.get(pos);
					curSectionID = curSection.getSectionID();
					
					// Section type 1 is video; any other type left in the list is handled as an
					// exam. Without play permission the tap ends here without running the task,
					// though the current section has already moved to this row.
					if(sectionType==TYPE_VIDEO){//播放视频
						if(GlobalData.curCourseInfo.isCanPlay()){
							if(GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile()){
								if(GlobalData.curCourseInfo.getCourseType()!=2){//播放webview视频
									asyncAddStudyCount.type = TYPE_WEB_VIDEO;//播放flash视频
									asyncAddStudyCount.sectionID = secID;
								}else if(GlobalData.curCourseInfo.getCourseType()==2){//播放视频
									VideoViewSimple.isPlayError = false;
									asyncAddStudyCount.type = TYPE_VIDEO;//播放普通视频
									asyncAddStudyCount.sectionID = secID;
								}
							}
						}else{
							return;
						}
					}else{
						// When the exam cannot be taken, a toast explains why only if it is not
						// yet passed. Premise 1 needs the course studied at all and premise 2
						// needs it completed; other premises show nothing.
						if(canExam()){
							
							GlobalData.curExamID = secID;
							asyncAddStudyCount.type = TYPE_EXAM;
							
						}else{
							if(!isExamPass){
								int examPremise = GlobalData.curCourseInfo.getExamPremise();
								if (examPremise == 1)
									Util.createToast(CourseInfoActivityV3.this, R.string.msg_unstudy_course, 3000).show();
								else if (examPremise == 2)
									Util.createToast(CourseInfoActivityV3.this, R.string.msg_unstudycomplete_course, 3000).show();
							}
							return;
						}
					}
					// Refreshing the adapter moves the highlighted icon to the tapped row.
					adapterSection.notifyDataSetChanged();
					asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		// 发起线程进行异步处理
		asyncLoadCourseInfo = new AsyncLoadCourseInfo();
		asyncLoadCourseInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}	
	
	/**
	 * True only when the loaded sections contained an exam and that exam section reported it can
	 * be taken.
	 */
	private boolean canExam() {
		if(!isIncludeExam)
			return false;
		else
			return isExamCanTest;
	}

	/**
	 * Chooses the exam badge and its click behaviour from pass state, course progress and exam
	 * premise, and does nothing when the course has no exam. Clicks routed to this activity reach
	 * onClick's exam case, while blocked states get their own listener that only shows a toast.
	 */
	private void handlerExamStatusIcon() {
		
		if(isIncludeExam){
			if(isExamPass){
				iv_exam_status.setBackgroundResource(R.drawable.testover);				
			}else{
				// At 100% progress the join badge appears only if the exam can be taken. Otherwise
				// the badge keeps whatever image and listener it already had.
				if(GlobalData.curCourseInfo.getProgress()>=100){
					
					if(isExamCanTest){
						iv_exam_status.setBackgroundResource(R.drawable.testjoin);
						iv_exam_status.setOnClickListener(this);
					}
					
				}else{
					
					// Premise 1 blocks only an unstarted course (progress 0), so 40% already
					// allows joining.
					int examPremise = GlobalData.curCourseInfo.getExamPremise();
					if (examPremise == 1){
						if(GlobalData.curCourseInfo.getProgress()==0){
							iv_exam_status.setBackgroundResource(R.drawable.testno);
							iv_exam_status.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Util.createToast(CourseInfoActivityV3.this, "课程必须学过才能进行考试", Toast.LENGTH_LONG).show();
								}
							});
						}else{
							iv_exam_status.setBackgroundResource(R.drawable.testjoin);
							iv_exam_status.setOnClickListener(this);
						}
					}
					else if (examPremise == 2){
						// This branch is reached only with progress below 100, so premise 2 always
						// shows the blocked badge here, for example at 99%.
						if(GlobalData.curCourseInfo.getProgress()<100){
							iv_exam_status.setBackgroundResource(R.drawable.testno);
							iv_exam_status.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Util.createToast(CourseInfoActivityV3.this, "课程学习进度需达到100%才能进行考试", Toast.LENGTH_LONG).show();
								}
							});
						}else{
							iv_exam_status.setBackgroundResource(R.drawable.testjoin);
							iv_exam_status.setOnClickListener(this);
						}
					}
					else{
						// Any other premise lets the exam be joined regardless of progress.
						iv_exam_status.setBackgroundResource(R.drawable.testjoin);
						iv_exam_status.setOnClickListener(this);
					}
				}
				
			}
			iv_exam_status.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 注册下载完成广播监听
	 */

	public void registerUploadReceiver() {
		IntentFilter finishFilter = new IntentFilter();
		
		registerReceiver(this.mFinishReceiver, finishFilter);
		
		// This filter covers the four actions that receiver handles: "refresh", "uploadSection",
		// "video_start" and "show_video_img".
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh");
		filter.addAction("uploadSection");
		filter.addAction("video_start");
		filter.addAction("show_video_img");
		registerReceiver(receiver, filter);

	}
	/**
	 * Wires the embedded player: gesture views and detector, audio limits, display size and all
	 * player callbacks. It returns before any of that while curSection is null, which is the case
	 * until the section list has loaded. Each later call looks the views up again and replaces the
	 * listeners.
	 */
	private void handlerVideoFullscreen() {
		if(curSection==null)
			return;
		txtBufferSize = (TextView)findViewById(R.id.txtBufferSize);
		root_layout = (RelativeLayout)findViewById(R.id.root_layout);
		layout_video = (RelativeLayout)findViewById(R.id.layout_video2);
		gesture_volume_layout = (RelativeLayout)findViewById(R.id.gesture_volume_layout);
		gesture_bright_layout = (RelativeLayout)findViewById(R.id.gesture_bright_layout);
		gesture_progress_layout = (RelativeLayout)findViewById(R.id.gesture_progress_layout);
		geture_tv_progress_time = (TextView)findViewById(R.id.geture_tv_progress_time);
		geture_tv_volume_percentage = (TextView)findViewById(R.id.geture_tv_volume_percentage);
		geture_tv_bright_percentage = (TextView)findViewById(R.id.geture_tv_bright_percentage);
		
		gesture_iv_progress = (ImageView)findViewById(R.id.gesture_iv_progress);
		gesture_iv_player_volume = (ImageView)findViewById(R.id.gesture_iv_player_volume);
		gesture_iv_player_bright = (ImageView)findViewById(R.id.gesture_iv_player_bright);
		
		// This activity is the detector's listener, so onDown and onScroll below receive its
		// events.
		gestureDetector= new GestureDetector(this, this);
		
		// Being long-clickable lets the view itself consume ACTION_DOWN when onTouch returns false
		// for it. The following move events then still reach onTouch and the detector.
		layout_video.setLongClickable(true);
		gestureDetector.setIsLongpressEnabled(true);
		layout_video.setOnTouchListener(this);
		
		// maxVolume is read once here; onScroll re-reads the current volume on every move.
		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);

		vv_play.mContext = this;
		// Portrait size: full screen width by 200 dp, the same height that OnFullscreenChange
		// restores.
		vv_play.setDisplayParam(getResources().getDisplayMetrics().widthPixels, Util.dip2px(this, 200));
		vv_play.SDCARD_VIDEO_DIR = ConfigUtil.GetVideoNamePrefix();
		vv_play.is_interrupt_backkey = false;
		
		mc_simple = (MediaControllerSimple)findViewById(R.id.mc_simple);
		vv_play.setMediaController(mc_simple);

		// 准备完毕
		vv_play.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				System.err.println("prepare");
				txtBufferSize.setVisibility(View.GONE);

				// auto start video
				if (stop_play_prepared) {
					stop_play_prepared = false;
					vv_play.pause();
					
					sendBroadcast(new Intent("show_video_img"));
				} else {
					vv_play.start();
				}
			}
		});
		// The favourite and share icons appear and disappear together with the controller.
		mc_simple.setOnHiddenListener(new MediaControllerSimple.OnHiddenListener() {
			@Override
			public void onHidden() {
				img_course_info_favourite.setVisibility(View.GONE);
				img_course_info_share.setVisibility(View.GONE);
			}
		});
		mc_simple.setOnShownListener(new MediaControllerSimple.OnShownListener() {
			@Override
			public void onShown() {
				img_course_info_favourite.setVisibility(View.VISIBLE);
				img_course_info_share.setVisibility(View.VISIBLE);
			}
		});
		
		// isBuffering also gates the watch timer, so seconds spent buffering are not counted.
		// stop_play_buffered_end is the buffering-end counterpart of stop_play_prepared: it pauses
		// once and shows the cover.
		vv_play.setOnInfoListener(new MediaPlayer.OnInfoListener(){

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				
				switch(what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					isBuffering = true;
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					isBuffering = false;
					System.err.println("555");
					if(stop_play_buffered_end){
						stop_play_buffered_end = false;
						
						vv_play.pause();
						sendBroadcast(new Intent("show_video_img"));
					}
					txtBufferSize.setVisibility(View.GONE);
					break;
				}
				
				return true;
			}
			
		});
		
		// The buffer percentage text is shown only between buffering start and end.
		vv_play.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (isBuffering) {
					if(txtBufferSize.getVisibility()==View.GONE)
						txtBufferSize.setVisibility(View.VISIBLE);
					txtBufferSize.setText(String.format(getString(R.string.video_msg_buffer), percent));
				}
			}
		});
		
		// 播放完毕
		vv_play.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				asyncAddStudyCount = new AsyncAddStudyCount();
				asyncAddStudyCount.playChapterDirection = 1;
				asyncAddStudyCount.needUploadProgress = true;
				asyncAddStudyCount.type = TYPE_VIDEO;
				asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		// seek completed
		vv_play.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
		
		// The player's controller drives the timer, chapter changes, fullscreen and exit through
		// these callbacks.
		vv_play.setOnChapterChangeListener(new OnChapterChangeListener() {
			
			@Override
			public void OnUpdateChapterProgress() {

			}
			
			@Override
			public void OnStopTimer() {
				stopTimer();
			}
			
			@Override
			public void OnStartTimer() {
				startTimer();
			}
			
			// Previous and next buttons (direction 0 or 1) take the same task path as completion,
			// so the study count and upload happen too.
			@Override
			public void OnPlayChapter(int direction) {
				asyncAddStudyCount = new AsyncAddStudyCount();
				asyncAddStudyCount.playChapterDirection = direction;
				asyncAddStudyCount.needUploadProgress = true;
				asyncAddStudyCount.type = TYPE_VIDEO;
				asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			@Override
			public void OnFullscreenChange(int fullscreen) {
				// Entering fullscreen shows the previous/next buttons, hides the course header and
				// footer, hides the system bar by API level and forces landscape. The display size
				// uses heightPixels as the width and widthPixels as the height. This sizes the
				// player for landscape from metrics read while the screen is still portrait.
				if(fullscreen==1){
					vv_play.mMediaController.btn_last.setVisibility(View.VISIBLE);
					vv_play.mMediaController.btn_next.setVisibility(View.VISIBLE);
					layout_bottom_course.setVisibility(View.GONE);
					layout_top_course.setVisibility(View.GONE);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){  
						vv_play.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);  
					}else{  
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
					}  
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout_video_parent.getLayoutParams();
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					layout_video_parent.setLayoutParams(lp);
					vv_play.setDisplayParam(getResources().getDisplayMetrics().heightPixels, 
							getResources().getDisplayMetrics().widthPixels);
					vv_play.setVideoLayout();
				}
				else{
					vv_play.mMediaController.btn_last.setVisibility(View.GONE);
					vv_play.mMediaController.btn_next.setVisibility(View.GONE);
					layout_bottom_course.setVisibility(View.VISIBLE);
					layout_top_course.setVisibility(View.VISIBLE);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						vv_play.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);  
					}else{
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
					}  
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout_video_parent.getLayoutParams();
					lp.height = Util.dip2px(CourseInfoActivityV3.this, 200);
					layout_video_parent.setLayoutParams(lp);
					vv_play.setDisplayParam(getResources().getDisplayMetrics().widthPixels, Util.dip2px(CourseInfoActivityV3.this, 200));
					vv_play.setVideoLayout();
				}
			}
			
			@Override
			public void OnErrorDialogShow() {
				// An error dialog from the player closes this activity.
				CourseInfoActivityV3.this.finish();
			}
			
			@Override
			public void OnChapterEnd(int curLocation, int curPlayTime,
									 String curSectionID, String curCourseID,boolean iscomplete) {
			}
			
			@Override
			public void OnCancelConfirm() {
				System.err.println("onconfirmexit");
				
				// An exit request from the player uses the same confirm flow as the back key.
				if(vv_play.isPlaying()){
					need_continue_play = true;
				}
				ConfirmExit();
			}
		});
		
		// The listener removes itself on the first layout pass, so playerWidth and playerHeight
		// are captured once here. onConfigurationChanged updates the width afterwards.
		ViewTreeObserver viewObserver = root_layout.getViewTreeObserver();
		viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				root_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				playerWidth = root_layout.getWidth();
				playerHeight = root_layout.getHeight();
				System.err.println("playerWidth:"+playerWidth);
			}
			
		});
	}
	/**
	 * playerWidth is what onScroll halves to tell volume swipes from brightness swipes. When
	 * landscape was requested, the root's height is used as the width, because the layout has not
	 * yet been redone for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			playerWidth = root_layout.getHeight();
		}else{
			playerWidth = root_layout.getWidth();
		}
	}
	/**
	 * Touch-down and touch-up positions in view pixels, compared in onTouch to tell a tap from a
	 * swipe.
	 */
	float x1;
	float x2;
	float y1;
	float y2;
	/**
	 * ACTION_UP is handled here and never passed to the detector. It ends any gesture mode and
	 * hides the overlays. A movement under 60 px on both axes then counts as a tap that toggles
	 * the controls; for example, down at (100,50) and up at (130,90) differ by 30 and 40. Every
	 * other event goes to gestureDetector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_UP) {
			GESTURE_FLAG = 0;// 手指离开屏幕时,置为0,
			gesture_volume_layout.setVisibility(View.GONE);
			gesture_bright_layout.setVisibility(View.GONE);
			gesture_progress_layout.setVisibility(View.GONE);
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
         x1 = event.getX();
         y1 = event.getY();
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			System.err.println("ACTION_UP");
			x2 = event.getX();
			y2 = event.getY();
			
			// 移动距离很小时视为单击，切换控制栏显示
			if(Math.abs(x1 - x2)<60 && Math.abs(y1 - y2)<60){
				if (vv_play.isInPlaybackState() && vv_play.mMediaController!=null) {
					vv_play.toggleMediaControlsVisiblity();
				}
				return false;	
			}
			return true;
		}
		
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Marks the next onScroll as the first of this touch, where the gesture mode is chosen. That
	 * mode then stays for the rest of the touch.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		firstScroll = true;// 设定是触摸屏幕后的第一次滑动
		return false;
	}
	
	private boolean firstScroll = false;// 每次触屏只执行一次
	
	/**
	 * 滑动标识 1.调节播放进度 2.调节音量 3.调节亮度
	 */
	private int GESTURE_FLAG = 0;
	/**
	 * distanceX and distanceY are the previous position minus the current one, so moving left or
	 * up gives positive values. On the first scroll, a mostly horizontal move selects seeking.
	 * Otherwise the starting x decides: past half of playerWidth (2.5/5) means volume, the rest
	 * means brightness. With playerWidth 1080, a vertical swipe starting at x 700 adjusts volume.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		
			// 触摸的起点x坐标
			float mOldX = e1.getX();

			if (firstScroll) {
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					gesture_progress_layout.setVisibility(View.VISIBLE);
					gesture_volume_layout.setVisibility(View.GONE);
					gesture_bright_layout.setVisibility(View.GONE);
					
					vv_play.mMediaController.show(5000);
					
					// Seeking counts whole seconds from the position at the start of the swipe,
					// and the controller stays visible for 5 s.
					playingTime = (int)vv_play.getCurrentPosition()/1000;
					videoTotalTime = (int)vv_play.getDuration()/1000;
					geture_tv_progress_time.setText(DateTools.getTimeStr(playingTime)+"/"+DateTools.getTimeStr(videoTotalTime));
					GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;// 横向移动改变播放时间
				} else if (mOldX > playerWidth * 2.5 / 5.0) {
					gesture_volume_layout.setVisibility(View.VISIBLE);
					gesture_bright_layout.setVisibility(View.GONE);
					gesture_progress_layout.setVisibility(View.GONE);
					GESTURE_FLAG = GESTURE_MODIFY_VOLUME;// 右半边纵向移动改变声音大小
				} else if (mOldX <= playerWidth * 2.5 / 5.0) {
					gesture_bright_layout.setVisibility(View.VISIBLE);
					gesture_volume_layout.setVisibility(View.GONE);
					gesture_progress_layout.setVisibility(View.GONE);
					GESTURE_FLAG = GESTURE_MODIFY_BRIGHT;// 左半边纵向移动改变亮度
				}
			}
			// Each qualifying move steps 3 s. A move of at least STEP_PROGRESS px leftwards
			// rewinds and rightwards fast-forwards. Near the end the value clamps to 10 s before
			// the end: with 300 s total, 283 becomes 286 but 284 jumps to 290.
			if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
				if(Math.abs(distanceX) > Math.abs(distanceY)){// 横向移动
					if (distanceX >= STEP_PROGRESS) {// 快退
						gesture_iv_progress.setImageResource(R.drawable.souhu_player_backward);
						if(playingTime>3){
							playingTime -= 3;
						}else{
							playingTime = 0;
						}
					} else if (distanceX <= -STEP_PROGRESS) {// 快进
						gesture_iv_progress.setImageResource(R.drawable.souhu_player_forward);
						if(playingTime<videoTotalTime-16){
							playingTime += 3;
						}else{
							playingTime = videoTotalTime - 10;
						}
					}
					if (playingTime < 0) {
						playingTime = 0;
					}
					// The seek target is in milliseconds, so 286 s becomes 286000.
					vv_play.seekTo(playingTime*1000);
					geture_tv_progress_time.setText(DateTools.getTimeStr(playingTime)+"/"+DateTools.getTimeStr(videoTotalTime));
				}
				
			} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) {
				// 音量调节
				currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Only mostly vertical moves change volume, one step per qualifying move. Moving
				// up raises it to at most maxVolume; moving down lowers it to 0 and switches to
				// the mute icon. With maxVolume 15 and volume 7, the label shows 7*100/15 = 46%.
				if (Math.abs(distanceY) > Math.abs(distanceX)) {// 上下滑动
					if (distanceY >= STEP_VOLUME) {// 增大音量
						if (currentVolume < maxVolume) {// 还可以增大音量
							currentVolume++;
						}
						gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_volume);
					} else if (distanceY <= -STEP_VOLUME) {// 减小音量
						if (currentVolume > 0) {
							currentVolume--;
							if (currentVolume == 0) {// 静音，设定静音独有的图片
								gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_silence);
							}
						}

					}
					int percentage = (currentVolume * 100) / maxVolume;
					geture_tv_volume_percentage.setText(percentage + "%");
					// 改变音量
					audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				}
			}
			else if(GESTURE_FLAG == GESTURE_MODIFY_BRIGHT){
				// On the first brightness change, the system brightness mode is switched to manual
				// and the current system brightness is read (255 if unset). Each move adds
				// distanceY, clamps the result to 0..255 and writes it to the system setting. The
				// window brightness is then set from the read-back value over 255; a read-back of
				// -1 gives a negative ratio and leaves the window unchanged. Example: 100 plus 12
				// is 112, and 112/255 ≈ 0.439 shows 43%.
				gesture_iv_player_bright.setImageResource(R.drawable.souhu_player_bright);
				if (mBrightness < 0) { 
					android.provider.Settings.System.putInt( getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					mBrightness = android.provider.Settings.System.getInt( getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS,  255);
				} 
				mBrightness = mBrightness + (int)distanceY; 
				if(mBrightness < 0){ 
					mBrightness = 0; 
				}else if(mBrightness > 255)
					mBrightness = 255;
				android.provider.Settings.System.putInt( getContentResolver(),   android.provider.Settings.System.SCREEN_BRIGHTNESS,   mBrightness ); 
				int  systemBrightness = android.provider.Settings.System.getInt( getContentResolver(),   android.provider.Settings.System.SCREEN_BRIGHTNESS,   -1 ); 
				WindowManager.LayoutParams  wl = getWindow().getAttributes(); 
				float  windowBrightness = (float )systemBrightness / 255; 
				if(windowBrightness>=0 && windowBrightness<=1){
					wl.screenBrightness = windowBrightness;
				}
				getWindow().setAttributes(wl); 
				geture_tv_bright_percentage.setText((int)(wl.screenBrightness*100)+"%");
			}

		
		// Cleared after every scroll, so the mode chosen above holds until onDown marks a new
		// touch.
		firstScroll = false;// 第一次scroll执行完成，修改标志

		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}    
	
	/**
	 * Shared with the timer's background loop, hence volatile. Setting it false ends the loop at
	 * its next check.
	 */
	public volatile boolean isRun = true;
	private AsyncTimer timer;
	/**
	 * Can be called with no timer running: only a live timer is cancelled, and the reference is
	 * dropped so startTimer creates a new one. cancel(false) sends the task to onCancelled rather
	 * than onPostExecute, so curPlayTime keeps its count for the UploadProgress call that follows
	 * in ConfirmExit.
	 */
	public void stopTimer() {

		// Timer-end
		try {
			Util.LogD("关了");
			isRun = false;
			if (timer != null && !timer.isCancelled()) {
				timer.cancel(false);
			}
			timer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts a new timer only if none is live, so repeated start callbacks from the player never
	 * run two counting loops.
	 */
	public void startTimer() {
		
		// Timer-start
		if(timer == null || timer.isCancelled()){
			isRun = true;
			Util.LogD("又开了一");
			timer = new AsyncTimer();
			timer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Counts watched seconds into curPlayTime on a background thread until stopTimer ends it.
	 */
	class AsyncTimer extends AsyncTask<Void,Void,Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each start resets the count to 1 and clears isBuffering, so every timer measures
			// from scratch.
			oldTime = "";
			curPlayTime = 1;
			isBuffering = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Counts watched seconds only while the video plays and is not buffering, one tick per
			// sleep of about 1000 ms. cancel(false) does not interrupt the sleep, so the loop ends
			// when it next sees isRun false or its own task cancelled.
			while (isRun && !isCancelled()) {
				
				try {
					if (vv_play.isPlaying() && !isBuffering) {
						curPlayTime++;
						Util.LogD(curPlayTime + "秒");
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		/**
		 * Runs only when the loop ends without cancellation. A task stopped through stopTimer goes
		 * to onCancelled instead and leaves curPlayTime as it was.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			curPlayTime = 1;
			Util.LogD("post");
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Util.LogD("\ufffd?\u51fa\u4e86");
		}
	}
	
	/**
	 * Saves the current section's watch data locally, not to the server: the player position in
	 * seconds and the counted seconds capped at the section length. For example, 400 counted
	 * seconds on a 300 s section store 300. It returns at once when no section is current, and the
	 * database is closed even if the update fails.
	 */
	public void UploadProgress(boolean isCloseActivity){
		if(curSectionID.equals(""))
			return;
		int runTime = curPlayTime;
		int location = (int) (vv_play.getCurrentPosition() / 1000);//暂时按从0开始来计
		int playLength = curSection.getSecLength();
		
		Util.LogD("本次观看:" + curSectionID + "," + location + "," + runTime);
		if (runTime > playLength)
			runTime = playLength;
		
		Util.LogD("本次观看:" + curSectionID + "," + location + "," + runTime);
		CommonDAO dao = CommonDAO.getInstance(this);
		try {
			dao.openWrite();
			dao.updateSectionLocationAndRunTime(curSectionID, location, runTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.close();
		}
	}
	/**
	 * Pauses playback and asks before leaving. Confirm saves the watch time and remembers the
	 * section unless the player reported an error. It then finishes directly after an error or
	 * with no counted time. Otherwise it broadcasts "uploadSection" with finish true, so the
	 * receiver uploads the stored rows and finishes afterwards. Cancel resumes only if playback
	 * was running when the exit was requested.
	 */
	public void ConfirmExit() {
		if(vv_play.isPlaying()){
			vv_play.pause();
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		ad.setTitle(R.string.video_dialog_exit_title);
		
		ad.setPositiveButton(R.string.common_dialog_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				try {
					if(!VideoViewSimple.isPlayError){
						stopTimer(); // 记录保存播放时长记录
						UploadProgress(true);
						GlobalData.lastPlaySectionID = curSectionID;
					}
					if(VideoViewSimple.isPlayError || curPlayTime<=0){
						CourseInfoActivityV3.this.finish();
					}else{
						Intent intent = new Intent("uploadSection");//这个事件传到接收它的activity中，在那里进行上传
						intent.putExtra("finish", true);
						getApplicationContext().sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		ad.setNegativeButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				if(!VideoViewSimple.isPlayError){
					if(need_continue_play){
						vv_play.start();
					}
				}
			}
		});
		ad.show();
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolderSection {
		private TextView txt_section_title, txt_section_type,
				txt_section_percent;
		private ImageView iv_icon;
	}

	/**
	 * Reads listSectionNew on every call instead of keeping its own copy, so after a task replaces
	 * that list, notifyDataSetChanged is enough to show it.
	 */
	class AdapterSection extends BaseAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			return listSectionNew.size();
		}

		@Override
		public Object getItem(int position) {
			return listSectionNew.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Video courses use video icons and other courses use image icons; the row at
		 * curSectionIndex gets the highlighted variant. The inflater is created from
		 * Constant.mContext on first use.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View reView = null;
			ViewHolderSection holder = null;

			// With an empty list no row is built and null is returned; ListView does not request
			// rows while getCount is 0.
			if (getCount() != 0) {
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_course_section, null);

					holder = new ViewHolderSection();
					holder.txt_section_percent = (TextView) convertView
							.findViewById(R.id.txt_course_info_section_percent);
					holder.txt_section_title = (TextView) convertView
							.findViewById(R.id.txt_course_info_section_title);

					holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolderSection) convertView.getTag();
				}
				holder.txt_section_title.setText(listSectionNew.get(position)
						.getScoTitle());
				if(GlobalData.curCourseInfo.getCourseType()==2){
					holder.iv_icon.setImageResource(R.drawable.icon_sectionlist_video);
					if(curSectionIndex == position){
						holder.iv_icon.setImageResource(R.drawable.icon_sectionlist_playing);
					}
				}else{
					holder.iv_icon.setImageResource(R.drawable.icon_sectionlist_img_common);
					if(curSectionIndex == position){
						holder.iv_icon.setImageResource(R.drawable.icon_sectionlist_img);
					}
				}
				
				holder.txt_section_percent.setText(listSectionNew.get(position)
						.getProgress() + "%");

				reView = convertView;
			}
			return reView;
		}
	}

	/** 异步加载课程信息 */
	class AsyncLoadCourseInfo extends AsyncTask<Void, Void, String> {

		/**
		 * False for the first load and for "refresh" broadcasts, which rebuild the whole screen.
		 * True after an upload, where only the sections are reloaded to show new progress.
		 */
		private boolean isRefreshStudy = false;//是否刷新，即回调之后再刷一次课程信息
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// On "success" the course is read from GlobalData.curCourseInfo in onPostExecute. Any
			// other result only hides the loading view.
			return ManagerCourse.GetCourseInfo(Constant.mContext,GlobalData.curCourseID,catalogID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			layout_loading.setVisibility(View.GONE);
			if (result.equals("success")) {
				if(GlobalData.curCourseInfo.getCourseType()==2){
					iv_course_type.setBackgroundResource(R.drawable.label_video);
				}else{
					iv_course_type.setBackgroundResource(R.drawable.label_img);
				}
				iv_course_type.setVisibility(View.VISIBLE);
				
				// 是否有分享
				if (GlobalData.curCourseInfo.getSharingState() != 2) {
					img_course_info_share.setVisibility(View.GONE);
				} else {
					img_course_info_share.setVisibility(View.VISIBLE);
				}

				// The catalog path shows at most two levels: "A/B/C" becomes "A/B" and "A" stays
				// "A". split always returns at least one element, so the length check never skips.
				String[] arrCatalog = GlobalData.curCourseInfo.getCatalogName().split("/",-1);
				if(arrCatalog.length>0){
					if(arrCatalog.length==1){
						txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0]));
					}else{
						txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0]+"/"+arrCatalog[1]));
					}
				}
				if (!isRefreshStudy) {
					asyncLoadCourseSection = new AsyncLoadCourseSection();
					asyncLoadCourseSection
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					// Total length in seconds is shown as whole minutes above 60, so 150 gives 2.
					// Sixty or less uses the under-one-minute text.
					if(GlobalData.curCourseInfo.getTotalPlayLength()>60){
						txt_course_info_totallength.setText(String.format(getResources().getString(R.string.course_info_length),GlobalData.curCourseInfo.getTotalPlayLength()/60));
					}else{
						txt_course_info_totallength.setText(getResources().getString(R.string.course_info_length_less_1min));
					}
					Util.LogD("totalLength:"+GlobalData.curCourseInfo.getTotalPlayLength());
					txt_course_info_content.setText(GlobalData.curCourseInfo.getDescription()+"");
					txt_course_info_coursename.setText(GlobalData.curCourseInfo.getCourseName());
					if(GlobalData.curCourseInfo.isSupportMobile()){
						// Sizes of at least 1048576 bytes (1 MiB) are formatted in MB, smaller
						// ones in KB.
						if(GlobalData.curCourseInfo.getCourseSize()>=1048576){
							txt_course_info_coursesize.setText(Util.GetFileSizeForMB(GlobalData.curCourseInfo.getCourseSize()));
						}else{
							txt_course_info_coursesize.setText(Util.GetFileSizeForKB(GlobalData.curCourseInfo.getCourseSize()));
						}
					}else{
						txt_course_info_coursesize.setVisibility(View.GONE);
					}
					
					txt_course_info_coursesize.setVisibility(View.GONE);
					// After a load the player is hidden and the cover image shown until play is
					// pressed.
					widget_video.setVisibility(View.GONE);//播放视频时显示的
					mc_simple.setVisibility(View.GONE);//播放视频时显示的
					img_course_info_image.setVisibility(View.VISIBLE);
					
					
					// INVISIBLE rather than GONE keeps the play button's space in the layout.
					img_video_play.setVisibility((GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile())?View.VISIBLE:View.INVISIBLE);
					// Only the favourited icon is set here; the unfavourited look comes from the
					// layout or from the delete task.
					if(GlobalData.curCourseInfo.isHasFavorite()){
						img_course_info_favourite.setImageResource(R.drawable.icon_collection);
					}
					
					if(!FileUtil.getFileNameFromUrl(GlobalData.curCourseInfo.getCoursePicture()).equals("")){
						// loadDrawable returns a cached bitmap at once, or null, in which case the
						// callback sets the image when it arrives. The whole step is skipped when
						// the picture URL yields no file name.
						Bitmap cachedImage = asyncImageLoader.loadDrawable(GlobalData.curCourseInfo.getCoursePicture(), new AsyncImageLoader.ImageCallback() {
							
							@Override
							public void imageLoaded(Bitmap bitmap, String imageUrl) {
								
								if (img_course_info_image != null && bitmap != null)
									img_course_info_image.setImageBitmap(bitmap);
								
							}
						});
						
						if (cachedImage != null)
							img_course_info_image.setImageBitmap(cachedImage);
					}
				} else {
					
					// The refresh path reloads the sections without touching the current section,
					// the text or the player.
					new AsyncLoadCourseSection2()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}
		}
	}
	/** 加载课程的目录 */
	class AsyncLoadCourseSection extends AsyncTask<Void, Void, String> {
		// Filled off the main thread and handed to the adapter's list in onPostExecute.
		ArrayList<EntityCourseSection> listLoaded = new ArrayList<EntityCourseSection>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// GetCourseSection fills listLoaded. The list is handed to the adapter only when the
			// result is "success".
			String result = ManagerCourse.GetCourseSection(Constant.mContext,GlobalData.curCourseID, listLoaded);
			System.err.println("listSectionNew:"+listLoaded.size());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("success")) {// 开始学习
				// Sections of type 2 are exams; their flags and ID set the exam state, and if
				// there are several, the last one wins. They are then removed, walking backwards
				// so removals don't shift indices still to be checked. This leaves only playable
				// sections, which curSectionIndex indexes.
				for(int k=0;k<listLoaded.size();k++){
					if(listLoaded.get(k).getSectionType()==2){
						isIncludeExam = true;
						isExamCanTest = listLoaded.get(k).isCanTest();
						includeExamID = listLoaded.get(k).getSectionID();
						isExamPass = listLoaded.get(k).isIsPass();
					}
				}
				for(int j=listLoaded.size()-1;j>=0 ;j--){
					if(listLoaded.get(j).getSectionType()==2){
						listLoaded.remove(j);
					}
				}
				listSectionNew = listLoaded;
				// GlobalData.listSection gets a shallow copy: a new ArrayList holding the same
				// section objects.
				GlobalData.listSection = (ArrayList<EntityCourseSection>) listSectionNew.clone();
				
				handlerExamStatusIcon();
				
				// The last studied section becomes current if it is still in the list. Otherwise
				// the first one is used, but only while curSectionID is empty, so a repeat load
				// keeps the section already chosen. With no sections, curSectionIndex stays -1 and
				// playChapter does nothing.
				if(GlobalData.curCourseInfo.getLastStudySectionID()!=null && !GlobalData.curCourseInfo.getLastStudySectionID().isEmpty()){
					for(int k=0;k<GlobalData.listSection.size();k++){
						if(GlobalData.listSection.get(k).getSectionID().equals(GlobalData.curCourseInfo.getLastStudySectionID())){
							
							curSectionID = GlobalData.curCourseInfo.getLastStudySectionID();
							curSection = GlobalData.listSection.get(k);
							curSectionIndex = k;
						}
					}
				}
				if(curSectionID.isEmpty() && GlobalData.listSection.size()>0){
					curSectionID = GlobalData.listSection.get(0).getSectionID();
					curSection = GlobalData.listSection.get(0);
					curSectionIndex = 0;
				}
				
				adapterSection.notifyDataSetChanged();
				
				// 根据章节个数改变listview高度
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list_course_info_section
						.getLayoutParams();
				// The list is made tall enough for every row at 52 dp each (5 sections give 260
				// dp), so it never scrolls by itself inside the page.
				params.height = Util.dip2px(CourseInfoActivityV3.this, 52)
						* (listSectionNew.size());
				list_course_info_section.setLayoutParams(params);

			}
			
		}
	}

	/** 加载课程的目录 */
	class AsyncLoadCourseSection2 extends AsyncTask<Void, Void, String> {

		public boolean isHandlerFullscreen = false;
		// Filled off the main thread and handed to the adapter's list in onPostExecute.
		ArrayList<EntityCourseSection> listLoaded = new ArrayList<EntityCourseSection>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = ManagerCourse.GetCourseSection(Constant.mContext,GlobalData.curCourseID, listLoaded);
			System.err.println("listSectionNew:"+listLoaded.size());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Same exam extraction as AsyncLoadCourseSection. The current section and list height
			// are left as they are, so only row percentages and the exam badge refresh.
			if (result.equals("success")) {// 开始学习
				for(int k=0;k<listLoaded.size();k++){
					if(listLoaded.get(k).getSectionType()==2){
						isIncludeExam = true;
						isExamCanTest = listLoaded.get(k).isCanTest();
						includeExamID = listLoaded.get(k).getSectionID();
						isExamPass = listLoaded.get(k).isIsPass();
					}
				}
				for(int j=listLoaded.size()-1;j>=0 ;j--){
					if(listLoaded.get(j).getSectionType()==2){
						listLoaded.remove(j);
					}
				}
				listSectionNew = listLoaded;
				GlobalData.listSection = (ArrayList<EntityCourseSection>) listSectionNew.clone();
				
				handlerExamStatusIcon();
				
				adapterSection.notifyDataSetChanged();

			}
		}
	}

	/**
	 * type 0 is web video, 1 is normal video and 2 is exam. playChapterDirection uses the same
	 * values as playChapter's direction.
	 */
	class AsyncAddStudyCount extends AsyncTask<Void,Void,String>{

		int type = TYPE_WEB_VIDEO;//0：flash video，1：普通video，2：考试
		String sectionID = "";//章节的ID
		/**
		 * -1 replays the current section, which row taps and the play button rely on.
		 */
		int playChapterDirection = -1;
		/**
		 * False skips playChapter's upload broadcast only when the direction is -1; other
		 * directions always broadcast.
		 */
		boolean needUploadProgress = true;
		@Override
		protected String doInBackground(Void... params) {
			// Only normal video sends a study count to the server. The result is not inspected,
			// and the follow-up action runs either way.
			return type==TYPE_VIDEO?ManagerCourse.AddCourseStudyCount(Constant.mContext, GlobalData.curCourseID):"";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Web video opens the web player through StartWebviewPlayer's exam-URL branch with the
			// section ID. An exam opens ExamDetailActivityV2.
			if(type==TYPE_WEB_VIDEO){
				StartWebviewPlayer(true,sectionID);
			}else{
				
				if(type==TYPE_VIDEO){//直接播放视频
					
					playChapter(playChapterDirection,needUploadProgress);
				}else if(type==TYPE_EXAM){//direct exam
					Util.startActivity(CourseInfoActivityV3.this, ExamDetailActivityV2.class, false);
				}
			}
		}
		
	}

	class AsyncDeleteFavourite extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Removes the favourite for the current course; the second argument is the empty UUID.
			return ManagerFavourite.DeleteFavourite(Constant.mContext,
					GlobalData.curCourseInfo.getCourseID(),
					WebserviceMethodFactory.UUID_EMPTY);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String msg;
			if (result.equals("success")) {
				msg = getString(R.string.course_fav_cancel);
				GlobalData.curCourseInfo.setHasFavorite(false);
				img_course_info_favourite.setImageResource(R.drawable.icon_uncollection);
			} else {
				msg = getString(R.string.course_fav_cancel_failed);
			}

			Util.createToast(Constant.mContext, msg, 3000).show();

		}
	}

	/** 添加收藏 */
	class AsyncAddFavouriteTag extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			// The favourite is stored under the course name as displayed, with the default tag
			// name.
			String courseName = txt_course_info_coursename.getText().toString().trim();
			String tagName = getResources().getString(R.string.str_fav_tag_default);
			return ManagerFavourite.AddFavouriteTag(Constant.mContext,GlobalData.curCourseID, courseName, tagName, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("success")) {
				GlobalData.curCourseInfo.setHasFavorite(true);
				img_course_info_favourite.setImageResource(R.drawable.icon_collection);
				Toast.makeText(Constant.mContext, R.string.course_fav_success,
						5000).show();

			} else {
				Toast.makeText(Constant.mContext, R.string.course_fav_failed,
						5000).show();
			}
		}
	}
	
	/**
	 * Handles the four actions registered in registerUploadReceiver.
	 */
	public BroadcastReceiver receiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if("refresh".equals(intent.getAction())){//数据发送来了,就对数据进行显示
				// A full reload with isRefreshStudy false, so the text, cover and section list are
				// rebuilt.
				new AsyncLoadCourseInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			}else if("video_start".equals(intent.getAction())){
				if(iv_video_img.getVisibility()==View.VISIBLE)
					hideVideoImg();
			}else if("show_video_img".equals(intent.getAction())){
				// Puts the course cover bitmap over the player, after the one-shot pause on
				// prepare or at buffering end.
				setVideoImg(((BitmapDrawable)img_course_info_image.getDrawable()).getBitmap());
			}else if("uploadSection".equals(intent.getAction())){// 上传章节观看时长
				// Without internet, the stored runtimes stay in the database for a later upload.
				// The activity still finishes if the sender asked for it.
				if (!Util.hasInternet(CourseInfoActivityV3.this)) {
					Util.LogD("无法联网");
					if (intent.getExtras().getBoolean("finish", false))
						finish();
				} else {
					Toast.makeText(CourseInfoActivityV3.this, R.string.offline_uplaoding_runtime, 2000).show();
					// create thread to upload runtime;
					Util.LogD("I am " + CourseInfoActivityV3.this.getLocalClassName() + ",now uploadSection myself...");
					boolean isFinish = intent.getExtras().getBoolean("finish", false);
					
					CommonDAO dao = CommonDAO.getInstance(CourseInfoActivityV3.this);
					try {
						dao.openWrite();
						// All stored runtime rows for the course are read as one JSON array and
						// posted by AsyncUploadProgress. That task then finishes or refreshes
						// according to the broadcast's finish flag.
						JSONArray jarr = dao.UploadSectionRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
						dao.close();
						Util.LogD(jarr.toString());
						AsyncUploadProgress uploadProgress = new AsyncUploadProgress();
						uploadProgress.paramsUpload = jarr.toString();
						uploadProgress.isFinish = isFinish;
						uploadProgress.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	
	};
	
	class AsyncUploadProgress extends AsyncTask<Void,Void,String>{

		/**
		 * JSON array text of the stored section runtimes.
		 */
		String paramsUpload = "";
		/**
		 * Whether to close the activity after the upload instead of refreshing course info.
		 */
		boolean isFinish = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
			Util.LogD("上传视频进度");
		}
		@Override
		protected String doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The array goes under the "SectionStudyRecord" key. Local runtimes are cleared only
			// on "success"; after a failure they remain and are sent again with the next upload.
			map.put("SectionStudyRecord", paramsUpload);
				
			String result = ManagerCourse.SectionCommit(Constant.mContext, GlobalData.curCourseInfo.getCourseID(),map);
			Util.LogD(result);
			if(result.equals("success")){
				// clear sqlite section runtime info
				CommonDAO dao = CommonDAO.getInstance(CourseInfoActivityV3.this);
				dao.openWrite();
				dao.clearSectionCurRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
				dao.close();
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			layout_loading.setVisibility(View.GONE);
			// Runs after success or failure alike. It either finishes or reloads course info with
			// isRefreshStudy true, so section percentages and exam state update.
			if(isFinish){
				finish();
			}else{
				AsyncLoadCourseInfo asyncLoadCourseInfo = new AsyncLoadCourseInfo();//刷新课程的进度条
				asyncLoadCourseInfo.isRefreshStudy = true;
				asyncLoadCourseInfo.execute();
			}
		}
		
	}
	
	// video player

	public volatile int curPlayTime = 1;// 当前播放时长，单位：秒
	public String oldTime = "";// 上一个时间点
	/**
	 * Written by the player's info listener and read by the timer thread, hence volatile.
	 */
	public volatile boolean isBuffering = false;
	/**
	 * -1 until the sections load. It indexes listSectionNew, which contains no exams.
	 */
	public int curSectionIndex = -1;

	/**
	 * One-shot flags. The next prepare or buffering end pauses the video and shows the cover
	 * instead of playing, then clears its own flag.
	 */
	public boolean stop_play_prepared = false;
	public boolean stop_play_buffered_end = false;
	/**
	 * Set when an exit is requested during playback, so cancelling the exit dialog resumes.
	 */
	private boolean need_continue_play = false;
	
	
	/**
	 * direction 0 means previous, 1 means next, and -1 replays the current section. The index only
	 * moves within 0..size-1.
	 */
	public void playChapter(int direction,boolean needUploadProgress){//direction:0	- 上一个，1 - 下一个;new:-1
		
		// Returns when the player reported an error or no section is current.
		if(VideoViewSimple.isPlayError || curSectionIndex < 0)
			return;
		
		boolean canPlay = false;
		// Moving past either end leaves canPlay false. With 4 sections at index 3, direction 1
		// keeps index 3.
		if (direction == 0) {
			if (curSectionIndex > 0) {
				curSectionIndex--;
				canPlay = true;
			}
		} else if (direction == 1) {
			if (curSectionIndex < listSectionNew.size() - 1) {
				curSectionIndex++;
				canPlay = true;
			}
		}else if(direction == -1){
			canPlay = true;
		}
		
		// Runs before curSection and curSectionID are switched below. The position and time are
		// therefore stored for the section that was playing, even though the index has already
		// moved.
		UploadProgress(false);
		if(canPlay){
			
			// A saved location resumes the section unless its run status is "completed"; completed
			// sections start from the beginning.
			long position = listSectionNew.get(curSectionIndex).getLocation();
			boolean isComplete = listSectionNew.get(curSectionIndex).getRunStatus().equals("completed");
			
			try {
				try{
					vv_play.stopPlayback();
				}catch(Exception ex){
					ex.printStackTrace();
					 Toast.makeText(Constant.mContext, "发生了错误!", 5000).show();
				}
				
				curSection = listSectionNew.get(curSectionIndex);
				curSectionID = curSection.getSectionID();
				vv_play.getMediaController().curSectionID = curSectionID;
				vv_play.getMediaController().mFileName.setText(listSectionNew.get(curSectionIndex).getScoTitle());

				// Marks the new section as not complete in the local database.
				updateComplete(0);
				
				// video before actions
				vv_play.setVisibility(View.GONE);
				vv_play.setVisibility(View.VISIBLE);

				// VideoUrl
				String allUrl = listSectionNew.get(curSectionIndex).getScoHref();
				String url = allUrl.substring(0, allUrl.lastIndexOf("/") + 1);
				String fileName = allUrl.substring(allUrl.lastIndexOf("/") + 1);
				
				VolleyLog.e("%s", url);
				VolleyLog.e("%s", fileName);
				
					vv_play.setVideoURI(Uri.parse(url +URLEncoder.encode(fileName).replaceAll("\\+","%20")));
				
				// The watch count restarts for the new section.
				curPlayTime = 1;
				// 视频中断保存
				if(position >= 0 && !isComplete){
					// Location is stored in seconds and seekTo takes milliseconds, so 95 becomes
					// 95000.
					vv_play.seekTo(position * 1000);
				}
				
				adapterSection.notifyDataSetChanged();
			} catch (Exception e) {
				 Toast.makeText(Constant.mContext, "发生了错误!", 5000).show();
			}
			
		}else{
			// With no neighbour to play, fullscreen is left by clicking the toggle when its tag is
			// "1". The current URI is then reloaded with both stop flags set, so it pauses on
			// prepare and shows the cover.
			if(vv_play.mMediaController.iv_fullscreen.getTag().toString().equals("1")){
				vv_play.mMediaController.iv_fullscreen.performClick();
			}
			
			stop_play_prepared = true;
			stop_play_buffered_end = true;
			vv_play.mMediaPlayer.reset();
			vv_play.setVideoURI(vv_play.mUri);
		}
		
		// The upload broadcast reaches this activity's own receiver with finish false; it uploads
		// and then refreshes course info. A replay (-1) sends it only when needUploadProgress is
		// true.
		if(direction!=-1 || needUploadProgress){
			Intent intent = new Intent("uploadSection");//这个事件传到接收它的activity中，在那里进行上传
			intent.putExtra("finish", false);
			getApplicationContext().sendBroadcast(intent);
		}
		
	}
	public void setVideoImg(Bitmap bitmap) {
		iv_video_img.setVisibility(View.VISIBLE);
		iv_video_img.setImageBitmap(bitmap);
	}
	public void hideVideoImg(){
		iv_video_img.setVisibility(View.GONE);
	}
	
	/**
	 * Writes the completion flag for the current section locally, skipped after a player error.
	 * playChapter calls it with 0.
	 */
	public void updateComplete(int isComplete){
		if(VideoViewSimple.isPlayError)
			return;
		CommonDAO dao = CommonDAO.getInstance(this);
		dao.openWrite();
		dao.updateSectionComplete(curSectionID, isComplete);
		dao.close();
	}
}
