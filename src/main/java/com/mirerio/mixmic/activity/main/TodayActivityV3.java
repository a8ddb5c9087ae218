/*
 * Builds the home screen as a pull-to-refresh list with no rows of its own and a single inflated
 * header. The header holds an ad carousel, a vertical study-plan ticker, and grids of recommended,
 * newest and subscribed courses and index catalogs. init wires the views and fills each grid from
 * clones of the GlobalData lists. Background AsyncTasks then fetch fresh data and, on the UI
 * thread, copy GlobalData into the adapters again, toggle section visibility and resize the grids.
 * One handler reposts carousel and ticker advances every 5 seconds, and another clears the
 * double-back exit flag after 2 seconds. Scrolling fades the top bar's background over the ad
 * height, which ReSetAdSize must set first.
 */
package com.mirerio.mixmic.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.my.MySubscribeActivity;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.activity.study.StudyDetailActivity;
import com.mirerio.mixmic.activity.study.StudyMapActivity2017;
import com.mirerio.mixmic.entity.EntityAD;
import com.mirerio.mixmic.entity.EntityCourseCatalog;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateUtil;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.mixmic.webservice.ManagerStudyMap;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.mixmic.widget.RollingCycle;
import com.mirerio.mixmic.widget.RollingCycleVertical;
import com.mirerio.mixmic.widget.ScrollViewListener;
import com.mirerio.qixuntong2018.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 首页
 */
public class TodayActivityV3 extends BaseActivity implements View.OnClickListener {

	/**
	 * Its background alpha follows the scroll position. onCreate mutates the background drawable
	 * so the alpha change affects only this view and not other users of the same resource.
	 */
	private LinearLayout layout_widget;// 包含页面上固定内容的layout
	private ImageView btn_main_qr;// 扫码
	private EditText et_keyword;// 搜索框
	/**
	 * Holds no rows of its own, because AdapterToday reports zero items, so everything the user
	 * sees is the header view added in init.
	 */
	PullRefreshListView list_today;// 列表

	private GridView gv_course;// 推荐
	private GridView gv_course2;// 最新
	private GridView gv_subscribe;// 我的订阅
	GridView gv_index_catalog;// 分类目录

	ImageView iv_more_tjzt;// 推荐学习专题更多操作
	ImageView iv_more_tjkc;// 推荐课程更多操作
	ImageView iv_more_subscribe;// 我的订阅更多操作
	ImageView iv_more_zxkc;// 最新课程更多操作

	/**
	 * Each adapter owns a clone of its GlobalData list. The whole list is replaced, and
	 * notifyDataSetChanged is called, after every successful course load.
	 */
	AdapterCourseCatalog mAdapterCourseCatalog = null;// 适配器实例
	AdapterCourse mAdapterTJ;// 适配器实例
	AdapterCourse mAdapterZX;// 适配器实例
	AdapterCourse mAdapterSubscribe;// 适配器实例

	/**
	 * Replaced by a fresh task on each pull refresh or subscribe broadcast, because an AsyncTask
	 * instance can run only once. onDestroy cancels whichever instance is current at that moment.
	 */
	AsyncLoadCourse objAsyncLoadCourse = new AsyncLoadCourse();// 异步加载数据

	/**
	 * Shared by both grid adapters and the ad carousel. loadDrawable returns a bitmap it already
	 * holds, or null, and reports a later result through the callback.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();// 异步加载图片

	private RollingCycle roll_ad;// 广告轮播
	private RollingCycleVertical roll_study_map;// 学习课程上下轮播
	private LinearLayout layout_study;// 学习课程layout：其中包括标题和roll_study_map
	private RelativeLayout layout_ad;// 广告layout
	private LinearLayout layout_loading_ad_main;// 加载广告图片
	private RelativeLayout layout_tjkc;// 推荐课程layout
	private RelativeLayout layout_zxkc;// 最新课程layout
	private RelativeLayout layout_subscribe;//我的订阅layout
	private LinearLayout layout_ad_point;// 广告轮播上的点
	private RelativeLayout layout_index_catalog;//分类目录layout

	/**
	 * Set while an ad video plays. When a type-2 message arrives with this true, the carousel
	 * neither advances nor reposts, so the auto-roll loop stops until a new message is sent.
	 */
	private boolean isTouching = false;// 是否手触摸广告轮播图区
	private ImageView iv_default_ad;// 默认的广告图

	/**
	 * Message 2 advances the ad carousel and message 3 advances the study ticker, and each reposts
	 * itself after 5000 ms. A single send therefore starts an endless loop, which is why senders
	 * remove pending messages of that kind before starting another. Message 1 does nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				break;
			case 2:// 广告轮播滚动
				if(!isTouching){
					int cur = roll_ad.getCurrentScreen();
					cur++;

					// The index may run one past the last screen. The screen-changed listener in
					// init folds totalScreen back to 0 when it places the indicator dot.
					roll_ad.snapToScreen(cur);
					Message msg1 = new Message();
					msg1.what = 2;
					handler.sendMessageDelayed(msg1, 5000);
				}
				break;
				
			case 3:// 文化学习轮播滚动
				int curStudy = roll_study_map.getCurrentScreen();
				curStudy++;

				roll_study_map.snapToScreen(curStudy);
				Message msg1 = new Message();
				msg1.what = 3;
				handler.sendMessageDelayed(msg1, 5000);
				break;
			}

		}
	};

	private Drawable drawableBg = null;
	/**
	 * alpha is the 0–255 integer applied to drawableBg. alphaDouble keeps the fractional running
	 * total, so many small scroll steps add up instead of each rounding away.
	 */
	int alpha = 0;// 用于设置透明度
	double alphaDouble = 0;// 用于设置透明度
	/**
	 * Overwritten in ReSetAdSize with the real 16:9 ad height in pixels. Scroll deltas are scaled
	 * by 255 / adHeight, so scrolling one full ad height sweeps alpha across its whole range.
	 */
	int adHeight = 255;// 广告图的高度
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before init, which looks up every view in this layout.
		setContentView(R.layout.activity_main_today_v3);

		init();
		list_today.setTvHeadVisible(View.VISIBLE);// 显示顶部布局

		drawableBg = layout_widget.getBackground().mutate();// 获得layout_widget布局的背景
		// The bar starts fully transparent over the ad and becomes opaque as the ad scrolls away.
		drawableBg.setAlpha(alpha);// 设置透明度
		layout_widget.setBackgroundDrawable(drawableBg);// 设置背景

		// 设置滚动条滚动时的监听事件，实现透明度的改变
		list_today.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChangedForScrollView(ScrollView scrollView, int x, int y, int oldx, int oldy) {
			}

			@Override
			public void onScrollChanged(PullRefreshListView listView, int x, int y, int oldx, int oldy) {
				double tmpAlpha = 0;

				// Content moving up, with y growing and both positions positive, raises alpha.
				// Example: with adHeight 608 and a 76 px step, tmpAlpha is 76 * 255 / 608 =
				// 31.875, so alpha goes from 0 to ceil(31.875) = 32.
				if (y > oldy && y > 0 && oldy > 0)// 向下划
				{
					tmpAlpha = (y - oldy) * (255.0 / adHeight);
					if (alphaDouble < 255) {
						alphaDouble += tmpAlpha;
						alphaDouble = (alphaDouble > 255) ? 255 : alphaDouble;
					}

					alpha = (int) Math.ceil(alphaDouble);
					alpha = (alpha > 255) ? 255 : alpha;
				} else {
					tmpAlpha = (oldy - y) * (255.0 / adHeight);
					if (y < adHeight) {
						if (y <= 0) {
							alphaDouble = 0;
						} else {
							// A remainder at or below 1 is left alone, and it still rounds up to
							// alpha 1 until y reaches 0.
							if (alphaDouble > 1) {
								alphaDouble -= tmpAlpha;
								alphaDouble = (alphaDouble < 0) ? 0 : alphaDouble;
							}

						}
					}
					alpha = (int) Math.ceil(alphaDouble);
					alpha = (alpha < 0) ? 0 : alpha;
				}

				drawableBg.setAlpha(alpha);
			}
		});
	}

	private void init() {
		// Adapters inflate their cells from this context, and onClick checks connectivity with it,
		// so it must be set before the grids draw.
		Constant.mContext = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_subscribe_main");
		// Registered here and unregistered in onDestroy. A refresh_subscribe_main broadcast
		// restarts the course load.
		registerReceiver(receiver, filter);

		layout_widget = (LinearLayout) findViewById(R.id.layout_widget);
		btn_main_qr = (ImageView) findViewById(R.id.btn_main_qr);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		et_keyword.setOnClickListener(this);
		list_today = (PullRefreshListView) findViewById(R.id.list_today);

		btn_main_qr.setOnClickListener(this);

		// 添加headerView
		View headerView = LayoutInflater.from(this).inflate(R.layout.item_today, null);
		roll_ad = (RollingCycle) headerView.findViewById(R.id.roll_ad);
		roll_study_map = (RollingCycleVertical) headerView.findViewById(R.id.roll_study_map);
		layout_study = (LinearLayout) headerView.findViewById(R.id.layout_study);
		layout_ad = (RelativeLayout) headerView.findViewById(R.id.layout_ad);
		layout_ad_point = (LinearLayout) headerView.findViewById(R.id.layout_ad_point);
		layout_zxkc = (RelativeLayout) headerView.findViewById(R.id.layout_zxkc);
		layout_tjkc = (RelativeLayout) headerView.findViewById(R.id.layout_tjkc);
		layout_subscribe = (RelativeLayout)headerView.findViewById(R.id.layout_subscribe);
		layout_index_catalog = (RelativeLayout)headerView.findViewById(R.id.layout_index_catalog);
		
		gv_course = (GridView) headerView.findViewById(R.id.gv_course);
		gv_course2 = (GridView) headerView.findViewById(R.id.gv_course2);
		gv_subscribe = (GridView) headerView.findViewById(R.id.gv_subscribe);
		gv_index_catalog = (GridView) headerView.findViewById(R.id.gv_index_catalog);

		iv_default_ad = (ImageView) headerView.findViewById(R.id.iv_default_ad);
		layout_loading_ad_main = (LinearLayout) headerView.findViewById(R.id.layout_loading_ad_main);

		// Rolling starts enabled. AsyncLoadAd turns it off when there is only one ad, and the
		// video play button turns it off while a video runs.
		roll_ad.isCanRolling = true;// 属性赋值，开启滚动

		iv_more_tjzt = (ImageView) headerView.findViewById(R.id.iv_more_tjzt);
		iv_more_tjkc = (ImageView) headerView.findViewById(R.id.iv_more_tjkc);
		iv_more_subscribe = (ImageView)headerView.findViewById(R.id.iv_more_subscribe);
		iv_more_zxkc = (ImageView) headerView.findViewById(R.id.iv_more_zxkc);

		iv_more_tjzt.setOnClickListener(this);
		iv_more_tjkc.setOnClickListener(this);
		iv_more_subscribe.setOnClickListener(this);
		iv_more_zxkc.setOnClickListener(this);

		list_today.addHeaderView(headerView);

		// Reports zero items, so the list shows only the header and the pull-to-refresh behaviour.
		AdapterToday mAdapterToday = new AdapterToday();
		list_today.setAdapter(mAdapterToday);
		list_today.setCanRefresh(true);// 控制下拉刷新功能是否打开
		list_today.setAutoLoadMore(false);// 控制自动下拉加载更多功能是否打开
		list_today.setCanLoadMore(false);// 控制下拉加载更多操作后是否刷新
		list_today.setMoveToFirstItemAfterRefresh(true);// 控制刷新界面数据后是否填充第一条
		list_today.setDoRefreshOnUIChanged(false);// 控制是否在界面改变时刷新

		// 设置下拉刷新时要执行的事件
		list_today.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// The course task uses THREAD_POOL_EXECUTOR so it does not wait behind the
				// study-map task, which runs through execute() on the default serial executor. The
				// ad carousel is not reloaded on refresh; it is loaded once from init.
				objAsyncLoadCourse = new AsyncLoadCourse();
				objAsyncLoadCourse.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				new AsyncLoadStudyMap().execute();
			}
		});

		// 监听roll_ad当前滚动到哪
		roll_ad.setOnScreenChangedListener(new RollingCycle.OnScreenChangedListener() {
			@Override
			public void OnScreenChanged(int curScreen, int totalScreen) {
				// The values -1 and totalScreen stand for the positions just before the first ad
				// and just after the last; both are folded back into 0..totalScreen-1. Example
				// with 3 ads: -1 becomes 2 and 3 becomes 0, the dot at that index gets point_cur,
				// and the others get point.
				if (curScreen == -1)// 设置最后一ViewAdd为第一个View
				{
					curScreen = totalScreen - 1;
				}
				if (curScreen == totalScreen) // 设置第一个ViewAdd为最后一个View
				{
					curScreen = 0;
				}

				// 处理点
				for (int i = 0; i < layout_ad_point.getChildCount(); i++) {
					ImageView pointView = (ImageView) layout_ad_point.getChildAt(i);
					if (i == curScreen % totalScreen) {
						pointView.setBackgroundResource(R.drawable.point_cur);
					} else {
						pointView.setBackgroundResource(R.drawable.point);
					}

				}

			}
		});

		gv_course.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// position indexes the adapter's own clone, so the course opened is the one
					// displayed even if GlobalData changed since the last copy. The id reaches the
					// next screen through GlobalData.curCourseID, not through the intent.
					GlobalData.curCourseID = mAdapterTJ.mList.get(position).getCourseID();
					Util.startActivity(TodayActivityV3.this, CourseInfoActivityV3.class, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		gv_course2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					GlobalData.curCourseID = mAdapterZX.mList.get(position).getCourseID();
					Util.startActivity(TodayActivityV3.this, CourseInfoActivityV3.class, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		gv_subscribe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					GlobalData.curCourseID = mAdapterSubscribe.mList.get(position).getCourseID();
					Util.startActivity(TodayActivityV3.this, CourseInfoActivityV3.class, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		gv_index_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					Bundle b = new Bundle();
					// This reads GlobalData.listIndexCatalog directly rather than the adapter's
					// clone, then passes the catalog name and id in a Bundle.
					b.putString("catalogName", GlobalData.listIndexCatalog.get(position).CatalogName);
					b.putString("catalogID", GlobalData.listIndexCatalog.get(position).CatalogID);
					Util.startActivity(TodayActivityV3.this, CourseActivityV2.class, b, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		// Adapters start with empty lists and are immediately given clones of whatever GlobalData
		// already holds, so a returning user sees cached courses before any network call finishes.
		mAdapterTJ = new AdapterCourse(new ArrayList<EntityCourseNew>());
		mAdapterZX = new AdapterCourse(new ArrayList<EntityCourseNew>());
		mAdapterSubscribe = new AdapterCourse(new ArrayList<EntityCourseNew>());
		mAdapterCourseCatalog = new AdapterCourseCatalog(new ArrayList<EntityCourseCatalog>());
		
		// ArrayList.clone copies the list structure but shares the entity objects with GlobalData.
		mAdapterTJ.mList = (ArrayList<EntityCourseNew>) GlobalData.listTJCourse.clone();
		mAdapterZX.mList = (ArrayList<EntityCourseNew>) GlobalData.listZXCourse.clone();
		mAdapterSubscribe.mList = (ArrayList<EntityCourseNew>) GlobalData.listSubscribeCourse.clone();
		mAdapterCourseCatalog.mList = (ArrayList<EntityCourseCatalog>) GlobalData.listIndexCatalog.clone();
		
		gv_course.setAdapter(mAdapterTJ);
		gv_course2.setAdapter(mAdapterZX);
		gv_subscribe.setAdapter(mAdapterSubscribe);
		gv_index_catalog.setAdapter(mAdapterCourseCatalog);
		
		// Order matters here. ReSetAdSize computes indexCatalogHeight, and ReSetGvHeight uses it
		// for the catalog row height; the other way round, catalog rows would get only the 10 dp
		// margin.
		ReSetAdSize();
		ReSetGvHeight();

		// Ads load on every creation of this activity, on the default serial executor.
		new AsyncLoadAd().execute();
		
		// An empty list hides both the section title and its grid, so no empty block is left in
		// the header.
		if(GlobalData.listTJCourse.size() == 0)
		{
			layout_tjkc.setVisibility(View.GONE);
			gv_course.setVisibility(View.GONE);
		}
		else
		{
			layout_tjkc.setVisibility(View.VISIBLE);
			gv_course.setVisibility(View.VISIBLE);
		}
		if(GlobalData.listZXCourse.size() == 0)
		{
			layout_zxkc.setVisibility(View.GONE);
			gv_course2.setVisibility(View.GONE);
		}
		else
		{
			layout_zxkc.setVisibility(View.VISIBLE);
			gv_course2.setVisibility(View.VISIBLE);
		}
		// The subscription section is always hidden, both here and after each load, even though
		// its list is still fetched and its grid height still set.
		layout_subscribe.setVisibility(View.GONE);
		gv_subscribe.setVisibility(View.GONE);
		
		if(GlobalData.listIndexCatalog.size() == 0)
		{
			layout_index_catalog.setVisibility(View.GONE);
			gv_index_catalog.setVisibility(View.GONE);
		}
		else
		{
			layout_index_catalog.setVisibility(View.VISIBLE);
			gv_index_catalog.setVisibility(View.VISIBLE);
		}
 
		// When no course list has cached data, as on a first launch, a pull refresh is started at
		// once so the page does not stay empty.
		if(GlobalData.listTJCourse.size() == 0 && GlobalData.listZXCourse.size() == 0 && GlobalData.listSubscribeCourse.size() == 0)
		{
			list_today.pull2RefreshManually();
		}
		
		// Only the cached study-plan list decides this at start. Fresh plan data arrives only
		// through a pull refresh.
		if(GlobalData.listStudyMapIndex2017.size() == 0)
		{
			layout_study.setVisibility(View.GONE);
		}
		else
		{
			layout_study.setVisibility(View.VISIBLE);
		}
		
		//公告
		initGonggaoPage();
	}
	
	// 解压公告页面
	private void initGonggaoPage() {
		// Copies the bundled bulletin zip to the save path and extracts it to the page directory
		// each time the activity is created. An extraction failure is only logged, leaving
		// whatever files were there before.
		FileUtil.CopyAssetsFile(ConfigUtil.SAVE_PATH + "gonggao.zip", "gonggao.zip", this);

		try {
			FileUtil.unzip(ConfigUtil.SAVE_PATH + "gonggao.zip", ConfigUtil.SDCARD_GONGGAO_PAGE_DIR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 点击手机返回键:双击退出应用程序
	private boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and sent to exit(); every other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press sets isExit, shows a toast, and posts a message that clears the flag after
	 * 2000 ms. A second press inside that window broadcasts "finish" application-wide, clears
	 * GlobalData and finishes this activity.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), R.string.common_exit_repeat_press, Toast.LENGTH_SHORT).show();

			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			getApplicationContext().sendBroadcast(new Intent("finish"));

			GlobalData.clearData();
			Util.finishActivity(this);
		}
	}

	/**
	 * Any message it receives resets isExit, ending the double-press window.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		Util.LogD("今天onDestroy");

		// Pairs with the registration in init.
		unregisterReceiver(receiver);

		// Removes the self-reposting carousel and ticker loops so no delayed message touches views
		// after destroy.
		handler.removeMessages(2);
		handler.removeMessages(3);

		/* 如果异步处理没有结束，则取消异步处理 */
		if (!objAsyncLoadCourse.isCancelled()) {
			// Only the latest course task is tracked and cancelled; the ad and study-map tasks are
			// not referenced. A cancelled AsyncTask skips onPostExecute.
			objAsyncLoadCourse.cancel(true);
			objAsyncLoadCourse = null;
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		Util.LogD("今天onPause");

		// Ends the stay_today timing event that onResume starts, so each visible period is
		// measured once.
		StatService.onEventEnd(this, "stay_today", "今天页停留时长");
	}

	@Override
	public void onResume() {
		super.onResume();

		Util.LogD("今天onResume");

		StatService.onEventStart(this, "stay_today", "今天页停留时长");
	}

	@Override
	public void onClick(View v) {
		// With no connection the hosting parent activity is recreated, and the click is still
		// handled below.
		if (!Util.hasInternet(Constant.mContext)) {
			getParent().recreate();
		}
		
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.et_keyword:// 点击搜索框
			b.putString("keyword", "");
			b.putString("searchtype", "1");
			Util.startActivity(this, SearchActivityV2.class, b, false);

			break;
		case R.id.btn_main_qr:// 点击扫码
			Util.startActivity(this, CaptureActivity.class, false);
			break;
		case R.id.iv_more_tjzt:// 点击更多推荐主题按钮,跳转到主题页，选择相应主题栏目标题
			// Sent on the application context as a broadcast, not started as an activity; whatever
			// receives it switches to the topic view.
			getApplication().sendBroadcast(new Intent("ACTION_SELECT_COURSE_CATALOG_BUTTON"));
			break;
		case R.id.iv_more_tjkc:// 点击更多推荐课程按钮
			b.putString("catalogName", getString(R.string.course_menu_filter_item_course_recommend));
			Util.startActivity(this, CourseActivityV2.class, b, false);
			
			break;
		case R.id.iv_more_subscribe:// 点击更多我的订阅按钮
			Util.startActivity(this, MySubscribeActivity.class, false);
			break;
		case R.id.iv_more_zxkc:// 点击更多最新课程按钮
			b.putString("catalogName", getString(R.string.course_menu_filter_item_course_new));
			Util.startActivity(this, CourseActivityV2.class, b, false);
			
			break;
		case R.id.btn_widget_search: {// 点击搜索
			b.putString("keyword", "");
			b.putString("searchtype", "1");
			Util.startActivity(this, SearchActivityV2.class, b, false);

			break;
		}
		}

	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action is ignored. Only the course task is restarted here; ads and study
			// plans are left as they are.
			if (action.equals("refresh_subscribe_main")) {
				Util.LogD("refresh_subscribe_today");

				objAsyncLoadCourse = new AsyncLoadCourse();
				objAsyncLoadCourse.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};


	// 重新设置GridView的高度
	private void ReSetGvHeight() {
		// Gives each grid a fixed height so all of its rows show inside the scrolling header.
		// Course grids assume 2 items per row: 5 recommended courses give ceil(5 / 2.0) = 3 rows
		// times rowHeight plus 10 dp, and an empty list gives the padding only. Catalog grids
		// assume 3 per row, with rows of indexCatalogHeight + 10 dp and a net extra of 20 dp minus
		// 10 dp.
		int rowHeight = 0;
		int paddingHeight = 0;
		
		int rowHeightIndexCatalog = 0;
		int paddingHeightIndexCatalog = 0;
		
		LinearLayout.LayoutParams params;
		rowHeight = (int) getResources().getDimension(R.dimen.height_course_tj) + Util.dip2px(this, 1);
		rowHeightIndexCatalog = indexCatalogHeight + Util.dip2px(this, 10);
		
		paddingHeightIndexCatalog = Util.dip2px(this, 20);
		paddingHeight = Util.dip2px(this, 10);
		
		Util.LogD("padding:" + gv_course.getVerticalSpacing());

		// The cast requires every grid's parent in item_today to be a LinearLayout.
		params = (LinearLayout.LayoutParams) gv_course.getLayoutParams();
		params.height = (int) Math.ceil(GlobalData.listTJCourse.size() / 2.0) * rowHeight + paddingHeight;
		gv_course.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) gv_course2.getLayoutParams();
		params.height = (int) Math.ceil(GlobalData.listZXCourse.size() / 2.0) * rowHeight + paddingHeight;
		gv_course2.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) gv_subscribe.getLayoutParams();
		params.height = (int) Math.ceil(GlobalData.listSubscribeCourse.size() / 2.0) * rowHeight + paddingHeight;
		gv_subscribe.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) gv_index_catalog.getLayoutParams();
		params.height = (int) Math.ceil(GlobalData.listIndexCatalog.size() / 3.0) * rowHeightIndexCatalog + paddingHeightIndexCatalog - Util.dip2px(this, 10);
		gv_index_catalog.setLayoutParams(params);
	}
	/**
	 * Set by ReSetAdSize and read by ReSetGvHeight and ReSetBtnSize. Both stay 0 until ReSetAdSize
	 * runs.
	 */
	int indexCatalogWidth = 0;
	int indexCatalogHeight = 0;
 
	// 根据屏幕大小重新设置广告图的大小
	private void ReSetAdSize() {
		// Splits the screen width, minus 50 dp, into three catalog tiles whose height is 0.4285 of
		// their width. Example: if 50 dp is 150 px on a 1080 px screen, each tile is (1080 - 150)
		// / 3 = 310 wide and (int)(310 * 0.4285) = 132 high.
		int width = getResources().getDisplayMetrics().widthPixels;
		indexCatalogWidth = (width - Util.dip2px(this, 50)) / 3;
		indexCatalogHeight = (int)( indexCatalogWidth * 0.4285);
		
		DecimalFormat decimalFormat=new DecimalFormat("0");
		// The ad area is 16:9. For a width of 1080, 1080 / 16 * 9 = 607.5, which
		// DecimalFormat("0") rounds half-even to 608; the string is then parsed back to an int.
		int height =   Integer.parseInt(decimalFormat.format(width /16.0 *9.0));    //format 返回的是字符串
		
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_ad.getLayoutParams();
		lp.height = height;
		// Keeping adHeight equal to the ad area makes the scroll fade finish just as the ad leaves
		// the screen.
		adHeight = height;
		layout_ad.setLayoutParams(lp);
	}
	
	/**
	 * Catalog adapter getView calls this every time it binds a cell, so each tile image gets the
	 * computed width and height whether the cell is new or recycled.
	 */
	private void ReSetBtnSize(ImageView btn){
		
		ViewGroup.LayoutParams lp = btn.getLayoutParams();
		lp.width = indexCatalogWidth;
		lp.height = indexCatalogHeight;
		btn.setLayoutParams(lp);
	}

	/** 课程列表的数据适配器 **/
	private class AdapterCourse extends BaseAdapter {
		private ArrayList<EntityCourseNew> mList;
		private LayoutInflater mInflater;

		public Drawable drawableDefault = null;

		public AdapterCourse(ArrayList<EntityCourseNew> list) {
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0)
				return null;

			// Loaded lazily once per adapter and shown until the real picture arrives.
			if (drawableDefault == null) {
				drawableDefault = getResources().getDrawable(R.drawable.img_course_default);
			}

			try {
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);

				ViewHolder viewHolder = null;

				// 初始化（包括view的查找
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_course_tj, null);

					viewHolder = new ViewHolder();
					viewHolder.img_course_item = (ImageView) convertView.findViewById(R.id.img_course_item);
					viewHolder.tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);

					convertView.setTag(viewHolder);
				}
				// 对控件进行装配
				else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.tv_course_name.setText(mList.get(position).getCourseName());

				final String imageUrl = mList.get(position).getCoursePicture();

				// The URL tag lets the async callback find, through findViewWithTag on the parent,
				// whichever cell still shows this URL. A recycled cell has been retagged, so a
				// late bitmap never lands on another course. The default drawable goes in first so
				// a recycled cell drops the previous picture.
				viewHolder.img_course_item.setTag(imageUrl);
				viewHolder.img_course_item.setImageDrawable(drawableDefault);

				// A URL without a file name is not requested, and that cell keeps the default
				// picture.
				if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
					Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl);
							if (imageViewByTag != null && bitmap != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}

						}
					});

					// A bitmap the loader already had is applied at once, with no wait for the
					// callback.
					if (cachedImage != null) {
						viewHolder.img_course_item.setImageBitmap(cachedImage);
					}
				}
			} catch (Exception ex) {
				// Any binding failure is logged and the cell comes back as null.
				ex.printStackTrace();
				return null;
			}

			return convertView;
		}
	}
	
	/** 分类目录的数据适配器 **/
	private class AdapterCourseCatalog extends BaseAdapter {
		private ArrayList<EntityCourseCatalog> mList;
		private LayoutInflater mInflater;

		public Drawable drawableDefault = null;

		public AdapterCourseCatalog(ArrayList<EntityCourseCatalog> list) {
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Same pattern as AdapterCourse, for catalog tiles. Here the callback searches
		 * gv_index_catalog for the tagged image, and each bound tile is resized to the computed
		 * catalog size.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0)
				return null;

			if (drawableDefault == null) {
				drawableDefault = getResources().getDrawable(R.drawable.bg_list_item);
			}

			try {
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);

				ViewHolderCatalog viewHolder = null;

				// 初始化（包括view的查找
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_index_catalog, null);

					viewHolder = new ViewHolderCatalog();
					viewHolder.btn_catalog = (ImageView) convertView.findViewById(R.id.btn_catalog);
					
					convertView.setTag(viewHolder);
				}
				// 对控件进行装配
				else {
					viewHolder = (ViewHolderCatalog) convertView.getTag();
				}

				final String imageUrl = mList.get(position).getPictureUrl();

				viewHolder.btn_catalog.setTag(imageUrl);
				// Uses the bg_list_item drawable as the placeholder until the catalog picture
				// loads.
				viewHolder.btn_catalog.setImageDrawable(drawableDefault);

				if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
					Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) gv_index_catalog.findViewWithTag(imageUrl);
							if (imageViewByTag != null && bitmap != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}

						}
					});

					if (cachedImage != null) {
						viewHolder.btn_catalog.setImageBitmap(cachedImage);
					}
				}
				ReSetBtnSize(viewHolder.btn_catalog);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			return convertView;
		}
	}
	/**
	 * 首页列表的数据适配器（不含数据项，内容由headerView显示）
	 * */
	private class AdapterToday extends BaseAdapter {
		private LayoutInflater mInflater;

		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0)
				return null;

			return convertView;
		}
	}

	/**
	 * Cached child lookups stored as the cell's tag, so recycled cells skip findViewById.
	 */
	private static class ViewHolder {
		private ImageView img_course_item;
		private TextView tv_course_name;
	}
	
	private static class ViewHolderCatalog {
		private ImageView btn_catalog;
	}

	/**
	 * 获取课程列表的执行类
	 * */
	class AsyncLoadCourse extends AsyncTask<Void, Void, String> {
		int preLoadDataCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {

			// Both catalog levels are fetched only when the cache is empty, and the index catalog
			// likewise. This is a one-time cost, not repeated on every refresh.
			if (GlobalData.listCourseCatalog.size() == 0) {
				ManagerCourse.GetCourseCatlog(TodayActivityV3.this, 1,true );
				ManagerCourse.GetCourseCatlog(TodayActivityV3.this, 2,false );

			}
			
			if (GlobalData.listIndexCatalog.size() == 0) {
				ManagerCourse.GetIndexCourseCatalog(TodayActivityV3.this);//分类目录
			}

			/* 最新课程 */
			ManagerCourse.GetZXCourseList(TodayActivityV3.this, 2, 5, null,"");
			ManagerCourse.GetSubscribeCourseList(TodayActivityV3.this, 7, 5, null,"");
			
			// Newest and subscribed courses are requested on every run, but the returned string
			// comes only from the recommended-course call. onPostExecute therefore judges success
			// or failure on that call alone, and then reads all lists from GlobalData.
			return ManagerCourse.GetTJCourseList(TodayActivityV3.this, 1, 6, null,"");// 推荐课程
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// Runs first so the pull-to-refresh header resets whether or not the load
				// succeeded.
				list_today.onRefreshComplete();

				// On failure the adapters keep their previous lists and only a toast is shown.
				if (result.equals("success")) {
					mAdapterTJ.mList = (ArrayList<EntityCourseNew>) GlobalData.listTJCourse.clone();
					mAdapterZX.mList = (ArrayList<EntityCourseNew>) GlobalData.listZXCourse.clone();
					mAdapterSubscribe.mList = (ArrayList<EntityCourseNew>) GlobalData.listSubscribeCourse.clone();
					mAdapterCourseCatalog.mList = (ArrayList<EntityCourseCatalog>) GlobalData.listIndexCatalog.clone();
					
					mAdapterTJ.notifyDataSetChanged();
					mAdapterZX.notifyDataSetChanged();
					mAdapterSubscribe.notifyDataSetChanged();
					mAdapterCourseCatalog.notifyDataSetChanged();
					
					if(GlobalData.listTJCourse.size() == 0)
					{
						layout_tjkc.setVisibility(View.GONE);
						gv_course.setVisibility(View.GONE);
					}
					else
					{
						layout_tjkc.setVisibility(View.VISIBLE);
						gv_course.setVisibility(View.VISIBLE);
					}
					if(GlobalData.listZXCourse.size() == 0)
					{
						layout_zxkc.setVisibility(View.GONE);
						gv_course2.setVisibility(View.GONE);
					}
					else
					{
						layout_zxkc.setVisibility(View.VISIBLE);
						gv_course2.setVisibility(View.VISIBLE);
					}
					layout_subscribe.setVisibility(View.GONE);
					gv_subscribe.setVisibility(View.GONE);
					if(GlobalData.listIndexCatalog.size() == 0)
					{
						layout_index_catalog.setVisibility(View.GONE);
						gv_index_catalog.setVisibility(View.GONE);
					}
					else
					{
						layout_index_catalog.setVisibility(View.VISIBLE);
						gv_index_catalog.setVisibility(View.VISIBLE);
					}

					// 重新设置GridView高度,高度可以随着数据源的变化改变
					ReSetGvHeight();

				} else
					Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * 获取广告列表的执行类
	 * */
	class AsyncLoadAd extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {
			// Clearing first makes the size check always true, so the ad list is fetched on every
			// run. This method always returns "success", so the failure toast in onPostExecute is
			// never reached from this task.
			GlobalData.listAd.clear();// 刷新对差异敏感的数据一律采用每次都获取一次
			if (GlobalData.listAd.size() == 0) {
				ManagerMain.GetAdList(TodayActivityV3.this, 0);
			}

			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				if (result.equals("success")) {
					// With no ads, the default image replaces the carousel, and its touch listener
					// lets every event pass through.
					if (GlobalData.listAd.size() == 0) {
						iv_default_ad.setVisibility(View.VISIBLE);

						roll_ad.setVisibility(View.GONE);
						roll_ad.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
					} else {
						roll_ad.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Stops the enclosing list from intercepting the gesture, so
								// horizontal swipes on the carousel are not taken over by vertical
								// scrolling.
								roll_ad.getParent().requestDisallowInterceptTouchEvent(true);
								return false;
							}
						});

						iv_default_ad.setVisibility(View.GONE);
						if (roll_ad.getVisibility() == View.GONE)
							roll_ad.setVisibility(View.VISIBLE);

						// A single ad does not roll. The auto-roll message below is also sent only
						// when there is more than one ad.
						if (GlobalData.listAd.size() == 1)
							roll_ad.isCanRolling = false;

						for (int i = 0; i < GlobalData.listAd.size(); i++) {

							RelativeLayout adItem = (RelativeLayout) LayoutInflater.from(TodayActivityV3.this).inflate(R.layout.item_ad, null, false);

							final ImageView iv_ad = (ImageView) adItem.findViewById(R.id.iv_ad);//图片
							final ImageView iv_video_play = (ImageView) adItem.findViewById(R.id.iv_video_play);//视频播放按钮
							final VideoView vv_ad = (VideoView) adItem.findViewById(R.id.vv_ad);//视频
							final LinearLayout layout_video = (LinearLayout) adItem.findViewById(R.id.layout_video);//包含视频
							final LinearLayout layout_loading_ad = (LinearLayout) adItem.findViewById(R.id.layout_loading_ad);//包含进度与缓冲
							

							// The ad's index, stored as a string, is read back by the click
							// listener to find its entry in GlobalData.listAd.
							adItem.setTag(i + "");
							// The image callback matches this trimmed URL to decide which page
							// receives a loaded bitmap.
							iv_ad.setTag(GlobalData.listAd.get(i).Picture.trim());

							// Only type 6 gets a play button and a video source; every other type
							// shows a picture only.
							if (GlobalData.listAd.get(i).Type == 6)// 视频
							{
								iv_video_play.setVisibility(View.VISIBLE);
								vv_ad.setVideoPath(GlobalData.listAd.get(i).Content.trim());
							}

							vv_ad.setOnInfoListener(new MediaPlayer.OnInfoListener() {
								
								@Override
								public boolean onInfo(MediaPlayer mp, int what, int extra) {
									// The per-page loading layout shows only while the player
									// reports buffering and is hidden for every other info event.
									if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START ){
										layout_loading_ad.setVisibility(View.VISIBLE);
									}else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END ){
										layout_loading_ad.setVisibility(View.GONE);
									}else{
										layout_loading_ad.setVisibility(View.GONE);
									}
									
									return false;
								}
							});
							
							vv_ad.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								
								@Override
								public void onPrepared(MediaPlayer mp) {
									layout_loading_ad.setVisibility(View.GONE);
								}
							});
							
							// 点击了视频
							layout_video.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (GlobalData.listAd.size() > 1) {
										// Tapping the playing video closes it and restores the
										// picture. When there are several ads, rolling is
										// re-enabled and the loop restarted, after pending type-2
										// messages are removed so two loops never run at once.
										roll_ad.isCanRolling = true;
										// 播放中轮播停了，关闭视频后重新开始
										handler.removeMessages(2);
										handler.sendEmptyMessageDelayed(2, 5000);
									}
									
									iv_video_play.setVisibility(View.VISIBLE);
									isTouching = false;
									iv_ad.setVisibility(View.VISIBLE);
									layout_video.setVisibility(View.GONE);
									vv_ad.pause();
									layout_ad_point.setVisibility(View.VISIBLE);
									layout_loading_ad.setVisibility(View.GONE);
								}
							});
							// 点击了视频后，视频完成了一次播放
							vv_ad.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Restarting at the end makes the video loop until the user
									// taps it closed.
									vv_ad.seekTo(0);
									vv_ad.start();
								}
							});
							// 点击了播放按钮
							iv_video_play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Starting playback sets isTouching, so the next type-2
									// message neither advances nor reposts. Rolling is also
									// disabled and the dots are hidden while the video fills the
									// ad area.
									v.setVisibility(View.GONE);
									isTouching = true;
									iv_ad.setVisibility(View.GONE);
									layout_video.setVisibility(View.VISIBLE);
									vv_ad.start();
									roll_ad.isCanRolling = false;
									layout_ad_point.setVisibility(View.GONE);
								}
							});

							adItem.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return false;
								}
							});
							
							adItem.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int index = Integer.parseInt(v.getTag().toString());

									EntityAD ad = GlobalData.listAd.get(index);
									// Dispatches on ad type: 1 opens a course, 2 an exam, 3 the
									// bundled bulletin page, 4 an external link, 5 a study plan,
									// and 7 a live page. Any other type does nothing on click.
									if (ad.Type == 1)// 课程
									{
										GlobalData.curCourseID = ad.Content.trim();
										Util.startActivity(TodayActivityV3.this, CourseInfoActivityV3.class, false);
									} else if (ad.Type == 2)// 考试
									{
										GlobalData.curExamID = ad.Content.trim();
										Util.startActivity(TodayActivityV3.this, ExamDetailActivityV2.class, false);
									} else if (ad.Type == 3)// 公告
									{
										Bundle b = new Bundle();
										// The bundled bulletin page is opened from the extracted
										// assets with the ad id as a query. Because the URL
										// already contains '?', the parameters below are joined
										// with '&'.
										String url = "file:///android_asset/gonggao/BulletinInfo.htm?client=android&id=" + ad.ADID.trim();
										
										// Adds ua and cc as the lowercased user name and customer
										// code, and sig as the uppercased MD5 of those two values
										// and a fixed string joined by '|'. The pages opened from
										// ads here receive the same three parameters.
										url = url + (url.indexOf("?")>= 0?"&":"?") + "ua=" + GlobalData.UserName.toLowerCase()
										 + "&cc=" +GlobalData.CustomerCode.toLowerCase() + "&sig=" + Util.MD5(GlobalData.UserName.toLowerCase()
										 + "|" + GlobalData.CustomerCode.toLowerCase() + "|" + "YOUR_SIGN_SECRET").toUpperCase();
										
										b.putString("url", url);
										b.putString("title", "公告");
										b.putString("orientation", "portrait");
										Util.startActivity(TodayActivityV3.this, WebviewActivity.class, b, false);
									} else if (ad.Type == 4)// 外部连接
									{
										Bundle b = new Bundle();
										
										String url = ad.Content.trim();
										url = url + (url.indexOf("?")>= 0?"&":"?") + "ua=" + GlobalData.UserName.toLowerCase()
												 + "&cc=" +GlobalData.CustomerCode.toLowerCase() + "&sig=" + Util.MD5(GlobalData.UserName.toLowerCase()
												 + "|" + GlobalData.CustomerCode.toLowerCase() + "|" + "YOUR_SIGN_SECRET").toUpperCase();
										
										b.putString("url", url);
										b.putString("title", "外部链接");
										b.putString("orientation", "portrait");
										Util.startActivity(TodayActivityV3.this, WebviewActivity.class, b, false);
									} else if (ad.Type == 5)// 运营计划
									{
										Bundle b = new Bundle();
										b.putString("planID", ad.Content.trim());
										b.putString("batchID", ad.BatchID.trim());
										Util.startActivity(TodayActivityV3.this, StudyMapActivity2017.class, b, false);
									}
									else if (ad.Type == 7)// 直播
									{
										Bundle b = new Bundle();
										
										// Unlike the external-link branch, the live URL is used
										// without trimming.
										String url = ad.Content ;
										url = url + (url.indexOf("?")>= 0?"&":"?") + "ua=" + GlobalData.UserName.toLowerCase()
												 + "&cc=" +GlobalData.CustomerCode.toLowerCase() + "&sig=" + Util.MD5(GlobalData.UserName.toLowerCase()
												 + "|" + GlobalData.CustomerCode.toLowerCase() + "|" + "YOUR_SIGN_SECRET").toUpperCase();
										
										b.putString("url", url);
										b.putString("title", "直播");
										b.putString("orientation", "portrait");
										Util.startActivity(TodayActivityV3.this, WebviewActivity.class, b, false);
									}
								}
							});
							// 从内存中获取图片
							Bitmap cachedImage = asyncImageLoader.loadDrawable(GlobalData.listAd.get(i).Picture, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Bitmap bitmap, String imageUrl) {
									// Scans every carousel page, relying on item_ad having the
									// picture ImageView at child 0 and the loading layout at child
									// 3. Pages whose picture tag equals the loaded URL get the
									// bitmap and lose their spinner.
									for (int k = 0; k < roll_ad.getChildCount(); k++) {
										RelativeLayout layoutChild = (RelativeLayout) roll_ad.getChildAt(k);

										ImageView iv = (ImageView) layoutChild.getChildAt(0);
										LinearLayout layoutLoading = (LinearLayout) layoutChild.getChildAt(3);
										if (iv.getTag().toString().equals(imageUrl)) {
											iv.setImageBitmap(bitmap);
											iv.setVisibility(View.VISIBLE);
											layoutLoading.setVisibility(View.GONE);
										}
									}
								}
							});

							// A bitmap the loader already held is set as the background at once,
							// and the loading layout is hidden.
							if (cachedImage != null) {
								iv_ad.setVisibility(View.VISIBLE);
								layout_loading_ad.setVisibility(View.GONE);
								
								iv_ad.setBackgroundDrawable(new BitmapDrawable(cachedImage));
							}

							roll_ad.addView(adItem);

							// 初始化轮播广告
							ImageView pointView = new ImageView(TodayActivityV3.this);
							// Dots are 20 by 20 px. Every dot after the first gets a 15 px left
							// gap, and the first starts as current to match the first page.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);

							if (i == 0) {
								pointView.setBackgroundResource(R.drawable.point_cur);
							} else {
								lp.leftMargin = 15;
								pointView.setBackgroundResource(R.drawable.point);
							}

							pointView.setLayoutParams(lp);
							layout_ad_point.addView(pointView);
						}
					}

				} else {
					Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
				}

				// Runs on both the empty and the filled path, hiding the main loader and showing
				// the carousel area.
				layout_loading_ad_main.setVisibility(View.GONE);
				roll_ad.setVisibility(View.VISIBLE);

				// The roll loop starts only with more than one ad and only if the activity has not
				// already been destroyed.
				if (GlobalData.listAd.size() > 1 && !isDestroyed()) {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessageDelayed(msg, 5000);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
	
	/**
	 * 获取学习地图列表的执行类
	 * */
	class AsyncLoadStudyMap extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {
			// As with ads, clearing makes the fetch happen on every refresh.
			GlobalData.listStudyMapIndex2017.clear();// 刷新对差异敏感的数据一律采用每次都获取一次
			if (GlobalData.listStudyMapIndex2017.size() == 0) {
				ManagerStudyMap.GetStudyMapListIndex2017(TodayActivityV3.this, 0, 0,4);
			}

			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				if (result.equals("success")) {
					
					// 覆盖历史数据
					roll_study_map.isCanRolling = false;
					// Rolling is stopped and the old pages are removed, so a refresh replaces the
					// ticker's pages instead of appending to them.
					roll_study_map.removeAllViews();
					for (int i = 0; i < GlobalData.listStudyMapIndex2017.size(); i++) {

						LinearLayout studyMapItem = (LinearLayout) LayoutInflater.from(TodayActivityV3.this).inflate(R.layout.item_index_study_map, null, false);

						TextView tv_name_1 = (TextView) studyMapItem.findViewById(R.id.tv_name_1);
						TextView tv_time_1 = (TextView) studyMapItem.findViewById(R.id.tv_time_1);
						
						TextView tv_name_2 = (TextView) studyMapItem.findViewById(R.id.tv_name_2);
						TextView tv_time_2 = (TextView) studyMapItem.findViewById(R.id.tv_time_2);
						

						tv_name_1.setText(GlobalData.listStudyMapIndex2017.get(i).PlanName);
						tv_time_1.setText(DateUtil.getDateAndTimeByString(GlobalData.listStudyMapIndex2017.get(i).BeginDate,"yyyy-MM-dd","-"));
						
						// Each ticker page shows two plans, so the extra increment makes the loop
						// step by two. Example with 5 plans: the pages hold (0,1), (2,3) and (4),
						// and the last page's second row stays as inflated.
						i += 1;
						// The condition is true when index i exists in the list.
						if(GlobalData.listStudyMapIndex2017.size() >= i +1){
							tv_name_2.setText(GlobalData.listStudyMapIndex2017.get(i).PlanName);
							tv_time_2.setText(DateUtil.getDateAndTimeByString(GlobalData.listStudyMapIndex2017.get(i).BeginDate,"yyyy-MM-dd","-"));
						}
						
						
						roll_study_map.addView(studyMapItem);
						
						// The same listener is set on the whole ticker on each pass, so a tap on
						// any page opens StudyDetailActivity without saying which plan was shown.
						roll_study_map.setOnClickListener(new View.OnClickListener() {
								
							@Override
							public void onClick(View v) {
								Util.startActivity(TodayActivityV3.this, StudyDetailActivity.class, false);
							}
						});
						
					}

				}

				
				roll_study_map.setVisibility(View.VISIBLE);

				// More than two plans means at least two pages, so only then does the ticker need
				// to advance.
				if (GlobalData.listStudyMapIndex2017.size() > 2 && !isDestroyed()) {
					// 避免多次刷新后重复的轮播消息叠加
					handler.removeMessages(3);
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessageDelayed(msg, 5000);
				}
				
				// An empty result hides the whole study section, title included.
				if(GlobalData.listStudyMapIndex2017.size() == 0)
				{
					layout_study.setVisibility(View.GONE);
				}
				else
				{
					layout_study.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
}
