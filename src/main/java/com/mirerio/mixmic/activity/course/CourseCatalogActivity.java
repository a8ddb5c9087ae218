/*
 * Shows a course catalog as two tabs, "fenlei" and "zhuanqu", each a pull-to-refresh list whose
 * only visible content is a header that BindData fills with generated sections and grids. Pulling
 * either list runs AsyncLoadCourseCatalog, which fetches both catalog types and the member's
 * subscriptions; on success BindData rebuilds both headers from the GlobalData lists. The
 * subscribe button switches between normal mode, where taps open CourseActivityV2, and selection
 * mode, where taps toggle entries in GlobalData.listMySubscribe. A second press of that button
 * sends the selections through AsyncSubmitSubscribe, which then chains AsyncLoadMySubscribe to
 * reload and redraw. The back key closes the app only when pressed twice within two seconds.
 */
package com.mirerio.mixmic.activity.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.entity.EntityCourseCatalog;
import com.mirerio.mixmic.entity.EntitySubscribe;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程目录
 */
public class CourseCatalogActivity extends BaseActivity implements View.OnClickListener {

    // 控制变量
    private LinearLayout layout_course_catalog_fenlei, layout_course_catalog_zhuanqu;
    /**
     * Its background shows the mode in curSubscribeStatus: btn_subscribe in normal mode and
     * btn_subscribe_confirm while selecting.
     */
    ImageView iv_subscribe;// 订阅按钮
    /**
     * These containers live inside the header views inflated in init, not in the activity layout,
     * and BindData empties and refills them on each rebind.
     */
    private LinearLayout layout_container_menu_fenlei, layout_container_menu_zhuanqu;// 存放目录的容器
    /**
     * Each list is given an empty AdapterToday, so everything the user sees in it comes from its
     * header and its refresh UI.
     */
    PullRefreshListView list_course_catalog_fenlei, list_course_catalog_zhuanqu;
    private TextView txt_course_menu_fenlei_bottom, txt_course_menu_zhuanqu_bottom;
    // data
    int curSubscribeStatus = 1;// 当前状态(1：正常；2：订阅)
    /**
     * Starts empty so that showMenu knows the first visit to a tab must load data. BindData later
     * replaces it with the GlobalData list object itself, so the two refer to the same list.
     */
    ArrayList<EntityCourseCatalog> listCatalogFenLei = new ArrayList<EntityCourseCatalog>();
    /**
     * Same pattern as listCatalogFenLei, for the zhuanqu tab; it also ends up sharing the
     * GlobalData.listCourseCatalogZhuanqu object.
     */
    ArrayList<EntityCourseCatalog> listCatalogZhuanQu = new ArrayList<EntityCourseCatalog>();// 专区
    /**
     * Works only as a button here: a click opens the search screen, and its text is never read.
     */
    private EditText et_keyword;
    // 异步加载
    private AsyncLoadCourseCatalog asyncLoadCourseCatalog;
    // 是否已按过一次返回键
    private boolean isExit = false;

    /**
     * Static and public, so the value outlives this activity instance and any code in the process
     * can set it; onResume reads it to pick which tab to show.
     */
    public static int DEFAULT_SHOW_TYPE = 1;// 1：分类 2：专区

    private LinearLayout layout_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_catalog_v2);

        // init relies on findViewById, so it has to run after setContentView.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.LogD("clickonResume:" + DEFAULT_SHOW_TYPE);
        // performClick goes through onClick, which stores the same tab type again and calls
        // showMenu. On the first resume both lists are empty, so this is what starts the initial
        // load.
        if (layout_course_catalog_fenlei != null && layout_course_catalog_zhuanqu != null) {
            if (DEFAULT_SHOW_TYPE == 1) {
                layout_course_catalog_fenlei.performClick();
            } else {
                layout_course_catalog_zhuanqu.performClick();
            }
        }
    }

    /**
     * 接收广播：刷新订阅目录
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only "refresh_subscribe" is in the filter registered in init. On that action both
            // menus are rebuilt from the GlobalData lists without any network call.
            if (action.equals("refresh_subscribe")) {
                Util.LogD("refresh_subscribe");
                BindData();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in init; the receiver is an inner object that holds
        // this activity, so it must be released here.
        unregisterReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // 广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_subscribe");
        // The receiver is registered before the containers are assigned further down. This works
        // because onReceive runs on the main thread, which is busy in init until every field is
        // set.
        registerReceiver(receiver, filter);

        layout_loading = (LinearLayout) findViewById(R.id.loading);

        et_keyword = (EditText) findViewById(R.id.et_keyword);
        et_keyword.setOnClickListener(this);

        // One inflater for both header views; each tab gets its own copy of item_catalog_v2.
        LayoutInflater mInflater = LayoutInflater.from(this);

        layout_course_catalog_fenlei = (LinearLayout) findViewById(R.id.layout_course_catalog_fenlei);
        layout_course_catalog_zhuanqu = (LinearLayout) findViewById(R.id.layout_course_catalog_zhuanqu);
        txt_course_menu_fenlei_bottom = (TextView) findViewById(R.id.txt_course_menu_fenlei_bottom);
        txt_course_menu_zhuanqu_bottom = (TextView) findViewById(R.id.txt_course_menu_zhuanqu_bottom);

        layout_course_catalog_fenlei.setOnClickListener(this);
        layout_course_catalog_zhuanqu.setOnClickListener(this);
        iv_subscribe = (ImageView) findViewById(R.id.iv_subscribe);
        iv_subscribe.setOnClickListener(this);

        // ============分类 pull list view===========================
        View headView = mInflater.inflate(R.layout.item_catalog_v2, null);
        // This container inside the header is where BindDataFenLei adds one section per top-level
        // catalog.
        layout_container_menu_fenlei = (LinearLayout) headView.findViewById(R.id.layout_container_menu);

        list_course_catalog_fenlei = (PullRefreshListView) findViewById(R.id.list_course_catalog_fenlei);
        // The header is added before the adapter is set, so the zero-item adapter still leaves the
        // header on screen.
        list_course_catalog_fenlei.addHeaderView(headView);
        AdapterToday mAdapter = new AdapterToday();
        list_course_catalog_fenlei.setAdapter(mAdapter);
        // Pulling down is the only way to load here: automatic and manual load-more are both
        // turned off.
        list_course_catalog_fenlei.setCanRefresh(true);
        list_course_catalog_fenlei.setAutoLoadMore(false);
        list_course_catalog_fenlei.setCanLoadMore(false);
        list_course_catalog_fenlei.setMoveToFirstItemAfterRefresh(true);
        list_course_catalog_fenlei.setDoRefreshOnUIChanged(false);
        // refresh
        list_course_catalog_fenlei.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 分类
                asyncLoadCourseCatalog = new AsyncLoadCourseCatalog();
                // Tells onPostExecute which list's refresh indicator to stop. The fetch itself is
                // the same for both types.
                asyncLoadCourseCatalog.refreshType = 1;
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing behind them on the serial default executor.
                asyncLoadCourseCatalog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // ============专区 pull list view===========================
        View headView2 = mInflater.inflate(R.layout.item_catalog_v2, null);
        // Counterpart of the fenlei header; BindDataZhuanQu always adds exactly one child here.
        layout_container_menu_zhuanqu = (LinearLayout) headView2.findViewById(R.id.layout_container_menu);

        list_course_catalog_zhuanqu = (PullRefreshListView) findViewById(R.id.list_course_catalog_zhuanqu);
        list_course_catalog_zhuanqu.addHeaderView(headView2);
        AdapterToday mAdapter2 = new AdapterToday();
        list_course_catalog_zhuanqu.setAdapter(mAdapter2);
        list_course_catalog_zhuanqu.setCanRefresh(true);
        list_course_catalog_zhuanqu.setAutoLoadMore(false);
        list_course_catalog_zhuanqu.setCanLoadMore(false);
        list_course_catalog_zhuanqu.setMoveToFirstItemAfterRefresh(true);
        list_course_catalog_zhuanqu.setDoRefreshOnUIChanged(false);
        // refresh
        list_course_catalog_zhuanqu.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 专区
                asyncLoadCourseCatalog = new AsyncLoadCourseCatalog();
                // Type 2 makes onPostExecute stop the zhuanqu list's indicator instead.
                asyncLoadCourseCatalog.refreshType = 2;
                asyncLoadCourseCatalog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * 绑定数据
     */
    private void BindData() {
        // Clearing both containers first stops sections from piling up when BindData runs again
        // after a refresh or a broadcast.
        layout_container_menu_fenlei.removeAllViews();
        layout_container_menu_zhuanqu.removeAllViews();
        // After this the fields are non-empty whenever GlobalData holds data, so later showMenu
        // calls no longer start an automatic refresh.
        listCatalogFenLei = GlobalData.listCourseCatalog;
        listCatalogZhuanQu = GlobalData.listCourseCatalogZhuanqu;
        BindDataFenLei(listCatalogFenLei);
        BindDataZhuanQu(listCatalogZhuanQu);
    }

    /**
     * 分类
     */
    private void BindDataFenLei(ArrayList<EntityCourseCatalog> listCatalogFenLei) {
        LayoutInflater mInflater = LayoutInflater.from(this);
        for (int i = 0; i < listCatalogFenLei.size(); i++) {
            // Each LevelID 1 entry becomes one section; entries at other levels appear only as
            // grid cells under their parent section.
            if (listCatalogFenLei.get(i).LevelID == 1) {// 只加载一级目录
                String catalogID = listCatalogFenLei.get(i).CatalogID;
                final ArrayList<EntityCourseCatalog> listSubCatalog = new ArrayList<EntityCourseCatalog>();
                View convertView = mInflater.inflate(R.layout.item_course_catalog, null);
                GridView gv_course_catalog = (GridView) convertView.findViewById(R.id.gv_course_catalog);
                TextView tv_course_catalog_name = (TextView) convertView.findViewById(R.id.tv_course_catalog_name);
                LinearLayout layout_course_catalog_title = (LinearLayout) convertView
                        .findViewById(R.id.layout_course_catalog_title);
                // The click listener below reads the title's tag back to find the catalog to open.
                // The row view itself is tagged with the CatalogID string.
                layout_course_catalog_title.setTag(listCatalogFenLei.get(i));
                convertView.setTag(listCatalogFenLei.get(i).CatalogID);
                layout_course_catalog_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Title taps only navigate in normal mode; in selection mode they do
                        // nothing.
                        if (curSubscribeStatus == 1) {
                            EntityCourseCatalog catalog = (EntityCourseCatalog) v.getTag();
                            Bundle b = new Bundle();
                            b.putString("catalogName", catalog.CatalogName);
                            b.putString("catalogID", catalog.CatalogID);
                            // CourseActivityV2 receives the name and ID in the bundle under the
                            // keys "catalogName" and "catalogID".
                            Util.startActivity(CourseCatalogActivity.this, CourseActivityV2.class, b, false);
                        }

                    }
                });
                tv_course_catalog_name.setText(listCatalogFenLei.get(i).CatalogName);
                // For each section the whole list is scanned again, so the work grows with the
                // square of the list size. Example: A(level 1, ID "10"), B(level 2, parent "10")
                // and C(level 2, parent "20") put only B under A. Any entry that is not level 1
                // and has the matching ParentID is taken, including deeper levels.
                for (int k = 0; k < listCatalogFenLei.size(); k++) {
                    EntityCourseCatalog subCatalog = listCatalogFenLei.get(k);
                    if (subCatalog.LevelID != 1 && subCatalog.ParentID.equals(catalogID)) {
                        listSubCatalog.add(subCatalog);
                    }
                }
                // A section without children keeps its title but hides its grid; ReSetGvHeight
                // would also give it a height of 0.
                if (listSubCatalog.size() == 0) {
                    gv_course_catalog.setVisibility(View.GONE);
                }
                // Each section has its own adapter over its own listSubCatalog. The click listener
                // closes over that same list, so a grid position indexes the right entry.
                AdapterCourseCatalog adapterCatalog = new AdapterCourseCatalog(listSubCatalog);
                gv_course_catalog.setAdapter(adapterCatalog);
                gv_course_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (curSubscribeStatus == 1) {
                            try {
                                EntityCourseCatalog catalog = null;
                                // Entries with an empty CatalogID are not opened. Any exception
                                // from the lookup or the launch is caught and only logged.
                                if (!listSubCatalog.get(position).CatalogID.isEmpty()) {
                                    catalog = listSubCatalog.get(position);
                                    Bundle b = new Bundle();
                                    b.putString("catalogName", catalog.CatalogName);
                                    b.putString("catalogID", catalog.CatalogID);
                                    Util.startActivity(CourseCatalogActivity.this, CourseActivityV2.class, b, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // This is the cell's name view; getView stores the 0/1 selection flag
                            // on it.
                            View tv_name = view.findViewById(R.id.tv_exam_catalog_name_gridview);
                            // The name view's tag holds the selection flag: 0 is unselected and 1
                            // is selected. getView sets it from GlobalData.listMySubscribe. Here a
                            // press flips it and records the change in GlobalData.listMySubscribe.
                            if ((Integer) tv_name.getTag() == 0) {
                                tv_name.setTag(1);
                                // 判断是否存在集合中
                                boolean isExist = false;
                                // There is no break, so every entry with this CatalogID is set to
                                // Type 1, which covers duplicates too.
                                for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                                    if (GlobalData.listMySubscribe.get(i).CatalogID
                                            .equals(listSubCatalog.get(position).CatalogID)) {
                                        GlobalData.listMySubscribe.get(i).Type = 1;// 订阅
                                        isExist = true;
                                    }
                                }
                                // When the catalog has no entry yet, one is built from the
                                // catalog's fields and added as subscribed.
                                if (!isExist) {
                                    EntitySubscribe sub = new EntitySubscribe();
                                    sub.CatalogID = listSubCatalog.get(position).CatalogID;
                                    sub.CatalogName = listSubCatalog.get(position).CatalogName;
                                    sub.ParentID = listSubCatalog.get(position).ParentID;
                                    sub.OrderNum = listSubCatalog.get(position).OrderNum;
                                    sub.LevelID = listSubCatalog.get(position).LevelID;
                                    sub.Type = 1;// 订阅
                                    GlobalData.listMySubscribe.add(sub);
                                }
                            } else {
                                // Unselecting marks only the first matching entry as Type 2 and
                                // leaves it in the list. The submit step in onClick then sends it
                                // as an unsubscribe.
                                tv_name.setTag(0);
                                // 判断是否存在集合中
                                for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                                    if (GlobalData.listMySubscribe.get(i).CatalogID
                                            .equals(listSubCatalog.get(position).CatalogID)) {
                                        GlobalData.listMySubscribe.get(i).Type = 2;// 退订
                                        break;
                                    }
                                }
                            }
                            // Rebinding makes getView rebuild every cell's tag from
                            // listMySubscribe, so the flags always follow the list.
                            AdapterCourseCatalog adapter = (AdapterCourseCatalog) parent.getAdapter();
                            adapter.notifyDataSetChanged();

                        }
                    }
                });
                // Sizes the grid to fit all of its rows; see ReSetGvHeight.
                ReSetGvHeight(gv_course_catalog, listSubCatalog.size());
                layout_container_menu_fenlei.addView(convertView);
            }
        }
    }

    /**
     * 专区
     */
    private void BindDataZhuanQu(final ArrayList<EntityCourseCatalog> listCatalogZhuanQu) {
        // Unlike fenlei, zhuanqu gets one section holding every entry in the list, with no level
        // filtering.
        View convertView = LayoutInflater.from(this).inflate(R.layout.item_course_catalog_zhuanqu, null);
        GridView gv_course_catalog = (GridView) convertView.findViewById(R.id.gv_course_catalog);
        // The adapter and the listener both use the list passed in, which is the GlobalData
        // zhuanqu list itself, so positions line up.
        AdapterCourseCatalog adapterCatalog = new AdapterCourseCatalog(listCatalogZhuanQu);
        gv_course_catalog.setAdapter(adapterCatalog);
        gv_course_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same rules as the fenlei grid: navigate in normal mode, and skip entries with an
                // empty CatalogID.
                if (curSubscribeStatus == 1) {
                    try {
                        EntityCourseCatalog catalog = null;
                        if (!listCatalogZhuanQu.get(position).CatalogID.isEmpty()) {
                            catalog = listCatalogZhuanQu.get(position);
                            Bundle b = new Bundle();
                            b.putString("catalogName", catalog.CatalogName);
                            b.putString("catalogID", catalog.CatalogID);
                            Util.startActivity(CourseCatalogActivity.this, CourseActivityV2.class, b, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    View tv_name = view.findViewById(R.id.tv_exam_catalog_name_gridview);
                    // Same toggle as the fenlei grid: 0 to 1 subscribes by updating or adding an
                    // entry, and 1 to 0 marks the first match as Type 2.
                    if ((Integer) tv_name.getTag() == 0) {
                        tv_name.setTag(1);
                        // 判断是否存在集合中
                        boolean isExist = false;
                        for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                            if (GlobalData.listMySubscribe.get(i).CatalogID
                                    .equals(listCatalogZhuanQu.get(position).CatalogID)) {
                                GlobalData.listMySubscribe.get(i).Type = 1;// 订阅
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            EntitySubscribe sub = new EntitySubscribe();
                            sub.CatalogID = listCatalogZhuanQu.get(position).CatalogID;
                            sub.CatalogName = listCatalogZhuanQu.get(position).CatalogName;
                            sub.ParentID = listCatalogZhuanQu.get(position).ParentID;
                            sub.OrderNum = listCatalogZhuanQu.get(position).OrderNum;
                            sub.LevelID = listCatalogZhuanQu.get(position).LevelID;
                            sub.Type = 1;// 订阅
                            GlobalData.listMySubscribe.add(sub);
                        }
                    } else {
                        tv_name.setTag(0);
                        // 判断是否存在集合中
                        for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                            if (GlobalData.listMySubscribe.get(i).CatalogID
                                    .equals(listCatalogZhuanQu.get(position).CatalogID)) {
                                GlobalData.listMySubscribe.get(i).Type = 2;// 退订
                                break;
                            }
                        }
                    }

                    // Rebinds so the tags are rebuilt from the updated listMySubscribe.
                    AdapterCourseCatalog adapter = (AdapterCourseCatalog) parent.getAdapter();
                    adapter.notifyDataSetChanged();

                }

            }
        });
        // Height here assumes two cells per row.
        ReSetGvHeightZhuanQu(gv_course_catalog, listCatalogZhuanQu.size());
        layout_container_menu_zhuanqu.addView(convertView);
    }

    private void ReSetGvHeight(GridView gv, int size) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv.getLayoutParams();
        // Height is 45dp times the number of rows, where rows = ceil(size / 3). For 7 items, 7 /
        // 3.0 = 2.33 rounds up to 3 rows, so 135dp; 0 items gives 0. Without the double cast, 7 /
        // 3 would give 2 and drop the partial row.
        params.height = Util.dip2px(CourseCatalogActivity.this, 45) * (int) (Math.ceil((double) size / 3));
        gv.setLayoutParams(params);
    }

    private void ReSetGvHeightZhuanQu(GridView gv, int size) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv.getLayoutParams();
        // Two per row: 5 items gives ceil(2.5) = 3 rows, or 135dp; 4 items gives 2 rows.
        params.height = Util.dip2px(CourseCatalogActivity.this, 45) * (int) (Math.ceil((double) size / 2));
        gv.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Only the search case puts anything in this bundle.
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.layout_course_catalog_fenlei:
                // Storing the tab type lets onResume reopen this tab later.
                DEFAULT_SHOW_TYPE = 1;
                showMenu(v);
                break;
            case R.id.layout_course_catalog_zhuanqu:
                DEFAULT_SHOW_TYPE = 2;
                showMenu(v);
                break;
            case R.id.iv_subscribe:
                // 刷新当前页面
                for (int i = 0; i < layout_container_menu_fenlei.getChildCount(); i++) {
                    View convertview = layout_container_menu_fenlei.getChildAt(i);
                    GridView gv = (GridView) convertview.findViewById(R.id.gv_course_catalog);
                    AdapterCourseCatalog adapter = (AdapterCourseCatalog) gv.getAdapter();
                    adapter.notifyDataSetChanged();
                }
                // BindDataZhuanQu always adds exactly one child to this container, so index 0 is
                // its grid. Before BindData has run there is no child, and nothing to redraw.
                View convertview = layout_container_menu_zhuanqu.getChildAt(0);
                if (convertview != null) {
                    GridView gv = (GridView) convertview.findViewById(R.id.gv_course_catalog);
                    AdapterCourseCatalog adapter = (AdapterCourseCatalog) gv.getAdapter();
                    adapter.notifyDataSetChanged();
                }
                // The first press only enters selection mode and returns. A press while already
                // selecting falls through and submits.
                if (curSubscribeStatus == 1) {
                    curSubscribeStatus = 2;
                    iv_subscribe.setBackgroundResource(R.drawable.btn_subscribe_confirm);
                    return;
                }
                // 点击确定，则提交订阅
                JSONArray jArr = new JSONArray();
                for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("CatalogID", GlobalData.listMySubscribe.get(i).CatalogID);
                        // A level-1 entry whose name does not contain "专区" is always sent with
                        // Type "2", whatever Type it holds. Example: LevelID 1, name "X", Type 1
                        // is sent as "2"; LevelID 2, Type 1 is sent as "1".
                        if (GlobalData.listMySubscribe.get(i).LevelID == 1
                                && !GlobalData.listMySubscribe.get(i).CatalogName.contains("专区")) {// 非专区的一级目录
                            jObj.put("Type", "2");
                        } else {// type传什么就是什么
                            jObj.put("Type", String.valueOf(GlobalData.listMySubscribe.get(i).Type));
                        }
                        jArr.put(jObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 关闭订阅状态
                curSubscribeStatus = 1;
                iv_subscribe.setBackgroundResource(R.drawable.btn_subscribe);
                // 异步提交
                AsyncSubmitSubscribe async = new AsyncSubmitSubscribe();
                // Sends text such as [{"CatalogID":"10","Type":"1"}]. An empty listMySubscribe
                // gives "[]", which doInBackground treats as nothing to submit.
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jArr.toString());
                break;
            case R.id.et_keyword:
                // Search opens with an empty keyword and searchtype "1".
                b.putString("keyword", "");
                b.putString("searchtype", "1");
                Util.startActivity(this, SearchActivityV2.class, b, false);
                break;
            default:
                break;
        }

    }

    private void showMenu(View view) {
        // Both lists and both underlines are reset first, so only the tab chosen below is left
        // visible and highlighted.
        list_course_catalog_fenlei.setVisibility(View.GONE);
        list_course_catalog_zhuanqu.setVisibility(View.GONE);
        txt_course_menu_fenlei_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
        txt_course_menu_zhuanqu_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);

        switch (view.getId()) {
            case R.id.layout_course_catalog_fenlei:
                list_course_catalog_fenlei.setVisibility(View.VISIBLE);
                txt_course_menu_fenlei_bottom.setBackgroundResource(R.drawable.new_ui_green);
                // When nothing has been loaded for this tab yet, the list is asked to refresh
                // itself, so the first visit loads data without a pull.
                if (listCatalogFenLei.size() == 0) {
                    list_course_catalog_fenlei.pull2RefreshManually();
                }
                break;
            case R.id.layout_course_catalog_zhuanqu:
                list_course_catalog_zhuanqu.setVisibility(View.VISIBLE);
                txt_course_menu_zhuanqu_bottom.setBackgroundResource(R.drawable.new_ui_green);
                if (listCatalogZhuanQu.size() == 0) {
                    list_course_catalog_zhuanqu.pull2RefreshManually();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Caches a grid cell's views and is kept as the cell root's tag. The name view's own tag is
     * separate and holds the selection flag.
     */
    private static class ViewHolder {
        private TextView tv_exam_catalog_name_gridview;
        private ImageView iv_select, iv_uncheck;
    }

    /**
     * Grid adapter over catalog entries; it reads GlobalData.listMySubscribe on every bind to set
     * each cell's selection flag.
     */
    private class AdapterCourseCatalog extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<EntityCourseCatalog> mList;

        /**
         * Keeps the list reference it is given, so changes to that list appear after
         * notifyDataSetChanged.
         */
        public AdapterCourseCatalog(ArrayList<EntityCourseCatalog> list) {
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
            ViewHolder holder = null;
            if (getCount() == 0)
                return null;
            try {
                if (mInflater == null) {
                    // The inflater is made on first use from Constant.mContext and then kept.
                    mInflater = LayoutInflater.from(Constant.mContext);
                }
                // A new cell is inflated with a fresh holder; a recycled cell reuses the holder
                // stored in its tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_course_catalog_gridview, null);
                    holder = new ViewHolder();
                    holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
                    holder.iv_uncheck = (ImageView) convertView.findViewById(R.id.iv_uncheck);
                    holder.tv_exam_catalog_name_gridview = (TextView) convertView
                            .findViewById(R.id.tv_exam_catalog_name_gridview);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.tv_exam_catalog_name_gridview.setText(mList.get(position).CatalogName);
                // Both indicator images are hidden on every bind.
                holder.iv_select.setVisibility(View.GONE);
                holder.iv_uncheck.setVisibility(View.GONE);
                // The tag is set on every bind from the item's entry in GlobalData.listMySubscribe:
                // 1 when that entry is subscribed (Type 1), else 0.
                int selected = 0;
                // Linear search in which the first entry with a matching CatalogID decides.
                // Example: an entry for "10" with Type 2 gives flag 0, and no entry also gives 0.
                for (int i = 0; i < GlobalData.listMySubscribe.size(); i++) {
                    if (GlobalData.listMySubscribe.get(i).CatalogID.equals(mList.get(position).CatalogID)) {
                        selected = GlobalData.listMySubscribe.get(i).Type == 1 ? 1 : 0;
                        break;
                    }
                }
                holder.tv_exam_catalog_name_gridview.setTag(selected);
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 空列表的占位适配器，只用于显示头部
     */
    private class AdapterToday extends BaseAdapter {
        /**
         * Made on first use, though with a count of 0 getView is not called for rows.
         */
        private LayoutInflater mInflater;

        public AdapterToday() {
        }

        @Override
        public int getCount() {
            // Zero rows, so each list shows only its header and refresh UI.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return "1";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(CourseCatalogActivity.this);
            }
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_course, null);
            }
            return convertView;
        }
    }

    /**
     * 加载课程目录数据
     */
    class AsyncLoadCourseCatalog extends AsyncTask<Void, Void, String> {
        /**
         * Set by the refresh listener before execute; it is read only in onPostExecute.
         */
        public int refreshType = 1;// 1：分类；2：专区

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Both catalog types and the member's subscriptions, which set the grids' selection
            // flags, are fetched whatever refreshType is, and "success" needs every fetch to
            // succeed. refreshType only decides which list's refresh indicator is stopped.
            String result = ManagerCourse.GetCourseCatlog(CourseCatalogActivity.this, 1, true);
            // Both calls still run after an earlier failure; any single failure turns the result
            // into "fail".
            if (!ManagerCourse.GetCourseCatlog(CourseCatalogActivity.this, 2, true).equals("success")) {
                result = "fail";
            }
            if (!ManagerCourse.GetMySubscribe(CourseCatalogActivity.this).equals("success")) {
                result = "fail";
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The indicator is stopped before the result is checked, so the spinner ends on
                // failure too.
                if (refreshType == 1) {
                    list_course_catalog_fenlei.onRefreshComplete();
                } else {
                    list_course_catalog_zhuanqu.onRefreshComplete();
                }
                // Success rebuilds both tabs from GlobalData; any other result only shows a
                // load-failed toast.
                if (result.equals("success")) {
                    BindData();
                } else {
                    Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取订阅信息
     */
    class AsyncLoadMySubscribe extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the status string from ManagerCourse; only "success" counts as success.
            return ManagerCourse.GetMySubscribe(CourseCatalogActivity.this);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // On success, other screens are told through "refresh_subscribe_main", and this
                // screen rebinds its grids instead of rebuilding them, so the new subscriptions
                // show up as fresh selection tags.
                if (result.equals("success")) {
                    // 刷新主页数据
                    CourseCatalogActivity.this.getApplicationContext()
                            .sendBroadcast(new Intent("refresh_subscribe_main"));
                    // 刷新当前页面
                    for (int i = 0; i < layout_container_menu_fenlei.getChildCount(); i++) {
                        View convertview = layout_container_menu_fenlei.getChildAt(i);
                        GridView gv = (GridView) convertview.findViewById(R.id.gv_course_catalog);
                        AdapterCourseCatalog adapter = (AdapterCourseCatalog) gv.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                    View convertview = layout_container_menu_zhuanqu.getChildAt(0);
                    GridView gv = (GridView) convertview.findViewById(R.id.gv_course_catalog);
                    AdapterCourseCatalog adapter = (AdapterCourseCatalog) gv.getAdapter();
                    adapter.notifyDataSetChanged();
                } else {
                    Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交订阅信息
     */
    class AsyncSubmitSubscribe extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // Logs the JSON that is about to be submitted.
            Util.LogD(params[0]);
            // "[]" means there is nothing to send. Because the task is cancelled, AsyncTask calls
            // onCancelled instead of onPostExecute, so no toast is shown and no reload happens.
            if (params[0].equals("[]")) {
                this.cancel(true);
                return result;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // The same JSON goes to ManagerCourse twice: as the "CatalogIDList" entry in the map
            // and as its own argument.
            map.put("CatalogIDList", params[0]);
            result = ManagerCourse.SubmitMySubscribe(CourseCatalogActivity.this, params[0], map);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The reload is chained here, so subscriptions are fetched again only after the
                // server has accepted the submit.
                if (result.equals("success")) {
                    Util.createToast(Constant.mContext, R.string.toast_msg_subscribe_success, 3000).show();
                    AsyncLoadMySubscribe async = new AsyncLoadMySubscribe();
                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Util.createToast(Constant.mContext, R.string.msg_control_failed, 3000).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built while the activity object is constructed on the main thread, so messages are handled
     * there. The delayed message from exit clears the back-press flag.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * 重写返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and never reaches super, so the default finish does not
        // happen; exit decides what to do.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    public void exit() {
        // Example: a press at 0s sets the flag and shows a toast; a press at 1.5s exits; a press
        // at 2.5s only shows the toast again, because the flag was reset at 2s.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), R.string.common_exit_repeat_press, Toast.LENGTH_SHORT).show();
            // 两秒后重置退出标记
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // Exiting broadcasts "finish" through the application context, clears GlobalData and
            // finishes this activity.
            getApplicationContext().sendBroadcast(new Intent("finish"));// 直接退出
            GlobalData.clearData();
            Util.finishActivity(this);
        }
    }

}
