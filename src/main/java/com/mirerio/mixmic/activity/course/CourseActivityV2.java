/*
 * Shows a paged, filterable list of courses fetched from a web service, with a slide-down panel of
 * option grids for type, pass status, sort order and sub-catalog. The current query lives in
 * static fields of WebserviceMethodFactory. init and the grid clicks write those fields, and each
 * AsyncLoadCourse reads them when pull-to-refresh or load-more fires. After a successful call the
 * rows are read from GlobalData.listCourse, which the ManagerCourse list call is expected to fill,
 * and a clone is handed to AdapterCourse. When the "gwjfkc" extra is true, the screen switches to
 * position-score mode: it shows a score bar, fetched again on each resume, and sends a pass-status
 * filter instead of the course type.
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.activity.my.DownloadInfoActivity;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * Handles the clicks of every button wired in init through one onClick that switches on the view
 * id.
 */
public class CourseActivityV2 extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SingleLayoutActivity";
	private PullRefreshListView mListView;
	private RelativeLayout layout_filter_condition;
	/**
	 * Holds only the most recent list task, because every refresh or load-more replaces it;
	 * onDestroy can therefore cancel only that one.
	 */
	private AsyncLoadCourse asyncLoadCourse;// 异步加载数据
	private AdapterCourse mAdapter;// 适配器
	/**
	 * Shared by all course rows; its cache is cleared in onDestroy.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private String catalogName;
	/**
	 * Taken from the intent extras; it defaults to WebserviceMethodFactory.UUID_EMPTY and is used
	 * both as the "all" catalog entry and as the value that reset restores.
	 */
	private String catalogID;

	private Button btn_reset;
	private Button btn_confirm;

	private AdapterCourseCatalogTop adapterFilter;
	private AdapterCourseCatalogTop adapterSort;
	private AdapterCourseCatalogTop adapterCatalog;
	private AdapterCourseCatalogTop adapterPassStatus;

	private TextView tv_selected_filter;
	private TextView tv_selected_sort;
	private TextView tv_selected_catalog;
	private TextView tv_selected_passstatus;

	private GridView gv_filter_filter;
	private GridView gv_filter_sort;
	private GridView gv_filter_catalog;
	private GridView gv_filter_passstatus;

	private LinearLayout layout_no_result;
	private LinearLayout layout_filter;
	private LinearLayout layout_sort;
	private LinearLayout layout_catalog;
	private LinearLayout layout_passstatus;

	/**
	 * These four option lists are filled by initFilter, and a grid click position indexes straight
	 * into the matching list.
	 */
	private ArrayList<EntityFilter> listPassStatus = new ArrayList<EntityFilter>();
	private ArrayList<EntityFilter> listFilter = new ArrayList<EntityFilter>();
	private ArrayList<EntityFilter> listSort = new ArrayList<EntityFilter>();
	private ArrayList<EntityFilter> listCatalog = new ArrayList<EntityFilter>();

	private ImageView img_back;

	private ImageView btn_widget_search;
	private ImageView btn_widget_filter;
	private ImageView btn_widget_download;
	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;

	private TextView txt_score_huode;// 岗位积分显示已获得的翼豆数量的TextView
	private TextView txt_score_shangxian;// 岗位积分显示翼豆年度上限的TextView

	/**
	 * Passed unchanged to both the list call and the refresh-current-page call; an empty string is
	 * sent when the extra is missing.
	 */
	private String relationCourseList = "";// 岗位积分的服务器端缓存key

	/**
	 * Read from the "gwjfkc" extra; it decides which grids show, which row badges appear and
	 * whether the score bar loads.
	 */
	private boolean isGangWeiJiFen = false;// 标识使用岗位积分方式调用接口

	private LinearLayout layout_score;// 岗位积分显示条

	private ImageView iv_bean_desc;
	private ImageView iv_close_bean_desc;
	private LinearLayout layout_bean_desc;
	private TextView tv_bean_desc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page index is a static field that outlives this activity, so it must go back to 1
		// before any load for this screen starts.
		WebserviceMethodFactory.PAGEINDEX_COURSE = 1;// 页号初始化

		this.setContentView(R.layout.activity_course_v2);
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_course_list");
		// Registered before init starts the first load and unregistered in onDestroy; a broadcast
		// with this action reloads the page of the course opened last.
		this.registerReceiver(receiver, filter);
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh_course_list")) {
				// Only the page that holds GlobalData.curCourseID is fetched again; the page index
				// and load-more state are left as they are.
				new AsyncLoadCourseRefreshCurrentPage().execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
		if (mAdapter != null) {
			// Clears the rows held by the adapter and the loader cache, then interrupts a list
			// task that is still pending.
			mAdapter.mList.clear();
		}

		if (asyncImageLoader != null) {
			asyncImageLoader.clear();
		}

		if (asyncLoadCourse != null && !asyncLoadCourse.isCancelled()) {
			asyncLoadCourse.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 岗位积分接口需获取用户积分信息
		if (isGangWeiJiFen == true) {
			// Runs on every return to the foreground, so the earned and yearly-limit values are
			// reloaded after coming back from a course page.
			new AsyncLoadCourseScore().execute();
		}
	};

	private void init() {
		// getExtras() must not be null here, so the activity has to be started with an extras
		// bundle or init throws before any view is set up.
		catalogName = this.getIntent().getExtras().getString("catalogName", "");
		catalogID = this.getIntent().getExtras().getString("catalogID",
				WebserviceMethodFactory.UUID_EMPTY);
		isGangWeiJiFen = this.getIntent().getExtras()
				.getBoolean("gwjfkc", false);// 如果为true调用岗位积分相关接口
		relationCourseList = this.getIntent().getExtras()
				.getString("relationCourseList", "");// 服务器端需要缓存的课程id集合
		Constant.mContext = this;
		// The empty string matches the "all" entry of listPassStatus built in initFilter.
		WebserviceMethodFactory.PASS_COURSE = "";// 岗位积分-过滤(通过,全部,未通过)
		// Chooses the starting type and sort from the catalog title: the recommend title gives
		// filter 1 and sort 6, the new-courses title gives 2 and 5, and any other title gives 0
		// (all) and 5.
		if (catalogName.equals(this
				.getString(R.string.course_menu_filter_item_course_recommend))) {
			// 1推荐、2最新课程
			WebserviceMethodFactory.FILTER_COURSE = 1;
			WebserviceMethodFactory.SORT_COURSE = 6;
		} else if (catalogName.equals(this
				.getString(R.string.course_menu_filter_item_course_new))) {
			WebserviceMethodFactory.FILTER_COURSE = 2;
			WebserviceMethodFactory.SORT_COURSE = 5;
		} else {
			// 1推荐、2最新
			WebserviceMethodFactory.FILTER_COURSE = 0;
			WebserviceMethodFactory.SORT_COURSE = 5;
		}
		WebserviceMethodFactory.TAGNAME_COURSE = this.getIntent().getExtras()
				.getString("tagName", "");// 标签内进入课程列表
		// Starts the catalog query at the parent catalog itself, the same ID that listCatalog's
		// first entry carries.
		WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = catalogID;
		txt_widget_btn_back = (TextView) this
				.findViewById(R.id.txt_widget_btn_back);
		if (!catalogName.equals(""))
			txt_widget_btn_back.setText(catalogName);// 设置标题
		else
			txt_widget_btn_back.setText(R.string.common_back_title_course);// 设置标题

		layout_no_result = (LinearLayout) this
				.findViewById(R.id.layout_no_result);// 无数据显示背景
		btn_widget_download = (ImageView) this
				.findViewById(R.id.btn_widget_download);
		btn_widget_search = (ImageView) this
				.findViewById(R.id.btn_widget_search);
		btn_widget_search.setOnClickListener(this);
		btn_widget_filter = (ImageView) this
				.findViewById(R.id.btn_widget_filter);
		btn_widget_filter.setVisibility(View.VISIBLE);
		// 如果是岗位积分课程改变图片资源
		if (isGangWeiJiFen == true) {
			btn_widget_search.setImageResource(R.drawable.icon_search_2);
			btn_widget_filter.setImageResource(R.drawable.icon_filter_2);
			int padding = Util.dip2px(CourseActivityV2.this, 5);
			btn_widget_search.setPadding(padding, padding, padding, padding);
			btn_widget_filter.setPadding(padding, padding, padding, padding);
		}

		// For the recommend and new-courses entries the filter button is hidden, so their starting
		// type and sort cannot be changed from this screen.
		if (catalogName
				.equals(this
						.getString(R.string.course_menu_filter_item_course_recommend))
				|| catalogName
						.equals(this
								.getString(R.string.course_menu_filter_item_course_new))) {
			btn_widget_filter.setVisibility(View.GONE);
		}

		btn_widget_filter.setOnClickListener(this);
		// The download button stays hidden, though its click still opens DownloadInfoActivity if
		// it is ever shown.
		btn_widget_download.setVisibility(View.GONE);
		btn_widget_download.setOnClickListener(this);
		// 返回按钮
		layout_widget_back = (LinearLayout) this
				.findViewById(R.id.layout_widget_back);
		layout_widget_back.setOnClickListener(this);

		mListView = (PullRefreshListView) this.findViewById(R.id.list_course);
		layout_filter_condition = (RelativeLayout) this
				.findViewById(R.id.layout_filter_condition);// 筛选条件
		tv_selected_filter = (TextView) this
				.findViewById(R.id.tv_selected_filter);
		tv_selected_sort = (TextView) this.findViewById(R.id.tv_selected_order);
		tv_selected_catalog = (TextView) this
				.findViewById(R.id.tv_selected_catalog);
		tv_selected_passstatus = (TextView) this
				.findViewById(R.id.tv_selected_passstatus);

		gv_filter_filter = (GridView) this.findViewById(R.id.gv_filter_filter);
		gv_filter_sort = (GridView) this.findViewById(R.id.gv_filter_order);
		gv_filter_catalog = (GridView) this
				.findViewById(R.id.gv_filter_catalog);
		gv_filter_passstatus = (GridView) this
				.findViewById(R.id.gv_filter_passstatus);

		btn_reset = (Button) this.findViewById(R.id.btn_reset);
		btn_confirm = (Button) this.findViewById(R.id.btn_confirm);

		layout_passstatus = (LinearLayout) this
				.findViewById(R.id.layout_passstatus);
		layout_filter = (LinearLayout) this.findViewById(R.id.layout_filter);
		layout_sort = (LinearLayout) this.findViewById(R.id.layout_sort);
		layout_catalog = (LinearLayout) this.findViewById(R.id.layout_catalog);
		txt_score_huode = (TextView) this.findViewById(R.id.txt_score_huode);
		txt_score_shangxian = (TextView) this
				.findViewById(R.id.txt_score_shangxian);

		layout_score = (LinearLayout) this.findViewById(R.id.layout_score);

		// 翼豆含义文字说明
		iv_bean_desc = (ImageView) this.findViewById(R.id.iv_bean_desc);
		iv_bean_desc.setOnClickListener(this);
		layout_bean_desc = (LinearLayout) this
				.findViewById(R.id.layout_bean_desc);
		iv_close_bean_desc = (ImageView) this
				.findViewById(R.id.iv_close_bean_desc);
		tv_bean_desc = (TextView) this.findViewById(R.id.tv_bean_desc);
		iv_close_bean_desc.setOnClickListener(this);

		// Fills the hidden bean help panel with HTML text, including coloured spans; iv_bean_desc
		// opens the panel and iv_close_bean_desc closes it.
		tv_bean_desc
				.setText(Html
						.fromHtml("1.以上翼豆为预计值，明细记录请在人力资源共享平台中查询。<br/><font color='black'>　人力资源技能共享平台的查询方法:</font><br/>　进入OA首页-依次点击:我的工作-人才市场-人力资源技能共享平台 \"翼豆\" 图标。<br/><br/>2.<font color='black'>岗位积分课程分为2类:</font><br/>　①转型类(带有转型标志)<br/>　②普通类(没有转型标志)<br/>　学习<font color='#2c8fc2'>普通类课程</font>并通过考试，可在获得20翼豆，但不能增加年度上限值。<br/>　学习带有<font color='#2c8fc2'> &quot;转型&quot; 标记的课程</font>并通过考试，可在获得20翼豆的同时，增加20翼豆的年度上限值，年度上限值最高为300翼豆。"));

		// 如果是岗位积分数据列表
		if (isGangWeiJiFen == true) {
			// In score mode the pass-status group takes the place of the course-type group and the
			// score bar is shown; normal mode does the reverse.
			layout_score.setVisibility(View.VISIBLE);
			layout_passstatus.setVisibility(View.VISIBLE);
			layout_filter.setVisibility(View.GONE);
		} else {
			layout_score.setVisibility(View.GONE);
			layout_passstatus.setVisibility(View.GONE);
			layout_filter.setVisibility(View.VISIBLE);
		}

		btn_reset.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		// The adapter starts empty, and rows only arrive when a list task swaps in a new mList.
		mAdapter = new AdapterCourse(new ArrayList<EntityCourseNew>());
		mListView.setAdapter(mAdapter);
		// Both pull-to-refresh and automatic load-more at the end are enabled; after a refresh the
		// list returns to its first item.
		mListView.setCanLoadMore(true);
		mListView.setCanRefresh(true);
		mListView.setAutoLoadMore(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		mListView.setDoRefreshOnUIChanged(false);
		// 下拉刷新
		mListView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "onRefresh");
				// A refresh always asks for page 1 again. The task runs on the thread-pool
				// executor so it is not queued behind the score task, which uses the default
				// serial execute().
				WebserviceMethodFactory.PAGEINDEX_COURSE = 1;// 页号初始化
				asyncLoadCourse = new AsyncLoadCourse();
				asyncLoadCourse.isRefresh = true;
				asyncLoadCourse
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// 上拉加载下一页
		mListView.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// The page number is raised before the task reads it. onRefresh puts it back to 1,
				// and a failed load-more lowers it again.
				WebserviceMethodFactory.PAGEINDEX_COURSE += 1;// 页号加1
				// An AsyncTask instance can run only once, so each load builds a new one.
				asyncLoadCourse = new AsyncLoadCourse();
				asyncLoadCourse.isRefresh = false;
				asyncLoadCourse
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// ListView选项点击监听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Util.LogD(String.valueOf(position));
				try {
					// The adapter index is one less than the list position. A click at position 0
					// gives -1, which throws inside the try and is only logged. The chosen ID is
					// kept in GlobalData.curCourseID for the refresh-current-page broadcast.
					GlobalData.curCourseID = mAdapter.mList.get(position - 1)
							.getCourseID();
					Bundle b = new Bundle();
					b.putString("catalogID", catalogID);
					Util.startActivity(CourseActivityV2.this,
							CourseInfoActivityV3.class, b, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 课程类型(推荐/最新;已通过/未通过)选项卡点击事件
		gv_filter_filter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In normal mode the ID ("0", "1" or "2") is parsed into FILTER_COURSE; in score
				// mode the same grid feeds PASS_COURSE instead. Nothing reloads until confirm is
				// tapped.
				setGvItemBG(gv_filter_filter, position);
				if (isGangWeiJiFen == false) {// 如果不是岗位积分数据列表
					WebserviceMethodFactory.FILTER_COURSE = Integer
							.parseInt(listFilter.get(position).filterID);
				} else {
					WebserviceMethodFactory.PASS_COURSE = listFilter.get(
							position).filterID;
				}
				tv_selected_filter.setText(listFilter.get(position).filterName);
			}
		});

		// 已通过/未通过 选项卡点击事件(只在岗位积分有效)
		gv_filter_passstatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setGvItemBG(gv_filter_passstatus, position);
				// Stores "", "1" or "0" for all, passed or not passed.
				WebserviceMethodFactory.PASS_COURSE = listPassStatus.get(
						position).filterID;
				tv_selected_passstatus
						.setText(listPassStatus.get(position).filterName);
			}
		});

		gv_filter_sort.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setGvItemBG(gv_filter_sort, position);
				// Parses the sort ID of the chosen entry; for example, the third entry sets
				// SORT_COURSE to 4.
				WebserviceMethodFactory.SORT_COURSE = Integer
						.parseInt(listSort.get(position).filterID);
				tv_selected_sort.setText(listSort.get(position).filterName);
			}
		});
		gv_filter_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setGvItemBG(gv_filter_catalog, position);
				// Position 0 carries the parent catalogID, and its label shows catalogName rather
				// than the entry's own name.
				WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = listCatalog
						.get(position).filterID;
				if (position == 0) {
					tv_selected_catalog.setText(catalogName);
				} else {
					tv_selected_catalog
							.setText(listCatalog.get(position).filterName);
				}
			}
		});

		// The option lists must exist before a grid is clicked. The global course list is emptied
		// so the first load starts from nothing, and then a refresh is started through the same
		// call that the confirm button uses.
		initFilter();
		GlobalData.listCourse.clear();
		mListView.pull2RefreshManually();
		if (isGangWeiJiFen == true) {
			new AsyncLoadCourseScore().execute();
		}
	}

	/**
	 * Marks the text of one cell as selected and every other cell as unselected. Child index i is
	 * treated as the adapter position, which holds while the grid's first item is its first child.
	 */
	private void setGvItemBG(GridView gv, int position) {
		for (int i = 0; i < gv.getChildCount(); i++) {
			View view = gv.getChildAt(i);
			view.findViewById(R.id.tv_catalog_name).setSelected(false);
			if (i == position) {
				view.findViewById(R.id.tv_catalog_name).setSelected(true);
			}
		}
	}

	// 初始化筛选条件（课程类型、通过状态、排序、分类）
	private void initFilter() {
		EntityFilter filterAll = new EntityFilter(getResources().getString(
				R.string.course_menu_filter_item_course_all), "0");
		listFilter.add(filterAll);

		EntityFilter filterTJ = new EntityFilter(
				getResources().getString(
						R.string.course_menu_filter_item_course_recommend),
				"1");
		listFilter.add(filterTJ);
		EntityFilter filterZX = new EntityFilter(getResources().getString(
				R.string.course_menu_filter_item_course_new), "2");
		listFilter.add(filterZX);

		// 通过状态(全部,已通过,未通过)
		EntityFilter passStatusAll = new EntityFilter(getResources().getString(
				R.string.course_menu_filter_item_course_all), "");
		EntityFilter passStatusPass = new EntityFilter(getResources().getString(
				R.string.course_menu_filter_item_course_pass), "1");
		EntityFilter passStatusUnPass = new EntityFilter(getResources()
				.getString(R.string.course_menu_filter_item_course_unpass), "0");

		listPassStatus.add(passStatusAll);
		listPassStatus.add(passStatusPass);
		listPassStatus.add(passStatusUnPass);

		// Sort IDs are 1, 3, 4, 5 and 7. Index 3, ID "5", is the default that init, reset and the
		// sort adapter's positionDefault all use.
		EntityFilter filterSortPJZh = new EntityFilter(getResources()
				.getString(R.string.course_menu_sort_item_appraise_best), "1");
		EntityFilter filterSortXXZZD = new EntityFilter(getResources()
				.getString(R.string.course_menu_sort_item_studentcount_max), "3");
		EntityFilter filterSortFBZZ = new EntityFilter(getResources()
				.getString(R.string.course_menu_sort_item_release_asc), "4");
		EntityFilter filterSortFBZW = new EntityFilter(getResources()
				.getString(R.string.course_menu_sort_item_release_desc), "5");

		EntityFilter filterSortZXXX = new EntityFilter(getResources()
				.getString(R.string.course_menu_sort_item_studytime_desc), "7");

		listSort.add(filterSortPJZh);
		listSort.add(filterSortXXZZD);
		listSort.add(filterSortFBZZ);
		listSort.add(filterSortFBZW);
		listSort.add(filterSortZXXX);

		// The "all" entry carries the parent catalogID; after it come the children in
		// GlobalData.listCourseCatalog whose ParentID equals catalogID. An empty global catalog
		// list leaves only the "all" entry.
		EntityFilter filterCatalogAll = new EntityFilter("全部", catalogID);

		listCatalog.add(filterCatalogAll);
		for (int i = 0; i < GlobalData.listCourseCatalog.size(); i++) {
			if (GlobalData.listCourseCatalog.get(i).ParentID.equals(catalogID)) {
				EntityFilter filterCatalog = new EntityFilter(
						GlobalData.listCourseCatalog.get(i).CatalogName,
						GlobalData.listCourseCatalog.get(i).CatalogID);
				listCatalog.add(filterCatalog);
			}
		}

		adapterFilter = new AdapterCourseCatalogTop(listFilter);

		// The sort grid highlights position 3 by default; the other grids highlight position 0.
		adapterSort = new AdapterCourseCatalogTop(listSort, 3);

		adapterCatalog = new AdapterCourseCatalogTop(listCatalog);

		adapterPassStatus = new AdapterCourseCatalogTop(listPassStatus);

		gv_filter_filter.setAdapter(adapterFilter);
		gv_filter_sort.setAdapter(adapterSort);
		gv_filter_catalog.setAdapter(adapterCatalog);
		gv_filter_passstatus.setAdapter(adapterPassStatus);

		// The grid height is fixed to fit every row at three items per row: rows = ceil(size / 3),
		// height = rows × 35dp + (rows − 1) × 5dp. Five sort entries give 2 rows and 75dp, and a
		// single catalog entry gives 35dp.
		ViewGroup.LayoutParams params = gv_filter_sort.getLayoutParams();
		int rowCount = (int) Math.ceil(listSort.size() / (3 * 1.0));
		params.height = Util.dip2px(this, 35) * rowCount
				+ (rowCount - 1) * Util.dip2px(this, 5);
		gv_filter_sort.setLayoutParams(params);

		ViewGroup.LayoutParams params2 = gv_filter_catalog.getLayoutParams();
		int rowCount2 = (int) Math.ceil(listCatalog.size() / (3 * 1.0));
		params2.height = Util.dip2px(this, 35) * rowCount2
				+ (rowCount2 - 1) * Util.dip2px(this, 5);
		gv_filter_catalog.setLayoutParams(params2);

		// The starting labels match the default selections: all, all, the fourth sort entry and
		// the parent catalog title.
		tv_selected_passstatus.setText(listPassStatus.get(0).filterName);
		tv_selected_filter.setText(listFilter.get(0).filterName);
		tv_selected_sort.setText(listSort.get(3).filterName);
		tv_selected_catalog.setText(catalogName);

	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Pairs a display name with the ID sent to the service. IDs for type and sort are parsed as
	 * ints, while catalog and pass-status IDs are sent as strings.
	 */
	public class EntityFilter {
		public String filterName = "";
		public String filterID = "";

		public EntityFilter(String name, String id) {
			this.filterName = name;
			this.filterID = id;
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_bean_desc:// 点击显示翼豆含义说明窗口
			layout_bean_desc.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_close_bean_desc:// 点击关闭翼豆含义说明窗口
			layout_bean_desc.setVisibility(View.GONE);
			break;
		case R.id.btn_reset:
			// Restores the same query as the plain branch of init (type 0, sort 5), plus the
			// parent catalog and all pass states, and resets every highlight and label. It does
			// not reload; only confirm does.
			WebserviceMethodFactory.FILTER_COURSE = 0;
			WebserviceMethodFactory.SORT_COURSE = 5;
			WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = catalogID;
			WebserviceMethodFactory.PASS_COURSE = "";
			setGvItemBG(gv_filter_filter, 0);
			setGvItemBG(gv_filter_sort, 3);
			setGvItemBG(gv_filter_catalog, 0);
			setGvItemBG(gv_filter_passstatus, 0);
			tv_selected_filter.setText(listFilter.get(0).filterName);
			tv_selected_sort.setText(listSort.get(3).filterName);
			tv_selected_catalog.setText(catalogName);
			tv_selected_passstatus.setText(listPassStatus.get(0).filterName);
			break;
		case R.id.btn_confirm:
			// Closes the panel and starts a refresh, which resets the page to 1 and sends the
			// query fields as they stand now.
			layout_filter_condition.setVisibility(View.GONE);
			btn_widget_filter.setBackgroundResource(R.drawable.selector_btn_back);
			mListView.pull2RefreshManually();
			break;
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			Bundle b = new Bundle();
			b.putString("keyword", "");
			b.putString("searchtype", "1");// 搜索课程
			Util.startActivity(this, SearchActivityV2.class, b, false);
			break;
		case R.id.btn_widget_filter:
			// Toggles the filter panel, and the button background shows whether the panel is open.
			if (layout_filter_condition.getVisibility() == View.VISIBLE) {
				layout_filter_condition.setVisibility(View.GONE);
				btn_widget_filter.setBackgroundResource(R.drawable.selector_btn_back);
			} else {
				layout_filter_condition.setVisibility(View.VISIBLE);
				btn_widget_filter.setBackgroundResource(R.drawable.btn_back_pressed);
			}
			break;
		case R.id.btn_widget_download:
			Util.startActivity(this, DownloadInfoActivity.class, false);
			break;
		}
	}

	/**
	 * Caches the views of one course row so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private ImageView img_course_item;
		private RatingBar ratingbar_course_item;
		private TextView txt_course_item_title;
		private TextView txt_course_item_people;
		private TextView txt_course_item_time;
		private TextView txt_course_item_schedule;
		private TextView txt_course_item_latest;
		private TextView txt_course_item_recommend;
		private TextView iv_zx;
		private TextView txt_course_item_top; // 置顶课程标记
		private ImageView iv_complete;// 完成图标
	}

	/**
	 * Shows course rows. mList is replaced wholesale by a clone after each load, and
	 * notifyDataSetChanged is then called by the task.
	 */
	private class AdapterCourse extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<EntityCourseNew> mList;

		public AdapterCourse(ArrayList<EntityCourseNew> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The placeholder drawable is loaded on the first getView and reused for every row after
		 * that.
		 */
		public Drawable drawableDefault = null;
		public boolean SCROLL_STATE_FLING = false;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (this.getCount() == 0) {
				return null;
			}

			if (drawableDefault == null) {
				drawableDefault = getResources().getDrawable(
						R.drawable.img_course_default);
			}

			View view = null;
			try {
				if (mInflater == null) {
					// The inflater is built from Constant.mContext, which init sets to this
					// activity.
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_course, null);
					holder = new ViewHolder();
					holder.iv_zx = (TextView) convertView
							.findViewById(R.id.iv_zx); // 是否是转型课程
					holder.img_course_item = (ImageView) convertView
							.findViewById(R.id.img_course_item);
					holder.ratingbar_course_item = (RatingBar) convertView
							.findViewById(R.id.ratingbar_course_item);
					holder.txt_course_item_people = (TextView) convertView
							.findViewById(R.id.txt_course_item_people);
					holder.txt_course_item_time = (TextView) convertView
							.findViewById(R.id.txt_course_item_time);
					holder.txt_course_item_title = (TextView) convertView
							.findViewById(R.id.txt_course_item_title);
					holder.txt_course_item_schedule = (TextView) convertView
							.findViewById(R.id.txt_course_item_schedule);
					holder.txt_course_item_latest = (TextView) convertView
							.findViewById(R.id.txt_course_item_latest);
					holder.txt_course_item_recommend = (TextView) convertView
							.findViewById(R.id.txt_course_item_recommend);
					holder.iv_complete = (ImageView) convertView
							.findViewById(R.id.iv_complete);

					holder.txt_course_item_top = (TextView) convertView
							.findViewById(R.id.txt_course_item_top);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The transformation badge, the top marker and the passed icon appear only in
				// score mode. The badge needs the content text to equal one fixed string, the top
				// marker needs isIsTop() == 1, and the icon needs isIsPass().
				if (isGangWeiJiFen == true
						&& this.mList.get(position).getContent()
								.equals("转型课程")) {
					holder.iv_zx.setVisibility(View.VISIBLE);
				} else {
					holder.iv_zx.setVisibility(View.GONE);
				}
				if (this.mList.get(position).isIsTop() == 1
						&& isGangWeiJiFen == true) {
					holder.txt_course_item_top.setVisibility(View.VISIBLE);
				} else {
					holder.txt_course_item_top.setVisibility(View.GONE);
				}

				if (this.mList.get(position).isIsPass() == true
						&& isGangWeiJiFen == true) {
					holder.iv_complete.setVisibility(View.VISIBLE);
				} else {
					holder.iv_complete.setVisibility(View.GONE);
				}

				// 最新

				if (this.mList.get(position).getIsLastest() == 0) {
					holder.txt_course_item_latest.setVisibility(View.GONE);
				} else {
					holder.txt_course_item_latest.setVisibility(View.VISIBLE);
				}

				if (this.mList.get(position).getIsRecommend() == 0) {
					holder.txt_course_item_recommend.setVisibility(View.GONE);
				} else {
					holder.txt_course_item_recommend.setVisibility(View.VISIBLE);
				}

				// 赋值
				holder.ratingbar_course_item.setProgress((int) this.mList.get(
						position).getCommentAvgScore());

				holder.txt_course_item_title.setText(this.mList.get(position)
						.getCourseName());
				holder.txt_course_item_people.setText(this.mList.get(position)
						.getStudyCount() + "人学过");
				holder.txt_course_item_schedule.setText(this.mList.get(position)
						.getProgress() + "%已学习");
				holder.txt_course_item_time.setText(this.mList.get(position)
						.getCatalogName());

				// 加载图片
				final String imageUrl = this.mList.get(position)
						.getCoursePicture();
				// The URL tag ties the image view to this row. The callback looks the view up by
				// tag inside mListView, so a row recycled for another URL is not given a stale
				// bitmap. The placeholder shows until a bitmap arrives.
				holder.img_course_item.setTag(imageUrl);
				holder.img_course_item.setImageDrawable(drawableDefault);
				// A URL with no file name skips loading and keeps the placeholder. A cached bitmap
				// returned at once is set straight away, without waiting for the callback.
				if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
					Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) mListView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null
											&& bitmap != null) {
										imageViewByTag
												.setImageBitmap(bitmap);
									}
								}
							});
					if (cachedImage != null) {
						holder.img_course_item.setImageBitmap(cachedImage);
					}
				}

				// If anything above throws, view stays null and null is returned for this
				// position.
				view = convertView;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	/**
	 * Binds the option grids. Each time a cell is bound, its highlight follows positionDefault and
	 * not the last click made through setGvItemBG.
	 */
	private class AdapterCourseCatalogTop extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<EntityFilter> mList;
		private int positionDefault = 0;

		public AdapterCourseCatalogTop(ArrayList<EntityFilter> list) {
			this.mList = list;
		}

		public AdapterCourseCatalogTop(ArrayList<EntityFilter> list,
				int positionDefault) {
			this.mList = list;
			this.positionDefault = positionDefault;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (this.getCount() == 0) {
				return null;
			}

			View view = null;
			try {
				if (mInflater == null) {
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolderTop holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_tv_catalog,
							null);
					holder = new ViewHolderTop();
					holder.tv_catalog_name = (TextView) convertView
							.findViewById(R.id.tv_catalog_name);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderTop) convertView.getTag();
				}
				holder.tv_catalog_name.setText(mList.get(position).filterName);
				// The cell's tag holds the option's ID string.
				holder.tv_catalog_name.setTag(mList.get(position).filterID);

				if (position == positionDefault) {
					holder.tv_catalog_name.setSelected(true);
				} else {
					holder.tv_catalog_name.setSelected(false);
				}
				view = convertView;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	private static class ViewHolderTop {
		private TextView tv_catalog_name;
	}

	// 获取课程列表
	class AsyncLoadCourse extends AsyncTask<Void, Void, String> {
		boolean isRefresh = false;
		int preLoadDataCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				if (this.isRefresh) {
					// Scrolls a refresh to the top, and makes the list visible with the no-result
					// view hidden before the call runs.
					mListView.setSelection(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mListView.setVisibility(View.VISIBLE);
			layout_no_result.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The row count is taken before the call so that onPostExecute can tell whether a
			// load-more added anything.
			preLoadDataCount = GlobalData.listCourse.size();
			return ManagerCourse.GetCourseList(CourseActivityV2.this,
					WebserviceMethodFactory.FILTER_COURSE,
					WebserviceMethodFactory.SORT_COURSE,
					WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID, isRefresh,
					"", WebserviceMethodFactory.TAGNAME_COURSE,
					WebserviceMethodFactory.PASS_COURSE,
					relationCourseList/* 不为空时value是岗位积分的缓存key */,
					isGangWeiJiFen);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (this.isRefresh) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadMoreComplete();
				}

				// Any result other than "success" keeps the old rows and shows a toast; a failed
				// load-more gives back its page number, so the next one asks for the same page. A
				// null result throws, and the exception is caught.
				if (result.equals("success")) {
					// The adapter gets its own ArrayList. The clone is shallow, so the course
					// objects are shared with GlobalData.listCourse.
					mAdapter.mList = (ArrayList<EntityCourseNew>) GlobalData.listCourse
							.clone();

					if (isRefresh) {
						// After a refresh the index is 1, so fewer rows than one full page turns
						// load-more off. If PAGESIZE_COURSE were 20, then 13 rows would stop it
						// and 20 rows would keep it on.
						if (mAdapter.getCount() < WebserviceMethodFactory.PAGESIZE_COURSE
								* WebserviceMethodFactory.PAGEINDEX_COURSE) {
							mListView.setCanLoadMore(false);
						} else {
							mListView.setCanLoadMore(true);
						}
					} else {
						// A load-more that leaves the global count unchanged means there are no
						// further pages, so load-more is turned off.
						if (preLoadDataCount == GlobalData.listCourse.size()) {
							mListView.setCanLoadMore(false);
						} else {
							mListView.setCanLoadMore(true);
						}
					}
					mListView.changeEndViewByState();
					mAdapter.notifyDataSetChanged();
					// An empty result hides the list and shows the no-result view instead.
					if (mAdapter.getCount() > 0) {
						if (mListView.getVisibility() == View.GONE) {
							mListView.setVisibility(View.VISIBLE);
						}
						layout_no_result.setVisibility(View.GONE);
					} else {
						mListView.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					}
				} else {
					if (!isRefresh) {
						WebserviceMethodFactory.PAGEINDEX_COURSE -= 1;
					}
					Util.createToast(Constant.mContext,
							R.string.msg_load_failed,
							3000).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the catalog tree only when GlobalData.listCourseCatalog is empty, treats a cached
	 * list as success, and then rebuilds the option lists.
	 */
	class AsyncLoadCourseCatalog extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return (GlobalData.listCourseCatalog.size() == 0 ? ManagerCourse
					.GetCourseCatlog(CourseActivityV2.this, 0, true) : "success");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				initFilter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads the page that holds the course opened last, and leaves the page index and load-more
	 * state as they are.
	 */
	class AsyncLoadCourseRefreshCurrentPage extends AsyncTask<Void, Void, String> {
		boolean isRefresh = false;
		int preLoadDataCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Finds the page from the row's index at 20 rows per page, a fixed value rather than
			// PAGESIZE_COURSE: index 45 gives floor(2.25) + 1 = 3. If the course is not found,
			// page 1 is used.
			int pageIndex = 1;
			for (int i = 0; i < GlobalData.listCourse.size(); i++) {
				if (GlobalData.curCourseID.equals(GlobalData.listCourse.get(i)
						.getCourseID())) {
					pageIndex = (int) Math.floor(i / 20.0) + 1;
					break;
				}
			}

			return ManagerCourse
					.GetCourseListRefreshCurrentPage(CourseActivityV2.this,
							WebserviceMethodFactory.FILTER_COURSE,
							WebserviceMethodFactory.SORT_COURSE,
							WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID,
							isRefresh, "",
							WebserviceMethodFactory.TAGNAME_COURSE,
							WebserviceMethodFactory.PASS_COURSE,
							relationCourseList, isGangWeiJiFen, pageIndex);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The result string is not checked; the adapter takes a fresh clone of the global
				// list and redraws either way.
				mAdapter.mList = (ArrayList<EntityCourseNew>) GlobalData.listCourse
						.clone();
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 获取用户积分信息
	class AsyncLoadCourseScore extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerCourse.GetPositionCourseScoreForDXXY(CourseActivityV2.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Both texts read GlobalData.courseScore, which the call in doInBackground is
				// expected to fill. The returned string is not checked.
				txt_score_huode
						.setText(Html.fromHtml("<font color='#ffd855'>"
								+ ConvertUtil.ParseDoubleRound2(
										GlobalData.courseScore.ObtainScore, "0")
								+ " </font>翼豆"));
				// The yearly-limit value is formatted the same way as the earned value, with the
				// number in a coloured font span.
				txt_score_shangxian.setText(Html
						.fromHtml("年度上限<font color='#ffd855'> "
								+ ConvertUtil.ParseDoubleRound2(
										GlobalData.courseScore.YearMaxScore, "0")
								+ " </font>翼豆"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
