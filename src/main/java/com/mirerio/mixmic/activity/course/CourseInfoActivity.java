/*
 * Shows one course's detail screen and drives everything the user can do from it. Loading is a
 * chain of AsyncTasks in which each starts the next from its onPostExecute: course info, then
 * sections, then resources. Their results feed two list adapters and the header views. All of them
 * read course data from GlobalData.curCourseInfo and GlobalData.curCourseID. Taps play a section
 * (web page or native player), open the exam, toggle the favourite, open resource documents
 * through AsyncDownloadFile with a progress dialog, or download videos or the course zip through
 * AsyncDownloadCourse. The download task and the main thread share the listDownload queue under a
 * lock, and a Handler updates the progress panel. Two broadcast receivers are registered in
 * onCreate and unregistered in onDestroy, so those calls must stay paired.
 */
package com.mirerio.mixmic.activity.course;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseResource;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.entity.EntityFavouriteTag;
import com.mirerio.mixmic.service.DownloadTools;
import com.mirerio.mixmic.service.DownloadVideoService;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerFavourite;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.AutoWrapView;
import com.mirerio.qixuntong2018.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * The activity is itself the click listener for most of its views; init wires them, and onClick
 * dispatches on the view id.
 */
public class CourseInfoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Filled in place by ManagerCourse.GetCourseResource on a worker thread and read by
	 * AdapterResource; AsyncLoadCourseResource skips the fetch once this list has entries.
	 */
	private ArrayList<EntityCourseResource> listResource = new ArrayList<EntityCourseResource>();
	/**
	 * Replaced as a whole by AsyncLoadCourseSection.onPostExecute. The section adapter, the row
	 * click listener (by position) and the download counting and queueing methods all read it.
	 */
	private ArrayList<EntityCourseSection> listSectionNew = new ArrayList<EntityCourseSection>();
	/**
	 * Filled by ManagerFavourite.GetFavouriteTagList and turned into tappable tag views inside
	 * autowrapview_course_info_favourite.
	 */
	private ArrayList<EntityFavouriteTag> listFavouriteTag = new ArrayList<EntityFavouriteTag>();

	private AdapterResource adapterResource = new AdapterResource();
	private AdapterSection adapterSection = new AdapterSection();
	/**
	 * Set only by BindDownloadObserve, which registers it on DownloadTools.CONTENT_URI so that
	 * DownloadTools can report progress through its listener.
	 */
	private DownloadTools.DownloadChangeObserver downloadObserver;
	/**
	 * Refers to the same DownloadTools instance held in DownloadVideoService.tools;
	 * downloadSection uses it to create queue entries and to start the service-side queue.
	 */
	private DownloadTools downloadTools = null;
	/**
	 * Written by OnProgressChangedSingle together with cur_download_bytes each time DownloadTools
	 * reports progress.
	 */
	private long file_total_bytes = 0;
	private long cur_download_bytes = 0;

	private TextView tv_dialog_title;
	private TextView tv_course_info_favourite_cancel;
	private LinearLayout layout_widget_back;
	private RelativeLayout layout_course_info_download;
	private TextView txt_widget_btn_back;
	private ImageView img_widget_btn_review;
	private TextView txt_course_info_coursesize;
	private TextView txt_course_info_coursename, txt_course_info_content,
			txt_course_info_progress, txt_course_info_content_fold;
	private TextView txt_course_info_totallength, txt_course_info_catalog;
	private TextView txt_course_info_menu_desc_bottom,
			txt_course_info_menu_section_bottom,
			txt_course_info_menu_resource_bottom;
	private ImageView img_course_info_image, iv_course_info_content_fold,
			iv_exam_status;
	private ImageView img_course_info_favourite, img_course_info_download,
			img_video_play;
	private LinearLayout layout_course_info_menu_desc,
			layout_course_info_menu_section, layout_course_info_menu_resource;
	private LinearLayout layout_fold, layout_loading;
	private ScrollView scrollview_course_info_content_desc;
	private LinearLayout layout_course_info_content_fold;
	private LinearLayout layout_course_info_favourite;
	private Button btn_course_info_add_favourite_tag;

	private ProgressBar progress_download;
	private TextView txt_curindex_download;
	private TextView txt_downloadsize_download;
	private ImageView btn_pause_download;
	private ImageView btn_download_complete;

	private AutoWrapView autowrapview_course_info_favourite;
	private EditText txt_course_info_add_favourite_tag;

	private ListView list_course_info_resource, list_course_info_section;
	/**
	 * Id passed to showDialog and dismissDialog by AsyncDownloadFile and matched in
	 * onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept in a field so that the cancel button of the progress dialog can reach the download
	 * currently running.
	 */
	private AsyncDownloadFile asyncDownloadFile;

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private ArrayList<String> listSection = new ArrayList<String>();

	/**
	 * URLs still to be fetched by AsyncDownloadCourse. The main thread adds to it in
	 * downloadSectionV2 and empties it in clearDownload, and the task removes finished entries;
	 * the clear and the removal both synchronize on this list.
	 */
	private ArrayList<String> listDownload = new ArrayList<String>();
	private AsyncDownloadCourse asyncDownloadCourse;

	private AsyncLoadCourseInfo asyncLoadCourseInfo;
	private AsyncLoadCourseSection asyncLoadCourseSection;
	private AsyncLoadFavouriteTag asyncLoadFavouriteTag;
	private AsyncLoadCourseResource asyncLoadCourseResource;
	private AsyncAddFavouriteTag asyncAddFavouriteTag;
	private AsyncAddStudyCount asyncAddStudyCount;
	/**
	 * True while AsyncDownloadCourse runs. It decides whether the pause button stops a download or
	 * starts one, and which icon handlerDownloadLayout shows.
	 */
	private boolean isDownloading = false;
	/**
	 * Set from the exam section found in the section list; canExam and the exam status icon depend
	 * on these flags.
	 */
	private boolean isIncludeExam = false, isExamPass = false;
	private String includeExamID = "";
	private boolean isExamCanTest = false;

	/**
	 * Chooses what AsyncAddStudyCount opens once it finishes: the web player, the native video
	 * screen or the exam detail screen.
	 */
	private static final int TYPE_WEB_VIDEO = 0, TYPE_VIDEO = 1, TYPE_EXAM = 2;

	/**
	 * Read from the intent extra "catalogID", with WebserviceMethodFactory.UUID_EMPTY when it is
	 * absent, and sent with the course info request.
	 */
	private String catalogID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receivers are registered before init so that broadcasts sent while the first load is
		// running already reach this screen.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_course_info);

		registerUploadReceiver();

		init();
		logTitleBarAlpha();
		// Runs after init because tv_dialog_title and txt_widget_btn_back are only looked up
		// there; called earlier, both fields would still be null.
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back, tv_dialog_title);
	}

	/**
	 * Only logs the alpha of the title bar background. Drawable.getAlpha first appeared in API 19,
	 * which is why the method carries that target.
	 */
	@TargetApi(19)
	private void logTitleBarAlpha() {
		RelativeLayout layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		int alpha = layout_widget.getBackground().getAlpha();
		Util.LogD("courseinfo_alpha:" + alpha);
	}


	/**
	 * When there is network and DownloadVideoService is not yet running, a DownloadTools is
	 * created in the service's static field before the service starts, so the service finds it.
	 * The method then makes sure that field is set in every case and adopts it as downloadTools.
	 * It registers the observer for download content changes and installs a listener whose
	 * callbacks only post Handler messages, so the views are updated on the main thread.
	 */
	private void BindDownloadObserve() {
		if (Util.hasInternet(CourseInfoActivity.this)
				&& !Util.isServiceRunning(this,
						"com.mirerio.mixmic.service.DownloadVideoService")) {
			DownloadVideoService.tools = new DownloadTools(
					(DownloadManager) getSystemService(DOWNLOAD_SERVICE), this);
			startService(new Intent(CourseInfoActivity.this,
					DownloadVideoService.class));
		}

		// Message 2 resets the panel to the start icon and zero progress, and also shows the
		// interrupted toast.
		Message message = handler.obtainMessage(2);
		handler.sendMessage(message);
		if (DownloadVideoService.tools == null) {
			DownloadVideoService.tools = new DownloadTools(
					(DownloadManager) getSystemService(DOWNLOAD_SERVICE), this);
		}
		downloadTools = DownloadVideoService.tools;
		downloadObserver = downloadTools.new DownloadChangeObserver(null);

		getContentResolver().registerContentObserver(DownloadTools.CONTENT_URI,
				true, downloadObserver);

		downloadTools.setOnDownloadListener(new DownloadTools.OnDownloadListener() {

			@Override
			public void OnProgressChangedMultiTask() {
			}

			@Override
			public void OnProgressChangedSingle(long BYTES_DOWNLOADED_SO_FAR,
					long TOTAL_SIZE_BYTES, long id, String type) {
				// Logs the percentage using long integer division, which truncates: 1500 bytes of
				// 4000 give 100*1500/4000 = 37.
				Util.LogD(""
						+ Util.formatTwoDecimals(100 * BYTES_DOWNLOADED_SO_FAR
								/ TOTAL_SIZE_BYTES) + "%aaaa");

				// Only stores the byte counts; message 0 changes no view.
				cur_download_bytes = BYTES_DOWNLOADED_SO_FAR;
				file_total_bytes = TOTAL_SIZE_BYTES;
				Message message = handler.obtainMessage(0);
				handler.sendMessage(message);
			}

			@Override
			public void OnComplete(long id) {
				Util.LogD("下完了:" + id);
				// The download id travels in the message's obj, but case 1 only refreshes the
				// panel and does not read it.
				Message message = handler.obtainMessage(1, id);
				handler.sendMessage(message);
			}

			@Override
			public void OnStopTask(long id) {
			}

			@Override
			public void OnStopChanged(boolean stop) {
				// A change in the stop state of DownloadTools is shown the same way as a user
				// pause (message 2).
				Message message = handler.obtainMessage(2);
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views. Codes 0 to 5 come from the download listener, downloadSectionV2,
	 * AsyncDownloadCourse and AsyncLoadCourseSection.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 下载进度改变
				break;
			case 1: // 单任务完成
				initDownloadInfo();
				// Drops any code-1 messages still queued, so a burst of completions leads to a
				// single refresh.
				handler.removeMessages(1);
				break;
			case 2: // 暂停download
				btn_pause_download.setImageResource(R.drawable.btn_download_start);
				initDownloadInfo();
				Util.createToast(CourseInfoActivity.this, "下载已中断", 2000).show();
				handler.removeMessages(2);
				break;
			case 3: // 进度面板
				btn_pause_download
						.setImageResource(R.drawable.btn_download_pause_course);
				initDownloadInfo();
				handler.removeMessages(3);
				break;
			case 4: // 全部下载完成
				// Shows total/total, for example "(3/3)", fills the bar and swaps the pause button
				// for the completed mark.
				txt_curindex_download.setText("(" + downloadTotalCount + "/"
						+ downloadTotalCount + ")");
				progress_download.setProgress(100);
				btn_pause_download.setVisibility(View.GONE);
				btn_download_complete.setVisibility(View.VISIBLE);
				img_course_info_download
						.setImageResource(R.drawable.btn_download_do);
				break;
			case 5: // 未全部下载完成
				// Uses the counts from GetDownloadCount: 2 of 5 files on disk gives "(2/5)", an
				// empty bar and the pause button shown again.
				txt_curindex_download.setText("(" + downloadCount + "/"
						+ downloadTotalCount + ")");
				progress_download.setProgress(0);
				btn_pause_download.setVisibility(View.VISIBLE);
				btn_download_complete.setVisibility(View.GONE);
				img_course_info_download
						.setImageResource(R.drawable.btn_download_undo);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Both are recomputed by GetDownloadCount. downloadTotalCount is also used by
	 * AsyncDownloadCourse to number the file in progress.
	 */
	private int downloadTotalCount = 0, downloadCount = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops AsyncDownloadCourse and deletes partial .tmp files so that nothing keeps writing
		// after the screen is gone.
		clearDownload();
		// Each receiver is unregistered exactly once, matching the registration in
		// registerUploadReceiver; unregistering a receiver that was never registered throws.
		unregisterReceiver(mFinishReceiver);
		unregisterReceiver(mRefreshReceiver);
		// Sent through the application context because the activity itself is being torn down;
		// other screens listening for "refresh_web" can reload.
		getApplicationContext().sendBroadcast(new Intent("refresh_web"));
	}

	/**
	 * Sets isStop before cancel(true). The download loop checks that flag on every chunk, which
	 * also covers the case where the interrupt does not end a blocking read.
	 */
	private void clearDownload() {
		if (asyncDownloadCourse != null) {
			asyncDownloadCourse.isStop = true;
			asyncDownloadCourse.cancel(true);
		}

		// Holding the list's lock while deleting and clearing means AsyncDownloadCourse cannot
		// remove an entry by index in the middle. The task checks isStop under the same lock, so
		// after this point it removes nothing.
		synchronized (listDownload) {
			for (int i = 0; i < listDownload.size(); i++) {
				// Builds the temporary name from the MD5 of the URL's file name plus ".tmp" in the
				// video directory.
				String fileName = Util.MD5(FileUtil
						.getFileNameFromUrl(listDownload.get(i)));
				File tmpFile = new File(ConfigUtil.GetVideoAbsPath() + fileName
						+ ".tmp");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			}
			listDownload.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back stops downloads and finishes through Util.finishActivity, and returns true so the
		// key counts as handled; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearDownload();
			Util.finishActivity(this);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * The native player receives the section to play and the current course id in its extras.
	 */
	private void StartVideoActivity(String sectionID) {
		Bundle data = new Bundle();
		data.putString("sectionID", sectionID);
		data.putString("courseID", GlobalData.curCourseID);
		Util.startActivity(this, VideoView2016.class, data, false);
	}

	private void StartVideoPlayer(String sectionID) {
		StartVideoActivity(sectionID);
	}

	private void StartWebviewPlayer(boolean isExam, String str) {
		Bundle b = new Bundle();
		String url;
		if (isExam) {
			url = ConfigUtil.URL_VIDEO_EXAM + "?client=android&courseid="
					+ GlobalData.curCourseID + "&memberid="
					+ GlobalData.MemberId + "&customerid="
					+ GlobalData.CustomerID + "&realname="
					+ URLEncoder.encode(GlobalData.RealName)
					+ (str.isEmpty() ? "" : ("&sectionid=" + str));
		} else {
			url = str.contains("http://") || str.contains("https://") ? str : ("http://" + str);
		}
		b.putString("url", url);
		b.putString("fullscreen", "1");
		Util.LogD(url);
		b.putString("title",
				getResources().getString(
						R.string.common_back_title_webview_video));

		// Course type 3 adds the "soft" flag to the extras; both branches open the same
		// WebviewActivity.
		if (GlobalData.curCourseInfo.getCourseType() == 3) {
			b.putString("soft", "1");
			Util.startActivity(this, WebviewActivity.class, b, false);
		} else {
			Util.startActivity(this, WebviewActivity.class, b, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_course_info_play:
			// Play only works when the course allows playing. Any type other than 2 goes to the
			// web player with an empty section id, so its URL carries no sectionid; type 2 opens
			// the native player at the last studied section.
			if (GlobalData.curCourseInfo.isCanPlay()) {
				asyncAddStudyCount = new AsyncAddStudyCount();
				if (GlobalData.curCourseInfo.getCourseType() != 2) {
					asyncAddStudyCount.type = TYPE_WEB_VIDEO;
				} else if (GlobalData.curCourseInfo.getCourseType() == 2) {
					asyncAddStudyCount.sectionID = GlobalData.curCourseInfo
							.getLastStudySectionID();
					asyncAddStudyCount.type = TYPE_VIDEO;
				}
				asyncAddStudyCount.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			break;
		case R.id.layout_course_info_menu_desc:
			showMenu(v);
			break;
		case R.id.layout_course_info_menu_section:
			showMenu(v);
			break;
		case R.id.layout_course_info_menu_resource:
			showMenu(v);
			break;
		case R.id.layout_course_info_content_fold:
			// The expanded or collapsed state lives in the layout's tag, which has the values
			// "close" and "open". When the tag is "close", the text gets 999 lines, which is in
			// effect unlimited; otherwise it goes back to 3 lines.
			String strTag = layout_course_info_content_fold.getTag().toString();
			if (strTag.equals("close")) {
				txt_course_info_content.setMaxLines(999);
				txt_course_info_content_fold.setText("收起全部");
				iv_course_info_content_fold
						.setImageResource(R.drawable.fold_close);
				layout_course_info_content_fold.setTag("open");
			} else {
				txt_course_info_content.setMaxLines(3);
				txt_course_info_content_fold.setText("展开全部");
				iv_course_info_content_fold
						.setImageResource(R.drawable.fold_open);
				layout_course_info_content_fold.setTag("close");
			}
			break;
		// Logs a statistics event, then starts or stops the course download depending on
		// isDownloading.
		case R.id.btn_pause_download:
			StatService.onEvent(this, "tap_course", "课程下载", 1);
			downloadSectionV2();
			break;
		case R.id.btn_close_download:
			layout_course_info_download.setVisibility(View.GONE);
			break;
		case R.id.iv_exam_status:
			// Opens the exam found in the section list. TYPE_EXAM does no network work in
			// doInBackground, and its onPostExecute starts ExamDetailActivityV2. This call uses
			// execute (the serial executor), unlike the other tasks here.
			GlobalData.curExamID = includeExamID;

			asyncAddStudyCount = new AsyncAddStudyCount();
			asyncAddStudyCount.type = TYPE_EXAM;
			asyncAddStudyCount.execute(new Void[0]);
			break;
		case R.id.img_course_info_download:
			// Only courses that can be played may open the download panel.
			if (GlobalData.curCourseInfo.isCanPlay()) {
				handlerDownloadLayout();
			}
			break;
		case R.id.img_course_info_favourite:
			// The current favourite flag picks the action: delete when it is already a favourite,
			// add with the default tag otherwise.
			if (GlobalData.curCourseInfo.isHasFavorite()) {
				AsyncDeleteFavourite asyncDeleteFavourite = new AsyncDeleteFavourite();
				asyncDeleteFavourite.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				asyncAddFavouriteTag = new AsyncAddFavouriteTag();
				asyncAddFavouriteTag.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			break;
		case R.id.layout_course_info_favourite:
			// Tapping the overlay dismisses the tag panel and also hides the keyboard that its
			// text field may have opened.
			layout_course_info_favourite.setVisibility(View.GONE);
			collapseSoftInputMethod();
			break;
		case R.id.tv_course_info_favourite_cancel:
			layout_course_info_favourite.setVisibility(View.GONE);
			break;
		case R.id.btn_course_info_add_favourite_tag:
			asyncAddFavouriteTag = new AsyncAddFavouriteTag();
			asyncAddFavouriteTag.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			break;
		case R.id.layout_widget_back:
			// Same effect as the back key: downloads are stopped and partial files removed before
			// finishing.
			clearDownload();
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			// The header's search button was given the review icon in init and opens the course
			// comments screen.
			Util.startActivity(this, CourseCommentActivity.class, false);
			break;
		}
	}

	/**
	 * Toggles the panel's visibility, then brings the pause button icon in line with
	 * isDownloading, whichever way the panel was toggled.
	 */
	private void handlerDownloadLayout() {
		if (layout_course_info_download.getVisibility() == View.VISIBLE) {
			layout_course_info_download.setVisibility(View.GONE);
		} else {
			layout_course_info_download.setVisibility(View.VISIBLE);
		}
		if (!isDownloading) {
			btn_pause_download.setImageResource(R.drawable.btn_download_start);
		} else {
			btn_pause_download
					.setImageResource(R.drawable.btn_download_pause_course);
		}
	}

	/**
	 * Hides all three panels and clears all three underlines, then shows the panel and blue
	 * underline for the tapped tab. An id matching none of the tabs leaves everything hidden.
	 */
	private void showMenu(View view) {
		scrollview_course_info_content_desc.setVisibility(View.GONE);
		list_course_info_resource.setVisibility(View.GONE);
		list_course_info_section.setVisibility(View.GONE);
		txt_course_info_menu_desc_bottom
				.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		txt_course_info_menu_section_bottom
				.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		txt_course_info_menu_resource_bottom
				.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		switch (view.getId()) {
		case R.id.layout_course_info_menu_desc:
			scrollview_course_info_content_desc.setVisibility(View.VISIBLE);
			txt_course_info_menu_desc_bottom
					.setBackgroundResource(R.drawable.common_blue);
			break;
		case R.id.layout_course_info_menu_section:
			list_course_info_section.setVisibility(View.VISIBLE);
			txt_course_info_menu_section_bottom
					.setBackgroundResource(R.drawable.common_blue);
			break;
		case R.id.layout_course_info_menu_resource:
			list_course_info_resource.setVisibility(View.VISIBLE);
			txt_course_info_menu_resource_bottom
					.setBackgroundResource(R.drawable.common_blue);
			break;
		}
	}

	private void init() {
		// getExtras returns null when the intent has no extras, and the catch turns that into the
		// empty UUID.
		try {
			catalogID = getIntent().getExtras().getString("catalogID",
					WebserviceMethodFactory.UUID_EMPTY);
		} catch (Exception e) {
			catalogID = WebserviceMethodFactory.UUID_EMPTY;
		}

		// The adapters and async tasks inflate views and show toasts through Constant.mContext, so
		// it must point to this activity before any list is drawn.
		Constant.mContext = this;
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		txt_course_info_coursesize = (TextView) findViewById(R.id.txt_course_info_coursesize);
		txt_course_info_coursename = (TextView) findViewById(R.id.txt_course_info_coursename);

		img_video_play = (ImageView) findViewById(R.id.img_course_info_play);
		img_course_info_image = (ImageView) findViewById(R.id.img_course_info_image);
		layout_course_info_menu_desc = (LinearLayout) findViewById(R.id.layout_course_info_menu_desc);
		layout_course_info_menu_section = (LinearLayout) findViewById(R.id.layout_course_info_menu_section);
		layout_course_info_menu_resource = (LinearLayout) findViewById(R.id.layout_course_info_menu_resource);
		txt_course_info_menu_desc_bottom = (TextView) findViewById(R.id.txt_course_info_menu_desc_bottom);
		txt_course_info_menu_section_bottom = (TextView) findViewById(R.id.txt_course_info_menu_section_bottom);
		txt_course_info_menu_resource_bottom = (TextView) findViewById(R.id.txt_course_info_menu_resource_bottom);
		list_course_info_section = (ListView) findViewById(R.id.list_course_info_section);
		list_course_info_resource = (ListView) findViewById(R.id.list_course_info_resource);
		scrollview_course_info_content_desc = (ScrollView) findViewById(R.id.scrollview_course_info_content_desc);
		txt_course_info_content = (TextView) findViewById(R.id.txt_course_info_content);
		txt_course_info_totallength = (TextView) findViewById(R.id.txt_course_info_totallength);
		txt_course_info_progress = (TextView) findViewById(R.id.txt_course_info_progress);
		txt_course_info_catalog = (TextView) findViewById(R.id.txt_course_info_catalog);
		layout_course_info_content_fold = (LinearLayout) findViewById(R.id.layout_course_info_content_fold);
		txt_course_info_content_fold = (TextView) findViewById(R.id.txt_course_info_content_fold);
		iv_course_info_content_fold = (ImageView) findViewById(R.id.iv_course_info_content_fold);
		layout_fold = (LinearLayout) findViewById(R.id.layout_fold);
		layout_course_info_content_fold.setOnClickListener(this);

		layout_course_info_download = (RelativeLayout) findViewById(R.id.layout_course_info_download);

		img_course_info_download = (ImageView) findViewById(R.id.img_course_info_download);
		img_course_info_favourite = (ImageView) findViewById(R.id.img_course_info_favourite);

		layout_loading = (LinearLayout) findViewById(R.id.loading);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText(R.string.common_back_title_courseinfo);

		img_widget_btn_review = (ImageView) findViewById(R.id.btn_widget_search);
		img_widget_btn_review.setImageResource(R.drawable.btn_review);
		tv_course_info_favourite_cancel = (TextView) findViewById(R.id.tv_course_info_favourite_cancel);

		progress_download = (ProgressBar) findViewById(R.id.progress_download);
		txt_downloadsize_download = (TextView) findViewById(R.id.txt_downloadsize_download);
		txt_curindex_download = (TextView) findViewById(R.id.txt_curindex_download);
		btn_pause_download = (ImageView) findViewById(R.id.btn_pause_download);
		btn_download_complete = (ImageView) findViewById(R.id.btn_download_complete);

		layout_course_info_favourite = (LinearLayout) findViewById(R.id.layout_course_info_favourite);
		autowrapview_course_info_favourite = (AutoWrapView) findViewById(R.id.autowrapview_course_info_favourite);
		btn_course_info_add_favourite_tag = (Button) findViewById(R.id.btn_course_info_add_favourite_tag);
		txt_course_info_add_favourite_tag = (EditText) findViewById(R.id.txt_course_info_add_favourite_tag);
		iv_exam_status = (ImageView) findViewById(R.id.iv_exam_status);
		iv_exam_status.setOnClickListener(this);

		btn_course_info_add_favourite_tag.setOnClickListener(this);
		tv_course_info_favourite_cancel.setOnClickListener(this);
		btn_pause_download.setOnClickListener(this);
		layout_course_info_favourite.setOnClickListener(this);
		layout_widget_back.setOnClickListener(this);
		img_widget_btn_review.setOnClickListener(this);
		img_video_play.setOnClickListener(this);
		img_course_info_download.setOnClickListener(this);
		img_course_info_favourite.setOnClickListener(this);
		layout_course_info_menu_desc.setOnClickListener(this);
		layout_course_info_menu_resource.setOnClickListener(this);
		layout_course_info_menu_section.setOnClickListener(this);
		list_course_info_resource.setAdapter(adapterResource);
		list_course_info_section.setAdapter(adapterSection);
		// Taps only do something when the course supports mobile. Type 1 sections need canPlay and
		// choose the web or native player by course type, passing the tapped section id. Any other
		// type is treated as the exam: it runs if canExam allows it; otherwise, unless the exam is
		// already passed, a toast explains the missing study prerequisite (premise 1 or 2). Each
		// early return skips starting the task.
		list_course_info_section
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (GlobalData.curCourseInfo.isSupportMobile()) {
							int sectionType = listSectionNew.get(position)
									.getSectionType();
							String sectionOrExamID = listSectionNew
									.get(position).getSectionID();
							asyncAddStudyCount = new AsyncAddStudyCount();
							if (sectionType == 1) {
								if (GlobalData.curCourseInfo.isCanPlay()) {
									if (GlobalData.curCourseInfo
											.isCanPlay()
											&& GlobalData.curCourseInfo
													.isSupportMobile()) {
										if (GlobalData.curCourseInfo
												.getCourseType() != 2) {
											asyncAddStudyCount.type = TYPE_WEB_VIDEO;
											asyncAddStudyCount.sectionID = sectionOrExamID;
										} else if (GlobalData.curCourseInfo
												.getCourseType() == 2) {
											asyncAddStudyCount.type = TYPE_VIDEO;
											asyncAddStudyCount.sectionID = sectionOrExamID;
										}
									}
								} else {
									return;
								}
							} else {
								if (canExam()) {
									GlobalData.curExamID = sectionOrExamID;
									asyncAddStudyCount.type = TYPE_EXAM;
								} else {
									if (!isExamPass) {
										int examPremise = GlobalData.curCourseInfo
												.getExamPremise();
										if (examPremise == 1) {
											Util.createToast(
													CourseInfoActivity.this,
													R.string.msg_unstudy_course,
													3000).show();
										} else if (examPremise == 2) {
											Util.createToast(
													CourseInfoActivity.this,
													R.string.msg_unstudycomplete_course,
													3000).show();
										}
									}

									return;
								}
							}
							asyncAddStudyCount.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[0]);
						}
					}
				});

		// Starts the load chain; the section and resource loads follow from this task's
		// onPostExecute.
		asyncLoadCourseInfo = new AsyncLoadCourseInfo();
		asyncLoadCourseInfo.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void collapseSoftInputMethod() {
		// The window token of the tag text field identifies the window whose soft keyboard is
		// hidden.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txt_course_info_add_favourite_tag.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * True only when the section list contains an exam and the server reported that it can be
	 * taken now.
	 */
	private boolean canExam() {
		return isIncludeExam ? isExamCanTest : false;
	}

	private static class ViewHolderSection {
		private TextView txt_section_type, txt_section_title,
				txt_section_percent;
		private ImageView iv_icon;
	}

	private static class ViewHolderResource {
		private TextView txt_resource_title, txt_resource_type,
				txt_resource_size;
		private LinearLayout layout_resource_openfile;
		private ImageView iv_course_open_download_file;
	}

	/**
	 * Rows are recycled through a ViewHolder kept in the row's tag. The open-file listener is
	 * attached once per inflated row and reads the resource from layout_resource_openfile's tag,
	 * which is reset on every bind, so a recycled row always acts on the resource it now shows.
	 */
	class AdapterResource extends BaseAdapter {
		private LayoutInflater mInflater;

		public int getCount() {
			return listResource.size();
		}

		public Object getItem(int item) {
			return listResource.get(item);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (getCount() == 0) {

			} else {
				if (mInflater == null) {
					// Inflated from Constant.mContext, which init sets to this activity.
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolderResource holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_course_resource, null);

					holder = new ViewHolderResource();
					holder.txt_resource_size = (TextView) convertView
							.findViewById(R.id.txt_course_info_resource_size);
					holder.txt_resource_title = (TextView) convertView
							.findViewById(R.id.txt_course_info_resource_title);
					holder.txt_resource_type = (TextView) convertView
							.findViewById(R.id.txt_course_info_resource_type);
					holder.layout_resource_openfile = (LinearLayout) convertView
							.findViewById(R.id.layout_course_resource_openfile);
					holder.iv_course_open_download_file = (ImageView) convertView
							.findViewById(R.id.iv_course_open_download_file);
					holder.layout_resource_openfile
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A resource with an empty extension opens in the web view.
									// Otherwise the document path is its URL's file name inside
									// the document directory; an existing file is opened, and a
									// missing one is downloaded first and opened by
									// AsyncDownloadFile.onPostExecute.
									EntityCourseResource resource = (EntityCourseResource) v
											.getTag();
									// 无扩展名的资源用网页打开
									if (resource.getExtension()
											.trim().equals("")) {
										StartWebviewPlayer(false,
												resource.getFileUrl());
									} else {
										String fileName = ConfigUtil
												.GetDocumentAbsPath()
												+ FileUtil
														.getFileNameFromUrl(resource
																.getFileUrl());
										if (FileUtil.IsFileExists(fileName)) {
											openFiles(fileName, false);
										} else {
											asyncDownloadFile = new AsyncDownloadFile();
											asyncDownloadFile
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] { resource
																	.getFileUrl() });
										}

									}
								}
							});
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderResource) convertView.getTag();
				}
				holder.layout_resource_openfile.setTag(listResource
						.get(position));
				holder.txt_resource_size.setText(Util.GetFileSizeForMB(listResource
						.get(position).getResourceSize()));
				holder.txt_resource_title.setText(listResource.get(position)
						.getResourceName());
				holder.txt_resource_type.setText(listResource.get(position)
						.getExtension());
				// The icon follows the same rule as the click: the open icon for web resources and
				// for documents already on disk, the download icon for the rest.
				if (listResource.get(position).getExtension().trim()
						.equals("")) {
					holder.iv_course_open_download_file
							.setImageResource(R.drawable.btn_document_open);
				} else {
					if (FileUtil
							.IsFileExists(ConfigUtil.GetDocumentAbsPath()
									+ FileUtil.getFileNameFromUrl(listResource
											.get(position).getFileUrl()))) {
						holder.iv_course_open_download_file
								.setImageResource(R.drawable.btn_document_open);
					} else {
						holder.iv_course_open_download_file
								.setImageResource(R.drawable.btn_document_download);
					}
				}

				v = convertView;
			}
			return v;
		}
	}

	/**
	 * Section rows use the book icon and study percentage for type 1 and the test icon with the
	 * score plus the points suffix for every other type.
	 */
	class AdapterSection extends BaseAdapter {
		private LayoutInflater mInflater;

		public int getCount() {
			return listSectionNew.size();
		}

		public Object getItem(int item) {
			return listSectionNew.get(item);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (getCount() == 0) {

			} else {
				if (mInflater == null) {
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolderSection holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_course_section, null);

					holder = new ViewHolderSection();
					holder.txt_section_percent = (TextView) convertView
							.findViewById(R.id.txt_course_info_section_percent);
					holder.txt_section_title = (TextView) convertView
							.findViewById(R.id.txt_course_info_section_title);
					holder.iv_icon = (ImageView) convertView
							.findViewById(R.id.iv_icon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderSection) convertView.getTag();
				}
				holder.txt_section_title.setText(listSectionNew.get(position)
						.getScoTitle());
				if (listSectionNew.get(position).getSectionType() == 1) {
					holder.iv_icon
							.setImageResource(R.drawable.icon_section_book);
					holder.txt_section_percent
							.setText(listSectionNew.get(position).getProgress()
									+ "%");
				} else {
					holder.iv_icon
							.setImageResource(R.drawable.icon_section_test);
					holder.txt_section_percent
							.setText(listSectionNew.get(position).getScore()
									+ "分");
				}
				v = convertView;
			}
			return v;
		}
	}

	private void initDownloadInfo() {
		// Shows the size of the shared DownloadTools queue, not this activity's listDownload, and
		// zeroes the size text and the bar.
		txt_curindex_download
				.setText(DownloadTools.listDownload.size() + "");
		txt_downloadsize_download.setText(String.format(
				getString(R.string.course_info_download_size), 0.0d, 0.0d));
		progress_download.setProgress(0);
	}

	/**
	 * For course type 2, returns false as soon as any type-1 section's MD5 file is missing under
	 * the video name prefix. Unlike GetDownloadCount, it does not skip sections with a blank
	 * ScoHref, and it returns true when there are no sections. For other types, only the course
	 * zip is checked, named as the MD5 of its file name plus ".zip".
	 */
	private boolean isDownloadAll() {
		boolean isDownloadAll = true;
		if (GlobalData.curCourseInfo.getCourseType() == 2) {
			for (int i = 0; i < listSectionNew.size(); i++) {
				if (listSectionNew.get(i).getSectionType() == 1) {
					String fileName = listSectionNew.get(i)
							.getMd5FileName();
					if (!new File(ConfigUtil.GetVideoNamePrefix() + fileName)
							.exists()) {
						isDownloadAll = false;
					}
				}
			}
		} else {
			if (FileUtil.IsFileExists(ConfigUtil.GetVideoNamePrefix()
					+ Util.MD5(FileUtil
							.getFileNameFromUrl(GlobalData.curCourseInfo
									.getZipFile())) + ".zip")) {
				isDownloadAll = true;
			} else {
				isDownloadAll = false;
			}
		}
		return isDownloadAll;
	}

	/**
	 * Counts the files the course needs and those already on disk. For type 2, four type-1
	 * sections of which one has a blank ScoHref and two are on disk give total 3 and count 2. For
	 * other types, total is 1 and count is 1 only when the zip exists. Both stay 0 when the course
	 * cannot be downloaded.
	 */
	private void GetDownloadCount() {
		String fileName;
		downloadTotalCount = 0;
		downloadCount = 0;
		if (GlobalData.curCourseInfo.isCanDownload()) {
			if (GlobalData.curCourseInfo.getCourseType() == 2) {
				for (int i = 0; i < listSectionNew.size(); i++) {
					if (listSectionNew.get(i).getSectionType() == 1) {
						if (!listSectionNew.get(i).getScoHref().trim()
								.equals("")) {
							++downloadTotalCount;
							fileName = listSectionNew.get(i)
									.getMd5FileName();
							Util.LogD("文件名称:" + fileName);
							if (new File(ConfigUtil.GetVideoNamePrefix()
									+ fileName).exists()) {
								++downloadCount;
							}
						}
					}
				}
			} else {
				++downloadTotalCount;
				fileName = FileUtil.getFileNameFromUrl(GlobalData.curCourseInfo
						.getZipFile());
				Util.LogD("zip文件名称:" + fileName);
				if (new File(ConfigUtil.GetVideoNamePrefix()
						+ Util.MD5(FileUtil
								.getFileNameFromUrl(GlobalData.curCourseInfo
										.getZipFile())) + ".zip").exists()) {
					++downloadCount;
				}
			}
		}
	}

	/**
	 * Acts as a toggle. While downloading, it clears the flag, stops the task, deletes partial
	 * files and posts the paused state. Otherwise it queues every missing file: the ScoHref of
	 * each type-1 section with a non-blank link, or the course zip.
	 */
	private void downloadSectionV2() {
		if (isDownloading) {
			isDownloading = false;
			clearDownload();
			handler.sendEmptyMessage(2);
		} else {
			String fileName;
			if (GlobalData.curCourseInfo.isCanDownload()) {
				if (GlobalData.curCourseInfo.getCourseType() == 2) {
					for (int i = 0; i < listSectionNew.size(); i++) {
						if (listSectionNew.get(i).getSectionType() == 1) {
							if (!listSectionNew.get(i).getScoHref().trim()
									.equals("")) {
								fileName = listSectionNew.get(i)
										.getMd5FileName();
								Util.LogD("文件名称:" + fileName);
								if (new File(ConfigUtil.GetVideoNamePrefix()
										+ fileName).exists()) {
									Util.LogD("已经下载好了");
								} else {
									listDownload.add(listSectionNew.get(i)
											.getScoHref());
								}
							}
						}
					}
				} else {
					// A null or blank zip link stops with an error toast, and a zip already on
					// disk returns without any message.
					if (GlobalData.curCourseInfo.getZipFile() != null
							&& !GlobalData.curCourseInfo.getZipFile()
									.trim().equals("")) {
						fileName = FileUtil
								.getFileNameFromUrl(GlobalData.curCourseInfo
										.getZipFile());
						Util.LogD("zip文件名称:" + fileName);
						if (new File(ConfigUtil.GetVideoNamePrefix()
								+ Util.MD5(FileUtil
										.getFileNameFromUrl(GlobalData.curCourseInfo
												.getZipFile()))+ ".zip")
								.exists()) {
							Util.LogD("已经下载好了");
							return;
						} else {
							listDownload.add(GlobalData.curCourseInfo
									.getZipFile());
						}
					} else {
						Util.createToast(CourseInfoActivity.this, "链接错误,停止下载",
								3 * 1000).show();
						return;
					}
				}

				// The task only starts when something was queued; otherwise a toast reports the
				// course as already downloaded.
				if (listDownload.size() > 0) {
					isDownloading = true;
					handler.sendEmptyMessage(3);
					asyncDownloadCourse = new AsyncDownloadCourse();
					asyncDownloadCourse.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				} else {
					Util.createToast(
							CourseInfoActivity.this,
							"["
									+ GlobalData.curCourseInfo.getCourseName()
											.trim() + "]下载已完成",
							3 * 1000).show();
				}
			}
		}
	}

	/**
	 * Queues downloads in the shared DownloadTools queue used by the download service instead of
	 * this activity's own task. It skips URLs already on disk or already queued by an equal URL.
	 * The zip is saved under the document directory name as MD5 plus ".zip", and sections go under
	 * the video directory name with the bare MD5.
	 */
	private void downloadSection() {
		String fileName;
		if (GlobalData.curCourseInfo.isCanDownload()) {
			if (GlobalData.curCourseInfo.getCourseType() != 2) {
				if (GlobalData.curCourseInfo.getZipFile() != null
						&& !GlobalData.curCourseInfo.getZipFile()
								.trim().equals("")) {
					fileName = FileUtil
							.getFileNameFromUrl(GlobalData.curCourseInfo
									.getZipFile());
					Util.LogD("文件名称:" + fileName);
					if (new File(ConfigUtil.GetVideoNamePrefix()
							+ Util.MD5(FileUtil
									.getFileNameFromUrl(GlobalData.curCourseInfo
											.getZipFile()))+ ".zip").exists()) {
						Util.LogD("已经下载好了");
						return;
					}
				} else {
					Util.createToast(CourseInfoActivity.this, "链接错误,停止下载",
							3 * 1000).show();
					return;
				}
				boolean isExist = false;
				for (int k = 0; k < DownloadTools.listDownload.size(); k++) {
					if (GlobalData.curCourseInfo.getZipFile().equals(
							DownloadTools.listDownload.get(k).getUrl())) {
						isExist = true;
						Util.LogD("已经在下载队列里面了");
						break;
					}
				}

				if (!isExist) {
					DownloadTools.EntityDownloadInfo info = downloadTools
							.GetEntityDownloadInfoInstance();
					{
						info.setEntityID(GlobalData.curCourseInfo
								.getCourseID());
						info.setType(1);
						info.setUrl(GlobalData.curCourseInfo.getZipFile());
						info.setSaveDirPath(ConfigUtil.GetDocumentDirName());
						info.setStatus(DownloadTools.Enum_Download_Status.UNBEGIN);
						info.setMultiTask(false);
						info.setTitle(GlobalData.curCourseInfo.getCourseName());
						info.setSaveName(Util.MD5(FileUtil
								.getFileNameFromUrl(GlobalData.curCourseInfo
										.getZipFile()))
								+ ".zip");
					}
					// Adds under the shared list's lock because the download service reads the
					// same static list.
					synchronized (DownloadTools.listDownload) {
						DownloadTools.listDownload.add(info);
					}
				} else {
					return;
				}
			} else {
				for (int i = 0; i < listSectionNew.size(); i++) {
					if (listSectionNew.get(i).getSectionType() == 1) {
						if (!listSectionNew.get(i).getScoHref().trim()
								.equals("")) {
							fileName = listSectionNew.get(i)
									.getMd5FileName();
							Util.LogD("文件名称:" + fileName);
							if (new File(ConfigUtil.GetVideoNamePrefix()
									+ fileName).exists()) {
								Util.LogD("已经下载好了");
							} else {
								boolean isHaveDownload = false;
								for (int k = 0; k < DownloadTools.listDownload
										.size(); k++) {
									if (listSectionNew.get(i)
											.getScoHref()
											.equals(DownloadTools.listDownload
													.get(k).getUrl())) {
										isHaveDownload = true;
										Util.LogD("已经在下载队列里面了");
										break;
									}
								}
								if (!isHaveDownload) {
									DownloadTools.EntityDownloadInfo info = downloadTools
											.GetEntityDownloadInfoInstance();
									{
										info.setEntityID(listSectionNew.get(i)
												.getSectionID());
										info.setType(1);
										info.setUrl(listSectionNew.get(i)
												.getScoHref());
										info.setSaveDirPath(ConfigUtil
												.GetVideoDirName());
										info.setStatus(DownloadTools.Enum_Download_Status.UNBEGIN);
										info.setMultiTask(false);
										info.setTitle(listSectionNew.get(i)
												.getScoTitle());
										info.setSaveName(Util
												.MD5(FileUtil.getFileNameFromUrl(listSectionNew
														.get(i).getScoHref())));
									}
									synchronized (DownloadTools.listDownload) {
										DownloadTools.listDownload.add(info);
									}
								}
							}
						}
					}
				}
			}
			// Posts the paused state first. If the queue is not empty and DownloadTools reports
			// itself stopped, it switches to the pause icon and starts the queue in single-task
			// mode.
			Message message = handler.obtainMessage(2);
			handler.sendMessage(message);
			if (DownloadTools.listDownload.size() > 0) {
				if (DownloadTools.stop) {
					Util.LogD("启动一个下载");
					btn_pause_download
							.setImageResource(R.drawable.btn_download_pause);
					downloadTools.startDownload(false);
				}
			}
		}
	}

	/**
	 * A managed dialog is built here only the first time its id is shown; later showDialog calls
	 * reuse it, which is why AsyncDownloadFile resets the progress to 0 each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // 资料下载进度
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载资料");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setButton("取消下载",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Util.LogD("取消下载");
							// Setting stop ends the copy loop at its next chunk, and cancel(true)
							// makes the framework call onCancelled instead of onPostExecute, which
							// deletes the partial file.
							asyncDownloadFile.stop = true;
							asyncDownloadFile.cancel(true);
						}
					});
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * Copies a single document URL into the document directory under the URL's file name, updating
	 * the progress dialog. It returns "success,<url>" or "fail,error", and onPostExecute splits
	 * that string on a comma.
	 */
	class AsyncDownloadFile extends AsyncTask<String, String, String> {
		String fileName = "";
		boolean stop = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			mProgressDialog.setProgress(0);
		}

		@Override
		protected String doInBackground(String... aurl) {

			try {
				// A first connection only reads the content length; the data itself comes from a
				// second stream opened by url.openStream.
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// 下载文件大小
				int lenghtOfFile = conexion.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(
						ConfigUtil.GetDocumentAbsPath()
								+ FileUtil.getFileNameFromUrl(aurl[0]));
				fileName = ConfigUtil.GetDocumentAbsPath()
						+ FileUtil.getFileNameFromUrl(aurl[0]);
				byte data[] = new byte[2048];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// The stop flag is checked once for every 2048-byte chunk that is read.
					if (stop) {
						break;
					}
					// The percentage uses long arithmetic: 51,200 bytes of 204,800 give
					// 51200*100/204800 = 25.
					total += count;
					// 更新进度条
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					// writing data to file
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("error", "" + e.getMessage());
				// A file cut off partway is not kept, so the next tap downloads it again.
				new File(fileName).delete();
				return "fail,error";
			}
			return "success," + aurl[0];
		}

		protected void onProgressUpdate(String... progress) {
			// Percentages travel as strings and are parsed back here, on the main thread.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			Util.LogD("cancel结束");
			// Runs instead of onPostExecute after cancel, and removes whatever part of the file
			// was written.
			File f = new File(fileName);
			if (f.exists()) {
				f.delete();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Refreshing the adapter changes the row's icon from download to open once the file
			// exists.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			String[] arr = result.split(",");
			adapterResource.notifyDataSetChanged();
			if (arr[0].equals("success")) {
				openFiles(ConfigUtil.GetDocumentAbsPath()
						+ FileUtil.getFileNameFromUrl(arr[1]), false);
			} else {
				Toast.makeText(Constant.mContext, "下载失败!", 2 * 1000).show();
			}
		}

	}

	/**
	 * Downloads every URL in listDownload into the video directory, one after another. A file is
	 * removed from the queue only once it has been read to the end and renamed. Results are
	 * "control_success", "control_stop" (stopped or network lost) and "control_error" (any
	 * exception).
	 */
	class AsyncDownloadCourse extends AsyncTask<String, Integer, String> {

		int progress = 0;
		boolean isStop = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient client = new DefaultHttpClient();
				new File(ConfigUtil.GetVideoAbsPath()).mkdirs();
				// 从队列末尾开始下载，下完即移出队列
				for (int i = listDownload.size() - 1; i >= 0; i--) {
					String url = listDownload.get(i);
					String fileName = Util.MD5(FileUtil
							.getFileNameFromUrl(url));

					// The check ignores case and matches ".zip" anywhere in the URL, so zip
					// downloads keep the extension that isDownloadAll and GetDownloadCount look
					// for.
					if (url.toLowerCase().contains(".zip")) {
						fileName += ".zip";
					}

					// Deletes both the final file and any leftover .tmp before requesting, so
					// every run starts from zero bytes. The stream is written to the .tmp file and
					// renamed to the final name only when it was read to its end.
					File file = new File(ConfigUtil.GetVideoAbsPath() + fileName);
					File tmpFile = new File(ConfigUtil.GetVideoAbsPath()
							+ fileName + ".tmp");
					if (file.exists()) {
						file.delete();
					}
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					HttpGet httpGet = new HttpGet();
					// 设置请求地址
					httpGet.setURI(new URI(url));
					HttpResponse response = client.execute(httpGet);
					// 获取服务器数据
					HttpEntity entity = response.getEntity();
					// 得到下载的文件大小
					double fileSize = entity.getContentLength();
					// 得到输入流
					InputStream in = entity.getContent();

					FileOutputStream out = new FileOutputStream(tmpFile);
					int len;
					int downloadlen = 0;
					byte[] b = new byte[1024];
					// A chunk is read before isStop is checked, so a stop can discard one extra
					// chunk. Losing the network also ends the loop early.
					while ((len = in.read(b)) != -1 && !isStop) {
						if (!Util.hasInternet(CourseInfoActivity.this)) {
							break;
						}
						out.write(b, 0, len);
						downloadlen += len;// 累加下载的长度
						// The total comes from getContentLength as a double cast to int; both
						// values go to onProgressUpdate on the main thread.
						publishProgress(downloadlen, (int) fileSize);
					}

					// 关闭IO流
					in.close();
					out.close();
					// len is -1 only when the stream was read to its end; any early exit leaves a
					// partial file, which is deleted.
					if (len != -1) {
						tmpFile.delete();
						return "control_stop";
					}
					tmpFile.renameTo(file);
					// A stop empties the queue on the main thread, so index i is no longer this file.
					synchronized (listDownload) {
						if (isStop) {
							return "control_stop";
						}
						listDownload.remove(i);
					}
					// Tells the Handler that one file finished, which refreshes the panel.
					handler.sendEmptyMessage(1);
				}
				return "control_success";
			} catch (Exception e) {
				e.printStackTrace();
				return "control_error";
			} finally {
				// Runs on every exit path, including the early returns.
				System.gc();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Shows the 1-based number of the file now in progress. With 5 files in total, 2
			// already on disk and 3 still queued, it reads (5 - 3 + 1) = 3, so "(3/5)"; once
			// that file is removed from the queue it reads 4.
			txt_curindex_download.setText("("
					+ (downloadTotalCount
							- listDownload.size() + 1)
					+ "/" + downloadTotalCount + ")");
			// Multiplying by 100L keeps the product in long range for files above about 21 MB:
			// 3,145,728 bytes of 12,582,912 give 25. The sizes are shown in MB by dividing by
			// 1,048,576, giving 3.00 and 12.00.
			progress_download.setProgress((int) (values[0] * 100L / values[1]));
			txt_downloadsize_download.setText(String.format(
					getString(R.string.course_info_download_size), values[0]
							/ (1024.0d * 1024.0d), values[1]
							/ (1024.0d * 1024.0d)));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs for every finished result other than a cancel; it resets the button, and the
		 * all-done state appears only if every expected file is now on disk.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isDownloading = false;
			btn_pause_download.setImageResource(R.drawable.btn_download_start);
			if (isDownloadAll()) {
				Util.createToast(Constant.mContext, "课程下载完成!", 2000).show();
				handler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Fetches course info, which the code then reads from GlobalData.curCourseInfo, and on
	 * "success" starts the section load. With isRefreshStudy set, as after a progress upload, only
	 * the progress, catalog and sections are refreshed, and the header fields, picture and
	 * favourite tags are left as they are.
	 */
	class AsyncLoadCourseInfo extends AsyncTask<Void, Void, String> {

		boolean isRefreshStudy = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerCourse.GetCourseInfo(Constant.mContext,
					GlobalData.curCourseID, catalogID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the spinner on any result, which also ends the one shown by
			// AsyncUploadProgress.
			layout_loading.setVisibility(View.GONE);
			if (result.equals("success")) {
				txt_course_info_progress.setText(GlobalData.curCourseInfo
						.getProgress() + "%");
				// The limit -1 keeps trailing empty parts. At most two catalog levels are shown:
				// "A/B/C" shows "A/B", and "A" shows "A".
				String[] arrCatalog = GlobalData.curCourseInfo.getCatalogName()
						.split("/", -1);
				if (arrCatalog.length > 0) {
					if (arrCatalog.length == 1) {
						txt_course_info_catalog.setText(getResources()
								.getString(R.string.course_info_catalog,
										arrCatalog[0]));
					} else {
						txt_course_info_catalog.setText(getResources()
								.getString(
										R.string.course_info_catalog,
										arrCatalog[0] + "/" + arrCatalog[1]));

					}
				}

				asyncLoadCourseSection = new AsyncLoadCourseSection();
				asyncLoadCourseSection.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

				if (!isRefreshStudy) {
					// Above 60, the length is shown divided by 60 with integer division, so 150
					// shows 2. Otherwise a separate string is used, and both forms include the
					// study count.
					if (GlobalData.curCourseInfo.getTotalPlayLength() > 60) {
						txt_course_info_totallength
								.setText(String.format(
										getResources().getString(
												R.string.course_info_length),
										GlobalData.curCourseInfo
												.getTotalPlayLength() / 60,
										GlobalData.curCourseInfo
												.getStudyNumber() + ""));
					} else {
						txt_course_info_totallength.setText(getResources()
								.getString(
										R.string.course_info_length_less_1min,
										GlobalData.curCourseInfo
												.getStudyNumber() + ""));
					}
					txt_course_info_content.setText(GlobalData.curCourseInfo
							.getDescription() + "");
					ViewTreeObserver observer = txt_course_info_content
							.getViewTreeObserver();
					// The listener runs once, after the text has been laid out, and then removes
					// itself. If line index 2 (the third line) has no ellipsis, the text fits and
					// the fold control is hidden. A null layout throws, and the catch also hides
					// it.
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver obs = txt_course_info_content
									.getViewTreeObserver();
							obs.removeGlobalOnLayoutListener(this);
							try {
								if (txt_course_info_content.getLayout()
										.getEllipsisCount(2) == 0) {
									layout_fold.setVisibility(View.GONE);
								} else {
									layout_fold.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								layout_fold.setVisibility(View.GONE);
							}
						}
					});
					txt_course_info_coursename
							.setText(GlobalData.curCourseInfo.getCourseName());
					if (GlobalData.curCourseInfo.isSupportMobile()) {
						// Sizes of 1 MiB (1,048,576 bytes) or more are formatted in MB, smaller
						// ones in KB.
						if (GlobalData.curCourseInfo.getCourseSize() >= (1024 * 1024)) {
							txt_course_info_coursesize
									.setText(Util.GetFileSizeForMB(GlobalData.curCourseInfo
											.getCourseSize()));
						} else {
							txt_course_info_coursesize
									.setText(Util.GetFileSizeForKB(GlobalData.curCourseInfo
											.getCourseSize()));
						}
					} else {
						txt_course_info_coursesize.setVisibility(View.GONE);
					}
					txt_course_info_coursesize.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the button's space in the layout when
					// playing is not allowed.
					img_video_play
							.setVisibility(GlobalData.curCourseInfo.isCanPlay()
									&& GlobalData.curCourseInfo
											.isSupportMobile() ? View.VISIBLE
									: View.INVISIBLE);

					if (GlobalData.curCourseInfo.isHasFavorite()) {
						img_course_info_favourite
								.setImageResource(R.drawable.btn_favourite_collect);
					}
					if (!GlobalData.curCourseInfo.isCanDownload()) {
						img_course_info_download.setVisibility(View.GONE);
					} else {
						img_course_info_download.setVisibility(View.VISIBLE);
					}
					if (!FileUtil.getFileNameFromUrl(
							GlobalData.curCourseInfo.getCoursePicture())
							.equals("")) {
						// loadDrawable returns a cached bitmap at once, or null and later calls
						// the callback, so the image is set on whichever path supplies it.
						Bitmap cachedImage = asyncImageLoader.loadDrawable(
								GlobalData.curCourseInfo.getCoursePicture(),
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Bitmap bitmap, String imageUrl) {
										if (img_course_info_image != null
												&& bitmap != null) {
											img_course_info_image
													.setImageBitmap(bitmap);
										}
									}
								});
						if (cachedImage != null) {
							img_course_info_image.setImageBitmap(cachedImage);
						}
					}

					asyncLoadFavouriteTag = new AsyncLoadFavouriteTag();
					asyncLoadFavouriteTag.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		}
	}

	/**
	 * Loads the course's resource documents into listResource. The fetch is skipped once the list
	 * has entries, and a cancelled task does not reach onPostExecute, so the list keeps its
	 * current contents.
	 */
	class AsyncLoadCourseResource extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listResource.size() > 0) {
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerCourse.GetCourseResource(Constant.mContext,
					GlobalData.curCourseID, listResource);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("success")) {
				adapterResource.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads the sections off the main thread, records exam state, and updates the download counts,
	 * the exam icon and the section list's height. It then starts the resource load whether or not
	 * the section load succeeded.
	 */
	class AsyncLoadCourseSection extends AsyncTask<Void, Void, String> {
		// Filled off the main thread and handed to the adapter's list in onPostExecute.
		ArrayList<EntityCourseSection> listLoaded = new ArrayList<EntityCourseSection>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The download button stays disabled until the section list is known, because the
			// download code counts and queues from it.
			img_course_info_download.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = ManagerCourse.GetCourseSection(Constant.mContext,
					GlobalData.curCourseID, listLoaded);
			System.err.println("listSectionNew:" + listLoaded.size());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("success")) {
				for (int k = 0; k < listLoaded.size(); k++) {
					// If more than one section has type 2, the values of the last one are kept.
					if (listLoaded.get(k).getSectionType() == 2) {
						isIncludeExam = true;
						isExamCanTest = listLoaded.get(k).isCanTest();
						includeExamID = listLoaded.get(k).getSectionID();
						isExamPass = listLoaded.get(k).isIsPass();
					}
				}
				listSectionNew = listLoaded;
				// clone makes a shallow copy, so GlobalData gets its own list object holding the
				// same section entries.
				GlobalData.listSection = (ArrayList<EntityCourseSection>) listSectionNew
						.clone();
				if (isIncludeExam) {
					iv_exam_status.setVisibility(View.VISIBLE);
					// A passed exam shows the pass icon and stops reacting to taps. Otherwise the
					// icon is active and clickable only when canExam allows it.
					if (isExamPass) {
						iv_exam_status.setOnClickListener(null);
						iv_exam_status
								.setBackgroundResource(R.drawable.btn_exam_pass);
					} else {
						if (canExam()) {
							iv_exam_status
									.setBackgroundResource(R.drawable.btn_exam_canjoin);
							iv_exam_status.setOnClickListener(CourseInfoActivity.this);
						} else {
							iv_exam_status
									.setBackgroundResource(R.drawable.btn_exam_canjoin_disabled);
							iv_exam_status.setOnClickListener(null);
						}
					}
				}
				// The counts must be fresh before message 5 shows them, for example "(2/5)".
				GetDownloadCount();
				if (isDownloadAll()) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(5);
				}
				if (listSectionNew.size() > 0) {
					img_course_info_download.setEnabled(true);
				}
				adapterSection.notifyDataSetChanged();

				// The height is fixed to 65 dp (converted by Util.dip2px) times the number of
				// sections, so every row fits without the list scrolling; four sections get four
				// times that height.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list_course_info_section
						.getLayoutParams();
				params.height = Util.dip2px(CourseInfoActivity.this, 65)
						* listSectionNew.size();
				list_course_info_section.setLayoutParams(params);
			}
			asyncLoadCourseResource = new AsyncLoadCourseResource();
			asyncLoadCourseResource.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

	}

	/**
	 * Fetches the user's favourite tags and rebuilds the tag views on every run. Tapping a tag
	 * copies its name into the tag text field. The views are built from whatever listFavouriteTag
	 * holds, whatever the result.
	 */
	class AsyncLoadFavouriteTag extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerFavourite.GetFavouriteTagList(
					Constant.mContext, listFavouriteTag);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			txt_course_info_add_favourite_tag.setText("");
			autowrapview_course_info_favourite.removeAllViews();
			for (int i = 0; i < listFavouriteTag.size(); i++) {
				View viewTag = LayoutInflater.from(Constant.mContext).inflate(
						R.layout.item_favourite_tag, null);
				TextView txt = (TextView) viewTag
						.findViewById(R.id.txt_item_favourite_tag_name);
				txt.setText(listFavouriteTag.get(i).getTagName());
				viewTag.setTag(listFavouriteTag.get(i));
				viewTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EntityFavouriteTag fav = (EntityFavouriteTag) v.getTag();
						txt_course_info_add_favourite_tag.setText(fav
								.getTagName());
					}
				});
				autowrapview_course_info_favourite.addView(viewTag);
			}
			if (result.equals("success")) {

			}
		}
	}

	/**
	 * Removes the current course from favourites, passing the empty UUID as the second id. On
	 * success it clears the flag, hides the tag panel and shows the uncollected icon; a toast
	 * reports either outcome.
	 */
	class AsyncDeleteFavourite extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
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
				layout_course_info_favourite.setVisibility(View.GONE);
				img_course_info_favourite
						.setImageResource(R.drawable.btn_favourite_uncollect);
			} else {
				msg = getString(R.string.course_fav_cancel_failed);
			}
			Util.createToast(Constant.mContext, msg, 3 * 1000).show();
		}
	}

	/**
	 * Adds the course as a favourite with the default tag string from resources, not the text
	 * typed in the tag field. The course name comes from the title TextView. On success the flag
	 * and icon change and the tag list is reloaded.
	 */
	class AsyncAddFavouriteTag extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String strCourseName = txt_course_info_coursename.getText()
					.toString().trim();
			String strTag = getResources()
					.getString(R.string.str_fav_tag_default);
			return ManagerFavourite.AddFavouriteTag(Constant.mContext,
					GlobalData.curCourseID, strCourseName, strTag, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			collapseSoftInputMethod();
			if (result.equals("success")) {
				GlobalData.curCourseInfo.setHasFavorite(true);
				layout_course_info_favourite.setVisibility(View.GONE);
				img_course_info_favourite
						.setImageResource(R.drawable.btn_favourite_collect);
				Toast.makeText(Constant.mContext, R.string.course_fav_success,
						5 * 1000).show();
				new AsyncLoadFavouriteTag().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				Toast.makeText(Constant.mContext, R.string.course_fav_failed,
						5 * 1000).show();
			}
		}
	}

	/**
	 * Only TYPE_VIDEO calls the study-count service before the screen opens. The result is
	 * ignored, and onPostExecute opens the screen for type whatever came back. TYPE_WEB_VIDEO goes
	 * through StartWebviewPlayer with isExam true, so its URL is the exam and web-video address
	 * with an optional sectionid.
	 */
	class AsyncAddStudyCount extends AsyncTask<Void, Void, String> {
		int type = TYPE_WEB_VIDEO;
		String sectionID = "";

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			if (type == TYPE_VIDEO) {
				result = ManagerCourse.AddCourseStudyCount(Constant.mContext,
						GlobalData.curCourseID);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (type == TYPE_WEB_VIDEO) {
				StartWebviewPlayer(true, sectionID);
			} else if (type == TYPE_VIDEO) {
				StartVideoPlayer(sectionID);
			} else if (type == TYPE_EXAM) {
				Util.startActivity(CourseInfoActivity.this,
						ExamDetailActivityV2.class, false);
			}
		}

	}

	/**
	 * Sends the JSON string in paramsUpload under the key "SectionStudyRecord". On "success" it
	 * clears this course's locally stored run times so they are not sent again. Whatever the
	 * result, it then reloads the course info with isRefreshStudy set to refresh progress and
	 * sections.
	 */
	class AsyncUploadProgress extends AsyncTask<Void, Void, String> {

		String paramsUpload = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("SectionStudyRecord", paramsUpload);
			String result = ManagerCourse.SectionCommit(Constant.mContext,
					GlobalData.curCourseInfo.getCourseID(), map);
			Util.LogD(result);
			if (result.equals("success")) {
				CommonDAO dao = CommonDAO.getInstance(CourseInfoActivity.this);
				dao.openWrite();
				dao.clearSectionCurRunTimeForCourse(GlobalData.curCourseInfo
						.getCourseID());
				dao.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			asyncLoadCourseInfo = new AsyncLoadCourseInfo();
			asyncLoadCourseInfo.isRefreshStudy = true;
			asyncLoadCourseInfo.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * "uploadSection" broadcasts start the study-time upload, and "refresh" broadcasts reload the
	 * course.
	 */
	public void registerUploadReceiver() {
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("uploadSection");
		this.registerReceiver(mFinishReceiver, itFilter);

		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("refresh");
		this.registerReceiver(mRefreshReceiver, refreshFilter);
	}

	/**
	 * Starts a full reload with isRefreshStudy false, so the header and favourite tags are drawn
	 * again along with the sections and resources.
	 */
	public BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("refresh".equals(action)) {
				new AsyncLoadCourseInfo().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	};

	/**
	 * With network, it reads this course's stored section run times into a JSON array, closes the
	 * database and uploads the array in AsyncUploadProgress. Without network it only logs, and the
	 * records stay stored.
	 */
	public BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uploadSection".equals(action)) {
				if (!Util.hasInternet(CourseInfoActivity.this)) {
					Util.LogD("无法联网");
				} else {
					Toast.makeText(CourseInfoActivity.this,
							R.string.offline_uplaoding_runtime, 2000).show();
					Util.LogD("I am " + CourseInfoActivity.this.getLocalClassName() +",now uploadSection myself...");
					CommonDAO dao = CommonDAO
							.getInstance(CourseInfoActivity.this);
					try {
						dao.openWrite();
						JSONArray jarr = dao
								.UploadSectionRunTimeForCourse(GlobalData.curCourseInfo
										.getCourseID());
						dao.close();
						Util.LogD(jarr.toString());
						AsyncUploadProgress uploadProgress = new AsyncUploadProgress();
						uploadProgress.paramsUpload = jarr.toString();
						uploadProgress.execute(new Void[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
