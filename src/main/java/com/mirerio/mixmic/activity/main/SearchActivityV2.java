/*
 * Runs a keyword search over courses, exams, documents or live sessions, shows the results in a
 * pull-to-refresh list, and lets the user narrow course and document results with filter, sort and
 * type menus. Each search starts from listSearch's refresh or load-more callback, which sets a
 * page index in WebserviceMethodFactory and runs AsyncLoadSearch. That task calls the matching
 * Manager class, then copies the matching GlobalData result list into SearchAdapter. Filter, sort,
 * type and page values live in static WebserviceMethodFactory fields that outlive this screen, so
 * init saves them and sets search defaults, and onDestroy writes the saved values back. Document
 * rows also download files through AsyncDownloadDocument tasks kept in mapDownload, which
 * clearDownload cancels before the screen closes.
 */
package com.mirerio.mixmic.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseCatalogAdapter;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.course.Node;
import com.mirerio.mixmic.activity.document.DocumentCatalogAdapter;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.entity.EntityDocument;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.entity.EntityLive;
import com.mirerio.mixmic.util.AppUtil;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.AsyncImageLoader.ImageCallback;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.ManagerDocument;
import com.mirerio.mixmic.webservice.ManagerExam;
import com.mirerio.mixmic.webservice.ManagerLive;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.ExpandableTextView;
import com.mirerio.mixmic.widget.ExpandableTextView.OnCollapseListener;
import com.mirerio.mixmic.widget.ExpandableTextView.OnExpandListener;
import com.mirerio.mixmic.widget.ExpandableTextView.OnLineListener;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.mixmic.widget.PullRefreshListView.OnLoadMoreListener;
import com.mirerio.mixmic.widget.PullRefreshListView.OnRefreshListener;
import com.mirerio.qixuntong2018.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is its own click listener: onClick serves the back bar, the search controls, the
 * menu headers, every filter and sort button and both password prompt buttons, and tells them
 * apart only by view ID.
 */
public class SearchActivityV2 extends BaseActivity implements OnClickListener {
    /**
     * Search type code read from the launching intent: "1" course, "2" exam, "3" document, "4"
     * live, matching the labels init puts on tv_condition; any other value gets the live label but
     * matches no branch of the loaders.
     */
    private String searchType = "1";
    /**
     * Trimmed text of the search box, reread from et_search_keyword at every click in onClick, so
     * a pull-to-refresh uses the text as it stood at the last click, not text typed since.
     */
    private String keyword = "";
    private LinearLayout layout_no_result;
    private PullRefreshListView listSearch;
    private LinearLayout layout_widget_back;
    private TextView txt_widget_btn_back;
    private ImageView btn_widget_search;

    private LinearLayout layout_condition, layout_condition_filter, layout_search_items;
    private TextView tv_condition;
    private EditText et_search_keyword;
    private ImageButton btn_search_clear, btn_search;
    private Button btn_study_serach_course, btn_study_serach_exam, btn_study_serach_document, btn_study_serach_live;

    // ================以下变量为课程筛选可用变量==================
    private LinearLayout layout_condition_course, layout_course_menu_types, layout_course_menu_sort,
            layout_course_menu_filter;

    private ListView list_course_menu_types;
    private RelativeLayout layout_course_menu;
    private TextView tv_course_filter, tv_course_sort, tv_course_types;

    private LinearLayout layout_course_filter, layout_course_sort, layout_course_types;
    /**
     * Index 0 is the "all" button and index 1 the "recommend" button; the tapped index is stored
     * directly as WebserviceMethodFactory.FILTER_COURSE.
     */
    private Button[] arr_btn_course_filter = new Button[2];
    /**
     * Each of the six course sort buttons carries two keyed tags (group and index) plus a plain
     * tag set in initCourseFilter that holds the sort code actually sent, which differs from the
     * index for the first four buttons.
     */
    private Button[] arr_btn_course_sort = new Button[6];

    // ================以下变量为文献筛选可用变量==================
    private LinearLayout layout_condition_document, layout_document_menu_types, layout_document_menu_sort,
            layout_document_menu_filter;
    private TextView tv_document_filter, tv_document_sort, tv_document_types;
    private RelativeLayout layout_document_menu;
    private ListView list_document_menu_types;

    private LinearLayout layout_document_filter, layout_document_sort, layout_document_types;
    /**
     * Document file-type filters from "all" at index 0 to zip at index 6; the tapped index becomes
     * FILTER_DOCUMENT unchanged.
     */
    private Button[] arr_btn_document_filter = new Button[7];
    /**
     * Document sort buttons by download count and release time; the plain tag on each button holds
     * the SORT_DOCUMENT code sent with the search.
     */
    private Button[] arr_btn_document_sort = new Button[4];

    private LinearLayout layout_document_info_password;
    private Button btn_document_info_cancelpassword, btn_document_info_submitpassword;
    private EditText txt_document_info_password;
    private TextView tv_dialog_title;
    /**
     * Access code of the document type last tapped in the type menu, compared as is with the text
     * typed into the password prompt.
     */
    private String curAccessCode = "";
    // 弹出密码框前选中的文献类型，取消密码时恢复
    private String lastDocumentTypeID = WebserviceMethodFactory.UUID_EMPTY;
    /**
     * Kept with lastDocumentTypeColor so that cancelling the prompt puts back the label's text and
     * color, not only the type ID.
     */
    private CharSequence lastDocumentTypeText;
    private int lastDocumentTypeColor;

    // ================以下变量为直播列表可用变量==================
    private int[] arrBg = new int[]{R.drawable.live_begin, R.drawable.live_playing, R.drawable.live_end};

    /**
     * One adapter serves all four result kinds; onDestroy clears its lists and sets it to null.
     */
    private SearchAdapter mAdapter;


    // ===================共用变量===================
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    /**
     * Each refresh or load-more builds a new task and overwrites this field; nothing in this class
     * cancels an earlier one.
     */
    private AsyncLoadSearch asyncLoadSearch;
    /**
     * Catalog loaders, started once each at the end of initCourseFilter and initDocumentFilter.
     */
    private AsyncLoadTypesCourse asyncLoadTypesCourse;
    private AsyncLoadTypesDocument asyncLoadTypesDocument;

    // 进入搜索前的筛选条件，退出时恢复
    public int ORIGIN_FILTER_COURSE = 0;
    public int ORIGIN_SORT_COURSE = 0;
    public String ORIGIN_COURSE_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;
    public int ORIGIN_FILTER_DOCUMENT = 0;
    public int ORIGIN_SORT_DOCUMENT = 0;
    public String ORIGIN_DOCUMENT_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;

    /**
     * The layout must be set before init, because init and both filter initialisers look up every
     * view by ID; the typeface call comes last because tv_dialog_title is assigned only inside
     * initDocumentFilter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
        FontUtil.SET_TYPEFACE(SearchActivityV2.this, txt_widget_btn_back, tv_dialog_title);
    }

    /**
     * 文献筛选相关变量初始化
     */
    private void initDocumentFilter() {
        // 获取已经解锁的文献类型
        AppUtil.initDocumentTypesUnlockList(this);
        // Runs from init after layout_widget_back and listSearch are assigned, since both are used
        // below; the unlock list is rebuilt before any type can be tapped.
        tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
        layout_condition_document = (LinearLayout) findViewById(R.id.layout_condition_document);
        layout_document_menu_types = (LinearLayout) findViewById(R.id.layout_document_menu_types);
        layout_document_menu_sort = (LinearLayout) findViewById(R.id.layout_document_menu_sort);
        layout_document_menu_filter = (LinearLayout) findViewById(R.id.layout_document_menu_filter);
        layout_document_menu = (RelativeLayout) findViewById(R.id.layout_document_menu);
        list_document_menu_types = (ListView) findViewById(R.id.list_document_menu_types);
        tv_document_filter = (TextView) findViewById(R.id.tv_document_filter);
        tv_document_sort = (TextView) findViewById(R.id.tv_document_sort);
        tv_document_types = (TextView) findViewById(R.id.tv_document_types);
        layout_document_filter = (LinearLayout) findViewById(R.id.layout_document_filter);
        layout_document_sort = (LinearLayout) findViewById(R.id.layout_document_sort);
        layout_document_types = (LinearLayout) findViewById(R.id.layout_document_types);

        arr_btn_document_filter[0] = (Button) findViewById(R.id.btn_document_filter_all);
        arr_btn_document_filter[1] = (Button) findViewById(R.id.btn_document_filter_word);
        arr_btn_document_filter[2] = (Button) findViewById(R.id.btn_document_filter_excel);
        arr_btn_document_filter[3] = (Button) findViewById(R.id.btn_document_filter_ppt);
        arr_btn_document_filter[4] = (Button) findViewById(R.id.btn_document_filter_pdf);
        arr_btn_document_filter[5] = (Button) findViewById(R.id.btn_document_filter_jpg);
        arr_btn_document_filter[6] = (Button) findViewById(R.id.btn_document_filter_zip);

        arr_btn_document_sort[0] = (Button) findViewById(R.id.btn_document_sort_download_asc);
        arr_btn_document_sort[1] = (Button) findViewById(R.id.btn_document_sort_download_desc);
        arr_btn_document_sort[2] = (Button) findViewById(R.id.btn_document_sort_release_asc);
        arr_btn_document_sort[3] = (Button) findViewById(R.id.btn_document_sort_release_desc);

        txt_document_info_password = (EditText) findViewById(R.id.txt_document_info_password);
        btn_document_info_cancelpassword = (Button) findViewById(R.id.btn_document_info_cancelpassword);
        btn_document_info_submitpassword = (Button) findViewById(R.id.btn_document_info_submitpassword);
        layout_document_info_password = (LinearLayout) findViewById(R.id.layout_document_info_password);

        btn_document_info_cancelpassword.setOnClickListener(this);
        btn_document_info_submitpassword.setOnClickListener(this);

        layout_document_filter.setOnClickListener(this);
        layout_document_sort.setOnClickListener(this);
        layout_document_types.setOnClickListener(this);
        layout_widget_back.setOnClickListener(this);

        list_document_menu_types.setItemsCanFocus(true);
        for (int i = 0; i < arr_btn_document_filter.length; i++) {
            arr_btn_document_filter[i].setOnClickListener(this);
            // Keyed tags hold the group name read by onClick and showFilterAndSortColorDocument,
            // and the array index; being keyed, they sit apart from the plain tag set further
            // down.
            arr_btn_document_filter[i].setTag(R.id.tag_course_query_type, "filter");
            arr_btn_document_filter[i].setTag(R.id.tag_course_query_index, i);
        }

        for (int i = 0; i < arr_btn_document_sort.length; i++) {
            arr_btn_document_sort[i].setOnClickListener(this);
            arr_btn_document_sort[i].setTag(R.id.tag_course_query_type, "sort");
            arr_btn_document_sort[i].setTag(R.id.tag_course_query_index, i);
        }

        // Plain tags hold the SORT_DOCUMENT code: the first two buttons are swapped, so tapping
        // button 0 sends 1 and button 1 sends 0, while buttons 2 and 3 send their own index.
        arr_btn_document_sort[0].setTag(1);
        arr_btn_document_sort[1].setTag(0);
        arr_btn_document_sort[2].setTag(2);
        arr_btn_document_sort[3].setTag(3);

        list_document_menu_types.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is read against the shared GlobalData.treeAdapterDocument, the same
                // adapter AsyncLoadTypesDocument attaches to this list.
                Node node = (Node) GlobalData.treeAdapterDocument.getItem(position);

                lastDocumentTypeID = WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID;
                lastDocumentTypeText = tv_document_types.getText();
                lastDocumentTypeColor = tv_document_types.getCurrentTextColor();
                tv_document_types.setText(node.getText().toString());
                tv_document_types.setTextColor(getResources().getColor(R.color.common_blue));

                WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID = node.getValue();
                curAccessCode = node.getAccessCode();

                CommonDAO dao = CommonDAO.getInstance(SearchActivityV2.this);
                dao.openRead();
                Cursor cs = dao.get("document_unlockcode_record", null, "  MemberID=? and TypeID=? ",
                        new String[]{GlobalData.MemberId, WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID}, null,
                        null, null);
                boolean isUnlock = false;
                if (cs.getCount() > 0) {
                    isUnlock = true;
                } else {
                    isUnlock = false;
                }
                cs.close();
                dao.close();

                // The type ID and access code were stored above before this check, so the submit
                // handler compares against and records the type just tapped. A type counts as
                // unlocked when the local table holds a row for this member and type. A locked
                // type leaves the menu open and does not search; cancelling the prompt restores
                // the type and label saved above.
                if (node.isLock() && !isUnlock) {
                    layout_document_info_password.setVisibility(View.VISIBLE);
                } else {
                    GlobalData.treeAdapterDocument.notifyDataSetChanged();

                    // layout_document_types is still selected from opening this menu, so
                    // showMenuDocument takes its selected branch and closes the menu instead of
                    // reopening it.
                    showMenuDocument(layout_document_types);

                    // The refresh picks up the DOCUMENT_MENU_CUR_TYPE_ID stored above.
                    listSearch.pull2RefreshManually();
                }
            }
        });

        // Panels are sized from the screen width in pixels with integer division: at 1000 px the
        // filter and sort panels get 333 px and the type panel 666 px, because width / 3 is
        // truncated before it is doubled.
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams paramsFilter = (RelativeLayout.LayoutParams) layout_document_menu_filter
                .getLayoutParams();
        paramsFilter.width = width / 3;
        layout_document_menu_filter.setLayoutParams(paramsFilter);

        RelativeLayout.LayoutParams paramsSort = (RelativeLayout.LayoutParams) layout_document_menu_sort
                .getLayoutParams();
        paramsSort.width = width / 3;
        layout_document_menu_sort.setLayoutParams(paramsSort);

        RelativeLayout.LayoutParams paramsTypes = (RelativeLayout.LayoutParams) layout_document_menu_types
                .getLayoutParams();
        paramsTypes.width = width / 3 * 2;
        layout_document_menu_types.setLayoutParams(paramsTypes);

        // The catalog tree loads off the main thread; until its onPostExecute attaches the
        // adapter, the type list has no rows to tap.
        asyncLoadTypesDocument = new AsyncLoadTypesDocument();
        asyncLoadTypesDocument.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks v as the chosen course filter or sort: only the buttons of v's own group go back to
     * black, because each loop tests v's group for every button, then the group's header takes v's
     * text in blue and v turns blue. The header is marked selected just before showMenuCourse, so
     * that call takes its selected branch, hides the menu and clears the selection.
     */
    private void showFilterAndSortColorCourse(View v) {
        for (int i = 0; i < arr_btn_course_filter.length; i++) {
            if (v.getTag(R.id.tag_course_query_type).equals("filter")) {
                arr_btn_course_filter[i].setTextColor(getResources().getColor(R.color.Black));
            }
        }

        for (int i = 0; i < arr_btn_course_sort.length; i++) {
            if (v.getTag(R.id.tag_course_query_type).equals("sort")) {
                arr_btn_course_sort[i].setTextColor(getResources().getColor(R.color.Black));
            }
        }

        if (v.getTag(R.id.tag_course_query_type).equals("filter")) {
            tv_course_filter.setText(((TextView) v).getText().toString());
            tv_course_filter.setTextColor(getResources().getColor(R.color.common_blue));
            layout_course_filter.setSelected(true);
            showMenuCourse(layout_course_filter);
        } else if (v.getTag(R.id.tag_course_query_type).equals("sort")) {
            tv_course_sort.setText(((TextView) v).getText().toString());
            tv_course_sort.setTextColor(getResources().getColor(R.color.common_blue));
            layout_course_sort.setSelected(true);
            showMenuCourse(layout_course_sort);
        }
        ((Button) v).setTextColor(getResources().getColor(R.color.common_blue));
    }

    /**
     * Same steps as showFilterAndSortColorCourse for the document filter and sort groups and the
     * document menu; v must carry the tag_course_query_type key set in initDocumentFilter and must
     * be a Button for the final cast.
     */
    private void showFilterAndSortColorDocument(View v) {
        for (int i = 0; i < arr_btn_document_filter.length; i++) {
            if (v.getTag(R.id.tag_course_query_type).equals("filter")) {
                arr_btn_document_filter[i].setTextColor(getResources().getColor(R.color.Black));
            }
        }

        for (int i = 0; i < arr_btn_document_sort.length; i++) {
            if (v.getTag(R.id.tag_course_query_type).equals("sort")) {
                arr_btn_document_sort[i].setTextColor(getResources().getColor(R.color.Black));
            }
        }

        if (v.getTag(R.id.tag_course_query_type).equals("filter")) {
            tv_document_filter.setText(((TextView) v).getText().toString());
            tv_document_filter.setTextColor(getResources().getColor(R.color.common_blue));
            layout_document_filter.setSelected(true);
            showMenuDocument(layout_document_filter);
        } else if (v.getTag(R.id.tag_course_query_type).equals("sort")) {
            tv_document_sort.setText(((TextView) v).getText().toString());
            tv_document_sort.setTextColor(getResources().getColor(R.color.common_blue));
            layout_document_sort.setSelected(true);
            showMenuDocument(layout_document_sort);
        }

        ((Button) v).setTextColor(getResources().getColor(R.color.common_blue));
    }

    /**
     * 课程筛选相关变量初始化
     */
    private void initCourseFilter() {

        // Same structure as initDocumentFilter, but course type taps have no lock or password
        // step. Runs from init after layout_widget_back and listSearch are assigned.
        layout_condition_course = (LinearLayout) findViewById(R.id.layout_condition_course);
        layout_course_menu_types = (LinearLayout) findViewById(R.id.layout_course_menu_types);
        layout_course_menu_sort = (LinearLayout) findViewById(R.id.layout_course_menu_sort);
        layout_course_menu_filter = (LinearLayout) findViewById(R.id.layout_course_menu_filter);
        layout_course_menu = (RelativeLayout) findViewById(R.id.layout_course_menu);
        list_course_menu_types = (ListView) findViewById(R.id.list_course_menu_types);
        tv_course_filter = (TextView) findViewById(R.id.tv_course_filter);
        tv_course_sort = (TextView) findViewById(R.id.tv_course_sort);
        tv_course_types = (TextView) findViewById(R.id.tv_course_types);
        layout_course_filter = (LinearLayout) findViewById(R.id.layout_course_filter);
        layout_course_sort = (LinearLayout) findViewById(R.id.layout_course_sort);
        layout_course_types = (LinearLayout) findViewById(R.id.layout_course_types);

        arr_btn_course_filter[0] = (Button) findViewById(R.id.btn_course_filter_all);
        arr_btn_course_filter[1] = (Button) findViewById(R.id.btn_course_filter_recommend);

        arr_btn_course_sort[0] = (Button) findViewById(R.id.btn_course_sort_appraise_asc);
        arr_btn_course_sort[1] = (Button) findViewById(R.id.btn_course_sort_appraise_desc);
        arr_btn_course_sort[2] = (Button) findViewById(R.id.btn_course_sort_studentcount_asc);
        arr_btn_course_sort[3] = (Button) findViewById(R.id.btn_course_sort_studentcount_desc);
        arr_btn_course_sort[4] = (Button) findViewById(R.id.btn_course_sort_release_asc);
        arr_btn_course_sort[5] = (Button) findViewById(R.id.btn_course_sort_release_desc);

        // Unlike the document menu container, the course menu container gets this activity as
        // click listener; a click on it matches no branch of onClick and only rereads the keyword.
        layout_course_menu.setOnClickListener(this);
        layout_course_filter.setOnClickListener(this);
        layout_course_sort.setOnClickListener(this);
        layout_course_types.setOnClickListener(this);
        layout_widget_back.setOnClickListener(this);

        list_course_menu_types.setItemsCanFocus(true);
        // The bounds 2 and 6 here and in onClick must equal the array sizes declared on the
        // fields.
        for (int i = 0; i < 2; i++) {
            arr_btn_course_filter[i].setOnClickListener(this);
            arr_btn_course_filter[i].setTag(R.id.tag_course_query_type, "filter");
            arr_btn_course_filter[i].setTag(R.id.tag_course_query_index, i);
        }

        for (int i = 0; i < 6; i++) {
            arr_btn_course_sort[i].setOnClickListener(this);
            arr_btn_course_sort[i].setTag(R.id.tag_course_query_type, "sort");
            arr_btn_course_sort[i].setTag(R.id.tag_course_query_index, i);
        }

        // Codes for SORT_COURSE: the rating pair and the student-count pair are each swapped
        // (button 0 sends 1, 1 sends 0, 2 sends 3, 3 sends 2), while the two release-time buttons
        // send 4 and 5.
        arr_btn_course_sort[0].setTag(1);
        arr_btn_course_sort[1].setTag(0);
        arr_btn_course_sort[2].setTag(3);
        arr_btn_course_sort[3].setTag(2);
        arr_btn_course_sort[4].setTag(4);
        arr_btn_course_sort[5].setTag(5);

        list_course_menu_types.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previous course type is not saved, and COURSE_MENU_CUR_TYPE_ID changes at
                // once, since no prompt can cancel it.
                Node node = (Node) GlobalData.treeAdapter.getItem(position);

                tv_course_types.setText(node.getText().toString());
                tv_course_types.setTextColor(getResources().getColor(R.color.common_blue));

                WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = node.getValue();
                GlobalData.treeAdapter.notifyDataSetChanged();

                // Closes the menu, because layout_course_types is still selected from when the
                // menu was opened.
                showMenuCourse(layout_course_types);

                listSearch.pull2RefreshManually();
            }
        });

        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams paramsFilter = (RelativeLayout.LayoutParams) layout_course_menu_filter
                .getLayoutParams();
        paramsFilter.width = width / 3;
        layout_course_menu_filter.setLayoutParams(paramsFilter);

        RelativeLayout.LayoutParams paramsSort = (RelativeLayout.LayoutParams) layout_course_menu_sort.getLayoutParams();
        paramsSort.width = width / 3;
        layout_course_menu_sort.setLayoutParams(paramsSort);

        RelativeLayout.LayoutParams paramsTypes = (RelativeLayout.LayoutParams) layout_course_menu_types
                .getLayoutParams();
        paramsTypes.width = width / 3 * 2;
        layout_course_menu_types.setLayoutParams(paramsTypes);

        asyncLoadTypesCourse = new AsyncLoadTypesCourse();
        asyncLoadTypesCourse.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the course menu for header v: tapping the selected header hides the panel and clears
     * its selection; tapping another header shows the panel, moves the selection to v and shows
     * only the sub-panel whose header ID matches. For example, with the filter panel open, tapping
     * the sort header keeps the menu visible and switches it to the sort sub-panel.
     */
    private void showMenuCourse(View v) {
        if (v.isSelected()) {
            layout_course_menu.setVisibility(View.GONE);
            v.setSelected(false);
        } else {
            layout_course_menu.setVisibility(View.VISIBLE);
            layout_course_filter.setSelected(false);
            layout_course_sort.setSelected(false);
            layout_course_types.setSelected(false);
            v.setSelected(true);
            layout_course_menu_filter.setVisibility(v.getId() == layout_course_filter.getId() ? View.VISIBLE : View.GONE);
            layout_course_menu_sort.setVisibility(v.getId() == layout_course_sort.getId() ? View.VISIBLE : View.GONE);
            layout_course_menu_types.setVisibility(v.getId() == layout_course_types.getId() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the menu is already hidden; otherwise hides it and clears all three header
     * selections, so the next header tap opens rather than closes.
     */
    private void hideMenuCourse() {
        if (layout_course_menu.getVisibility() == View.VISIBLE) {
            layout_course_menu.setVisibility(View.GONE);
            layout_course_filter.setSelected(false);
            layout_course_sort.setSelected(false);
            layout_course_types.setSelected(false);
        }
    }

    /**
     * Document twin of showMenuCourse, with the same toggle rule driven by v's selected state.
     */
    private void showMenuDocument(View v) {
        if (v.isSelected()) {
            layout_document_menu.setVisibility(View.GONE);
            v.setSelected(false);
        } else {
            layout_document_menu.setVisibility(View.VISIBLE);
            layout_document_filter.setSelected(false);
            layout_document_sort.setSelected(false);
            layout_document_types.setSelected(false);
            v.setSelected(true);
            layout_document_menu_filter
                    .setVisibility(v.getId() == layout_document_filter.getId() ? View.VISIBLE : View.GONE);
            layout_document_menu_sort.setVisibility(v.getId() == layout_document_sort.getId() ? View.VISIBLE : View.GONE);
            layout_document_menu_types.setVisibility(v.getId() == layout_document_types.getId() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Document twin of hideMenuCourse, clearing the three document header selections.
     */
    private void hideMenuDocument() {
        if (layout_document_menu.getVisibility() == View.VISIBLE) {
            layout_document_menu.setVisibility(View.GONE);
            layout_document_filter.setSelected(false);
            layout_document_sort.setSelected(false);
            layout_document_types.setSelected(false);
        }
    }

    /**
     * Only touches that no view consumed reach here; they close both menus before the default
     * handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideMenuCourse();
        hideMenuDocument();
        return super.onTouchEvent(event);
    }

    /**
     * Registers the exam refresh receiver, then swaps the shared filter state for search defaults:
     * course filter 0, course sort code 5 (the release-time descending button), empty type IDs,
     * document filter and sort 0. The ORIGIN_ values saved first are written back in onDestroy.
     */
    private void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_exam");

        registerReceiver(receiver, filter);

        ORIGIN_FILTER_COURSE = WebserviceMethodFactory.FILTER_COURSE;
        ORIGIN_SORT_COURSE = WebserviceMethodFactory.SORT_COURSE;
        ORIGIN_COURSE_MENU_CUR_TYPE_ID = WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID;

        ORIGIN_FILTER_DOCUMENT = WebserviceMethodFactory.FILTER_DOCUMENT;
        ORIGIN_SORT_DOCUMENT = WebserviceMethodFactory.SORT_DOCUMENT;
        ORIGIN_DOCUMENT_MENU_CUR_TYPE_ID = WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID;

        WebserviceMethodFactory.FILTER_COURSE = 0;
        WebserviceMethodFactory.SORT_COURSE = 5;
        WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;

        WebserviceMethodFactory.FILTER_DOCUMENT = 0;
        WebserviceMethodFactory.SORT_DOCUMENT = 0;
        WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID = WebserviceMethodFactory.UUID_EMPTY;

        // Extras must be present; keyword falls back to "" and searchtype to "1" when their keys
        // are missing.
        Bundle bundle = getIntent().getExtras();
        keyword = bundle.getString("keyword", "");
        searchType = bundle.getString("searchtype", "1");

        // Toasts, inflaters and the network check elsewhere in this class use Constant.mContext,
        // so it points at this activity before any of them run.
        Constant.mContext = this;// 改变全局变量值
        listSearch = (PullRefreshListView) findViewById(R.id.list_search);
        layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);

        layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
        txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
        txt_widget_btn_back.setText("搜索");
        btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
        btn_widget_search.setVisibility(View.GONE);

        layout_condition = (LinearLayout) findViewById(R.id.layout_condition);
        layout_condition_filter = (LinearLayout) findViewById(R.id.layout_condition_filter);
        tv_condition = (TextView) findViewById(R.id.tv_condition);
        et_search_keyword = (EditText) findViewById(R.id.et_search_keyword);
        btn_search_clear = (ImageButton) findViewById(R.id.btn_search_clear);
        btn_search = (ImageButton) findViewById(R.id.btn_search);
        layout_search_items = (LinearLayout) findViewById(R.id.layout_search_items);
        btn_study_serach_course = (Button) findViewById(R.id.btn_study_serach_course);
        btn_study_serach_exam = (Button) findViewById(R.id.btn_study_serach_exam);

        layout_widget_back.setOnClickListener(this);
        layout_condition_filter.setOnClickListener(this);
        btn_search_clear.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        btn_study_serach_course.setOnClickListener(this);
        btn_study_serach_exam.setOnClickListener(this);

        et_search_keyword.setText(keyword);
        // Puts the cursor after the passed keyword.
        et_search_keyword.setSelection(keyword.length());

        tv_condition.setText(searchType.equals("1") ? "课程" : searchType.equals("2") ? "考试" : searchType
                .equals("3") ? "文档" : "直播");

        mAdapter = new SearchAdapter();
        // The adapter's type decides which list it draws; it is set again by the search button and
        // by each successful load.
        mAdapter.type = searchType;
        listSearch.setAdapter(mAdapter);

        listSearch.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                listSearch.setCanLoadMore(true);// 保证能加载更多
                // A refresh restarts paging at page 1 only for the active type; page indexes of
                // the other types stay as they are.
                if (searchType.equals("1")) {
                    WebserviceMethodFactory.PAGEINDEX_COURSE = 1;
                } else if (searchType.equals("2")) {
                    WebserviceMethodFactory.PAGEINDEX_EXAM_DOING = 1;
                } else if (searchType.equals("3")) {
                    WebserviceMethodFactory.PAGEINDEX_DOCUMENT = 1;
                } else if (searchType.equals("4")) {
                    WebserviceMethodFactory.PAGEINDEX_LIVE = 1;
                }
                // isRefresh makes onPreExecute scroll to the top and makes onPostExecute close the
                // pull-down indicator and apply the page-size rule for load-more.
                asyncLoadSearch = new AsyncLoadSearch();
                asyncLoadSearch.isRefresh = true;
                asyncLoadSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        listSearch.setOnLoadListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Load-more advances the page index before the request; if the request fails,
                // AsyncLoadSearch.onPostExecute steps it back by one.
                if (searchType.equals("1")) {
                    WebserviceMethodFactory.PAGEINDEX_COURSE += 1;
                } else if (searchType.equals("2")) {
                    WebserviceMethodFactory.PAGEINDEX_EXAM_DOING += 1;
                } else if (searchType.equals("3")) {
                    WebserviceMethodFactory.PAGEINDEX_DOCUMENT += 1;
                } else if (searchType.equals("4")) {
                    WebserviceMethodFactory.PAGEINDEX_LIVE += 1;
                }

                asyncLoadSearch = new AsyncLoadSearch();
                asyncLoadSearch.isRefresh = false;
                asyncLoadSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        listSearch.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are shifted by one, so position 1 opens the first entry of the
                // adapter's list; a position with no entry throws inside the try and the tap is
                // ignored. Document results have no branch here and act through their
                // open/download button. The chosen ID travels in GlobalData, not in the intent.
                try {
                    if (searchType.equals("1")) {
                        GlobalData.curCourseID = mAdapter.listCourse.get(position - 1).getCourseID();
                        Util.startActivity(SearchActivityV2.this, CourseInfoActivityV3.class, false);
                    } else if (searchType.equals("2")) {
                        GlobalData.curExamID = mAdapter.listExam.get(position - 1).getTestingID();
                        Util.startActivity(SearchActivityV2.this, ExamDetailActivityV2.class, false);
                    } else if (searchType.equals("4")) {
                        GlobalData.curLiveID = mAdapter.listLive.get(position - 1).VCID;
                        Util.startActivity(SearchActivityV2.this, LiveDetailActivity.class, false);
                    }
                } catch (Exception e) {

                }
            }
        });

        // Both filter setups need layout_widget_back and listSearch, which are assigned above.
        initCourseFilter();

        initDocumentFilter();

        listSearch.setCanLoadMore(true);// 可以加载更多
        listSearch.setCanRefresh(true);// 可以刷新
        listSearch.setAutoLoadMore(true);// 自动加载更多
        listSearch.setMoveToFirstItemAfterRefresh(true);// 刷新时移动到顶部
        listSearch.setDoRefreshOnUIChanged(false);
        listSearch.mEndRootView.setVisibility(View.GONE);// 默认取消显示FootLayout

        // With an empty keyword the screen waits for the search button; otherwise the first search
        // starts at once through a manual refresh.
        if (!keyword.equals("")) {
            listSearch.pull2RefreshManually();
        }
    }

    /**
     * Restores the shared filter, sort and type values saved in init, so the search defaults do
     * not stay in effect after this screen; page indexes are left as the search set them. The
     * adapter lists are then emptied and the adapter dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);

        WebserviceMethodFactory.FILTER_COURSE = ORIGIN_FILTER_COURSE;
        WebserviceMethodFactory.SORT_COURSE = ORIGIN_SORT_COURSE;
        WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID = ORIGIN_COURSE_MENU_CUR_TYPE_ID;

        WebserviceMethodFactory.FILTER_DOCUMENT = ORIGIN_FILTER_DOCUMENT;
        WebserviceMethodFactory.SORT_DOCUMENT = ORIGIN_SORT_DOCUMENT;
        WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID = ORIGIN_DOCUMENT_MENU_CUR_TYPE_ID;

        if (mAdapter != null) {
            mAdapter.listCourse.clear();
            mAdapter.listDocument.clear();
            mAdapter.listExam.clear();
            mAdapter.listLive.clear();
            mAdapter = null;
            System.gc();
        }
    }

    /**
     * The back key cancels running downloads and empties the shared result lists through
     * clearDownload before finishing, the same path as the back bar in onClick; other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearDownload();
            Util.finishActivity(SearchActivityV2.this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each time the screen comes to the front counts as one tap_search analytics event.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onEvent(this, "tap_search", "全局搜索", 1);
    }

    /**
     * Every click, the back bar included, needs a network connection; without one only a toast is
     * shown. The four loops match v against the filter and sort buttons; a match stores the filter
     * index or the plain-tag sort code, updates colors and menu, and refreshes. After the loops
     * the keyword is reread and v is matched against the remaining controls.
     */
    @Override
    public void onClick(View v) {
        if (Util.hasInternet(Constant.mContext)) {
            Util.LogD("点击了");
            for (int i = 0; i < 2; i++) {
                if (v.getId() == arr_btn_course_filter[i].getId()) {
                    Util.LogD(v.getTag(R.id.tag_course_query_type).toString());
                    if (v.getTag(R.id.tag_course_query_type).toString().equals("filter")) {
                        WebserviceMethodFactory.FILTER_COURSE = i;
                    }
                    showFilterAndSortColorCourse(v);
                    listSearch.pull2RefreshManually();
                    break;
                }
            }
            for (int i = 0; i < 6; i++) {
                if (v.getId() == arr_btn_course_sort[i].getId()) {
                    Util.LogD(v.getTag(R.id.tag_course_query_type).toString());
                    if (v.getTag(R.id.tag_course_query_type).toString().equals("sort")) {
                        // The plain tag, not the loop index, becomes the sort code: tapping
                        // arr_btn_course_sort[2] stores 3.
                        WebserviceMethodFactory.SORT_COURSE = (Integer) v.getTag();
                    }
                    showFilterAndSortColorCourse(v);
                    listSearch.pull2RefreshManually();
                    break;
                }
            }

            for (int i = 0; i < arr_btn_document_filter.length; i++) {
                if (v.getId() == arr_btn_document_filter[i].getId()) {
                    Util.LogD(v.getTag(R.id.tag_course_query_type).toString());
                    if (v.getTag(R.id.tag_course_query_type).toString().equals("filter")) {
                        // The array index is the filter code itself: tapping the pdf button at
                        // index 4 stores 4.
                        WebserviceMethodFactory.FILTER_DOCUMENT = i;
                    }
                    showFilterAndSortColorDocument(v);
                    listSearch.pull2RefreshManually();
                    break;
                }
            }

            for (int i = 0; i < arr_btn_document_sort.length; i++) {
                if (v.getId() == arr_btn_document_sort[i].getId()) {
                    Util.LogD(v.getTag(R.id.tag_course_query_type).toString());
                    if (v.getTag(R.id.tag_course_query_type).toString().equals("sort")) {
                        // Example: the button at index 1 stores SORT_DOCUMENT 0, and the one at
                        // index 0 stores 1.
                        WebserviceMethodFactory.SORT_DOCUMENT = (Integer) v.getTag();
                    }
                    showFilterAndSortColorDocument(v);
                    listSearch.pull2RefreshManually();
                    break;
                }
            }

            // Reread on every click, so the search button and every later refresh or load-more use
            // the trimmed box text as it is at this moment.
            keyword = et_search_keyword.getText().toString().trim();
            if (v.getId() == layout_widget_back.getId()) {
                clearDownload();
                Util.finishActivity(SearchActivityV2.this);
            } else if (v.getId() == layout_condition_filter.getId()) {
                if (layout_search_items.getVisibility() == View.GONE) {
                    layout_search_items.setVisibility(View.VISIBLE);
                } else {
                    layout_search_items.setVisibility(View.GONE);
                }
            } else if (v.getId() == btn_study_serach_course.getId()) {
                // Choosing a type only relabels the picker and closes it; results reload only when
                // search is pressed, and until then the adapter keeps drawing the previous type.
                searchType = "1";
                tv_condition.setText("课程");
                layout_search_items.setVisibility(View.GONE);
            } else if (v.getId() == btn_study_serach_exam.getId()) {
                searchType = "2";
                tv_condition.setText("考试");
                layout_search_items.setVisibility(View.GONE);
            } else if (v.getId() == btn_search.getId()) {
                // Search restarts paging for all four types, empties the adapter and switches it
                // to the chosen type before refreshing, so no rows of the old type are drawn while
                // the request runs.
                WebserviceMethodFactory.PAGEINDEX_COURSE = 1;
                WebserviceMethodFactory.PAGEINDEX_EXAM_DOING = 1;
                WebserviceMethodFactory.PAGEINDEX_DOCUMENT = 1;
                WebserviceMethodFactory.PAGEINDEX_LIVE = 1;
                mAdapter.clear();
                mAdapter.type = searchType;
                listSearch.pull2RefreshManually();
            } else if (v.getId() == btn_search_clear.getId()) {
                // Clearing the box leaves the results in place; keyword is already read above and
                // takes the empty text only at the next click.
                et_search_keyword.setText("");
            } else if (v.getId() == layout_course_filter.getId() || v.getId() == layout_course_sort.getId()
                    || v.getId() == layout_course_types.getId()) {
                showMenuCourse(v);
            } else if (v.getId() == layout_document_filter.getId() || v.getId() == layout_document_sort.getId()
                    || v.getId() == layout_document_types.getId()) {
                showMenuDocument(v);
            } else if (v.getId() == btn_document_info_cancelpassword.getId()) {
                // Cancel puts back the type ID, label and color saved when the locked type was
                // tapped, so later searches use the previous type again.
                WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID = lastDocumentTypeID;
                tv_document_types.setText(lastDocumentTypeText);
                tv_document_types.setTextColor(lastDocumentTypeColor);
                txt_document_info_password.setText("");
                layout_document_info_password.setVisibility(View.GONE);
            } else if (v.getId() == btn_document_info_submitpassword.getId()) {
                // The typed text must equal the tapped node's access code exactly, with no
                // trimming.
                if (txt_document_info_password.getText().toString().equals(curAccessCode)) {
                    // 记录当前用户已解锁的文献类型
                    CommonDAO dao = CommonDAO.getInstance(SearchActivityV2.this);
                    // Stores a row for this member and the type just tapped, so the lookup in the
                    // type menu finds it next time and skips the prompt.
                    dao.openWrite();
                    dao.insert("document_unlockcode_record", new String[]{"MemberID", "TypeID"},
                            new String[]{GlobalData.MemberId, WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID});
                    dao.close();

                    // 重新获取已经解锁的文献类型
                    AppUtil.initDocumentTypesUnlockList(this);
                    // Clears the lock flag on each node in allsCache with this type ID, so the
                    // menu shows it as open without reloading the catalog.
                    for (int i = 0; i < GlobalData.treeAdapterDocument.allsCache.size(); i++) {
                        if (GlobalData.treeAdapterDocument.allsCache.get(i).getValue()
                                .equals(WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID)) {
                            GlobalData.treeAdapterDocument.allsCache.get(i).setLock(false);
                        }
                    }
                    layout_document_info_password.setVisibility(View.GONE);
                    GlobalData.treeAdapterDocument.notifyDataSetChanged();

                    // Selecting the types header first makes showMenuDocument take its selected
                    // branch and close the menu, whatever state the header was in.
                    layout_document_types.setSelected(true);
                    showMenuDocument(layout_document_types);

                    listSearch.pull2RefreshManually();
                } else {
                    Util.createToast(Constant.mContext, R.string.document_typepwd_failed, 3000).show();
                }
                // The password box is emptied after both a match and a mismatch.
                txt_document_info_password.setText("");
            }
        } else {
            Util.createToast(this, R.string.common_network_error, 3000).show();
        }
    }

    /**
     * Holds one list per result kind and draws only the list named by type. After each successful
     * load a list is replaced by a clone of the GlobalData list, so the adapter never holds the
     * same list object as GlobalData.
     */
    private class SearchAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public boolean SCROLL_STATE_FLING = false;

        private ArrayList<EntityCourseNew> listCourse = new ArrayList<EntityCourseNew>();
        private ArrayList<EntityDocument> listDocument = new ArrayList<EntityDocument>();
        private ArrayList<EntityLive> listLive = new ArrayList<EntityLive>();
        private ArrayList<EntityExam> listExam = new ArrayList<EntityExam>();
        /**
         * Expansion state by row position, written by the description expand and collapse
         * listeners in handlerAdapterGetdocument.
         */
        private final SparseBooleanArray mExpanded = new SparseBooleanArray();

        /**
         * Same codes as searchType; any value outside "1" to "4" makes the adapter report no rows.
         */
        private String type = "1";

        /**
         * Used by the search button so rows of the old type vanish before the new request returns.
         */
        public void clear() {
            listCourse.clear();
            listDocument.clear();
            listExam.clear();
            listLive.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Only the list named by type counts: with type "3" the count is listDocument.size()
            // even while listCourse still holds entries.
            return type.equals("1") ? listCourse.size() : type.equals("2") ? listExam.size() : type
                    .equals("3") ? listDocument.size() : type.equals("4") ? listLive.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return type.equals("1") ? listCourse.get(position) : type.equals("2") ? listExam.get(position) : type
                    .equals("3") ? listDocument.get(position) : type.equals("4") ? listLive.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null when there are no rows or a handler fails. mInflater is never assigned in
         * this class, so each handler receives null and builds its own inflater from
         * Constant.mContext.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (getCount() != 0) {
                try {
                    // 条目视图每次重新创建，不复用convertView
                    if (type.equals("1")) {
                        view = handlerAdapterGetCourse(mInflater, position, null, listCourse);
                    } else if (type.equals("2")) {
                        Util.LogD("考试getview");
                        view = handlerAdapterGetExam(mInflater, position, null, listExam);
                    } else if (type.equals("3")) {
                        view = handlerAdapterGetdocument(mInflater, position, null, listDocument, mExpanded);
                    } else if (type.equals("4")) {
                        view = handlerAdapterGetLive(mInflater, position, null, listLive);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return view;
        }
    }

    /**
     * view单元
     *
     * @ClassName: ViewHolderCourse
     */
    private static class ViewHolderCourse {
        /**
         * Views of one item_course row, stored as the row's tag and filled in
         * handlerAdapterGetCourse.
         */
        private ImageView img_course_item;
        private RatingBar ratingbar_course_item;
        private TextView txt_course_item_people, txt_course_item_time, txt_course_item_title,
                txt_course_item_schedule, txt_course_item_latest, txt_course_item_recommend;// txt_course_item_time
        // 课程目录
    }

    /**
     * view单元
     *
     * @ClassName: ViewHolderExamDoing
     */
    private static class ViewHolderExamDoing {
        /**
         * iv_canexam is bound to R.id.iv_notbegin and iv_pass to R.id.iv_complete in
         * handlerAdapterGetExam.
         */
        private ImageView iv_canexam, iv_pass;
        private TextView txt_exam_no, txt_exam_name;
    }

    /**
     * view单元
     *
     * @ClassName: ViewHolderLive
     */
    private static class ViewHolderLive {
        /**
         * Views of one item_live row; img_live shows the status background.
         */
        private ImageView img_live;
        private TextView txt_live_date, txt_live_name;
    }

    /**
     * view单元
     *
     * @ClassName: ViewHolderDocument
     */
    private static class ViewHolderDocument {
        /**
         * The open/download button and the download info panel take turns in the same row; the
         * progress text is found by its fileID tag while a download runs.
         */
        private ImageView img_document_item, img_document_item_open_download_file, img_document_item_download_pause;
        private TextView txt_document_item_title, txt_document_item_filesize,
                txt_document_item_filetype, txt_document_item_downloadcount, txt_document_item_expend,
                txt_document_item_downloadprogress;
        private ExpandableTextView txt_document_item_desc;
        private LinearLayout layout_document_item_download_info;
    }

    /**
     * Sends one download count for the document ID given as the first parameter through
     * ManagerDocument, off the main thread.
     */
    class AsyncAddDocDownloadCount extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return ManagerDocument.AddDocDownloadCount(SearchActivityV2.this, params[0]);
        }
    }

    /**
     * One download per task; url and fileID must be set before execute, url naming both the source
     * and the local file, fileID locating the row's progress text by tag.
     */
    class AsyncDownloadDocument extends AsyncTask<String, Integer, String> {
        String url = "", fileID = "";
        boolean isStopDownload = false;
        /**
         * Percent written so far, set on the worker thread and read by onProgressUpdate on the
         * main thread.
         */
        int progress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any earlier complete or partial file of the same name is deleted before the request, so
         * each download starts from byte zero.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                progress = 0;

                HttpClient client = new DefaultHttpClient();
                String fileName = FileUtil.getFileNameFromUrl(url);
                File file = new File(ConfigUtil.GetDocumentAbsPath() + fileName);
                // Data is written to a ".tmp" file beside the target and renamed only when the
                // stream was read to its end, so the target name appears only for a whole file.
                // While a ".tmp" file exists, the row shows the progress panel instead of the
                // download button.
                File tmpFile = new File(ConfigUtil.GetDocumentAbsPath() + fileName + ".tmp");

                if (file.exists()) {
                    file.delete();
                }
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                HttpGet httpGet = new HttpGet();
                httpGet.setURI(new URI(url));
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                double fileSize = entity.getContentLength();
                InputStream in = entity.getContent();
                FileOutputStream out = new FileOutputStream(tmpFile);
                byte[] b = new byte[1024];
                int len = 0;
                int downloadlen = 0;
                try {
                    while ((len = in.read(b)) != -1 && !isCancelled()) {
                        // The connection and a pause are checked before each chunk of at most
                        // 1 KB, and the loop stops as soon as the connection is gone.
                        if (Util.hasInternet(SearchActivityV2.this)) {
                            out.write(b, 0, len);
                            downloadlen += len;
                            // Example: with a content length of 4096 bytes, after three 1024-byte
                            // chunks progress is 3072 * 100.0 / 4096 = 75.
                            progress = (int) (downloadlen * 100.0 / fileSize);
                            publishProgress(progress);
                        } else {
                            break;
                        }
                    }
                } finally {
                    // A download that stopped early or failed drops its connection first, so
                    // closing the stream does not read the rest of the file.
                    if (len != -1) {
                        httpGet.abort();
                    }
                    in.close();
                    out.close();
                }
                // len is -1 only when the stream reached its end; a break for a lost connection,
                // or a cancel seen after a read, leaves the last chunk size there, so the partial
                // file is removed and control_error returned.
                if (len != -1) {
                    tmpFile.delete();
                    return "control_error";
                }
                tmpFile.renameTo(file);
                return "control_success";
            } catch (Exception e) {
                // Any other failure, such as a bad URL or an I/O error, falls through to the
                // control_error return below.
                e.printStackTrace();
            } finally {
                System.gc();
            }
            return "control_error";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The label is looked up by its fileID tag on each update, so it reaches whichever row
            // view now shows that document, and nothing happens while the row is off screen; the
            // progress field is shown rather than the published value.
            TextView txtProgress = (TextView) listSearch.findViewWithTag(fileID);
            if (txtProgress != null) {
                txtProgress.setText(progress + "%");
            }
        }

        /**
         * Runs instead of onPostExecute after cancel, so a paused or cleared download shows no
         * toast; it deletes the partial and any final file and drops the task from mapDownload.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            String fileName = FileUtil.getFileNameFromUrl(url);
            File file = new File(ConfigUtil.GetDocumentAbsPath() + fileName);
            File tmpFile = new File(ConfigUtil.GetDocumentAbsPath() + fileName + ".tmp");

            if (file.exists()) {
                file.delete();
            }
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            mapDownload.remove(url);
        }

        /**
         * On success the whole list is redrawn so the row finds the finished file and shows the
         * open button; on failure only a toast is shown and the row is not redrawn.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String fileName = FileUtil.getFileNameFromUrl(url);
            if (result.equals("control_success")) {
                Util.createToast(SearchActivityV2.this, fileName + "下载完成!", 2000).show();
                mAdapter.notifyDataSetChanged();
            } else {
                Util.createToast(SearchActivityV2.this, fileName + "下载失败!", 2000).show();
            }
        }
    }

    /**
     * Running download tasks by file URL; a second download of the same URL replaces the earlier
     * entry, and entries are removed only by onCancelled or clearDownload.
     */
    private HashMap<String, AsyncDownloadDocument> mapDownload = new HashMap<String, AsyncDownloadDocument>();

    /**
     * The task is registered under its URL before it starts, so a pause tap during the download
     * can find and cancel it.
     */
    private void downloadDocumentV2(EntityDocument entityDocument) {
        AsyncDownloadDocument task = new AsyncDownloadDocument();
        task.url = entityDocument.getFileUrl();
        task.fileID = entityDocument.getFileID();
        mapDownload.put(entityDocument.getFileUrl(), task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels every registered download, whose onCancelled later deletes its files on the main
     * thread, then empties the map and the four GlobalData result lists.
     */
    private void clearDownload() {
        Iterator<Map.Entry<String, AsyncDownloadDocument>> iter = mapDownload.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AsyncDownloadDocument> entry = iter.next();
            entry.getValue().cancel(true);
        }
        mapDownload.clear();
        GlobalData.listCourseSearch.clear();
        GlobalData.listDocument.clear();
        GlobalData.listExamDoing.clear();
        GlobalData.listLive.clear();
    }

    /**
     * One page request for the current searchType. Rows are read afterwards from the matching
     * GlobalData list; preLoadDataCount holds that list's size before the call so a load-more can
     * tell whether anything was added.
     */
    class AsyncLoadSearch extends AsyncTask<Void, Void, String> {
        boolean isRefresh = false;
        int preLoadDataCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Only a refresh scrolls to the top; the list is shown and the no-result panel
                // hidden in every case, undoing an earlier empty result while loading.
                if (isRefresh) {
                    listSearch.setSelection(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            listSearch.setVisibility(View.VISIBLE);
            layout_no_result.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Course and document searches pass the shared filter, sort and type values; exam and
            // live searches pass only the keyword, so the menus do not affect them.
            if (searchType.equals("1")) {
                // 课程
                preLoadDataCount = GlobalData.listCourseSearch.size();
                return ManagerCourse.GetCourseListSearch(SearchActivityV2.this,
                        WebserviceMethodFactory.FILTER_COURSE, WebserviceMethodFactory.SORT_COURSE,
                        WebserviceMethodFactory.COURSE_MENU_CUR_TYPE_ID, isRefresh, keyword);
            } else if (searchType.equals("2")) {
                // 考试
                preLoadDataCount = GlobalData.listExamDoing.size();
                return ManagerExam.GetExamList(SearchActivityV2.this, isRefresh, keyword, "");
            } else if (searchType.equals("3")) {
                // 文档
                preLoadDataCount = GlobalData.listDocument.size();
                return ManagerDocument.GetDocumentList(SearchActivityV2.this,
                        WebserviceMethodFactory.FILTER_DOCUMENT, WebserviceMethodFactory.SORT_DOCUMENT,
                        WebserviceMethodFactory.DOCUMENT_MENU_CUR_TYPE_ID, isRefresh, keyword);
            } else if (searchType.equals("4")) {
                // 直播
                preLoadDataCount = GlobalData.listLive.size();
                return ManagerLive.GetLiveList(SearchActivityV2.this, isRefresh, keyword);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The pull-down or load-more indicator is closed whether or not the load
                // succeeded.
                if (isRefresh) {
                    listSearch.onRefreshComplete();
                } else {
                    listSearch.onLoadMoreComplete();
                }

                // A null result, returned for an unknown search type, throws here and is caught,
                // so the list stays as it was. Any other non-success result shows the load-failed
                // toast and keeps the rows.
                if (result.equals("success")) {
                    int size = 0;
                    mAdapter.type = searchType;
                    if (searchType.equals("1")) {
                        size = GlobalData.listCourseSearch.size();
                        // clone gives the adapter its own list object holding the same entries, so
                        // later additions to or removals from the GlobalData list reach the
                        // adapter only at the next successful load.
                        mAdapter.listCourse = (ArrayList<EntityCourseNew>) GlobalData.listCourseSearch.clone();
                    } else if (searchType.equals("2")) {
                        size = GlobalData.listExamDoing.size();
                        mAdapter.listExam = (ArrayList<EntityExam>) GlobalData.listExamDoing.clone();
                    } else if (searchType.equals("3")) {
                        size = GlobalData.listDocument.size();
                        mAdapter.listDocument = (ArrayList<EntityDocument>) GlobalData.listDocument.clone();
                    } else if (searchType.equals("4")) {
                        size = GlobalData.listLive.size();
                        mAdapter.listLive = (ArrayList<EntityLive>) GlobalData.listLive.clone();
                    }

                    // A refresh returning fewer rows than PAGESIZE_COURSE, the page size used here
                    // for every type, turns load-more off: with a page size of 20, 12 rows turn it
                    // off and 20 keep it on. A load-more turns it off when the row count did not
                    // change, for example 40 before and 40 after.
                    if (isRefresh) {
                        if (size < WebserviceMethodFactory.PAGESIZE_COURSE) {
                            listSearch.setCanLoadMore(false);
                        } else {
                            listSearch.setCanLoadMore(true);
                        }
                    } else {
                        if (preLoadDataCount == size) {
                            listSearch.setCanLoadMore(false);
                        } else {
                            listSearch.setCanLoadMore(true);
                        }
                    }
                    listSearch.changeEndViewByState();
                    mAdapter.notifyDataSetChanged();

                    // An empty result hides the list and shows the no-result panel; the next
                    // load's onPreExecute shows the list again.
                    if (size > 0) {
                        if (listSearch.getVisibility() == View.GONE) {
                            listSearch.setVisibility(View.VISIBLE);
                        }
                        layout_no_result.setVisibility(View.GONE);
                    } else {
                        listSearch.setVisibility(View.GONE);
                        layout_no_result.setVisibility(View.VISIBLE);
                    }

                } else {
                    Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
                    // A failed load-more gives back the page it advanced, so the next one asks
                    // for the same page.
                    if (!isRefresh) {
                        if (searchType.equals("1")) {
                            WebserviceMethodFactory.PAGEINDEX_COURSE -= 1;
                        } else if (searchType.equals("2")) {
                            WebserviceMethodFactory.PAGEINDEX_EXAM_DOING -= 1;
                        } else if (searchType.equals("3")) {
                            WebserviceMethodFactory.PAGEINDEX_DOCUMENT -= 1;
                        } else if (searchType.equals("4")) {
                            WebserviceMethodFactory.PAGEINDEX_LIVE -= 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds GlobalData.treeAdapter only when it does not exist yet; otherwise it reports success
     * at once and the existing tree is reused. The catalog request runs before the adapter is
     * built from Node.GetCouseTypesRootNode, and the tree gets check boxes, open and closed icons
     * and expand level 1.
     */
    class AsyncLoadTypesCourse extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (GlobalData.treeAdapter == null) {
                String result = ManagerCourse.GetCourseCatlog(SearchActivityV2.this, 0, true);
                GlobalData.treeAdapter = new CourseCatalogAdapter(SearchActivityV2.this,
                        Node.GetCouseTypesRootNode(SearchActivityV2.this));
                GlobalData.treeAdapter.setCheckBox(true);
                GlobalData.treeAdapter.setExpandedCollapsedIcon(R.drawable.course_menu_types_close,
                        R.drawable.course_menu_types_open);
                GlobalData.treeAdapter.setExpandLevel(1);
                return result;
            } else {
                return "success";
            }
        }

        /**
         * The adapter is attached only on success; an exception such as a null result is swallowed
         * and the type list stays empty. The adapter is stored in GlobalData whatever the catalog
         * result, so a later task finds it and reports success.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("success")) {
                    list_course_menu_types.setAdapter(GlobalData.treeAdapter);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Document twin of AsyncLoadTypesCourse; it passes Constant.mContext to the catalog request
     * and the adapter, and this activity to the root node.
     */
    class AsyncLoadTypesDocument extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (GlobalData.treeAdapterDocument == null) {
                String result = ManagerDocument.GetDocumentCatlog(Constant.mContext);
                GlobalData.treeAdapterDocument = new DocumentCatalogAdapter(Constant.mContext,
                        Node.GetDocumentTypesRootNode(SearchActivityV2.this));
                GlobalData.treeAdapterDocument.setCheckBox(true);
                GlobalData.treeAdapterDocument.setExpandedCollapsedIcon(R.drawable.course_menu_types_close,
                        R.drawable.course_menu_types_open);
                GlobalData.treeAdapterDocument.setExpandLevel(1);
                return result;
            } else {
                return "success";
            }
        }

        /**
         * Attaches the shared document tree only when the result is success; a null or failed
         * result leaves the type list empty.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("success")) {
                    list_document_menu_types.setAdapter(GlobalData.treeAdapterDocument);
                }
            } catch (Exception e) {
            }
        }
    }

    // 广播接收器--------------------------开始

    BroadcastReceiver receiver = new BroadcastReceiver() {
        // A "refresh_exam" broadcast arriving while the receiver is registered, from init to
        // onDestroy, reruns the current search whatever its type.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh_exam")) {
                listSearch.pull2RefreshManually();
            }
        }

    };

    // 广播接收器--------------------------完毕
    // 逻辑区------------------------开始

    private View handlerAdapterGetExam(LayoutInflater mInflater, int position, View convertView,
                                       ArrayList<EntityExam> mList) {
        // Fills an item_exam_v2 row: number and name as text, the pass icon only when PassStatus
        // is 1, the not-begin icon only when the exam cannot be taken. Any exception, including a
        // missing view, returns null instead of a row.
        try {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(Constant.mContext);
            }
            ViewHolderExamDoing holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_exam_v2, null);
                holder = new ViewHolderExamDoing();
                try {
                    holder.txt_exam_no = (TextView) convertView.findViewById(R.id.txt_exam_no);
                    holder.txt_exam_name = (TextView) convertView.findViewById(R.id.txt_exam_name);
                    holder.iv_canexam = (ImageView) convertView.findViewById(R.id.iv_notbegin);
                    holder.iv_pass = (ImageView) convertView.findViewById(R.id.iv_complete);
                    convertView.setTag(holder);
                } catch (Exception e) {
                    return null;
                }
            } else {
                holder = (ViewHolderExamDoing) convertView.getTag();
            }

            holder.txt_exam_no.setText("编号：" + mList.get(position).getExamNo());
            holder.txt_exam_name.setText(mList.get(position).getTestingName());

            if (mList.get(position).getPassStatus() == 1) {
                holder.iv_pass.setVisibility(ImageView.VISIBLE);
            } else {
                holder.iv_pass.setVisibility(ImageView.GONE);
            }
            if (mList.get(position).isCanExam()) {
                holder.iv_canexam.setVisibility(View.GONE);
            } else {
                holder.iv_canexam.setVisibility(View.VISIBLE);
            }
            return convertView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills an item_course row; the latest and recommend badges show when their flags are
     * non-zero, and the catalog name goes into the view named for time.
     */
    private View handlerAdapterGetCourse(LayoutInflater mInflater, int position, View convertView,
                                         ArrayList<EntityCourseNew> mList) {
        ViewHolderCourse holder = null;
        try {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(Constant.mContext);
            }
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_course, null);
                holder = new ViewHolderCourse();
                try {
                    holder.img_course_item = (ImageView) convertView.findViewById(R.id.img_course_item);
                    holder.ratingbar_course_item = (RatingBar) convertView.findViewById(R.id.ratingbar_course_item);
                    holder.txt_course_item_people = (TextView) convertView.findViewById(R.id.txt_course_item_people);
                    holder.txt_course_item_time = (TextView) convertView.findViewById(R.id.txt_course_item_time);
                    holder.txt_course_item_title = (TextView) convertView.findViewById(R.id.txt_course_item_title);
                    holder.txt_course_item_schedule = (TextView) convertView.findViewById(R.id.txt_course_item_schedule);
                    holder.txt_course_item_latest = (TextView) convertView.findViewById(R.id.txt_course_item_latest);
                    holder.txt_course_item_recommend = (TextView) convertView.findViewById(R.id.txt_course_item_recommend);
                    convertView.setTag(holder);
                } catch (Exception e) {
                    return null;
                }
            } else {
                holder = (ViewHolderCourse) convertView.getTag();
            }

            if (mList.get(position).getIsLastest() == 0) {
                holder.txt_course_item_latest.setVisibility(View.GONE);
            } else {
                holder.txt_course_item_latest.setVisibility(View.VISIBLE);
            }

            if (mList.get(position).getIsRecommend() == 0) {
                holder.txt_course_item_recommend.setVisibility(View.GONE);
            } else {
                holder.txt_course_item_recommend.setVisibility(View.VISIBLE);
            }

            // The average score is truncated to an int for the rating progress: 4.7 becomes 4.
            holder.ratingbar_course_item.setProgress((int) mList.get(position).getCommentAvgScore());
            holder.txt_course_item_title.setText(mList.get(position).getCourseName());
            holder.txt_course_item_people.setText(mList.get(position).getStudyCount() + "");
            holder.txt_course_item_schedule.setText(mList.get(position).getProgress() + "%");
            holder.txt_course_item_time.setText(mList.get(position).getCatalogName());

            String imageUrl = mList.get(position).getCoursePicture();
            // The image view is tagged with its URL; the load callback finds the view by that tag
            // in listSearch, so a bitmap arriving after the row left the screen or shows another
            // course is dropped. The default picture goes in first, and a bitmap returned at once
            // from the cache replaces it.
            holder.img_course_item.setTag(imageUrl);
            holder.img_course_item.setImageDrawable(this.getResources().getDrawable(
                    R.drawable.img_course_default));
            // A URL with no file name skips loading and keeps the default picture.
            if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
                Bitmap cacheImage = asyncImageLoader.loadDrawable(imageUrl, new ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl) {
                        ImageView imageViewByTag = (ImageView) listSearch.findViewWithTag(imageUrl);
                        if (imageViewByTag != null) {
                            if (bitmap != null) {
                                imageViewByTag.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
                if (cacheImage != null) {
                    holder.img_course_item.setImageBitmap(cacheImage);
                }
            }
        } catch (Exception e) {
            holder = null;
            convertView = null;
            return null;
        }
        return convertView;
    }

    /**
     * Fills an item_live row: the name, start and end dates through the item_exam_doing_date
     * format string, and a status background. Any exception returns null.
     */
    private View handlerAdapterGetLive(LayoutInflater mInflater, int position, View convertView,
                                       ArrayList<EntityLive> mList) {
        try {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(Constant.mContext);
            }
            ViewHolderLive holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_live, null);
                holder = new ViewHolderLive();
                holder.txt_live_date = (TextView) convertView.findViewById(R.id.txt_live_date);
                holder.txt_live_name = (TextView) convertView.findViewById(R.id.txt_live_name);
                holder.img_live = (ImageView) convertView.findViewById(R.id.img_live_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderLive) convertView.getTag();
            }

            holder.txt_live_name.setText(mList.get(position).VCName);
            holder.txt_live_date.setText(String.format(getString(R.string.item_exam_doing_date),
                    mList.get(position).StartDate, mList.get(position).EndDate));
            holder.txt_live_date.setTag(mList.get(position).VCID);

            try {
                // VCStatus indexes arrBg from 0 to 2, so status 1 gives live_playing; any other
                // value throws ArrayIndexOutOfBoundsException and falls back to the end image.
                holder.img_live.setBackgroundResource(arrBg[mList.get(position).VCStatus]);
            } catch (Exception e) {
                holder.img_live.setBackgroundResource(R.drawable.live_end);
            }
            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills an item_document row and wires its controls; the final file and its .tmp twin under
     * ConfigUtil.GetDocumentAbsPath decide whether the row offers open, download or progress.
     */
    private View handlerAdapterGetdocument(LayoutInflater mInflater, final int position, View convertView,
                                           final ArrayList<EntityDocument> mList, final SparseBooleanArray mExpanded) {
        ViewHolderDocument holder = null;
        try {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(Constant.mContext);
            }
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_document, null);
                holder = new ViewHolderDocument();
                holder.img_document_item = (ImageView) convertView.findViewById(R.id.img_document_item);
                holder.txt_document_item_filetype = (TextView) convertView.findViewById(R.id.txt_document_item_filetype);
                holder.img_document_item_open_download_file = (ImageView) convertView.findViewById(R.id.img_document_item_open_download_file);
                holder.layout_document_item_download_info = (LinearLayout) convertView.findViewById(R.id.layout_document_item_download_info);
                holder.img_document_item_download_pause = (ImageView) convertView.findViewById(R.id.img_document_item_download_pause);
                holder.txt_document_item_downloadprogress = (TextView) convertView.findViewById(R.id.txt_document_item_downloadprogress);
                holder.txt_document_item_title = (TextView) convertView.findViewById(R.id.txt_document_item_title);
                holder.txt_document_item_downloadcount = (TextView) convertView.findViewById(R.id.txt_document_item_downloadcount);
                holder.txt_document_item_filesize = (TextView) convertView.findViewById(R.id.txt_document_item_filesize);
                holder.txt_document_item_expend = (TextView) convertView.findViewById(R.id.txt_document_item_expend);
                holder.txt_document_item_desc = (ExpandableTextView) convertView.findViewById(R.id.txt_document_item_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderDocument) convertView.getTag();
            }

            holder.txt_document_item_title.setText(mList.get(position).getSubject());
            holder.txt_document_item_filetype.setText(mList.get(position).getFileType());
            holder.txt_document_item_downloadcount.setText(String.format(getString(R.string.item_document_downloadcount), mList.get(position).getDownloadTimes()));

            // Sizes from 1048576 bytes up use the MB formatter and smaller ones the KB formatter;
            // 524288 bytes, for example, goes to KB.
            if (mList.get(position).getFileSize() >= 1024 * 1024) {
                holder.txt_document_item_filesize.setText(Util.GetFileSizeForMB(mList.get(position).getFileSize()));
            } else {
                holder.txt_document_item_filesize.setText(Util.GetFileSizeForKB(mList.get(position).getFileSize()));
            }

            // Tagged with fileID so AsyncDownloadDocument.onProgressUpdate can find this label.
            holder.txt_document_item_downloadprogress.setTag(mList.get(position).getFileID());

            holder.img_document_item_open_download_file.setTag(mList.get(position).getFileID() + mList.get(position).getFileID());

            String fileName = FileUtil.getFileNameFromUrl(mList.get(position).getFileUrl());
            // Default state before the file checks: button shown, progress panel hidden.
            holder.img_document_item_open_download_file.setVisibility(View.VISIBLE);
            holder.layout_document_item_download_info.setVisibility(View.GONE);
            // A finished file gives the button the open icon and plain tag 1; otherwise it gets
            // the download icon and tag 0, and a leftover .tmp file switches the row to the
            // progress panel. The click listener below reads this tag.
            if (FileUtil.IsFileExists(ConfigUtil.GetDocumentAbsPath() + fileName)) {
                holder.img_document_item_open_download_file.setImageResource(R.drawable.btn_document_open);
                holder.img_document_item_open_download_file.setTag(1);
                holder.img_document_item_open_download_file.setVisibility(View.VISIBLE);
            } else {
                holder.img_document_item_open_download_file.setImageResource(R.drawable.btn_document_download);
                holder.img_document_item_open_download_file.setTag(0);
                if (FileUtil.IsFileExists(ConfigUtil.GetDocumentAbsPath() + fileName + ".tmp")) {
                    holder.img_document_item_open_download_file.setVisibility(View.GONE);
                    holder.layout_document_item_download_info.setVisibility(View.VISIBLE);
                }
            }

            // Final copy of the holder for the listeners below, each of which also captures this
            // row's position.
            final ViewHolderDocument documentHolder = holder;

            holder.img_document_item_download_pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pause cancels the task registered for this row's URL. Its onCancelled then
                    // removes the partial file, and the row resets to 0% with the download button.
                    // A leftover partial file with no task is removed here.
                    AsyncDownloadDocument task = mapDownload.get(mList.get(position).getFileUrl());
                    if (task != null) {
                        task.cancel(true);
                    } else {
                        new File(ConfigUtil.GetDocumentAbsPath()
                                + FileUtil.getFileNameFromUrl(mList.get(position).getFileUrl()) + ".tmp").delete();
                    }
                    documentHolder.layout_document_item_download_info.setVisibility(View.GONE);
                    documentHolder.txt_document_item_downloadprogress.setText("0%");
                    documentHolder.img_document_item_open_download_file.setVisibility(View.VISIBLE);
                }
            });

            holder.img_document_item_open_download_file.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tag 1 opens the local file through openFiles; tag 0 swaps the button for the
                    // progress panel at 0% and starts a download that registers itself in
                    // mapDownload.
                    if ((Integer) v.getTag() == 1) {
                        String path = ConfigUtil.GetDocumentAbsPath() + FileUtil.getFileNameFromUrl(mList.get(position).getFileUrl());
                        SearchActivityV2.this.openFiles(path, false);
                    } else {
                        v.setVisibility(View.GONE);
                        documentHolder.layout_document_item_download_info.setVisibility(View.VISIBLE);
                        documentHolder.txt_document_item_downloadprogress.setText("0%");
                        downloadDocumentV2(mList.get(position));
                    }
                }
            });

            holder.txt_document_item_desc.SetOnLineListener(new OnLineListener() {
                @Override
                public void OnLineGet(int lines) {
                    // More than two lines of description makes the expand label visible.
                    if (lines > 2) {
                        documentHolder.txt_document_item_expend.setVisibility(View.VISIBLE);
                    } else {
                        documentHolder.txt_document_item_expend.setVisibility(View.GONE);
                    }
                }
            });

            // The description is reset only when the view's tag differs from the trimmed FileID;
            // since getView passes no recycled view, a new row's tag is null and the reset runs on
            // every draw. The reset shows the full text, hides the expand label and clears the
            // widget's initialised and expanded flags.
            if (holder.txt_document_item_desc.getTag() == null
                    || !holder.txt_document_item_desc.getTag().toString().equals(mList.get(position).getFileID().trim())) {
                holder.txt_document_item_expend.setText(R.string.item_document_open_desc);
                holder.txt_document_item_expend.setVisibility(View.GONE);
                holder.txt_document_item_desc.setMaxLines(Integer.MAX_VALUE);
                holder.txt_document_item_desc.mInitialized = false;
                holder.txt_document_item_desc.mExpanded = false;
                holder.txt_document_item_desc.setTag(mList.get(position).getFileID());
                // The description is parsed as HTML, so its markup shows as styled text.
                holder.txt_document_item_desc.setText(Html.fromHtml(mList.get(position).getDescription().trim()));
            }

            holder.txt_document_item_desc.setOnExpandListener(new OnExpandListener() {
                @Override
                public void onExpand(ExpandableTextView view) {
                    // Position, not FileID, keys the stored expansion state.
                    mExpanded.put(position, true);
                }
            }).setOnCollapseListener(new OnCollapseListener() {
                @Override
                public void onCollapse(ExpandableTextView view) {
                    mExpanded.put(position, false);
                }
            });

            holder.txt_document_item_desc.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text toggles it only when it has more than two lines, the same
                    // rule that shows the expand label; the label text then follows the new state.
                    if (((ExpandableTextView) v).getLineCount() > 2) {
                        documentHolder.txt_document_item_desc.toggle(false);
                        if (documentHolder.txt_document_item_desc.isExpanded()) {
                            documentHolder.txt_document_item_expend.setText(R.string.item_document_close_desc);
                        } else {
                            documentHolder.txt_document_item_expend.setText(R.string.item_document_open_desc);
                        }
                    }
                }
            });

            holder.txt_document_item_expend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No line check here, as the expand label is visible only for descriptions
                    // longer than two lines.
                    documentHolder.txt_document_item_desc.toggle(false);
                    if (documentHolder.txt_document_item_desc.isExpanded()) {
                        documentHolder.txt_document_item_expend.setText(R.string.item_document_close_desc);
                    } else {
                        documentHolder.txt_document_item_expend.setText(R.string.item_document_open_desc);
                    }
                }
            });

            // The preview image follows the same URL-tag pattern as the course picture, starting
            // from img_document_default.
            String imageUrl = mList.get(position).getPreviewImage();
            holder.img_document_item.setTag(imageUrl);
            holder.img_document_item.setImageResource(R.drawable.img_document_default);
            if (!FileUtil.getFileNameFromUrl(imageUrl).equals("")) {
                Bitmap cacheImage = asyncImageLoader.loadDrawable(imageUrl, new ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl) {
                        ImageView imageViewByTag = (ImageView) listSearch.findViewWithTag(imageUrl);
                        if (imageViewByTag != null) {
                            if (bitmap != null) {
                                imageViewByTag.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
                if (cacheImage != null) {
                    holder.img_document_item.setImageBitmap(cacheImage);
                }
            }
        } catch (Exception e) {
            // Any failure while filling the row returns null for that row.
            e.printStackTrace();
            holder = null;
            convertView = null;
            return null;
        }
        return convertView;
    }

    // 逻辑区------------------------完毕
}
