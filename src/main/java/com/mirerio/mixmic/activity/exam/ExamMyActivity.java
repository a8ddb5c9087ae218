/*
 * Shows a paged, pull-to-refresh list of exam results, with a filter panel for pass status and
 * catalog, and opens an exam's detail screen on tap. Filter and paging choices are written into
 * static fields of WebserviceMethodFactory, and AsyncLoadExamComplete then calls
 * ManagerExam.GetExamListMy on a pool thread. On success it copies GlobalData.listExamComplete
 * into the list adapter. After each successful load the catalog choices are extended from the
 * loaded exams, and initFilter rebuilds both filter grids from listPassStatus, listCatalog and the
 * two saved indices. A refresh restarts at page 1 and load-more steps the page forward; a
 * "refresh_exam" broadcast or the confirm button starts a refresh, so grid taps alone never reload
 * the list.
 */
package com.mirerio.mixmic.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerExam;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class ExamMyActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SingleLayoutActivity";

	private ImageView btn_widget_filter;// 过滤按钮
	private ImageView btn_widget_search;

	private LinearLayout layout_sort;// 排序布局
	private LinearLayout layout_catalog;// 目录筛选分类
	private LinearLayout layout_passstatus;// 进度筛选分类
	private LinearLayout layout_filter;

	private LinearLayout layout_widget_back;

	private TextView txt_widget_btn_back;

	private ImageView img_back;

	private LinearLayout layout_no_result;// 加载失败w/暂无数据（仅显示用）

	// 过滤分类筛选
	private RelativeLayout layout_filter_condition;// 筛选层布局
	private GridView gv_filter_catalog;// 筛选：公共分类列表
	private GridView gv_filter_passstatus;// 筛选：通过状态列表
	private Button btn_reset;// 重置
	private Button btn_confirm;// 确定

	private TextView tv_selected_catalog;// 显示已选条件
	private TextView tv_selected_passstatus;// 显示已选条件

	private AdapterCourseCatalogTop adapterCatalog;
	private AdapterCourseCatalogTop adapterPassstatus;
	/**
	 * Pass-status choices, rebuilt on every initFilter call with IDs "-1", "1" and "0" in that
	 * order, so index 0 is always the unfiltered entry.
	 */
	private ArrayList<EntityFilter> listPassStatus = new ArrayList<ExamMyActivity.EntityFilter>();
	/**
	 * Catalog choices: entries are only ever added, from loaded exams and the "全部" entry at index
	 * 0, and never removed, so catalogs from earlier loads stay in the grid.
	 */
	private ArrayList<EntityFilter> listCatalog = new ArrayList<ExamMyActivity.EntityFilter>();
	private boolean isGangWeiJiFen = false;
	/**
	 * Grid positions that initFilter restores when it recreates the adapters; initFilter indexes
	 * both lists with them, so they must stay within listPassStatus and listCatalog.
	 */
	int indexPassstatusSelect = 0;// 记录被选中的index
	int indexCatalogSelect = 0;

	private PullRefreshListView listViewComplete;
	private AdapterExamComplete adapterComplete;
	private AsyncLoadExamComplete asyncLoadExamComplete;
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;

	private String catalogID;// 目录id
	private String catalogName;// 目录名称

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_my);
		init();
		
		FontUtil.SET_TYPEFACE(this, this.txt_widget_btn_back);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init; the receiver field is assigned by its initializer
		// before onCreate runs, so it is non-null at both calls.
		unregisterReceiver(receiver);
	}

	/**
	 * 接收刷新考试列表的广播
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "refresh_exam" is registered in init, so every delivered intent matches; the
			// refresh reloads page 1 with whatever filter values the static fields hold.
			if (intent.getAction().equals("refresh_exam")) {
				listViewComplete.pull2RefreshManually();
			}
		}
	};

	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_exam");
		registerReceiver(receiver, filter);

		// Resets shared query state before the first load at the end of init, so values left by an
		// earlier screen don't carry over: -1 means all pass statuses and UUID_EMPTY means all
		// catalogs.
		WebserviceMethodFactory.PASSSTATUS_EXAM = -1;// 默认不过滤
		WebserviceMethodFactory.SORT_EXAM = 2;
		WebserviceMethodFactory.EXAM_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;

		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);

		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("\u6211\u7684\u8003\u8bd5");
		
		img_back = (ImageView) findViewById(R.id.img_back); 

		layout_widget_back.setOnClickListener(this);

		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setOnClickListener(this);
		btn_widget_search.setVisibility(View.GONE);

		listViewComplete = (PullRefreshListView) findViewById(R.id.list_exam_complete);
		adapterComplete = new AdapterExamComplete(new ArrayList<EntityExam>());
		listViewComplete.setAdapter(adapterComplete);
		// 设置支持上下拉
		listViewComplete.setCanLoadMore(true);
		listViewComplete.setCanRefresh(true);
		listViewComplete.setAutoLoadMore(true);
		// 刷新后回到第一条
		listViewComplete.setMoveToFirstItemAfterRefresh(true);
		// 初始化更新listview不执行刷新方法
		listViewComplete.setDoRefreshOnUIChanged(false);

		layout_passstatus = (LinearLayout) findViewById(R.id.layout_passstatus);
		layout_passstatus.setVisibility(View.VISIBLE);
		layout_filter = (LinearLayout) findViewById(R.id.layout_filter);
		layout_filter.setVisibility(View.GONE);
		layout_sort = (LinearLayout) findViewById(R.id.layout_sort);
		layout_sort.setVisibility(View.GONE);

		btn_widget_filter = (ImageView) findViewById(R.id.btn_widget_filter);
		btn_widget_filter.setVisibility(View.VISIBLE);
		layout_filter_condition = (RelativeLayout) findViewById(R.id.layout_filter_condition);
		tv_selected_catalog = (TextView) findViewById(R.id.tv_selected_catalog);
		tv_selected_passstatus = (TextView) findViewById(R.id.tv_selected_passstatus);

		gv_filter_catalog = (GridView) findViewById(R.id.gv_filter_catalog);
		gv_filter_passstatus = (GridView) findViewById(R.id.gv_filter_passstatus);

		btn_reset = (Button) findViewById(R.id.btn_reset);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);

		btn_widget_filter.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		gv_filter_passstatus
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only records the choice: PASSSTATUS_EXAM gets the entry's ID parsed as
						// an int, falling back to 0, and the list reloads on confirm. Tapping
						// position 1 stores "1" parsed as 1.
						indexPassstatusSelect = position;
						setGvItemBG(gv_filter_passstatus, position);
						WebserviceMethodFactory.PASSSTATUS_EXAM = ConvertUtil
								.GetInt32(listPassStatus.get(position).filterID,0);
						tv_selected_passstatus.setText(listPassStatus
								.get(position).filterName);
					}
				});

		gv_filter_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				indexCatalogSelect = position;
				setGvItemBG(gv_filter_catalog, position);
				// Catalog IDs are stored as strings unchanged; choosing the "全部" entry puts
				// UUID_EMPTY back, which is the same value reset uses.
				WebserviceMethodFactory.EXAM_MENU_CUR_TYPE_ID = listCatalog
						.get(position).filterID;
				tv_selected_catalog.setText(listCatalog.get(position).filterName);
			}
		});

		listViewComplete
				.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						Log.e(TAG, "onRefresh");
						WebserviceMethodFactory.PAGEINDEX_EXAM_COMPLETE = 1;
						asyncLoadExamComplete = new AsyncLoadExamComplete();
						// isRefresh must be set before executeOnExecutor, because doInBackground
						// passes it to the request and onPostExecute branches on it.
						asyncLoadExamComplete.isRefresh = true;
						asyncLoadExamComplete
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});

		listViewComplete.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// Incremented before the task starts so the task fetches the next page; a refresh
				// sets it back to 1 and a failed load-more steps it back.
				WebserviceMethodFactory.PAGEINDEX_EXAM_COMPLETE++;
				asyncLoadExamComplete = new AsyncLoadExamComplete();
				asyncLoadExamComplete.isRefresh = false;
				asyncLoadExamComplete
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		listViewComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The list is indexed at position - 1, so the first row of the list view maps
					// to no exam; get(-1) throws and the catch absorbs it, as it does for any
					// other failure here.
					GlobalData.curExamID =adapterComplete.mList.get(position - 1).getTestingID();
					Util.startActivity(ExamMyActivity.this, ExamDetailActivityV2.class,
							false);
				} catch (Exception e) {
				}
			}
		});
		// The initial load runs last, after every listener and the static query fields are set.
		listViewComplete.pull2RefreshManually();
	}

	@Override
	public void onClick(View v) {
		// Any click hides the failed/empty placeholder, including clicks that don't reload.
		layout_no_result.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			Bundle b = new Bundle();
			b.putString("keyword", "");
			b.putString("searchtype", "2");
			Util.startActivity(ExamMyActivity.this, SearchActivityV2.class, b,
					false);
			break;
		case R.id.btn_widget_filter:
			// Toggles the filter panel; the button background tracks whether the panel is open,
			// and confirm closes it the same way.
			if (layout_filter_condition.getVisibility() == View.VISIBLE) {
				layout_filter_condition.setVisibility(View.GONE);
				btn_widget_filter
						.setBackgroundResource(R.drawable.selector_btn_back);
			} else {
				layout_filter_condition.setVisibility(View.VISIBLE);
				btn_widget_filter
						.setBackgroundResource(R.drawable.btn_back_pressed);
			}
			break;
		// Back to all statuses and catalogs; initFilter redraws both grids and texts from index 0.
		case R.id.btn_reset:
			WebserviceMethodFactory.PASSSTATUS_EXAM = -1;
			WebserviceMethodFactory.EXAM_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;
			indexPassstatusSelect = 0;
			indexCatalogSelect = 0;
			// Only redraws the grids and selection texts; the list keeps the old results until
			// confirm starts a refresh.
			initFilter();
			break;
		case R.id.btn_confirm:
			layout_filter_condition.setVisibility(View.GONE);
			btn_widget_filter
					.setBackgroundResource(R.drawable.selector_btn_back);
			// Applies whatever the grid taps wrote into the static filter fields by refreshing
			// from page 1, with the panel already closed.
			listViewComplete.pull2RefreshManually();
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds both filter grids; it is called after each successful load and on reset. Recreating
	 * the adapters with the saved indices keeps the highlighted choice across rebuilds, and the
	 * pass-status list is refilled from resources each time.
	 */
	private void initFilter() {
		listPassStatus.clear();
		EntityFilter passStatusAll = new EntityFilter(getResources().getString(
				R.string.course_menu_filter_item_exam_all), "-1");
		EntityFilter passStatusPass = new EntityFilter(getResources()
				.getString(R.string.course_menu_filter_item_course_pass), "1");
		EntityFilter passStatusUnPass = new EntityFilter(getResources()
				.getString(R.string.course_menu_filter_item_course_unpass), "0");
		listPassStatus.add(passStatusAll);
		listPassStatus.add(passStatusPass);
		listPassStatus.add(passStatusUnPass);

		// 判断是否已经存在全部的类目
		boolean isExist = false;
		for (int i = 0; i < listCatalog.size(); i++) {
			// Checked on every call because listCatalog persists across loads; the entry is
			// matched by its name, and inserting it at index 0 makes indexCatalogSelect 0 mean all
			// catalogs.
			if (listCatalog.get(i).filterName.equals("全部")) {
				isExist = true;
				break;
			}
		}

		// 如果不存在则插入这个全部模块
		if (!isExist) {
			EntityFilter filterCatalogAll = new EntityFilter("全部",WebserviceMethodFactory.UUID_EMPTY);
			listCatalog.add(0, filterCatalogAll);
		}

		adapterPassstatus = new AdapterCourseCatalogTop(listPassStatus,indexPassstatusSelect);
		adapterCatalog = new AdapterCourseCatalogTop(listCatalog,indexCatalogSelect);

		gv_filter_passstatus.setAdapter(adapterPassstatus);
		gv_filter_catalog.setAdapter(adapterCatalog);

		// 每行3项，行高35dp，行间距5dp
		ViewGroup.LayoutParams params = gv_filter_catalog.getLayoutParams();
		// The catalog grid is sized to show every row without scrolling. With 7 catalogs: ceil(7 /
		// 3.0) = 3 rows, so the height is 3 × 35dp + 2 × 5dp = 115dp, in pixels. The "全部" entry
		// guarantees at least one row, so rowCount - 1 is never negative.
		int rowCount = (int) Math.ceil(listCatalog.size() / 3.0);
		params.height = Util.dip2px(this, 35) * rowCount
				+ (rowCount - 1) * Util.dip2px(this, 5);
		gv_filter_catalog.setLayoutParams(params);

		// Both indices must point inside their lists here; after reset both are 0, which always
		// exists.
		this.tv_selected_passstatus
				.setText(listPassStatus.get(indexPassstatusSelect).filterName);
		this.tv_selected_catalog
				.setText(listCatalog.get(indexCatalogSelect).filterName);
	}

	/**
	 * Clears the selected state of every child and then sets it on the child at the given index.
	 * Children are counted in the grid's own order, and each is assumed to contain
	 * tv_catalog_name.
	 */
	private void setGvItemBG(GridView gv, int position) {
		for (int i = 0; i < gv.getChildCount(); i++) {
			View view = gv.getChildAt(i);
			view.findViewById(R.id.tv_catalog_name).setSelected(false);
			if (i == position)
				view.findViewById(R.id.tv_catalog_name).setSelected(true);
		}
	}

	/**
	 * One grid choice: filterName is shown and echoed in the selection text, and filterID is what
	 * a tap writes to the static query field, as a string for catalogs and parsed to an int for
	 * pass status.
	 */
	public class EntityFilter {
		public String filterName = "";
		public String filterID = "";

		public EntityFilter(String name, String id) {
			filterName = name;
			filterID = id;
		}
	}
	
	private class AdapterCourseCatalogTop extends BaseAdapter {
		private ArrayList<EntityFilter> mList;
		private LayoutInflater mInflater;
		/**
		 * Highlighted position on every bind; it is fixed when initFilter creates the adapter from
		 * the saved index, and later taps change the highlight through setGvItemBG instead.
		 */
		private int positionDefault = 0;// 默认选中第一个

		public AdapterCourseCatalogTop(ArrayList<EntityFilter> list) {
			this.mList = list;
		}

		public AdapterCourseCatalogTop(ArrayList<EntityFilter> list, int index) {
			this.mList = list;
			positionDefault = index;// 传入最后的选项位置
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
			View view = null;
			try {
				// An empty list yields a null view; any exception during binding is printed and
				// also yields null.
				if (getCount() == 0) {
					return view;
				}
				ViewHolderTop holder;
				if (mInflater == null) {
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_tv_catalog,
							null);
					holder = new ViewHolderTop();
					holder.tv_catalog_name = (TextView) convertView.findViewById(R.id.tv_catalog_name);
					convertView.setTag(holder);
				} else
					holder = (ViewHolderTop) convertView.getTag();

				holder.tv_catalog_name.setText(mList.get(position).filterName);
				// The ID is also kept as the text view's tag, but the tap handlers in this
				// activity read the lists by position.
				holder.tv_catalog_name.setTag(mList.get(position).filterID);

				if (position == positionDefault) {// 设置第几个默认被选中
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

	// 考试-- 已完成考试的Adapter
	class AdapterExamComplete extends BaseAdapter {
		/**
		 * Left package-visible because onPostExecute swaps in a fresh cloned list and the row
		 * click handler reads it directly.
		 */
		ArrayList<EntityExam> mList;
		private LayoutInflater mInflater;

		public AdapterExamComplete(ArrayList<EntityExam> list) {
			mList = list;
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
			View view = null;
			if (getCount() == 0) {
				return view;
			}
			if (mInflater == null) {
				mInflater = LayoutInflater.from(Constant.mContext);
			}
			ViewHolderComplete holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_exam_complete,null);
				holder = new ViewHolderComplete();
				holder.txt_exam_examscore = (TextView) convertView.findViewById(R.id.txt_exam_examscore);
				holder.txt_exam_no = (TextView) convertView.findViewById(R.id.txt_exam_no);
				holder.txt_exam_name = (TextView) convertView.findViewById(R.id.txt_exam_name);
				holder.txt_exam_passstatus = (TextView) convertView.findViewById(R.id.txt_exam_passstatus);
				holder.txt_exam_submitdate = (TextView) convertView.findViewById(R.id.txt_exam_submitdate);
				holder.txt_exam_reexamineeimes = (TextView) convertView.findViewById(R.id.txt_exam_reexamineeimes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderComplete) convertView.getTag();
			}
			// 绑定数据
			holder.txt_exam_no.setText(mList.get(position).getExamNo());
			holder.txt_exam_name.setText(mList.get(position).getTestingName());
			holder.txt_exam_examscore.setText(mList.get(position).getExamScore()+ "");
			// A submit date that contains the marker checked here, or that is blank, is shown as
			// "--" in the formatted line instead of the raw value.
			if (mList.get(position).getSubmitDate().contains("1900")|| mList.get(position).getSubmitDate().trim().equals("")) {
				holder.txt_exam_submitdate.setText(String.format(getString(R.string.item_exam_complete_submitdate), "--"));
			} else {
				holder.txt_exam_submitdate.setText(String.format(getString(R.string.item_exam_complete_submitdate),mList.get(position).getSubmitDate()));
			}
			holder.txt_exam_reexamineeimes.setText(String.format(getString(R.string.item_exam_complete_reexamineeimes),mList.get(position).getReExamineTimes()));

			// 判断是否通过
			holder.txt_exam_passstatus.setVisibility(View.VISIBLE);
			// Only passStatus 0 counts as not passed; any other value shows the pass text and
			// color. With status 0 and score -1 the score reads "--" and the status line is
			// hidden; colors are set in every branch, so recycled rows never keep a stale color.
			if (mList.get(position).getPassStatus() == 0) {
				if (mList.get(position).getExamScore() == -1) {// 没有成绩的用“--”表示，既不显示0分，也不显示“不及格”
					holder.txt_exam_examscore.setText("--");
					holder.txt_exam_examscore.setTextColor(getResources().getColor(R.color.exam_score_unpass));
					holder.txt_exam_passstatus.setVisibility(View.GONE);
				} else {
					holder.txt_exam_passstatus.setText(R.string.item_exam_complete_status_unpass);
					holder.txt_exam_passstatus.setTextColor(getResources().getColor(R.color.exam_score_unpass));
					holder.txt_exam_examscore.setTextColor(getResources().getColor(R.color.exam_score_unpass));
				}
			} else {
				holder.txt_exam_passstatus.setText(R.string.item_exam_complete_status_pass);
				holder.txt_exam_passstatus.setTextColor(getResources().getColor(R.color.exam_score_pass));
				holder.txt_exam_examscore.setTextColor(getResources().getColor(R.color.exam_score_pass));
			}
			view = convertView;
			return view;
		}
	}

	private static class ViewHolderComplete {
		private TextView txt_exam_no;
		private TextView txt_exam_name;
		private TextView txt_exam_examscore;
		private TextView txt_exam_passstatus;
		private TextView txt_exam_submitdate;
		private TextView txt_exam_reexamineeimes;// 补考次数
	}

	// 考试异步加载数据
	class AsyncLoadExamComplete extends AsyncTask<Void, Void, String> {
		/**
		 * True for pull-to-refresh and confirm, false for load-more; it selects the indicator to
		 * stop, how to judge whether more pages exist, and how a failure is handled.
		 */
		boolean isRefresh = false;
		/**
		 * Size of GlobalData.listExamComplete sampled on the pool thread just before the request;
		 * load-more compares it with the size afterwards.
		 */
		int preLoadDataCount = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (isRefresh) {
					// On refresh, jumps to the top before new data arrives; the list is shown and
					// the placeholder hidden until the result decides otherwise.
					listViewComplete.setSelection(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			listViewComplete.setVisibility(View.VISIBLE);
			layout_no_result.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// 加载前的数据条数
			this.preLoadDataCount = GlobalData.listExamComplete.size();
			// Returns a status string; onPostExecute treats only "success" as success.
			return ManagerExam.GetExamListMy(Constant.mContext, isRefresh);
		}

		@Override
		protected void onPostExecute(String result) {
			try {// 无论成功还是失败都先停止刷新
				if (isRefresh) {
					// Stops the matching indicator first so it ends even when the request failed
					// or the later handling throws.
					listViewComplete.onRefreshComplete();
				} else {
					listViewComplete.onLoadMoreComplete();
				}
				if (result.equals("success")) {
					// ArrayList.clone makes a shallow copy, so later changes to the global list's
					// membership don't reach the adapter until the next successful load.
					adapterComplete.mList = (ArrayList<EntityExam>) GlobalData.listExamComplete.clone();
					// 如果是刷新就直接判断条数是否能加载。
					if (isRefresh) {
						// A refresh has just loaded page 1, so fewer rows than one page means no
						// more pages. With a page size of 10, 7 rows gives 7 < 10 × 1 and
						// load-more is turned off.
						if (adapterComplete.getCount() < WebserviceMethodFactory.PAGESIZE_EXAM_COMPLETE* WebserviceMethodFactory.PAGEINDEX_EXAM_COMPLETE) {
							listViewComplete.setCanLoadMore(false);
						} else {
							listViewComplete.setCanLoadMore(true);
						}
					} else {// 如果是加载更多就判断上一次list的real值和这一次是否相同来表示是否为完全加载了全部的数据。
						// An unchanged size means the last page added nothing. Going from 20 to 20
						// turns load-more off, while going from 20 to 25 keeps it on.
						if (preLoadDataCount == GlobalData.listExamComplete.size()) {
							listViewComplete.setCanLoadMore(false);
						} else {
							listViewComplete.setCanLoadMore(true);
						}
					}
					listViewComplete.changeEndViewByState();
					adapterComplete.notifyDataSetChanged();

					// After a successful load, zero rows swaps the list for the placeholder; any
					// rows bring the list back.
					if (adapterComplete.getCount() > 0) {
						if (listViewComplete.getVisibility() == View.GONE) {
							listViewComplete.setVisibility(View.VISIBLE);
						}
						layout_no_result.setVisibility(View.GONE);
					} else {
						listViewComplete.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					}
				
					// 重新填充筛选条
					for (int k = 0; k < GlobalData.listExamComplete.size(); k++) {
						boolean isExist = false;
						for (int i = 0; i < listCatalog.size(); i++) {
							String catalogID = listCatalog.get(i).filterID;
							// Matched by catalog ID. An exam whose catalog is already listed, or
							// whose catalog name is empty, adds nothing; exams in catalogs A, A
							// and B add two entries, in the order first met.
							if (GlobalData.listExamComplete.get(k).getCatalogID().equals(catalogID)) {
								isExist = true;
								break;
							}
						}
						// 不存在且目录名非空则插入
						if ((!isExist)&& (!(GlobalData.listExamComplete.get(k).getCatalogName().isEmpty()))) {
							listCatalog.add(new EntityFilter(GlobalData.listExamComplete.get(k).getCatalogName(),GlobalData.listExamComplete.get(k).getCatalogID()));
						}
					}
					// Runs after the merge so the "全部" entry, the grid height and the restored
					// highlight reflect any new catalogs.
					initFilter();
				} else {
					// The toast shows for 3000 ms on any non-"success" result.
					Util.createToast(Constant.mContext,R.string.msg_load_failed,3000).show();
					if (isRefresh) {
						// A failed refresh hides the list; a failed load-more keeps the rows
						// already shown and only steps the page index back, so the next load-more
						// asks for the same page again.
						listViewComplete.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					} else {// 加载更多失败：页码退回，已加载的列表保留
						WebserviceMethodFactory.PAGEINDEX_EXAM_COMPLETE--;
					}
				}
			} catch (Exception e) {
				// A null result makes equals throw and lands here as well; the indicators were
				// already stopped above, so the list stays as it was.
				e.printStackTrace();
			}
		}
	}
}
