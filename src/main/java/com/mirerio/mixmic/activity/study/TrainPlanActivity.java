/*
 * Shows one training plan. It reads a plan ID from the launching Intent, then an AsyncTask fetches
 * the plan in the background, and onPostExecute fills the header and appends one row per step. The
 * fetched data comes from the shared GlobalData.curTrainInfo, not from the task's return value.
 * Clicking an active step row stores its task ID in a GlobalData field and opens the course, exam
 * or live detail screen. Not-started and overdue steps get a disabled look and no click handler,
 * and a button shows or hides the plan description panel.
 */
package com.mirerio.mixmic.activity.study;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.entity.EntityMapStepDeatilInfo;
import com.mirerio.mixmic.util.AppUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerStudyMap;
import com.mirerio.mixmic.widget.RoundProgressBar;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class TrainPlanActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout layout_widget_back;
    private TextView txt_widget_btn_back;
    private ImageView btn_widget_search;

    private TextView tv_title, tv_creator, tv_time, tv_desc, tv_progress;
    private LinearLayout layout_map_info, layout_step;
    private RoundProgressBar pb;
    private Button btn_map_expand;
    private LinearLayout loading;

    private String planID;
    private AsyncLoadMap asyncLoadMap;
    /**
     * Indexed directly by a step's Status, so Status must be 0 to 3; indexes 0 and 3 are the
     * not-started and overdue labels, which the row code treats as disabled.
     */
    private String[] arrStatus = { "!未开始", ">进行中", "√已完成", "×已延误" };
    private String[] arrStudyTypeColor = { "#eb6878", "#b28750", "#476b01" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_map_train);
        init();
        // Must come after init(), which assigns txt_widget_btn_back; called earlier, it would
        // receive null.
        FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
    }

    private void init() {
        // Requires the launching Intent to carry extras; if the "planID" key is absent the ID
        // becomes an empty string.
        planID = getIntent().getExtras().getString("planID", "");

        // Stores this activity in a shared static field before the load task starts.
        Constant.mContext = this;

        layout_widget_back = (LinearLayout)findViewById(R.id.layout_widget_back);
        txt_widget_btn_back = (TextView)findViewById(R.id.txt_widget_btn_back);
        btn_widget_search = (ImageView)findViewById(R.id.btn_widget_search);
        tv_progress = (TextView)findViewById(R.id.tv_progress);
        txt_widget_btn_back.setText("培训计划详情");
        btn_widget_search.setVisibility(View.GONE);
        layout_widget_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.finishActivity(TrainPlanActivity.this);
            }
        });

        pb = (RoundProgressBar)findViewById(R.id.roundProgresBar);
        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_creator = (TextView)findViewById(R.id.tv_creator);
        tv_time = (TextView)findViewById(R.id.tv_time);
        btn_map_expand = (Button)findViewById(R.id.btn_map_expand);
        layout_map_info = (LinearLayout)findViewById(R.id.layout_map_info);
        tv_desc = (TextView)findViewById(R.id.tv_desc);
        layout_step = (LinearLayout)findViewById(R.id.layout_step);
        loading = (LinearLayout)findViewById(R.id.loading);

        btn_map_expand.setOnClickListener(this);
        asyncLoadMap = new AsyncLoadMap();
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        asyncLoadMap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // Toggles the info panel and relabels the button: from GONE the panel becomes VISIBLE with
        // the collapse label, and any other state (VISIBLE or INVISIBLE) goes to GONE with the
        // expand label.
        if(v.getId() == btn_map_expand.getId()){
            if(layout_map_info.getVisibility() == View.GONE){
                btn_map_expand.setText("- 收起");
                layout_map_info.setVisibility(View.VISIBLE);
            }
            else {
                btn_map_expand.setText("+ 展开");
                layout_map_info.setVisibility(View.GONE);
            }
        }
    }

    //加载地图信息
    class AsyncLoadMap extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without internet the task is cancelled here, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so the loading view is never shown and no plan data
            // appears.
            if (Util.hasInternet(TrainPlanActivity.this)) {
                loading.setVisibility(View.VISIBLE);
            }
            else {
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, and only the returned status string reaches onPostExecute.
            return ManagerStudyMap.GetStudyMapTrainInfo(TrainPlanActivity.this, planID);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loading.setVisibility(View.GONE);
            // Any result other than "success", or a null curTrainInfo, leaves the screen empty
            // apart from hiding the loading view.
            if(result.equals("success") && GlobalData.curTrainInfo != null){
                pb.setProgress(GlobalData.curTrainInfo.Progress);
                // For example, a Progress of 45 shows "45%" beside a ring set to 45.
                tv_progress.setText(GlobalData.curTrainInfo.Progress+"%");
                tv_creator.setText("指派者:");
                tv_desc.setText(Html.fromHtml("<b>简介:</b>" + GlobalData.curTrainInfo.Description));
                tv_time.setText("截止:"+ GlobalData.curTrainInfo.EndDate);
                tv_title.setText(GlobalData.curTrainInfo.PlanName);

                ArrayList<EntityMapStepDeatilInfo> list = GlobalData.curTrainInfo.listDetail;
                if(list != null) {

                    // Rows are appended to layout_step in list order, and a null list shows only
                    // the header.
                    for (int m = 0; m < list.size(); m++) {
                        // Inflated with no parent, so the row's layout params are supplied when
                        // addView adds it below.
                        LinearLayout tmpItem = (LinearLayout) LayoutInflater.from(TrainPlanActivity.this).inflate(R.layout.item_study_map_grant,
                                null, false);
                        tmpItem.setPadding(5, 5, 5, 0);
                        ImageView iv_img = (ImageView) tmpItem.findViewById(R.id.iv_img);
                        ImageView iv_study_type = (ImageView) tmpItem.findViewById(R.id.iv_study_type);
                        TextView tv_title = (TextView) tmpItem.findViewById(R.id.tv_title);
                        TextView tv_time = (TextView) tmpItem.findViewById(R.id.tv_time);
                        TextView tv_status = (TextView) tmpItem.findViewById(R.id.tv_status);
                        TextView tv_creator = (TextView) tmpItem.findViewById(R.id.tv_creator);
                        LinearLayout layout_bg = (LinearLayout) tmpItem.findViewById(R.id.layout_bg);
                        tv_creator.setVisibility(View.GONE);
                        tv_title.setText(list.get(m).TaskName);
                        tv_time.setText(DateUtil.getDateAndTimeByString(list.get(m).BeginDate, "yyyy-MM-dd", "--")
                                + " 至 " + DateUtil.getDateAndTimeByString(list.get(m).EndDate, "yyyy-MM-dd", "--"));
                        tv_status.setText(arrStatus[list.get(m).Status]);
                        // StudyType and DetailType are 1-based: a DetailType of 1 picks arrImg[0],
                        // and a value of 0 would index -1.
                        iv_study_type.setBackgroundResource(AppUtil.arrTypeIcon[list.get(m).StudyType - 1]);
                        iv_study_type.setVisibility(View.GONE);

                        // 未开始或已延误的任务不可点击
                        if (list.get(m).Status == 3 || list.get(m).Status == 0){
                            iv_img.setImageResource(AppUtil.arrImgDisabled[list.get(m).DetailType - 1]);
                            layout_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_list_item_pressed));
                        }else {
                            iv_img.setImageResource(AppUtil.arrImg[list.get(m).DetailType - 1]);
                            layout_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_common_list_item));
                            // The row's entry is stored as the view tag, so the listener reads it
                            // from the clicked view instead of capturing the loop index.
                            layout_bg.setTag(list.get(m));
                            layout_bg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EntityMapStepDeatilInfo info = (EntityMapStepDeatilInfo)v.getTag();
                                    String id = info.TaskID;
                                    // DetailType is compared as text: 1 opens course info, 3 the
                                    // exam and 4 the live session, while 2 and any other value do
                                    // nothing.
                                    String type = info.DetailType+"";

                                    if (type.equals("1")) {
                                        // The target ID reaches the next screen through a
                                        // GlobalData field set before the activity starts, not
                                        // through Intent extras.
                                        GlobalData.curCourseID = id;
                                        Util.startActivity(TrainPlanActivity.this, CourseInfoActivityV3.class, false);
                                    }
                                    else if (type.equals("2")) {
                                    }
                                    else if (type.equals("3")) {
                                        GlobalData.curExamID = id;
                                        Util.startActivity(TrainPlanActivity.this, ExamDetailActivityV2.class, false);
                                    } else if (type.equals("4")) {
                                        GlobalData.curLiveID = id;
                                        Util.startActivity(TrainPlanActivity.this, LiveDetailActivity.class, false);
                                    }
                                }
                            });
                        }
                        layout_step.addView(tmpItem);
                    }
                }
            }
        }
    }
}
