/*
 * Shows one course's details and its section list, and from there starts playback, exams,
 * favouriting and sharing. init binds the views and listeners, then starts AsyncLoadCourseInfo; on
 * success that task fills the header from GlobalData.curCourseInfo and starts
 * AsyncLoadCourseSection, which sets the exam flags and gives listSectionNew to AdapterSection.
 * The play button, a section row and the exam badge all go through AsyncAddStudyCount, which
 * counts a study only for video play and then opens the web player, the video screen or the exam
 * screen. State is shared through GlobalData (current course id and info, exam id, section list)
 * and Constant.mContext. A broadcast receiver reloads the details on "refresh" and uploads stored
 * section run-time on "uploadSection".
 */
package com.mirerio.mixmic.activity.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Acts as the click listener for the header, play, favourite, share, exam and description views.
 * GlobalData.curCourseID must be set before it starts, because every load, count and favourite
 * call reads it.
 */
public class CourseInfoActivityV4 extends BaseActivity implements View.OnClickListener{
    private RelativeLayout layout_widget; // 标题栏
    private TextView tv_dialog_title; // 对话框标题栏
    private TextView txt_course_info_coursename; // 课程标题
    private TextView txt_course_info_content; // 课程介绍
    private TextView txt_course_info_totallength; // 课程总时间
    private TextView txt_course_info_catalog; // 课程分类
    private TextView txt_course_info_coursesize; // 文件大小
    private ImageView img_video_play; // 播放按钮
    private ImageView img_widget_btn_review; // 右侧按钮资源
    private ImageView img_back;// 取消
    private ImageView img_course_info_image; // 课程视频图片
    private ImageView img_course_info_favourite; // 课程收藏按钮
    private ImageView img_course_info_share; // 课程分享按钮
    private LinearLayout layout_loading; // 正在加载中
    private TextView txt_course_desc_tag; // 课程简介

    private AsyncLoadCourseInfo asyncLoadCourseInfo; // 获取课程详情
    private AsyncLoadCourseSection asyncLoadCourseSection; // 获取课程章节详情
    private AsyncAddFavouriteTag asyncAddFavouriteTag; // 添加收藏
    private AsyncAddStudyCount asyncAddStudyCount; // 统计课程点击率
    private ImageView iv_exam_status; // 是否参加过考试

    private LinearLayout layout_course_desc; // 课程简介布局
    private ImageView iv_close_course_desc; // 关闭课程简介

    // 课程章节
    private ArrayList<EntityCourseSection> listSectionNew = new ArrayList<EntityCourseSection>();
    private ListView list_course_info_section; // 章节列表
    private AdapterSection adapterSection = new AdapterSection(); // 章节适配器

    private MyScrollView scrollview_course_info_content_desc; // 课程详情

    private ImageView iv_course_type; // 课程类型(文档/视频)

    private FragmentVideoView frag_videoview; // 视频Fragment

    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    /**
     * The exam fields start as "no exam, not passed, cannot test" and are set only when
     * AsyncLoadCourseSection succeeds, so canExam returns false until the sections have loaded.
     */
    private boolean isIncludeExam = false; // 是否有考试项
    private boolean isExamPass = false; // 考试是否通过
    private String includeExamID = "";
    private boolean isExamCanTest = false; // 考试是否可以考试

    /**
     * Passed to GetCourseInfo; it falls back to UUID_EMPTY when the intent has no extras or no
     * "catalogID" key.
     */
    private String catalogID = "";// 课程分类ID

    // 私有常量
    private static final int TYPE_WEB_VIDEO = 0;
    /**
     * These values choose what AsyncAddStudyCount opens after its background step. TYPE_EXAM (2)
     * is also compared with a section's getSectionType to find exam sections, while study sections
     * use type 1 in the adapter and the row click handler.
     */
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_EXAM = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_info_v4);
        // Registers both receivers before init starts any loading; onDestroy unregisters the same
        // two, so each onCreate has to be matched by exactly one onDestroy.
        registerUploadReceiver();
        init();
        FontUtil.SET_TYPEFACE(this, tv_dialog_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFinishReceiver);
        unregisterReceiver(receiver);
        // Sent app-wide after teardown so that any receiver listening for "refresh_web" can update
        // its own view.
        getApplicationContext().sendBroadcast(new Intent("refresh_web"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It finishes the activity only for courses whose type is
        // not 2, so on a video course back does nothing here and the header back button is the way
        // out.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
            if (GlobalData.curCourseInfo.getCourseType() != 2){
                Util.finishActivity(this);
            }
            return ret;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 跳转SCO播放
     */
    private void StartVideoActivity(String sectionID) {
        // Passes the section and the current course to VideoView2016. From the header play button
        // the section is the last-studied one, so playback resumes there.
        Bundle bundle_video = new Bundle();
        bundle_video.putString("sectionID", sectionID);
        bundle_video.putString("courseID", GlobalData.curCourseID);
        Util.startActivity(this, VideoView2016.class, bundle_video, false);
    }

    /**
     * 开始网页播放
     *
     * @param is_IE_VIDEO_PLAYER : 是否是网页播放器
     * @param recordID           : 章节ID
     */
    private void StartWebviewPlayer(boolean is_IE_VIDEO_PLAYER, String recordID) {
        Bundle bundle = new Bundle();
        String url = "";
        if (is_IE_VIDEO_PLAYER) {
            url = ConfigUtil.URL_VIDEO_EXAM + "?client=android&" + "courseid=" + GlobalData.curCourseID +
                    "&memberid=" + GlobalData.MemberId + "&customerid=" + GlobalData.CustomerID + "&realname="
                    + URLEncoder.encode(GlobalData.RealName) + (recordID.isEmpty() ? "" : "&sectionid=" + recordID);
        } else {
            if (recordID.contains("http://"))
                url = recordID;
            else
                url = "http://" + recordID;
        }
        bundle.putString("url", url);
        bundle.putString("fullscreen", "1");
        Util.LogD(url);
        bundle.putString("title", getResources().getString(R.string.common_back_title_webview_video));
        // Course type 3 also passes "soft"="1" to the web view; both branches open
        // WebviewActivity.
        if (GlobalData.curCourseInfo.getCourseType() == 3) {
            bundle.putString("soft", "1");
            Util.startActivity(this, WebviewActivity.class, bundle, false);
        } else {
            Util.startActivity(this, WebviewActivity.class, bundle, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Acts only when the course can be played. A non-video course opens the web player
            // with no section, while a video course (type 2) resumes at getLastStudySectionID.
            case R.id.img_course_info_play:
                if (GlobalData.curCourseInfo.isCanPlay()) {
                    asyncAddStudyCount = new AsyncAddStudyCount();
                    if (GlobalData.curCourseInfo.getCourseType() != 2) {
                        asyncAddStudyCount.type = TYPE_WEB_VIDEO;
                    } else if (GlobalData.curCourseInfo.getCourseType() == 2) {
                        asyncAddStudyCount.sectionID = GlobalData.curCourseInfo.getLastStudySectionID();
                        asyncAddStudyCount.type = TYPE_VIDEO;
                    }
                    asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            // Sets curExamID from the exam section found by AsyncLoadCourseSection; the badge has
            // this listener only while the exam can be taken. This launch uses execute(), i.e.
            // AsyncTask's serial executor, unlike the thread-pool launches elsewhere.
            case R.id.iv_exam_status:
                GlobalData.curExamID = includeExamID;
                asyncAddStudyCount = new AsyncAddStudyCount();
                asyncAddStudyCount.type = TYPE_EXAM;
                asyncAddStudyCount.execute();
                break;
            case R.id.img_course_info_favourite:
                // Toggles on isHasFavorite; the flag and the icon change only after the server
                // answers "success", so a failed call leaves both as they were.
                if (GlobalData.curCourseInfo.isHasFavorite()) {
                    new AsyncDeleteFavourite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    asyncAddFavouriteTag = new AsyncAddFavouriteTag();
                    asyncAddFavouriteTag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.img_widget_btn_review:
                // 转到留言板
                Util.startActivity(this, CourseCommentActivity.class, false);
                break;
            case R.id.img_back:
                // 关闭当前窗口
                Util.finishActivity(this);
                break;
            case R.id.img_course_info_share:
                // 分享
                new ShareUtil().showShare(this, GlobalData.curCourseInfo.getToWeiXin(),
                        GlobalData.curCourseInfo.getCourseName(), GlobalData.curCourseInfo.getDescription());
                break;
            case R.id.txt_course_desc_tag:
                // 查看课程简介
                layout_course_desc.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_close_course_desc:
                // 关闭课程简介
                layout_course_desc.setVisibility(View.GONE);
            default:
                break;
        }
    }

    private void init() {
        // 初始化组件
        try {
            // getExtras() can be null, in which case the call throws and the catch falls back to
            // UUID_EMPTY; a missing key gets the same default through getString's second argument.
            catalogID = getIntent().getExtras().getString("catalogID", WebserviceMethodFactory.UUID_EMPTY);
        } catch (Exception e) {
            catalogID = WebserviceMethodFactory.UUID_EMPTY;
        }
        // 上下文
        Constant.mContext = this;
        layout_widget = (RelativeLayout) findViewById(R.id.layout_widget);
        tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
        img_back = (ImageView) findViewById(R.id.img_back);
        img_widget_btn_review = (ImageView) findViewById(R.id.img_widget_btn_review);
        // 内容相关
        txt_course_info_coursesize = (TextView) findViewById(R.id.txt_course_info_coursesize);
        txt_course_info_coursename = (TextView) findViewById(R.id.txt_course_info_coursename);
        img_video_play = (ImageView) findViewById(R.id.img_course_info_play);
        img_course_info_image = (ImageView) findViewById(R.id.img_course_info_image);
        list_course_info_section = (ListView) findViewById(R.id.list_course_info_section);
        scrollview_course_info_content_desc = (MyScrollView) findViewById(R.id.scrollview_course_info_content_desc);
        txt_course_info_content = (TextView) findViewById(R.id.txt_course_info_content);
        txt_course_info_totallength = (TextView) findViewById(R.id.txt_course_info_totallength);
        txt_course_info_catalog = (TextView) findViewById(R.id.txt_course_info_catalog);
        // 收藏
        img_course_info_favourite = (ImageView) findViewById(R.id.img_course_info_favourite);
        // 分享
        img_course_info_share = (ImageView) findViewById(R.id.img_course_info_share);
        // 数据加载
        layout_loading = (LinearLayout) findViewById(R.id.loading);
        iv_exam_status = (ImageView) findViewById(R.id.iv_exam_status);
        // 关闭课程简介
        iv_close_course_desc = (ImageView) findViewById(R.id.iv_close_course_desc);
        // 课程简介布局
        layout_course_desc = (LinearLayout) findViewById(R.id.layout_course_desc);

        txt_course_desc_tag = (TextView) findViewById(R.id.txt_course_desc_tag);

        iv_course_type = (ImageView) findViewById(R.id.iv_course_type);

        // Fragment视频
        frag_videoview = (FragmentVideoView) getFragmentManager().findFragmentById(R.id.frag_videoview);
        // 注册监听
        txt_course_desc_tag.setOnClickListener(this);
        iv_close_course_desc.setOnClickListener(this);
        iv_exam_status.setOnClickListener(this);
        img_back.setOnClickListener(this);
        img_widget_btn_review.setOnClickListener(this);
        img_video_play.setOnClickListener(this);
        img_course_info_favourite.setOnClickListener(this);
        img_course_info_share.setOnClickListener(this);
        // The adapter is attached while listSectionNew is still empty; rows appear once
        // AsyncLoadCourseSection calls notifyDataSetChanged.
        list_course_info_section.setAdapter(adapterSection);
        list_course_info_section.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are ignored completely when the course is not supported on mobile.
                if (GlobalData.curCourseInfo.isSupportMobile()) {
                    int sectionType = listSectionNew.get(position).getSectionType();
                    String sectionOrExamID = listSectionNew.get(position).getSectionID();
                    asyncAddStudyCount = new AsyncAddStudyCount();
                    // Type 1 is a study section: nothing happens unless the course can play.
                    // Otherwise the row's id becomes sectionID, which the web player sends as the
                    // sectionid parameter and the video screen receives as "sectionID".
                    if (sectionType == 1) {
                        // 学习章节
                        if (!GlobalData.curCourseInfo.isCanPlay()) {
                            return;
                        }
                        if (GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile()) {
                            if (GlobalData.curCourseInfo.getCourseType() != 2) {
                                asyncAddStudyCount.type = TYPE_WEB_VIDEO;
                                asyncAddStudyCount.sectionID = sectionOrExamID;
                            } else if (GlobalData.curCourseInfo.getCourseType() == 2) {
                                asyncAddStudyCount.type = TYPE_VIDEO;
                                asyncAddStudyCount.sectionID = sectionOrExamID;
                            }
                        }
                    } else {
                        // 参加考试
                        if (!canExam()) {
                            if (!isExamPass) {
                                int examPremise = GlobalData.curCourseInfo.getExamPremise();
                                if (examPremise == 1) {
                                    Util.createToast(CourseInfoActivityV4.this, R.string.msg_unstudy_course, 3000).show();
                                } else if (examPremise == 2) {
                                    Util.createToast(CourseInfoActivityV4.this, R.string.msg_unstudycomplete_course, 3000).show();
                                }
                            }
                            return;
                        }
                        // Uses the tapped row's id, not includeExamID, so the exam that opens
                        // matches the row that was tapped.
                        GlobalData.curExamID = sectionOrExamID;
                        asyncAddStudyCount.type = TYPE_EXAM;
                    }
                    asyncAddStudyCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        asyncLoadCourseInfo = new AsyncLoadCourseInfo();
        asyncLoadCourseInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 参考Section内的canPlay和canExam，是否可以考试
    private boolean canExam() {
        // False when no exam section was found; otherwise it is the canTest flag copied from the
        // last exam section in the loaded list.
        if (!isIncludeExam)
            return false;
        return isExamCanTest;
    }

    /**
     * Each call reads the outer listSectionNew, so replacing that list and then calling
     * notifyDataSetChanged is enough to show new sections.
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
            ViewHolderSection viewHolderSection = null;
            if (getCount() == 0)
                return null;
            if (mInflater == null) {
                // Created lazily from Constant.mContext on the first row and then reused for every
                // later row.
                mInflater = LayoutInflater.from(Constant.mContext);
            }
            // A new row is inflated and its views are stored in a ViewHolderSection tag; recycled
            // rows reuse that holder, so findViewById runs once per row view.
            if (convertView == null) {
                // 新建
                convertView = mInflater.inflate(R.layout.item_course_section, null);
                viewHolderSection = new ViewHolderSection();
                // 完成进度
                viewHolderSection.txt_section_percent = (TextView) convertView.findViewById(R.id.txt_course_info_section_percent);
                // 标题
                viewHolderSection.txt_section_title = (TextView) convertView.findViewById(R.id.txt_course_info_section_title);
                // ICON
                viewHolderSection.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(viewHolderSection);
            } else {
                viewHolderSection = (ViewHolderSection) convertView.getTag();
            }
            viewHolderSection.txt_section_title.setText(listSectionNew.get(position).getScoTitle());

            // Study rows show the book icon and a progress percentage, e.g. progress 40 shows
            // "40%". Every other type shows the test icon and the score with "分", e.g. 85 shows
            // "85分".
            if (listSectionNew.get(position).getSectionType() == 1) { // 非考试
                viewHolderSection.iv_icon.setImageResource(R.drawable.icon_book);
                viewHolderSection.txt_section_percent
                        .setText(listSectionNew.get(position).getProgress() + "%");
            } else { // 考试
                viewHolderSection.iv_icon.setImageResource(R.drawable.icon_test);
                viewHolderSection.txt_section_percent
                        .setText(listSectionNew.get(position).getScore() + "分");
            }
            return convertView;
        }
    }

    /**
     * 添加收藏
     */
    class AsyncAddFavouriteTag extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Uses the course name shown in the header, which stays empty until
            // AsyncLoadCourseInfo has filled it, and the default tag name from resources.
            String courseName = txt_course_info_coursename.getText().toString().trim();
            String tagName = getResources().getString(R.string.str_fav_tag_default);
            return ManagerFavourite.AddFavouriteTag(Constant.mContext, GlobalData.curCourseID, courseName, tagName, 1);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the exact string "success" counts; any other result shows the failure toast and
            // leaves the flag and icon unchanged.
            if (result.equals("success")) {
                GlobalData.curCourseInfo.setHasFavorite(true);
                img_course_info_favourite.setImageResource(R.drawable.icon_collection);
                Toast.makeText(Constant.mContext, R.string.course_fav_success, 5000).show();
            } else {
                Toast.makeText(Constant.mContext, R.string.course_fav_failed, 5000).show();
            }
        }
    }

    /**
     * 统计学习次数后打开网页播放、视频播放或考试
     */
    class AsyncAddStudyCount extends AsyncTask<Void, Void, String> {
        /**
         * The defaults (web video, empty section) are what the header play button uses for
         * non-video courses, which gives a web player URL without a sectionid.
         */
        int type = TYPE_WEB_VIDEO;
        String sectionID = "";

        @Override
        protected String doInBackground(Void... params) {
            // 只有视频播放时统计学习次数
            if (type == TYPE_VIDEO) {
                return ManagerCourse.AddCourseStudyCount(Constant.mContext, GlobalData.curCourseID);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Web playback always goes through the web video player form of StartWebviewPlayer, so
            // sectionID is sent as a query parameter.
            if (type == TYPE_WEB_VIDEO) {
                StartWebviewPlayer(true, sectionID);
            } else if (type == TYPE_VIDEO) {
                StartVideoActivity(sectionID);
            } else if (type == TYPE_EXAM) {
                // The exam screen takes its exam from GlobalData.curExamID, which the caller sets
                // before starting this task.
                Util.startActivity(CourseInfoActivityV4.this, ExamDetailActivityV2.class, false);
            }
        }
    }

    /**
     * 取消收藏
     */
    class AsyncDeleteFavourite extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Removes the favourite by the course id in curCourseInfo, with UUID_EMPTY as the
            // second argument.
            return ManagerFavourite.DeleteFavourite(Constant.mContext, GlobalData.curCourseInfo.getCourseID(),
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

    /**
     * 获取当前课程的详情
     */
    class AsyncLoadCourseInfo extends AsyncTask<Void, Void, String> {
        /**
         * Both launches in this class leave it false, so every successful load also refills the
         * header fields below.
         */
        boolean isRefreshStudy = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layout_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // When this returns "success", the post step reads the course from
            // GlobalData.curCourseInfo.
            return ManagerCourse.GetCourseInfo(Constant.mContext, GlobalData.curCourseID, catalogID);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            layout_loading.setVisibility(View.GONE);
            // On any result other than "success" only the loading view is hidden; the header and
            // sections keep whatever they showed before.
            if (result.equals("success")) {
                if (GlobalData.curCourseInfo.getCourseType() == 2) {
                    // 视频课程
                    iv_course_type.setBackgroundResource(R.drawable.label_video);
                } else {
                    // 图文课程
                    iv_course_type.setBackgroundResource(R.drawable.label_img);
                }
                iv_course_type.setVisibility(View.VISIBLE);
                // 课程只有分享才有分享
                if (GlobalData.curCourseInfo.getSharingState() != 2) {
                    img_course_info_share.setVisibility(View.GONE);
                } else {
                    img_course_info_share.setVisibility(View.VISIBLE);
                }
                // The limit of -1 keeps empty parts, and split always returns at least one
                // element. Only the first two levels are shown: "A/B/C" shows "A/B", and "A" shows
                // "A".
                String[] arrCatalog = GlobalData.curCourseInfo.getCatalogName().split("/", -1);
                if (arrCatalog.length > 0) {
                    if (arrCatalog.length == 1) {
                        txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0]));
                    } else
                        txt_course_info_catalog.setText(getResources().getString(R.string.course_info_catalog, arrCatalog[0] + "/" + arrCatalog[1]));
                }
                // 得到章节状态
                asyncLoadCourseSection = new AsyncLoadCourseSection();
                asyncLoadCourseSection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (!isRefreshStudy) {
                    // Values above 60 are divided by 60 with integer division, e.g. 150 shows 2 in
                    // course_info_length. A value of 60 or less shows the less-than-one-minute
                    // string.
                    if (GlobalData.curCourseInfo.getTotalPlayLength() > (60)) {
                        txt_course_info_totallength.setText(String.format(getResources().getString(R.string.course_info_length),
                                GlobalData.curCourseInfo.getTotalPlayLength() / 60));
                    } else {
                        txt_course_info_totallength.setText(getResources().getString(R.string.course_info_length_less_1min));
                    }
                    Util.LogD("totalLength:" + GlobalData.curCourseInfo.getTotalPlayLength());
                    txt_course_info_content.setText(GlobalData.curCourseInfo.getDescription() + "");
                    txt_course_info_coursename.setText(GlobalData.curCourseInfo.getCourseName());
                    // 设置文件大小
                    if (GlobalData.curCourseInfo.isSupportMobile()) {
                        // Sizes of 1048576 or more are formatted in MB and smaller ones in KB,
                        // e.g. 524288 goes through GetFileSizeForKB.
                        if (GlobalData.curCourseInfo.getCourseSize() >= (1024 * 1024)) {
                            txt_course_info_coursesize.setText(Util.GetFileSizeForMB(GlobalData.curCourseInfo.getCourseSize()));
                        } else {
                            txt_course_info_coursesize.setText(Util.GetFileSizeForKB(GlobalData.curCourseInfo.getCourseSize()));
                        }
                    } else {
                        txt_course_info_coursesize.setVisibility(View.GONE);
                    }
                    txt_course_info_coursesize.setVisibility(View.GONE);
                    // 非视频课程显示课程图片和播放按钮
                    if (GlobalData.curCourseInfo.getCourseType() != 2) {
                        img_course_info_image.setVisibility(View.VISIBLE);
                        img_video_play.setVisibility(GlobalData.curCourseInfo.isCanPlay() && GlobalData.curCourseInfo.isSupportMobile() ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        img_course_info_image.setVisibility(View.GONE);
                    }
                    // 课程是否已经收藏
                    if (GlobalData.curCourseInfo.isHasFavorite()) {
                        img_course_info_favourite.setImageResource(R.drawable.icon_collection);
                    }
                    // 加载头部图片
                    if (!FileUtil.getFileNameFromUrl(GlobalData.curCourseInfo.getCoursePicture()).equals("")) {
                        Bitmap cacheImage = asyncImageLoader.loadDrawable(GlobalData.curCourseInfo.getCoursePicture(), new AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl) {
                                if (img_course_info_image != null && bitmap != null) {
                                    img_course_info_image.setImageBitmap(bitmap);
                                }
                            }
                        });
                        if (cacheImage != null)
                            img_course_info_image.setImageBitmap(cacheImage);
                    }
                }
            }
        }
    }

    /**
     * 异步加载该课程包含的所有章节
     */
    class AsyncLoadCourseSection extends AsyncTask<Void, Void, String> {
        // Filled off the main thread and handed to the adapter's list in onPostExecute.
        ArrayList<EntityCourseSection> listLoaded = new ArrayList<EntityCourseSection>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // GetCourseSection fills listLoaded on the background thread. onPostExecute derives
            // the exam fields from it and hands the list to the adapter.
            String result = ManagerCourse.GetCourseSection(Constant.mContext, GlobalData.curCourseID, listLoaded);
            // Logs how many sections were loaded to standard error.
            System.err.println("listSectionNew:" + listLoaded.size());
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success")) {
                // Scans every loaded section; when there are several exam-type sections, the last
                // one sets all four exam fields.
                for (int k = 0; k < listLoaded.size(); k++) {
                    if (listLoaded.get(k).getSectionType() == TYPE_EXAM) {
                        isIncludeExam = true;
                        isExamCanTest = listLoaded.get(k).isCanTest();
                        includeExamID = listLoaded.get(k).getSectionID();
                        isExamPass = listLoaded.get(k).isIsPass();
                    }
                }
                // The adapter's list is replaced with the loaded one. GlobalData.listSection gets
                // an ArrayList.clone copy, which is shallow: both lists hold the same section
                // objects.
                listSectionNew = listLoaded;
                GlobalData.listSection = (ArrayList<EntityCourseSection>) listSectionNew.clone();
                // A passed exam shows the pass image with no listener. An exam that can be taken
                // shows the enabled image and routes taps to onClick. Otherwise the disabled image
                // is shown with no listener. Without an exam the badge's visibility is left as it
                // is.
                if (isIncludeExam) {
                    iv_exam_status.setVisibility(View.VISIBLE);
                    if (isExamPass) {
                        // 参加过考试
                        iv_exam_status.setOnClickListener(null);
                        iv_exam_status.setBackgroundResource(R.drawable.btn_exam_pass);
                    } else {
                        if (canExam()) {
                            iv_exam_status.setBackgroundResource(R.drawable.btn_exam_canjoin);
                            iv_exam_status.setOnClickListener(CourseInfoActivityV4.this);
                        } else {
                            iv_exam_status.setBackgroundResource(R.drawable.btn_exam_canjoin_disabled);
                            iv_exam_status.setOnClickListener(null);
                        }
                    }
                }
                if (GlobalData.curCourseInfo.getCourseType() == 2
                        && GlobalData.curCourseInfo.getLastStudySectionID() != null
                        && !GlobalData.curCourseInfo.getLastStudySectionID().isEmpty()) {
                    for (int i = 0; i < GlobalData.listSection.size(); i++) {
                        if (GlobalData.listSection.get(i).getSectionID()
                                .equals(GlobalData.curCourseInfo.getLastStudySectionID())) {
                        }
                    }
                }
                // 刷新章节
                adapterSection.notifyDataSetChanged();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list_course_info_section.getLayoutParams();
                // Sets the list to 46dp per row times the number of rows so that every row fits
                // without the list scrolling, e.g. 5 sections give dip2px(46) * 5 pixels. This
                // holds only while each row is 46dp high.
                params.height = Util.dip2px(CourseInfoActivityV4.this, 46f) * listSectionNew.size();
                list_course_info_section.setLayoutParams(params);
            }
        }
    }

    /**
     * 提交进度
     */
    class AsyncUploadProgress extends AsyncTask<Void, Void, String> {
        /**
         * Holds the JSON array text of stored section run-time records, set by the "uploadSection"
         * handler before execute.
         */
        String paramsUpload = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layout_loading.setVisibility(View.VISIBLE);
            Util.LogD("上传视频进度");
        }

        /**
         * 上传课程视频播放进度
         */
        @Override
        protected String doInBackground(Void... arg0) {
            // Sends the records under the key "SectionStudyRecord". Only on "success" are the
            // local run-time records for this course cleared, between openWrite and close, so a
            // failed upload keeps them for another try.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("SectionStudyRecord", paramsUpload);
            String result = ManagerCourse.SectionCommit(Constant.mContext, GlobalData.curCourseInfo.getCourseID(), map);
            Util.LogD(result);
            if (result.equals("success")) {
                CommonDAO local_dao = CommonDAO.getInstance(CourseInfoActivityV4.this);
                local_dao.openWrite();
                // 进度清空数据
                local_dao.clearSectionCurRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
                local_dao.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Finishes the activity after the upload attempt whether it succeeded or not.
            finish();
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "refresh" reloads the course details, which in turn reloads the sections.
            if ("refresh".equals(intent.getAction())) {
                new AsyncLoadCourseInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if ("uploadSection".equals(intent.getAction())) {
                // Uploads only when there is a connection: it reads this course's stored run-time
                // as JSON, closes the DAO and starts AsyncUploadProgress. If any step throws, the
                // trace is printed and nothing is uploaded, so the activity stays open; with no
                // connection it only logs.
                if (Util.hasInternet(CourseInfoActivityV4.this)) {
                    Toast.makeText(CourseInfoActivityV4.this, R.string.offline_uplaoding_runtime, 2000).show();
                    Util.LogD("I am " + getLocalClassName() + ",now uploadSection myself...");
                    CommonDAO dao = CommonDAO.getInstance(CourseInfoActivityV4.this);
                    try {
                        dao.openWrite();
                        JSONArray jarr = dao.UploadSectionRunTimeForCourse(GlobalData.curCourseInfo.getCourseID());
                        dao.close();
                        Util.LogD(jarr.toString());
                        AsyncUploadProgress uploadProgress = new AsyncUploadProgress();
                        uploadProgress.paramsUpload = jarr.toString();
                        uploadProgress.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Util.LogD("无法联网");
                }
            }
        }
    };

    /**
     * "uploadSection" is registered on both mFinishReceiver and receiver, so one such broadcast
     * reaches both.
     */
    public void registerUploadReceiver() {
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("uploadSection");
        registerReceiver(mFinishReceiver, finishFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh");
        filter.addAction("uploadSection");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; it adds no handling of its own.
        super.onConfigurationChanged(newConfig);
    }

    int alpha = 0;
    double alphaDouble = 0;
    int adHeight = 255;

    /**
     * Holds the views of one inflated row so that getView looks them up once per row and reuses
     * them when the row is recycled.
     */
    private static class ViewHolderSection {
        private TextView txt_section_type;
        private TextView txt_section_title;
        private TextView txt_section_percent;
        private ImageView iv_icon;
    }

}
