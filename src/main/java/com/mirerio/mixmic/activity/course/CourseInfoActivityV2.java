/*
 * Shows one course's detail screen and launches the player or exam for it. Startup loads course
 * info, and only after that succeeds does it load the section list, because the info step reads
 * GlobalData.curCourseInfo and then starts the section request. The section step fills the
 * adapter's list and derives the exam flags that canExam and the click handlers read. Play,
 * section and exam taps all go through AsyncAddStudyCount, which picks the web player, the native
 * video activity or the exam screen by its type. An "uploadSection" broadcast sends locally stored
 * section run times to the server and then partly reloads the screen. A "refresh" broadcast
 * reloads it fully.
 */
package com.mirerio.mixmic.activity.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerFavourite;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.MyScrollView;
import com.mirerio.qixuntong2018.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The activity is its own click listener for every button wired in init, and onClick dispatches by
 * view id.
 */
public class CourseInfoActivityV2 extends BaseActivity implements View.OnClickListener {
	private ImageView img_course_info_image, img_course_info_favourite, img_course_info_share;
	private TextView txt_course_info_coursename, txt_course_info_coursesize, txt_course_info_totallength, txt_course_info_progress, txt_course_info_catalog;
	private TextView txt_course_info_content_fold, txt_course_info_content;
	private ImageView iv_course_info_content_fold;
	private LinearLayout layout_course_info_content_fold, layout_fold;
	private ListView list_course_info_section;
	private ImageView img_video_play;
	private ImageView img_widget_btn_review, img_back;
	private RelativeLayout layout_widget;
	private LinearLayout layout_loading;
	private TextView tv_dialog_title;
	private MyScrollView scrollview_course_info_content_desc;
	/**
	 * This is the adapter's backing list. The section loader replaces the whole reference on
	 * success instead of adding to it.
	 */
	private ArrayList<EntityCourseSection> listSectionNew = new ArrayList<EntityCourseSection>();
	private AdapterSection adapterSection = new AdapterSection();
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private AsyncAddStudyCount asyncAddStudyCount;
	private AsyncAddFavouriteTag asyncAddFavouriteTag;
	private AsyncLoadCourseInfo asyncLoadCourseInfo;
	private AsyncLoadCourseSection asyncLoadCourseSection;
	/**
	 * These flags stay false and empty until the section list loads, so canExam returns false
	 * before then.
	 */
	private boolean isIncludeExam = false, isExamPass = false;
	private String includeExamID = "";
	private boolean isExamCanTest = false;
	private String catalogID = "";
	/**
	 * The type constants choose the launch target in AsyncAddStudyCount. The item click handler
	 * also compares TYPE_VIDEO (1) directly against a section's type.
	 */
	private final static int TYPE_WEB_VIDEO = 0;
	private final static int TYPE_VIDEO = 1;
	private final static int TYPE_EXAM = 2;
	private Drawable drawableBg = null;
	int alpha = 0;
	double alphaDouble = 0;
	private ImageView iv_exam_status;
	int adHeight = 255;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both receivers must be registered here, because onDestroy unregisters them
		// unconditionally, and unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_info_v2);
		registerUploadReceiver();
		// init assigns tv_dialog_title, so the font call must come after it or it would receive
		// null.
		init();
		FontUtil.SET_TYPEFACE(this, tv_dialog_title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
		unregisterReceiver(mRefreshReceiver);
		// The app-wide "refresh_web" broadcast goes out on every destroy, whatever the screen did.
		getApplicationContext().sendBroadcast(new Intent("refresh_web"));
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen through Util.finishActivity. All other keys fall through
		// to the default handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.finishActivity(this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	/**
	 * The native player receives the section id and the current course id as bundle extras.
	 */
	private void StartVideoActivity(String sectionID) {
		Bundle data = new Bundle();
		data.putString("sectionID", sectionID);
		data.putString("courseID", GlobalData.curCourseID);
		Util.startActivity(this, VideoView2016.class, data, false);
	}

	private void StartWebviewPlayer(boolean isExam, String str) {
		Bundle b = new Bundle();
		String url = "";
		if (isExam) {

			// RealName is URL-encoded because it can hold spaces or non-ASCII text. The sectionid
			// parameter is added only when str is non-empty.
			url = ConfigUtil.URL_VIDEO_EXAM + "?client=android" + "&courseid=" + GlobalData.curCourseID + "&memberid=" + GlobalData.MemberId + "&customerid="
					+ GlobalData.CustomerID + "&realname=" + URLEncoder.encode(GlobalData.RealName) + (str.isEmpty() ? "" : "&sectionid=" + str);
		} else {
			url = str;
			if (!url.contains("http://")) {
				url = "http://" + url;
			}
		}
		b.putString("url", url);
		b.putString("fullscreen", "1");
		Util.LogD(url);
		b.putString("title", getResources().getString(R.string.common_back_title_webview_video));
		// Course type 3 adds the extra "soft"="1". Both branches open the same WebviewActivity.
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
		case R.id.img_back:
			Util.finishActivity(this);
			break;
		// Play does nothing unless the course can play. Type 2 courses open the native player at
		// the last studied section. Every other type takes the web route with the task's default
		// empty sectionID, so the URL carries no sectionid.
		case R.id.img_course_info_play:
			if (GlobalData.curCourseInfo.isCanPlay()) {
				asyncAddStudyCount = new AsyncAddStudyCount();
				if (GlobalData.curCourseInfo.getCourseType() != 2) {
					asyncAddStudyCount.type = TYPE_WEB_VIDEO;
				} else {
					if (GlobalData.curCourseInfo.getCourseType() == 2) {
						asyncAddStudyCount.sectionID = GlobalData.curCourseInfo.getLastStudySectionID();
						asyncAddStudyCount.type = TYPE_VIDEO;
					}
				}
				asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.layout_course_info_content_fold:
			// The view's tag holds the fold state, with "close" meaning collapsed to three lines.
			// getTag() is dereferenced directly, so the layout has to supply an initial tag
			// string.
			if (layout_course_info_content_fold.getTag().equals("close")) {
				txt_course_info_content.setMaxLines(999);
				txt_course_info_content_fold.setText("收起全部");
				iv_course_info_content_fold.setImageResource(R.drawable.fold_close);
				layout_course_info_content_fold.setTag("open");
			} else {
				txt_course_info_content.setMaxLines(3);
				txt_course_info_content_fold.setText("展开全部");
				iv_course_info_content_fold.setImageResource(R.drawable.fold_open);
				layout_course_info_content_fold.setTag("close");
			}
			break;
		case R.id.img_course_info_favourite:
			// Each favourite task flips hasFavorite and the icon on success, so the next tap takes
			// the opposite branch.
			if (GlobalData.curCourseInfo.isHasFavorite()) {
				new AsyncDeleteFavourite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncAddFavouriteTag = new AsyncAddFavouriteTag();
				asyncAddFavouriteTag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.img_widget_btn_review:
			Util.startActivity(CourseInfoActivityV2.this, CourseCommentActivity.class, false);
			break;
		case R.id.img_course_info_share:
			ShareUtil shareUtil = new ShareUtil();
			shareUtil.showShare(this, GlobalData.curCourseInfo.getToWeiXin(), GlobalData.curCourseInfo.getCourseName(), GlobalData.curCourseInfo.getDescription());
			break;
		case R.id.iv_exam_status:
			// The exam screen is launched with no extras, so the exam id reaches it only through
			// GlobalData.curExamID, which must be set first.
			GlobalData.curExamID = includeExamID;
			asyncAddStudyCount = new AsyncAddStudyCount();
			asyncAddStudyCount.type = TYPE_EXAM;
			asyncAddStudyCount.execute();
			break;
		default:
			break;
		}
	}

	private void init() {
		try {
			// A missing catalogID extra, or no extras at all (getExtras() returns null and the
			// call throws), falls back to UUID_EMPTY.
			catalogID = getIntent().getExtras().getString("catalogID", WebserviceMethodFactory.UUID_EMPTY);
		} catch (Exception e) {
			catalogID = WebserviceMethodFactory.UUID_EMPTY;
		}
		// The adapter's inflater and every server call use Constant.mContext, so it must be set
		// before the list or any task runs.
		Constant.mContext = this;
		layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_widget_btn_review = (ImageView) findViewById(R.id.img_widget_btn_review);
		txt_course_info_coursesize = (TextView) findViewById(R.id.txt_course_info_coursesize);
		txt_course_info_coursename = (TextView) findViewById(R.id.txt_course_info_coursename);
		img_video_play = (ImageView) findViewById(R.id.img_course_info_play);
		img_course_info_image = (ImageView) findViewById(R.id.img_course_info_image);
		list_course_info_section = (ListView) findViewById(R.id.list_course_info_section);
		scrollview_course_info_content_desc = (MyScrollView) findViewById(R.id.scrollview_course_info_content_desc);
		txt_course_info_content = (TextView) findViewById(R.id.txt_course_info_content);
		txt_course_info_totallength = (TextView) findViewById(R.id.txt_course_info_totallength);
		txt_course_info_progress = (TextView) findViewById(R.id.txt_course_info_progress);
		txt_course_info_catalog = (TextView) findViewById(R.id.txt_course_info_catalog);
		layout_course_info_content_fold = (LinearLayout) findViewById(R.id.layout_course_info_content_fold);
		txt_course_info_content_fold = (TextView) findViewById(R.id.txt_course_info_content_fold);
		iv_course_info_content_fold = (ImageView) findViewById(R.id.iv_course_info_content_fold);
		layout_fold = (LinearLayout) findViewById(R.id.layout_fold);
		layout_course_info_content_fold.setOnClickListener(this);
		img_course_info_favourite = (ImageView) findViewById(R.id.img_course_info_favourite);
		img_course_info_share = (ImageView) findViewById(R.id.img_course_info_share);
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		iv_exam_status = (ImageView) findViewById(R.id.iv_exam_status);

		// The exam button is clickable at first. The section loader later removes or keeps this
		// listener depending on the exam state.
		iv_exam_status.setOnClickListener(this);
		img_back.setOnClickListener(this);
		img_widget_btn_review.setOnClickListener(this);
		img_video_play.setOnClickListener(this);
		img_course_info_favourite.setOnClickListener(this);
		img_course_info_share.setOnClickListener(this);
		list_course_info_section.setAdapter(adapterSection);
		// Taps are ignored unless the course supports mobile. Type 1 sections need a playable
		// course, then open the native player for type 2 courses or the web route for other types.
		// Any other section type is treated as the exam.
		list_course_info_section.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (GlobalData.curCourseInfo.isSupportMobile()) {
					int sectionType = listSectionNew.get(position).getSectionType();
					String sectionOrExamID = listSectionNew.get(position).getSectionID();
					asyncAddStudyCount = new AsyncAddStudyCount();
					if (sectionType == TYPE_VIDEO) {
						if (GlobalData.curCourseInfo.isCanPlay()) {
							if (GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile()) {
								if (GlobalData.curCourseInfo.getCourseType() != 2) {
									asyncAddStudyCount.type = TYPE_WEB_VIDEO;
									asyncAddStudyCount.sectionID = sectionOrExamID;
								} else {
									if (GlobalData.curCourseInfo.getCourseType() == 2) {
										asyncAddStudyCount.type = TYPE_VIDEO;
										asyncAddStudyCount.sectionID = sectionOrExamID;
									}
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
							// When the exam is not yet passed, premise 1 shows msg_unstudy_course
							// and premise 2 shows msg_unstudycomplete_course. Any other premise,
							// or an exam already passed, ends silently.
							if (!isExamPass) {
								int examPremise = GlobalData.curCourseInfo.getExamPremise();
								if (examPremise == 1) {
									Util.createToast(CourseInfoActivityV2.this, R.string.msg_unstudy_course, 3000).show();
									return;
								} else if (examPremise == 2) {
									Util.createToast(CourseInfoActivityV2.this, R.string.msg_unstudycomplete_course, 3000).show();
									return;
								}
							}
							return;
						}

					}
					// This is reached only after a branch above has set the task's type, and the
					// section id where the branch needs one.
					asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		// This starts the load chain: course info first, then sections from its onPostExecute.
		asyncLoadCourseInfo = new AsyncLoadCourseInfo();
		asyncLoadCourseInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * canExam is true only when an exam section was found and that section allows testing. For
	 * example, isIncludeExam false gives false even if isExamCanTest is true.
	 */
	private boolean canExam() {
		return !isIncludeExam ? false : isExamCanTest;
	}

	/**
	 * The adapter reads the activity's listSectionNew field on every call, so replacing that field
	 * and calling notifyDataSetChanged refreshes the rows.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0) {
				return null;
			}
			if (mInflater == null) {
				// The inflater is created lazily from Constant.mContext on the first row.
				mInflater = LayoutInflater.from(Constant.mContext);
			}
			ViewHolderSection holder;
			// A recycled row reuses the holder stored in its tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_course_section, null);
				holder = new ViewHolderSection();
				holder.txt_section_percent = (TextView) convertView.findViewById(R.id.txt_course_info_section_percent);
				holder.txt_section_title = (TextView) convertView.findViewById(R.id.txt_course_info_section_title);
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSection) convertView.getTag();
			}
			holder.txt_section_title.setText(listSectionNew.get(position).getScoTitle());
			// Type 1 rows show a book icon and progress, such as "40%". Any other type shows a
			// test icon and the score with the "分" suffix.
			if (listSectionNew.get(position).getSectionType() == 1) {
				holder.iv_icon.setImageResource(R.drawable.icon_book);
				holder.txt_section_percent.setText(listSectionNew.get(position).getProgress() + "%");
			} else {
				holder.iv_icon.setImageResource(R.drawable.icon_test);
				holder.txt_section_percent.setText(listSectionNew.get(position).getScore() + "分");
			}
			return convertView;
		}
	}

	private static class ViewHolderSection {
		private TextView txt_section_title, txt_section_type, txt_section_percent;
		private ImageView iv_icon;
	}

	// 收藏课程
	class AsyncAddFavouriteTag extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String courseName = txt_course_info_coursename.getText().toString().trim();
			String tag = getResources().getString(R.string.str_fav_tag_default);
			// The request sends the displayed course name and the default tag string for the
			// current course id.
			return ManagerFavourite.AddFavouriteTag(Constant.mContext, GlobalData.curCourseID, courseName, tag, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the exact string "success" counts as added. Any other result keeps the old icon
			// and shows the failure toast.
			if (result.equals("success")) {
				GlobalData.curCourseInfo.setHasFavorite(true);
				img_course_info_favourite.setImageResource(R.drawable.icon_collection);
				Toast.makeText(Constant.mContext, R.string.course_fav_success, 5000).show();
			} else {
				Toast.makeText(Constant.mContext, R.string.course_fav_failed, 5000).show();
			}
		}
	}

	// 取消收藏
	class AsyncDeleteFavourite extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The favourite is removed by course id, with UUID_EMPTY as the second id.
			return ManagerFavourite.DeleteFavourite(Constant.mContext, GlobalData.curCourseInfo.getCourseID(), WebserviceMethodFactory.UUID_EMPTY);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String msg = "";
			if (result.equals("success")) {
				msg = getString(R.string.course_fav_cancel);
				GlobalData.curCourseInfo.setHasFavorite(false);
				img_course_info_favourite.setImageResource(R.drawable.icon_uncollection);
			} else {
				msg = getString(R.string.course_fav_cancel_failed);
			}
			// The success and failure paths share one toast, and the message is chosen above.
			Util.createToast(Constant.mContext, msg, 3000).show();
		}
	}

	// 加载课程信息
	class AsyncLoadCourseInfo extends AsyncTask<Void, Void, String> {
		/**
		 * When true (set by the upload task), a successful load refreshes only the share icon,
		 * progress, catalog and sections. Name, description, length, size, play button, favourite
		 * and image are left as they were.
		 */
		boolean isRefreshStudy = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerCourse.GetCourseInfo(Constant.mContext, GlobalData.curCourseID, catalogID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden whatever the result. On failure nothing else changes.
			layout_loading.setVisibility(View.GONE);
			if (result.equals("success")) {
				// The share button is visible only when the sharing state equals 2.
				if (GlobalData.curCourseInfo.getSharingState() != 2) {
					img_course_info_share.setVisibility(View.GONE);
				} else {
					img_course_info_share.setVisibility(View.VISIBLE);
				}
				txt_course_info_progress.setText(GlobalData.curCourseInfo.getProgress() + "%");
				// The catalog path shows at most its first two levels. "A/B/C" displays as "A/B"
				// and "A" displays as "A".
				String[] arrCatalog = GlobalData.curCourseInfo.getCatalogName().split("/", -1);
				if (arrCatalog.length > 0) {
					if (arrCatalog.length == 1) {
						txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0]));
					} else {
						txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0] + "/" + arrCatalog[1]));
					}
				}
				// Sections reload after every successful info load, including reloads triggered by
				// the upload and refresh broadcasts.
				asyncLoadCourseSection = new AsyncLoadCourseSection();
				asyncLoadCourseSection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if (!isRefreshStudy) {
					// Totals above 60 are shown divided by 60 with the course_info_length format.
					// Totals of 60 or less use the under-one-minute string. Both include the study
					// count.
					if (GlobalData.curCourseInfo.getTotalPlayLength() > 60) {
						txt_course_info_totallength.setText(String.format(getResources().getString(R.string.course_info_length), GlobalData.curCourseInfo.getTotalPlayLength() / 60, GlobalData.curCourseInfo.getStudyNumber() + ""));
					} else {
						txt_course_info_totallength.setText(getResources().getString(R.string.course_info_length_less_1min, GlobalData.curCourseInfo.getStudyNumber() + ""));
					}
					Util.LogD("totalLength:" + GlobalData.curCourseInfo.getTotalPlayLength());
					txt_course_info_content.setText(GlobalData.curCourseInfo.getDescription() + "");
					// Ellipsis is known only after layout, so the check runs in a global-layout
					// callback that removes itself and so runs once. The fold row appears only
					// when the third line (index 2) is ellipsized. Any exception hides the row.
					final ViewTreeObserver observer = txt_course_info_content.getViewTreeObserver();
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ViewTreeObserver obs = txt_course_info_content.getViewTreeObserver();
							obs.removeGlobalOnLayoutListener(this);
							try {
								if (txt_course_info_content.getLayout().getEllipsisCount(2) == 0) {
									layout_fold.setVisibility(View.GONE);
								} else {
									layout_fold.setVisibility(View.VISIBLE);
								}
							} catch (Exception ex) {
								layout_fold.setVisibility(View.GONE);
							}
						}
					});

					txt_course_info_coursename.setText(GlobalData.curCourseInfo.getCourseName());
					if (GlobalData.curCourseInfo.isSupportMobile()) {
						// Sizes of at least 1,048,576 bytes are formatted in MB and smaller sizes
						// in KB.
						if (GlobalData.curCourseInfo.getCourseSize() >= 1024 * 1024) {
							txt_course_info_coursesize.setText(Util.GetFileSizeForMB(GlobalData.curCourseInfo.getCourseSize()));
						} else {
							txt_course_info_coursesize.setText(Util.GetFileSizeForKB(GlobalData.curCourseInfo.getCourseSize()));
						}
					} else {
						txt_course_info_coursesize.setVisibility(View.GONE);
					}
					txt_course_info_coursesize.setVisibility(View.GONE);
					// INVISIBLE hides the play button but keeps its space in the layout.
					if (GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile()) {
						img_video_play.setVisibility(View.VISIBLE);
					} else {
						img_video_play.setVisibility(View.INVISIBLE);
					}
					if (GlobalData.curCourseInfo.isHasFavorite()) {
						img_course_info_favourite.setImageResource(R.drawable.icon_collection);
					}
					// The image is fetched only when the URL yields a non-empty file name. A
					// cached bitmap is returned at once and set below; otherwise the callback sets
					// it when loading finishes.
					if (!FileUtil.getFileNameFromUrl(GlobalData.curCourseInfo.getCoursePicture()).equals("")) {
						Bitmap cachedImage = asyncImageLoader.loadDrawable(GlobalData.curCourseInfo.getCoursePicture(), new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String imageUrl) {
								if (img_course_info_image != null && bitmap != null) {
									img_course_info_image.setImageBitmap(bitmap);
								}
							}
						});
						if (cachedImage != null)
							img_course_info_image.setImageBitmap(cachedImage);
					}
				}
			}
		}
	}

	class AsyncLoadCourseSection extends AsyncTask<Void, Void, String> {
		// Filled off the main thread and handed to the adapter's list in onPostExecute.
		ArrayList<EntityCourseSection> listLoaded = new ArrayList<EntityCourseSection>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// GetCourseSection fills listLoaded and returns a status string.
			String result = ManagerCourse.GetCourseSection(Constant.mContext, GlobalData.curCourseID, listLoaded);
			System.err.println("listSectionNew:" + listLoaded.size());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("success")) {
				// When several sections have type 2, each one overwrites the exam fields, so the
				// last one in list order wins. With exams at positions 1 and 4, position 4
				// decides.
				for (int k = 0; k < listLoaded.size(); k++) {
					if (listLoaded.get(k).getSectionType() == 2) {
						isIncludeExam = true;
						isExamCanTest = listLoaded.get(k).isCanTest();
						includeExamID = listLoaded.get(k).getSectionID();
						isExamPass = listLoaded.get(k).isIsPass();
					}
				}
				listSectionNew = listLoaded;
				// GlobalData receives a clone, so adding or removing entries in either list does
				// not change the other. ArrayList.clone is shallow, so both lists share the same
				// section objects.
				GlobalData.listSection = (ArrayList) listSectionNew.clone();
				// Passed shows the pass image and disables clicks. Testable shows the join image
				// and restores the listener. Anything else shows the disabled image with no
				// listener. With no exam section, the button's visibility is left untouched.
				if (isIncludeExam) {
					iv_exam_status.setVisibility(View.VISIBLE);
					if (isExamPass) {
						iv_exam_status.setOnClickListener(null);
						iv_exam_status.setBackgroundResource(R.drawable.btn_exam_pass);
					} else if (canExam()) {
						iv_exam_status.setBackgroundResource(R.drawable.btn_exam_canjoin);
						iv_exam_status.setOnClickListener(CourseInfoActivityV2.this);
					} else {
						iv_exam_status.setBackgroundResource(R.drawable.btn_exam_canjoin_disabled);
						iv_exam_status.setOnClickListener(null);
					}
				}
				adapterSection.notifyDataSetChanged();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list_course_info_section.getLayoutParams();
				// The ListView height is fixed at 65dp per row; 4 rows gives 260dp converted to
				// pixels. That leaves room for every row without the list itself scrolling.
				params.height = (Util.dip2px(CourseInfoActivityV2.this, 65)) * listSectionNew.size();
				list_course_info_section.setLayoutParams(params);
			}
		}
	}

	/**
	 * Only TYPE_VIDEO makes a server call, which adds a study count. The launch in onPostExecute
	 * happens whatever the call returns.
	 */
	class AsyncAddStudyCount extends AsyncTask<Void, Void, String> {
		int type = TYPE_WEB_VIDEO;
		String sectionID = "";

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			if (type == TYPE_VIDEO) {
				result = ManagerCourse.AddCourseStudyCount(Constant.mContext, GlobalData.curCourseID);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (type == TYPE_WEB_VIDEO) {
				// The web route passes isExam as true, so the web player opens URL_VIDEO_EXAM with
				// the chosen section id.
				StartWebviewPlayer(true, sectionID);
			} else {
				if (type == TYPE_VIDEO) {
					StartVideoActivity(sectionID);
				} else {
					if (type == TYPE_EXAM) {
						// Other type values launch nothing.
						Util.startActivity(CourseInfoActivityV2.this, ExamDetailActivityV2.class, false);
					}
				}
			}
		}
	}

	// 上传进度
	class AsyncUploadProgress extends AsyncTask<Void, Void, String> {
		String paramsUpload = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The spinner shown here is hidden by the reload that onPostExecute starts.
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("SectionStudyRecord", paramsUpload);
			String result = ManagerCourse.SectionCommit(Constant.mContext, GlobalData.curCourseInfo.getCourseID(), keys);
			Util.LogD(result);
			// 清空本次保存记录
			if (result.equals("success")) {
				CommonDAO dao = CommonDAO.getInstance(CourseInfoActivityV2.this);
				dao.openWrite();
				dao.clearSectionCurRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
				dao.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The reload runs whether the upload succeeded or not, with isRefreshStudy set so that
			// only the study-related views change.
			asyncLoadCourseInfo = new AsyncLoadCourseInfo();
			asyncLoadCourseInfo.isRefreshStudy = true;
			asyncLoadCourseInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	/**
	 * Registers two receivers: "uploadSection" goes to mFinishReceiver and "refresh" goes to
	 * mRefreshReceiver.
	 */
	public void registerUploadReceiver() {
		IntentFilter mFilter;
		mFilter = new IntentFilter();
		mFilter.addAction("uploadSection");
		registerReceiver(mFinishReceiver, mFilter);

		IntentFilter mRefreshFilter = new IntentFilter();
		mRefreshFilter.addAction("refresh");
		registerReceiver(mRefreshReceiver, mRefreshFilter);
	}

	public BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("refresh".equals(intent.getAction())) {
				// A refresh broadcast starts a full reload (isRefreshStudy false), which redraws
				// the header views as well.
				new AsyncLoadCourseInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	public BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("uploadSection".equals(intent.getAction())) {
				// Without a network connection the upload is skipped and the records stay stored
				// on the device.
				if (!Util.hasInternet(CourseInfoActivityV2.this)) {
					Util.LogD("无法联网");
				} else {
					Toast.makeText(CourseInfoActivityV2.this, R.string.offline_uplaoding_runtime, 2000).show();
					Util.LogD("I am " + getLocalClassName() + ",now uploadSection myself...");
					CommonDAO dao = CommonDAO.getInstance(CourseInfoActivityV2.this);
					try {
						dao.openWrite();
						// The course's stored run times are read into a JSONArray, and the
						// database is closed before the network task starts. Any exception while
						// reading logs a stack trace and skips the upload.
						JSONArray jarr = dao.UploadSectionRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
						dao.close();
						Util.LogD(jarr.toString());
						AsyncUploadProgress uploadProgress = new AsyncUploadProgress();
						uploadProgress.paramsUpload = jarr.toString();
						uploadProgress.execute();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};
}
