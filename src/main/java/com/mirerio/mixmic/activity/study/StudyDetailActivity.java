/*
 * Shows the user's study plans in a pull-to-refresh list, with a collapsible panel of two grids
 * for choosing a status filter and a sort order. A tap in either grid writes its choice to a
 * static field of WebserviceMethodFactory. A refresh or load-more starts an AsyncLoadDetail task
 * that passes those fields to ManagerStudyMap.GetStudyMapList2017 off the UI thread. On a
 * "success" result the task copies the shared GlobalData.listStudyMap2017 into AdapterDetail,
 * decides whether more can be loaded, and switches between the list and the no-result layout. Grid
 * choices take effect only when the confirm button triggers a new refresh, because the task reads
 * the static fields when it runs.
 */
package com.mirerio.mixmic.activity.study;

import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.entity.EntityStudyPlan2017;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.DateUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerStudyMap;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.mixmic.widget.RoundProgressBar;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * 学习任务列表，支持按状态筛选和排序
 */
public class StudyDetailActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView btn_widget_download;
    /**
     * Status options for gv_filter_filter, filled by initFilter; each filterID is parsed to the
     * integer stored as STUDY_DETAIL_STATUS.
     */
    private ArrayList<EntityFilter> listFilter = new ArrayList<EntityFilter>();
    /**
     * Sort options for gv_filter_sort; index 0 holds ID "0", which keeps the reset button's
     * hard-coded 0 in step with the first label it displays.
     */
    private ArrayList<EntityFilter> listSort = new ArrayList<EntityFilter>();
    private static final String TAG = "SingleLayoutActivity";
    private PullRefreshListView mListView;
    private AdapterDetail mAdapter;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    private GridView gv_filter_sort;
    private GridView gv_filter_filter;
    private Button btn_reset;
    private Button btn_confirm;
    private TextView txt_widget_btn_back;
    private LinearLayout layout_widget_back;
    private ImageView btn_widget_filter;
    private ImageView btn_widget_search;
    private TextView tv_selected_filter;
    private TextView tv_selected_sort;
    private LinearLayout layout_filter;
    private LinearLayout layout_sort;
    private LinearLayout layout_catalog;
    /**
     * Filter panel, shown and hidden by btn_widget_filter and hidden again by confirm.
     */
    private RelativeLayout layout_filter_condition;
    /**
     * Shown in place of the list when a successful load returns no items.
     */
    private LinearLayout layout_no_result;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.activity_study_detail);
        // init looks up views with findViewById, so it must run after setContentView; the font is
        // applied afterwards because txt_widget_btn_back is only assigned inside init.
        init();
        FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
    }

    @Override
    public void onDestroy() {
        // Clears the rows and images and cancels a load still in flight; a cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, so the task does not touch this activity's
        // views after destruction.
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.mList.clear();
        }
        if (asyncImageLoader != null) {
            asyncImageLoader.clear();
        }
        if (asyncLoadDetail != null) {
            if (!asyncLoadDetail.isCancelled()) {
                asyncLoadDetail.cancel(true);
            }
        }

    }

    private void init() {
        // Shared static context used later by both adapters to inflate rows and by the load task's
        // failure toast, so it must point at this activity before any of them run.
        Constant.mContext = this;

        // The filter and sort choices live in static fields that outlive this activity, so they
        // are put back to 0 to match the first option highlighted in each grid.
        WebserviceMethodFactory.STUDY_DETAIL_STATUS = 0;
        WebserviceMethodFactory.STUDY_DETAIL_SORT = 0;
        txt_widget_btn_back = findViewById(R.id.txt_widget_btn_back);
        txt_widget_btn_back.setText("学习任务");
        layout_no_result = findViewById(R.id.layout_no_result);
        btn_widget_download = findViewById(R.id.btn_widget_download);
        btn_widget_search = findViewById(R.id.btn_widget_search);
        btn_widget_search.setVisibility(View.GONE);
        btn_widget_filter = findViewById(R.id.btn_widget_filter);
        btn_widget_filter.setVisibility(View.VISIBLE);
        btn_widget_filter.setOnClickListener(this);
        btn_widget_download.setVisibility(View.GONE);
        btn_widget_download.setOnClickListener(this);
        layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
        layout_widget_back.setOnClickListener(this);
        mListView = (PullRefreshListView) findViewById(R.id.list_course);
        layout_filter_condition = (RelativeLayout) findViewById(R.id.layout_filter_condition);
        tv_selected_filter = (TextView) findViewById(R.id.tv_selected_filter);
        tv_selected_sort = (TextView) findViewById(R.id.tv_selected_order);
        gv_filter_filter = (GridView) findViewById(R.id.gv_filter_filter);
        gv_filter_sort = (GridView) findViewById(R.id.gv_filter_order);
        btn_reset = (Button) findViewById(R.id.btn_reset);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        layout_filter = (LinearLayout) findViewById(R.id.layout_filter);
        layout_sort = (LinearLayout) findViewById(R.id.layout_sort);
        layout_catalog = (LinearLayout) findViewById(R.id.layout_catalog);
        layout_catalog.setVisibility(View.GONE);
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        // Starts empty; rows arrive only when a load succeeds and replaces mList with a copy of
        // the shared list.
        mAdapter = new AdapterDetail(new ArrayList<EntityStudyPlan2017>());
        mListView.setAdapter(mAdapter);
        mListView.setCanLoadMore(false);
        mListView.setCanRefresh(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        mListView.setDoRefreshOnUIChanged(false);
        // 设置下拉刷新监听器
        mListView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "onRefresh");

                // 加载数据操作
                asyncLoadDetail = new AsyncLoadDetail();
                asyncLoadDetail.isRefresh = true;
                asyncLoadDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // 设置加载更多监听器
        mListView.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "onLoad");

                // 加载更多操作
                asyncLoadDetail = new AsyncLoadDetail();
                asyncLoadDetail.isRefresh = false;
                asyncLoadDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.LogD(String.valueOf(position));
                Bundle b = null;

                try {
                    // 列表首项为下拉刷新头，数据下标需减一
                    String batchID = mAdapter.mList.get(position - 1).BatchID;
                    String planID = mAdapter.mList.get(position - 1).PlanID;
                    String status = mAdapter.mList.get(position - 1).CurrentStatus;
                    b = new Bundle();
                    b.putString("batchID", batchID);
                    b.putString("planID", planID);
                    Util.startActivity(StudyDetailActivity.this, StudyMapActivity2017.class, b, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gv_filter_filter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setGvItemBG(gv_filter_filter, position);
                // Only records the choice and updates the label; nothing is reloaded until confirm
                // refreshes the list. GetInt32 is given 0 as its default value.
                WebserviceMethodFactory.STUDY_DETAIL_STATUS = ConvertUtil
                        .GetInt32(listFilter.get(position).filterID.toString(), 0);
                tv_selected_filter.setText(listFilter.get(position).filterName);
            }
        });
        gv_filter_sort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setGvItemBG(gv_filter_sort, position);
                // Integer.parseInt has no fallback, so each sort ID must be a numeric string;
                // initFilter supplies "0" and "1".
                WebserviceMethodFactory.STUDY_DETAIL_SORT = Integer
                        .parseInt(listSort.get(position).filterID);
                tv_selected_sort.setText(listSort.get(position).filterName);
            }
        });
        // initFilter uses both grids and both label views, so it must come after they are looked
        // up above.
        initFilter();
        // Emptying the shared list makes the first load start from zero items, which the task
        // records as its before-count.
        GlobalData.listStudyMap2017.clear();
        // Requests a refresh only after listeners, adapters and filter options are in place.
        mListView.pull2RefreshManually();
    }

    /**
     * Highlights one grid cell: every child's tv_catalog_name is unselected, then the child whose
     * index equals position is selected. getChildCount counts only laid-out children, so child
     * index equals adapter position when the grid shows its items from the first one.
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

    private AsyncLoadDetail asyncLoadDetail;

    /**
     * Loads study plans for both refresh and load-more, with only isRefresh telling the two apart;
     * the rows are read afterwards from GlobalData.listStudyMap2017, and the returned string is
     * used only as a status.
     */
    class AsyncLoadDetail extends AsyncTask<Void, Void, String> {
        boolean isRefresh = false;
        /**
         * Size of the shared list before this fetch, compared with its size afterwards to decide
         * whether load-more is still useful.
         */
        int preLoadDataCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (isRefresh) {
                    // A refresh scrolls back to the top; any error here is caught so the fetch
                    // still starts.
                    mListView.setSelection(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mListView.setVisibility(View.VISIBLE);
            layout_no_result.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Taken on the background thread just before the fetch, so it reflects what earlier
            // loads left in the shared list.
            preLoadDataCount = GlobalData.listStudyMap2017.size();
            // Reads the current static status and sort at run time, which is how grid choices
            // reach the service; 100 is passed as the last argument.
            return ManagerStudyMap.GetStudyMapList2017(StudyDetailActivity.this,
                    WebserviceMethodFactory.STUDY_DETAIL_STATUS,
                    WebserviceMethodFactory.STUDY_DETAIL_SORT, 100);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (isRefresh) {
                    // The pull or load-more state is ended before the result is checked, so the
                    // list stops showing progress on failure as well.
                    mListView.onRefreshComplete();
                } else {
                    mListView.onLoadMoreComplete();
                }
                // Anything other than "success" shows a load-failed toast and keeps the old rows.
                // On success the adapter gets a shallow clone of the shared list, so later changes
                // to that list do not alter the displayed rows until the next successful load.
                if (result.equals("success")) {
                    // 当有返回结果时，设置Adapter
                    mAdapter.mList = (ArrayList<EntityStudyPlan2017>) GlobalData.listStudyMap2017
                            .clone();
                    // 设置是否应该显示加载跟多按钮
                    {
                        if (isRefresh) {
                            // After a refresh, fewer items than PAGESIZE_COURSE times
                            // PAGEINDEX_COURSE means the last page was reached; with a page size
                            // of 20 and index 1, 15 items turn load-more off and 20 turn it on.
                            if (mAdapter.getCount() < WebserviceMethodFactory.PAGESIZE_COURSE
                                    * WebserviceMethodFactory.PAGEINDEX_COURSE) {
                                mListView.setCanLoadMore(false);
                            } else {
                                mListView.setCanLoadMore(true);
                            }
                        } else {
                            // After a load-more, an unchanged size means nothing new arrived; 40
                            // before and 40 after turns load-more off, while 40 then 55 leaves it
                            // on.
                            if (preLoadDataCount == GlobalData.listStudyMap2017.size()) {
                                mListView.setCanLoadMore(false);
                            } else {
                                mListView.setCanLoadMore(true);
                            }
                        }
                    }
                    // 调整显示文字
                    mListView.changeEndViewByState();
                    // Needed because mList was replaced by reference above.
                    mAdapter.notifyDataSetChanged();
                    // An empty successful result swaps the list for layout_no_result; a non-empty
                    // one restores the list.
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
                    Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Kept in each recycled row's tag so rebinding skips the findViewById lookups.
     */
    private static class ViewHolder {
        private RoundProgressBar roundProgressBarStudyPlan;
        private TextView tv_study_map_title;
        private TextView tv_begin_time;
        private TextView tv_end_time;
        private TextView tv_cur_step;
        private TextView tv_study_map_rest_plan;
        private ImageView iv_status_study_map;
        private LinearLayout layout_bottom;
        private LinearLayout layout_split;
    }

    /**
     * Binds study plans to rows; mList is replaced by the load task after each successful fetch
     * and cleared in onDestroy.
     */
    private class AdapterDetail extends BaseAdapter {

        private ArrayList<EntityStudyPlan2017> mList;
        private LayoutInflater mInflater;

        public AdapterDetail(ArrayList<EntityStudyPlan2017> list) {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Returns null for an empty list or when binding throws.
            if (getCount() == 0) {
                return null;
            }

            try {
                if (mInflater == null) {
                    // Created lazily from the shared Constant.mContext rather than from the
                    // parent's context.
                    mInflater = LayoutInflater.from(Constant.mContext);
                }

                ViewHolder holder = null;

                // 无缓存，inflate
                if (convertView == null) {
                    // Inflated with a null parent, so layout params on the item's root element are
                    // not applied.
                    convertView = mInflater.inflate(R.layout.item_study_map_2017, null);
                    holder = new ViewHolder();
                    holder.roundProgressBarStudyPlan = convertView
                            .findViewById(R.id.roundProgressBarStudyPlan);
                    holder.tv_study_map_title = (TextView) convertView
                            .findViewById(R.id.tv_study_map_title);
                    holder.tv_begin_time = (TextView) convertView.findViewById(R.id.tv_begin_time);
                    holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
                    holder.tv_cur_step = (TextView) convertView.findViewById(R.id.tv_cur_step);
                    holder.tv_study_map_rest_plan = (TextView) convertView
                            .findViewById(R.id.tv_study_map_rest_plan);
                    holder.iv_status_study_map = (ImageView) convertView
                            .findViewById(R.id.iv_status_study_map);
                    holder.layout_bottom = (LinearLayout) convertView
                            .findViewById(R.id.layout_bottom);
                    holder.layout_split = (LinearLayout) convertView.findViewById(R.id.layout_split);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Dates are passed to DateUtil.getDateAndTimeByString with the pattern
                // "yyyy-MM-dd".
                holder.roundProgressBarStudyPlan.setProgress(mList.get(position).Progress);
                holder.tv_study_map_title.setText(mList.get(position).PlanName);
                holder.tv_begin_time.setText(DateUtil
                        .getDateAndTimeByString(mList.get(position).BeginDate, "yyyy-MM-dd", "-"));
                holder.tv_end_time.setText(DateUtil
                        .getDateAndTimeByString(mList.get(position).EndDate, "yyyy-MM-dd", "-"));
                holder.tv_cur_step.setText(mList.get(position).CurrentStep);
                holder.tv_study_map_rest_plan
                        .setText(String.valueOf(mList.get(position).InCompletedCount));
                // Every bind first hides the bottom area and split line and shows the status icon,
                // because a recycled row may still carry the previous plan's visibility.
                holder.layout_bottom.setVisibility(View.GONE);
                holder.layout_split.setVisibility(View.GONE);
                holder.iv_status_study_map.setVisibility(View.VISIBLE);

                // 进行中
                if (mList.get(position).CurrentStatus.equals("进行中")) {
                    // Only in-progress plans show the bottom area and split line and use the
                    // in-progress color in place of a status icon.
                    holder.layout_bottom.setVisibility(View.VISIBLE);
                    holder.layout_split.setVisibility(View.VISIBLE);
                    holder.roundProgressBarStudyPlan
                            .setCricleProgressColor(getResources().getColor(R.color.round_progress_doing));
                    holder.roundProgressBarStudyPlan.setTextColor(getResources().getColor(R.color.round_progress_doing));
                    holder.iv_status_study_map.setVisibility(View.GONE);
                }
                // 未开始
                else if (mList.get(position).CurrentStatus.equals("未开始")) {
                    // Not-started and completed plans each get their own progress color and status
                    // icon.
                    holder.roundProgressBarStudyPlan
                            .setCricleProgressColor(getResources().getColor(R.color.round_progress_unbegin));
                    holder.roundProgressBarStudyPlan.setTextColor(getResources().getColor(R.color.round_progress_unbegin));
                    holder.iv_status_study_map.setBackgroundResource(R.drawable.icon_detail_status_unbegin);
                }
                // 已完成
                else if (mList.get(position).CurrentStatus.equals("已完成")) {
                    holder.roundProgressBarStudyPlan
                            .setCricleProgressColor(getResources().getColor(R.color.round_progress_complete));
                    holder.roundProgressBarStudyPlan.setTextColor(getResources().getColor(R.color.round_progress_complete));
                    holder.iv_status_study_map.setBackgroundResource(R.drawable.icon_detail_status_completed);
                } else {
                    // A status other than the three known strings hides the icon.
                    holder.iv_status_study_map.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return convertView;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Handles the four views given this listener in init.
        switch (v.getId()) {
        case R.id.btn_reset: {
            // Reset restores the first option of each grid and its label but does not reload; the
            // list keeps its rows until confirm.
            WebserviceMethodFactory.STUDY_DETAIL_STATUS = 0;
            WebserviceMethodFactory.STUDY_DETAIL_SORT = 0;
            setGvItemBG(gv_filter_filter, 0);
            setGvItemBG(gv_filter_sort, 0);
            tv_selected_filter.setText(listFilter.get(0).filterName);
            tv_selected_sort.setText(listSort.get(0).filterName);
        }
            break;
        case R.id.btn_confirm: {
            // Closes the panel, restores the filter button's background and refreshes; this
            // refresh is when the chosen status and sort are sent to the service.
            layout_filter_condition.setVisibility(View.GONE);
            btn_widget_filter.setBackgroundResource(R.drawable.selector_btn_back);
            mListView.pull2RefreshManually();
        }
            break;
        case R.id.layout_widget_back:
            Util.finishActivity(this);
            break;
        case R.id.btn_widget_filter: {
            // Toggles the panel, showing the pressed background on the filter button while the
            // panel is open.
            if (layout_filter_condition.getVisibility() == View.VISIBLE) {
                layout_filter_condition.setVisibility(View.GONE);
                btn_widget_filter.setBackgroundResource(R.drawable.selector_btn_back);
            } else {
                layout_filter_condition.setVisibility(View.VISIBLE);
                btn_widget_filter.setBackgroundResource(R.drawable.btn_back_pressed);
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * One grid option: filterName is shown, and filterID is parsed to the integer stored in the
     * static status or sort field.
     */
    public class EntityFilter {
        public String filterName = "";
        public String filterID = "";

        public EntityFilter(String filterName, String filterID) {
            this.filterName = filterName;
            this.filterID = filterID;
        }
    }

    /**
     * Adapter for both option grids; each time a cell is bound, its selected state is set from
     * positionDefault, not from the last tap.
     */
    private class AdapterCourseCatalogTop extends BaseAdapter {

        private ArrayList<EntityFilter> mList;
        private LayoutInflater mInflater;
        /**
         * Defaults to 0, so both grids start with their first option highlighted.
         */
        private int positionDefault = 0;

        public AdapterCourseCatalogTop(ArrayList<EntityFilter> list) {
            this.mList = list;
        }

        public AdapterCourseCatalogTop(ArrayList<EntityFilter> list, int positionDefault) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getCount() == 0) {
                return null;
            }

            try {
                if (mInflater == null) {
                    mInflater = LayoutInflater.from(Constant.mContext);
                }

                ViewHolderTop holder = null;

                // 无缓存，inflate
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_tv_catalog, null);
                    holder = new ViewHolderTop();
                    holder.tv_catalog_name = (TextView) convertView
                            .findViewById(R.id.tv_catalog_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderTop) convertView.getTag();
                }

                holder.tv_catalog_name.setText(mList.get(position).filterName);
                // filterID is also kept as the text view's tag.
                holder.tv_catalog_name.setTag(mList.get(position).filterID);
                if (position == positionDefault) {
                    holder.tv_catalog_name.setSelected(true);
                } else {
                    holder.tv_catalog_name.setSelected(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return convertView;
        }

    }

    private static class ViewHolderTop {
        private TextView tv_catalog_name;
    }

    private AdapterCourseCatalogTop adapterFilter;
    private AdapterCourseCatalogTop adapterSort;

    /**
     * Fills both option lists, attaches them to the grids and shows the first entry of each as the
     * current choice; it appends on every call, so init calls it once.
     */
    private void initFilter() {
        // Status IDs 0 to 3 follow the order of the labels; the last three labels are the same
        // strings AdapterDetail compares CurrentStatus with.
        EntityFilter filterAll = new EntityFilter("全部", "0");
        listFilter.add(filterAll);
        EntityFilter filterInProgress = new EntityFilter("进行中", "1");
        listFilter.add(filterInProgress);
        EntityFilter filterNotStarted = new EntityFilter("未开始", "2");
        listFilter.add(filterNotStarted);
        EntityFilter filterCompleted = new EntityFilter("已完成", "3");
        listFilter.add(filterCompleted);
        // Sort IDs "0" and "1" reach STUDY_DETAIL_SORT through Integer.parseInt.
        EntityFilter filterSortRecentGrant = new EntityFilter("最近授权", "0");
        EntityFilter filterSortEndingSoon = new EntityFilter("即将结束", "1");
        listSort.add(filterSortRecentGrant);
        listSort.add(filterSortEndingSoon);
        adapterFilter = new AdapterCourseCatalogTop(listFilter);
        adapterSort = new AdapterCourseCatalogTop(listSort, 0);
        gv_filter_filter.setAdapter(adapterFilter);
        gv_filter_sort.setAdapter(adapterSort);
        tv_selected_filter.setText(listFilter.get(0).filterName);
        tv_selected_sort.setText(listSort.get(0).filterName);
    }
}
