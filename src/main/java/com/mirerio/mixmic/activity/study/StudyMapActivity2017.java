/*
 * Shows one study plan as a staged map. On every resume it fetches the plan and its steps in the
 * background, then rebuilds the header (progress ring, creator, deadline, description) and one
 * expandable card per step listing its tasks. onPostExecute does not take the fetched data from
 * the task result; it reads it from GlobalData once the fetch returns "success". Tapping a
 * clickable task stores its ID in GlobalData and opens the course, exam or live screen. A shared
 * overlay, filled on demand, lists a step's open and completion conditions with checkboxes.
 */
package com.mirerio.mixmic.activity.study;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.entity.EntityMapStepDeatilInfo;
import com.mirerio.mixmic.util.AppUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerStudyMap;
import com.mirerio.mixmic.widget.RoundProgressBar;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyMapActivity2017 extends BaseActivity implements OnClickListener{

	private LinearLayout layout_step;
	
	private Button btn_map_expand;
	private TextView tv_progress,tv_title,tv_creator,tv_time,
		             tv_target_group,tv_target,tv_desc,tv_congratulation,tv_dialog_title;
	private LinearLayout layout_map_expand,layout_map_info,loading,layout_unallow;// 地图加载显示用途
	private ImageView iv_arrow;
	private RoundProgressBar pb;
	/**
	 * Identify the plan and batch. init reads them from the intent extras with an empty-string
	 * default, and both fetch calls send them.
	 */
	private String planID,batchID;
	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;
	private ImageView btn_widget_search;
	/**
	 * layout_condition is the condition overlay. The two inner lists are cleared and refilled each
	 * time a step's condition icon is tapped.
	 */
	private LinearLayout layout_open_condition,layout_complete_condition,layout_condition;
	private LinearLayout layout_condition2;
	private ScrollView layout_condition3;
	private LinearLayout layout_condition4;
	private String[] arrStatus = {"!未开始", ">进行中", "√已完成", "×已延误"};
	private String[] arrStudyTypeColor = new String[] { "#e70014", "#f39800", "#22ad3b" };
	/**
	 * A new instance is created on each resume because an AsyncTask can only be executed once.
	 */
	private AsyncLoadMap asyncLoadMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_map_map_2017);
		// init must run before the typeface call, because that call needs the views init looks up.
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back,tv_dialog_title);
		Util.LogD("oncreate");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Util.LogD("onRestart");
	}
	@Override
	public void onResume() {
		super.onResume();
		Util.LogD("onResume");
		// Reloading on every resume refreshes progress after returning from a course, exam or live
		// screen opened from this map. The thread-pool executor runs the load in parallel instead
		// of queueing it behind other AsyncTasks.
		asyncLoadMap = new AsyncLoadMap();
		asyncLoadMap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the plan and batch IDs, binds the views and wires the overlay and header listeners. It
	 * must run before onResume's load, since onPostExecute writes into these views.
	 */
	private void init(){
		
		Bundle b = getIntent().getExtras();
		planID = b.getString("planID", "");
		batchID = b.getString("batchID", "");
		
		Constant.mContext = this;
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		btn_widget_search = (ImageView)findViewById(R.id.btn_widget_search);
		layout_condition = (LinearLayout)findViewById(R.id.layout_condition);
		layout_condition2= (LinearLayout)findViewById(R.id.layout_condition2);
		layout_condition3= (ScrollView)findViewById(R.id.layout_condition3);
		layout_condition4= (LinearLayout)findViewById(R.id.layout_condition4);
		layout_open_condition = (LinearLayout)findViewById(R.id.layout_open_condition);
		layout_complete_condition = (LinearLayout)findViewById(R.id.layout_complete_condition);
		layout_unallow = (LinearLayout)findViewById(R.id.layout_unallow);
		// Tapping the overlay itself hides it; here v is layout_condition.
		layout_condition.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		// Tapping layout_condition2 closes the overlay as well.
		layout_condition2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				layout_condition.setVisibility(View.GONE);
			}
		});
		// Even an empty listener makes layout_condition4 clickable, so taps on it are consumed
		// there and do nothing.
		layout_condition4.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
			}
		});
		txt_widget_btn_back.setText("学习任务详情");
		btn_widget_search.setVisibility(View.GONE);
		layout_widget_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivity(StudyMapActivity2017.this);				
			}
		});
		
		pb = (RoundProgressBar) findViewById(R.id.roundProgresBar);
		
		tv_progress = (TextView)findViewById(R.id.tv_progress);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_creator = (TextView)findViewById(R.id.tv_creator);
		tv_time = (TextView)findViewById(R.id.tv_time);
		
		layout_map_expand = (LinearLayout)findViewById(R.id.layout_map_expand);
		btn_map_expand = (Button) findViewById(R.id.btn_map_expand);
		iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
		tv_congratulation = (TextView) findViewById(R.id.tv_congratulation);
				
		layout_map_info = (LinearLayout)findViewById(R.id.layout_map_info);
		tv_target_group = (TextView)findViewById(R.id.tv_target_group);
		tv_target = (TextView)findViewById(R.id.tv_target);
		tv_desc = (TextView)findViewById(R.id.tv_desc);
		layout_step = (LinearLayout)findViewById(R.id.layout_step);
		loading = (LinearLayout)findViewById(R.id.loading);
		layout_map_expand.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == layout_map_expand.getId()){// 点击简介展开/收起
			// The info panel's current visibility decides the direction, so the button text and
			// arrow follow the panel.
			if(layout_map_info.getVisibility() == View.GONE){
				btn_map_expand.setText("收起简介");
				iv_arrow.setImageResource(R.drawable.arrow_up_000000);
				layout_map_info.setVisibility(View.VISIBLE);
			}else{
				btn_map_expand.setText("查看简介");
				iv_arrow.setImageResource(R.drawable.arrow_down_000000);
				layout_map_info.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread and touch views. doInBackground only
	 * calls the web service.
	 */
	class AsyncLoadMap extends AsyncTask<Void, Void, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(Util.hasInternet(StudyMapActivity2017.this)){
				loading.setVisibility(View.VISIBLE);
			}else{
				// Cancelling before doInBackground starts means neither the fetch nor
				// onPostExecute runs, so the screen keeps what it showed before.
				cancel(true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// Step info is requested first and its return value is ignored. Only the map-info
			// call's string decides whether the screen is rebuilt.
			ManagerStudyMap.GetStudyMapStepInfo(StudyMapActivity2017.this,planID,batchID);
			return ManagerStudyMap.GetStudyMapInfo(StudyMapActivity2017.this,planID,batchID);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);// 获取数据完成，则关闭进度条
			if(result.equals("success")){// 开始分析地图信息
				// A success result with no current map info leaves the screen unchanged.
				if(GlobalData.curMapInfo == null){
					return;
				}
				// When the plan is not allowed, the blocking layout is shown and the method stops
				// before any header or step is drawn.
				if(!GlobalData.curMapInfo.IsAllow){
					layout_unallow.setVisibility(View.VISIBLE);
					return;
				}
				layout_unallow.setVisibility(View.GONE);
				pb.setProgress(GlobalData.curMapInfo.Progress);
				// The failure check runs after this, so a plan at 100 with CanContinue false ends
				// up showing the failure text, not the congratulation.
				if(GlobalData.curMapInfo.Progress ==100){
					tv_congratulation.setVisibility(View.VISIBLE);
					tv_congratulation.setText("恭喜您已完成学习任务！");
				}else{
					tv_congratulation.setVisibility(View.GONE);
				}
				
				if(!GlobalData.curMapInfo.CanContinue){// 不能继续,说明闯关失败
					tv_congratulation.setVisibility(View.VISIBLE);
					tv_congratulation.setText("很遗憾，闯关失败请再接再励!");
				}
				
				tv_progress.setText(GlobalData.curMapInfo.Progress+"%");
				tv_creator.setText("指派者："+GlobalData.curMapInfo.Creator);
				// Concatenating with an empty string turns a null description into the text null
				// instead of passing null to fromHtml.
				tv_desc.setText(Html.fromHtml(""+GlobalData.curMapInfo.Description));
				tv_target.setText(Html.fromHtml("<b>期望目标："+"</b>"+GlobalData.curMapInfo.Target));
				tv_target_group.setText(Html.fromHtml("<b>培训对象："+"</b>"+GlobalData.curMapInfo.TargetGroup));
				tv_time.setText(GlobalData.curMapInfo.EndDate+" 截止");
				tv_title.setText(GlobalData.curMapInfo.PlanName);
				
				// 开始创建步骤
				
				layout_step.removeAllViews();
				// Each pass builds one card per step. The views were cleared just above, so
				// repeated resumes do not stack duplicate cards.
				for(int k=0;k<GlobalData.listStudyMapStepInfo.size();k++){
					LinearLayout tmp = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_study_map_step2017, null,false);
					
					// Per-step tallies of task statuses 0 to 3 for the card's summary. When the
					// step has no task list they are never written to the card.
					int countDoing = 0;
					int countComplete = 0;
					int countUnbegin = 0;
					int countDelay = 0;
					// These locals shadow the header fields of the same name and point to views
					// inside the card.
					TextView tv_title = (TextView)tmp.findViewById(R.id.tv_title);
					TextView tv_time = (TextView)tmp.findViewById(R.id.tv_time);
					TextView tv_doing = (TextView)tmp.findViewById(R.id.tv_doing);
					TextView tv_complete = (TextView)tmp.findViewById(R.id.tv_complete);
					TextView tv_unbegin = (TextView)tmp.findViewById(R.id.tv_unbegin);
					TextView tv_delay = (TextView)tmp.findViewById(R.id.tv_delay);
					
					ImageView iv_status = (ImageView)tmp.findViewById(R.id.iv_status);
					ImageView iv_expand = (ImageView)tmp.findViewById(R.id.iv_expand);
					ImageView iv_open_condition = (ImageView)tmp.findViewById(R.id.iv_open_condition);
					// 点击是否展开
					
					final LinearLayout layout_map_detail = (LinearLayout)tmp.findViewById(R.id.layout_map_detail);
					final LinearLayout layout_map_step_info = (LinearLayout)tmp.findViewById(R.id.layout_map_step_info);// 阶段信息
					
					tv_title.setText(GlobalData.listStudyMapStepInfo.get(k).StepName);
					tv_time.setText(GlobalData.listStudyMapStepInfo.get(k).EndDate+" 截止");
					
					ArrayList<EntityMapStepDeatilInfo> list = GlobalData.listStudyMapStepInfo.get(k).listDetail;
					// A locked step gets the lock icon first; the block below may replace it with
					// the open icon.
					if(GlobalData.listStudyMapStepInfo.get(k).IsOpen ==0){
						iv_status.setImageResource(R.drawable.icon_study_plan_lock);
					}
					// Starts true, so a non-null but empty task list counts as complete. For
					// example, a locked step with zero tasks still ends up with the open icon and
					// its empty detail shown.
					boolean isComplete = true;
					if(list!=null){
						for(int m= 0;m<list.size();m++){
							if(list.get(m).Status!=2){// 如果存在任意一个子任务未完成,则该阶段未完成
								isComplete = false;
								break;
							}
						}
						if(isComplete){
							iv_status.setImageResource(R.drawable.icon_study_plan_open);
						}else if(GlobalData.listStudyMapStepInfo.get(k).IsOpen !=0){// 说明已经开启
							iv_status.setImageResource(R.drawable.icon_study_plan_open);
						}
						for(int m=0;m<list.size();m++){
							LinearLayout tmpItem = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_study_map_plan_item2017,null,false);
							tmpItem.setClickable(true);
							ImageView iv_img = (ImageView)tmpItem.findViewById(R.id.iv_img);
							ImageView iv_study_type = (ImageView)tmpItem.findViewById(R.id.iv_study_type);
							TextView tv_title_detail = (TextView)tmpItem.findViewById(R.id.tv_title);	
							final TextView tv_split = (TextView)tmpItem.findViewById(R.id.tv_split);	
							tv_title_detail.setText(list.get(m).TaskName);
							// The divider is hidden only on the last task; with three tasks, only
							// index 2 loses it.
							if(m == list.size() -1 ){
								tv_split.setVisibility(View.GONE);
							}
							
							// Not started (0) and delayed (3) tasks are greyed and made
							// unclickable. In-progress (1) and completed (2) tasks stay clickable
							// unless the step is locked.
							if(list.get(m).Status == 0){
								countUnbegin++;
								tmpItem.setClickable(false);
								tv_title_detail.setTextColor(getResources().getColor(R.color.Gray));
							}else if(list.get(m).Status == 1){
								countDoing++;
							}else if(list.get(m).Status == 2){
								countComplete++;
							}else if(list.get(m).Status == 3){
								countDelay++;
								tmpItem.setClickable(false);
								tv_title_detail.setTextColor(getResources().getColor(R.color.Gray));
							}
							
							if( GlobalData.listStudyMapStepInfo.get(k).IsOpen == 0){// 阶段被锁住
								tmpItem.setClickable(false);
								tv_title_detail.setTextColor(getResources().getColor(R.color.Gray));
							}
							
							// StudyType is one-based: type 1 uses arrTypeIcon[0] and type 3 uses
							// arrTypeIcon[2].
							iv_study_type.setBackgroundResource(AppUtil.arrTypeIcon[list.get(m).StudyType-1]);
							// Only DetailType 1 and 3 get a picture set here; completed tasks use
							// the over variants. Other types keep whatever the item layout
							// provides.
							if((list.get(m).Status == 0) || (list.get(m).Status == 1)  || (list.get(m).Status == 3) ){// 未开始、进行中或已延误
								if(list.get(m).DetailType == 1){// 课程
									iv_img.setImageResource(R.drawable.icon_study_plan_course);
								}else if(list.get(m).DetailType == 3){// 考试
									iv_img.setImageResource(R.drawable.icon_study_plan_test);
								}	
								
							}else{// 其余状态
								if(list.get(m).DetailType == 1){// 课程
									iv_img.setImageResource(R.drawable.icon_study_plan_course_over);
								}else if(list.get(m).DetailType == 3){// 考试
									iv_img.setImageResource(R.drawable.icon_study_plan_test_over);
								}
							}
							
							if( GlobalData.listStudyMapStepInfo.get(k).IsOpen == 0){// 阶段被锁住
								tmpItem.setClickable(false);
							}
							// The task entity rides on the view tag, so the listener reads which
							// task was tapped from v.
							tmpItem.setTag(list.get(m));
							if(tmpItem.isClickable()){// 只有可点击的方块才能进入学习
								tmpItem.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										EntityMapStepDeatilInfo info = (EntityMapStepDeatilInfo)v.getTag();
										String id = info.TaskID;
										// DetailType is compared as a string. Types 1, 3 and 4
										// store the task ID in the matching GlobalData field
										// before starting their screen; 2 and any other value do
										// nothing.
										String type = info.DetailType+"";
										if(type.equals("1")){// 课程
											GlobalData.curCourseID = id;
											Util.startActivity(StudyMapActivity2017.this, CourseInfoActivityV3.class,false);
										}else if(type.equals("2")){// 不跳转
											
										}else if(type.equals("3")){// 考试
											GlobalData.curExamID = id;
											Util.startActivity(StudyMapActivity2017.this, ExamDetailActivityV2.class,false);
										}else if(type.equals("4")){// 直播
											GlobalData.curLiveID = id;
											Util.startActivity(StudyMapActivity2017.this, LiveDetailActivity.class,false);
										}
									}
								});
							}
							
							
							layout_map_detail.addView(tmpItem);
						}
						// Example: statuses 2, 2, 1, 0 give 已完成：2, 进行中：1, 未开始：1, 已延误：0.
						tv_complete.setText("已完成："+countComplete);
						tv_doing.setText("进行中："+countDoing);
						tv_unbegin.setText("未开始："+countUnbegin);
						tv_delay.setText("已延误："+countDelay);
					}
					
						// The current step opens expanded. Other steps open expanded only when
						// they have a task list in which every task is complete; otherwise they
						// show the summary.
						if(GlobalData.listStudyMapStepInfo.get(k).IsCurrentStep){			
							layout_map_detail.setVisibility(View.VISIBLE);
							layout_map_step_info.setVisibility(View.GONE);
							iv_expand.setImageResource(R.drawable.icon_arrow_circle_up);
						}else
						{
							layout_map_detail.setVisibility(View.GONE);
							if(list!=null  &&  isComplete){// 存在任务,且任务完成
								layout_map_step_info.setVisibility(View.GONE);
								layout_map_detail.setVisibility(View.VISIBLE);
								iv_expand.setImageResource(R.drawable.icon_arrow_circle_up);
							}else{
								iv_expand.setImageResource(R.drawable.icon_arrow_circle_down);
								layout_map_step_info.setVisibility(View.VISIBLE);
							}
							
						}
					
					// Toggles between the summary and the task list, switching the arrow to match.
					iv_expand.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(layout_map_step_info.getVisibility() == View.VISIBLE){
								layout_map_step_info.setVisibility(View.GONE);
								layout_map_detail.setVisibility(View.VISIBLE);
								iv_expand.setImageResource(R.drawable.icon_arrow_circle_up);
							}else{
								layout_map_step_info.setVisibility(View.VISIBLE);
								layout_map_detail.setVisibility(View.GONE);
								iv_expand.setImageResource(R.drawable.icon_arrow_circle_down);
							}
						}
					});
					
					// Tapping the summary only expands the card; collapsing again goes through
					// iv_expand.
					layout_map_step_info.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							layout_map_step_info.setVisibility(View.GONE);
							layout_map_detail.setVisibility(View.VISIBLE);
						}
					});
					
					// The step index travels on the tag because the loop counter k is not final
					// and cannot be captured by the anonymous listener.
					iv_open_condition.setTag(k);
					iv_open_condition.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							layout_condition.setVisibility(View.VISIBLE);
						  final int position = Integer.parseInt(v.getTag().toString());
						  // Both lists are cleared first so the overlay shows only the tapped
						  // step's conditions.
						  layout_open_condition.removeAllViews();
						  layout_complete_condition.removeAllViews();
						 if(GlobalData.listStudyMapStepInfo.get(position).listOpenCondition.size()>0){// 说明存在开启条件
							 for(int k = 0;k<GlobalData.listStudyMapStepInfo.get(position).listOpenCondition.size();k++){
								 LinearLayout tmpItemCondition = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_map_condition,null,false);
								 ImageView iv_cbx = (ImageView)tmpItemCondition.findViewById(R.id.iv_cbx);
								 TextView tv_content = (TextView)tmpItemCondition.findViewById(R.id.tv_content);
								 // IsCompleted equal to 1 gives a checked box; any other value
								 // gives an unchecked one.
								 iv_cbx.setImageResource(GlobalData.listStudyMapStepInfo.get(position).listOpenCondition.get(k).IsCompleted ==1?R.drawable.cbx_checked:R.drawable.cbx_unchecked);	
								 String name = GlobalData.listStudyMapStepInfo.get(position).listOpenCondition.get(k).Name.replaceAll("(\\d+)/", "<font color='#fb7400'>$1</font>/");// 数字高亮显示
								 // The markup takes effect through the following fromHtml call.
								 // For example, a name ending in 2/5 renders with 2 in orange and
								 // /5 plain, because only digits directly before a slash are
								 // wrapped.
								 tv_content.setText(name);
								 tv_content.setText(Html.fromHtml(name));
								 layout_open_condition.addView(tmpItemCondition);
							 }
						 }
						 if(GlobalData.listStudyMapStepInfo.get(position).listCompletedCondition.size()>0){// 说明存在完成条件
							for(int k = 0;k<GlobalData.listStudyMapStepInfo.get(position).listCompletedCondition.size();k++){
							LinearLayout tmpItemCondition = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_map_condition,null,false);
							ImageView iv_cbx = (ImageView)tmpItemCondition.findViewById(R.id.iv_cbx);
							TextView tv_content = (TextView)tmpItemCondition.findViewById(R.id.tv_content);
							iv_cbx.setImageResource(GlobalData.listStudyMapStepInfo.get(position).listCompletedCondition.get(k).IsCompleted ==1?R.drawable.cbx_checked:R.drawable.cbx_unchecked);	
							// Unlike the open conditions, this pattern accepts a decimal part, so
							// 80.5/100 colours 80.5 as a whole. With the plain digit pattern only
							// the 5 would be coloured.
							tv_content.setText(Html.fromHtml(GlobalData.listStudyMapStepInfo.get(position).listCompletedCondition.get(k).Name.replaceAll("(\\d+(\\.\\d+)?)/", "<font color='#fb7400'>$1</font>/")));
							layout_complete_condition.addView(tmpItemCondition);
							}
						 }
						}
					});
					layout_step.addView(tmp);
				}
			}
		}
	}
	/**
	 * Appends exam rows to the completion list for each of the three exam arrays present in
	 * objComplete. Absent keys are skipped through optJSONArray, and the list is not cleared
	 * first.
	 */
	private void getCompleteConditionContent(JSONObject objComplete) throws JSONException{		
		 
		String[] arr = getResources().getStringArray(R.array.arr_complete_condition);
		
		for(int i = 0;i<arr.length;i++){
			String[] equalVar = arr[i].split("#");
	
		}
		JSONArray arrExam = objComplete.optJSONArray("SetExamPass");
		if(arrExam!=null){
		  getExamContent(arrExam);
		}
		arrExam = objComplete.optJSONArray("ElectiveExamPass");
		if(arrExam!=null){
		  getExamContent(arrExam);
		}
		arrExam = objComplete.optJSONArray("SelfExamPass");
		if(arrExam!=null){
		  getExamContent(arrExam);
		}
		
	}
	/**
	 * Adds one row with key in the template replaced by user/target. For example, template 学分 key
	 * with user 3 and target 5 gives 学分 3/5. A missing target defaults to 0, and a target of
	 * exactly the text 0 adds no row; the comparison is textual, so 0.0 still adds one.
	 */
	private void GetScoreContent(JSONObject jsonObj,String targetScoreKey,String userScoreKey,String scoreType){
		LinearLayout tmpItemCondition = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_map_condition,null,false);
		ImageView iv_cbx = (ImageView)tmpItemCondition.findViewById(R.id.iv_cbx);
		TextView tv_content = (TextView)tmpItemCondition.findViewById(R.id.tv_content);
		String targetScore = jsonObj.optString(targetScoreKey, "0");
		String userScore = jsonObj.optString(userScoreKey, "0");
		if(!targetScore.equals("0")){
			tv_content.setText(scoreType.replace("key",userScore+"/"+targetScore));
			layout_complete_condition.addView(tmpItemCondition);
		}
	}
	/**
	 * Adds one row per array element. getJSONObject throws JSONException if an element is not an
	 * object, and the exception passes to the caller. Example: name X, ResultScore " 60" and Score
	 * 100 give 考试：<X> 达到60/100分, because only ResultScore is trimmed.
	 */
	private void getExamContent(JSONArray arrJson) throws JSONException{
		
		for(int p = 0;p<arrJson.length();p++){
			LinearLayout tmpItemCondition = (LinearLayout)LayoutInflater.from(StudyMapActivity2017.this).inflate(R.layout.item_map_condition,null,false);
			ImageView iv_cbx = (ImageView)tmpItemCondition.findViewById(R.id.iv_cbx);
			TextView tv_content = (TextView)tmpItemCondition.findViewById(R.id.tv_content);					
			JSONObject jsonTmp = arrJson.getJSONObject(p);
			tv_content.setText("考试：<"+jsonTmp.optString("TestingName", "")+"> 达到"+jsonTmp.optString("ResultScore", "0").trim()+"/"+jsonTmp.optString("Score", "0")+"分");
			layout_complete_condition.addView(tmpItemCondition);
		}
	}
}
