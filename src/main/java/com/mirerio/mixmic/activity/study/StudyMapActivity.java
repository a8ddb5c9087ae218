/*
 * Shows the detail page of one study map (a plan split into stages of tasks) and lets the user
 * open a task or view a stage's open and completion conditions. Each onResume starts a new
 * AsyncLoadMap. In the background it calls ManagerStudyMap for the step info and then the map
 * info. On the UI thread it reads GlobalData.curMapInfo and GlobalData.listStudyMapStepInfo and
 * rebuilds the header and every stage view. Tapping a task stores its id in a GlobalData field and
 * starts the matching detail activity. Returning to this page triggers onResume again, so the map
 * reloads.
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
import com.mirerio.mixmic.activity.course.CourseInfoActivityV2;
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

/**
 * 学习地图详情界面
 */
public class StudyMapActivity extends BaseActivity implements OnClickListener {

	/**
	 * Header views of the map. tv_dialog_title and txt_widget_btn_back also get the custom
	 * typeface in onCreate.
	 */
	private TextView tv_target, tv_target_group, tv_desc, tv_time, tv_creator,
			tv_dialog_title, tv_progress, tv_title, tv_congratulation;

	/**
	 * layout_condition is the full-screen condition overlay. layout_open_condition and
	 * layout_complete_condition are refilled each time a stage's condition icon is tapped.
	 * layout_unallow is shown instead of the map when access is not allowed.
	 */
	private LinearLayout layout_widget_back, layout_map_info, layout_condition,
			layout_open_condition, layout_complete_condition,
			layout_condition2, layout_unallow;

	/**
	 * Only bound in init; it is not otherwise used in the code shown.
	 */
	private ScrollView layout_condition3;

	/**
	 * Inner panel of the overlay; it has an empty click listener so taps inside it are consumed.
	 */
	private LinearLayout layout_condition4;

	private LinearLayout layout_step, loading;

	private ImageView btn_widget_search;
	private TextView txt_widget_btn_back;
	private Button btn_map_expand;

	private RoundProgressBar pb;

	/**
	 * Indexed directly by a task's Status (0 to 3), e.g. Status 2 gives "√已完成". A Status outside 0
	 * to 3 throws ArrayIndexOutOfBoundsException while the rows are being built.
	 */
	private String[] arrStatus = { "!未开始", ">进行中", "√已完成", "×已延误" };
	private String[] arrStudyTypeColor = { "#e70014", "#f39800", "#22ad3b" };

	/**
	 * Read from the intent extras in init, defaulting to "", and passed to both ManagerStudyMap
	 * calls.
	 */
	private String planID, batchID;
	/**
	 * Replaced with a fresh task on every onResume, because an AsyncTask instance can only be
	 * executed once.
	 */
	private AsyncLoadMap asyncLoadMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must run before FontUtil.SET_TYPEFACE, since the two views passed to it are only
		// assigned in init.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_map_map);

		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back, tv_dialog_title);
		Util.LogD("oncreate");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Util.LogD("onRestart");
	}

	/**
	 * Loading here rather than in onCreate refreshes progress and task status whenever the user
	 * returns from a course, exam or live page opened from this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Util.LogD("onResume");
		asyncLoadMap = new AsyncLoadMap();
		// THREAD_POOL_EXECUTOR lets the load run in parallel instead of queuing behind other
		// AsyncTasks on the default serial executor.
		asyncLoadMap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the plan and batch ids from the extras, binds the views, and wires the overlay and
	 * back handlers. It ends by clicking the expand button once so the button label matches the
	 * info panel's state.
	 */
	private void init() {
		Bundle b = getIntent().getExtras();
		planID = b.getString("planID", "");
		batchID = b.getString("batchID", "");

		Constant.mContext = this;
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);

		layout_condition = (LinearLayout) findViewById(R.id.layout_condition);
		layout_condition2 = (LinearLayout) findViewById(R.id.layout_condition2);
		layout_condition3 = (ScrollView) findViewById(R.id.layout_condition3);
		layout_condition4 = (LinearLayout) findViewById(R.id.layout_condition4);

		layout_open_condition = (LinearLayout) findViewById(R.id.layout_open_condition);
		layout_complete_condition = (LinearLayout) findViewById(R.id.layout_complete_condition);
		layout_unallow = (LinearLayout) findViewById(R.id.layout_unallow);

		// Tapping the dimmed overlay hides it.
		layout_condition.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});

		// Tapping layout_condition2 also closes the outer overlay.
		layout_condition2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_condition.setVisibility(View.GONE);
			}
		});

		// 吞掉点击，避免关闭条件弹层
		layout_condition4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		txt_widget_btn_back.setText("学习任务详情");
		btn_widget_search.setVisibility(View.GONE);

		// 返回
		layout_widget_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back control finishes this activity through Util.finishActivity.
				Util.finishActivity(StudyMapActivity.this);
			}
		});

		pb = (RoundProgressBar) findViewById(R.id.roundProgresBar);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_creator = (TextView) findViewById(R.id.tv_creator); // 指派者
		tv_time = (TextView) findViewById(R.id.tv_time); // 截至
		btn_map_expand = (Button) findViewById(R.id.btn_map_expand);
		tv_congratulation = (TextView) findViewById(R.id.tv_congratulation);

		layout_map_info = (LinearLayout) findViewById(R.id.layout_map_info);

		tv_target_group = (TextView) findViewById(R.id.tv_target_group); // 培训对象
		tv_target = (TextView) findViewById(R.id.tv_target); // 目标
		tv_desc = (TextView) findViewById(R.id.tv_desc); // 描述

		layout_step = (LinearLayout) findViewById(R.id.layout_step);// 阶段
		loading = (LinearLayout) findViewById(R.id.loading);

		// performClick runs onClick once with no user input. If the layout starts layout_map_info
		// as GONE, the panel becomes visible and the label reads "- 收起".
		btn_map_expand.setOnClickListener(this);
		btn_map_expand.performClick();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btn_map_expand.getId()) {
			if (layout_map_info.getVisibility() == View.GONE) {
				btn_map_expand.setText("- 收起");
				layout_map_info.setVisibility(View.VISIBLE);
			} else {
				btn_map_expand.setText("+ 展开");
				layout_map_info.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 获取完成情况数据，完成情况
	 * 
	 * @param objComplete
	 * @throws JSONException
	 */
	private void getCompleteConditionContent(JSONObject objComplete)
			throws JSONException {
		String[] arr = getResources().getStringArray(R.array.arr_complete_condition);
		for (int i = 0; i < arr.length; i++) {
			arr[i].split("#");
		}

		// 测试成绩
		JSONArray arrExam = objComplete.optJSONArray("SetExamPass");
		if (arrExam != null) {
			getExamContent(arrExam);
		}
		arrExam = objComplete.optJSONArray("ElectiveExamPass");
		if (arrExam != null) {
			getExamContent(arrExam);
		}

		arrExam = objComplete.optJSONArray("SelfExamPass");
		if (arrExam != null) {
			getExamContent(arrExam);
		}

	}

	/**
	 * 获取分数要求
	 * 
	 * @param jsonObj
	 * @param targetScoreKey
	 * @param userScoreKey
	 * @param scoreType
	 */
	private void GetScoreContent(JSONObject jsonObj, String targetScoreKey,
			String userScoreKey, String scoreType) {
		LinearLayout tmpItemCondition = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_map_condition, null, false);
				
		ImageView view = (ImageView) tmpItemCondition.findViewById(R.id.iv_cbx);
		TextView tv_content = (TextView) tmpItemCondition
				.findViewById(R.id.tv_content);
		String targetScore = jsonObj.optString(targetScoreKey, "0");
		String userScore = jsonObj.optString(userScoreKey, "0");
		if (!targetScore.equals("0")) {
			tv_content
					.setText(scoreType.replace("key", userScore + "/"
							+ targetScore));

			layout_complete_condition.addView(tmpItemCondition);
		}

	}

	private void getExamContent(JSONArray arrJson) throws JSONException {
		// One condition row per exam object, appended after any rows already in
		// layout_complete_condition. For example, TestingName "期中", ResultScore " 80 " and Score
		// "100" give "考试：<期中> 达到80/100分", with ResultScore trimmed.
		for (int p = 0; p < arrJson.length(); p++) {
			LinearLayout tmpItemCondition = (LinearLayout) LayoutInflater
					.from(this).inflate(R.layout.item_map_condition, null,
							false);
			ImageView view = (ImageView) tmpItemCondition.findViewById(R.id.iv_cbx);
			TextView tv_content = (TextView) tmpItemCondition.findViewById(R.id.tv_content);
			JSONObject jsonTmp = arrJson.getJSONObject(p);
			tv_content.setText("考试：<" + jsonTmp.optString("TestingName", "")
					+ "> 达到" + jsonTmp.optString("ResultScore", "0").trim()
					+ "/" + jsonTmp.optString("Score", "0") + "分");
			layout_complete_condition.addView(tmpItemCondition);
		}
	}
	
	/**
	 * Fetches the map and its stages off the UI thread, then rebuilds the screen. onPreExecute and
	 * onPostExecute run on the UI thread.
	 */
	class AsyncLoadMap extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a connection the task is cancelled before doInBackground is queued.
			// onPostExecute is then not called, so the previously built views remain.
			if (Util.hasInternet(StudyMapActivity.this)) {
					loading.setVisibility(View.VISIBLE);
			} else {
					cancel(true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
				// The step list is fetched first and its return value ignored. Only the map-info
				// call's result decides whether the screen is rebuilt.
				ManagerStudyMap.GetStudyMapStepInfo(StudyMapActivity.this,
						planID, batchID);

			return ManagerStudyMap.GetStudyMapInfo(StudyMapActivity.this,
					planID, batchID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);

			if (result.equals("success")) {
				if (GlobalData.curMapInfo != null) {
					if (!GlobalData.curMapInfo.IsAllow) {
						layout_unallow.setVisibility(View.VISIBLE);
					} else {
						layout_unallow.setVisibility(View.GONE);
						pb.setProgress(GlobalData.curMapInfo.Progress);

						// The success text appears only at exactly 100. The check below runs
						// afterwards, so CanContinue false replaces the text with the failure
						// message even at 100 percent.
						if (GlobalData.curMapInfo.Progress == 100) {
							tv_congratulation.setVisibility(View.VISIBLE);
							tv_congratulation.setText("恭喜您已经闯关成功！");
						} else {
							tv_congratulation.setVisibility(View.INVISIBLE);
						}

						if (!GlobalData.curMapInfo.CanContinue) {
							tv_congratulation.setVisibility(View.VISIBLE);
							tv_congratulation.setText("很遗憾，闯关失败请再接再励!");
						}

						tv_progress.setText(GlobalData.curMapInfo.Progress + "%");
						tv_creator.setText("指派者：" + GlobalData.curMapInfo.Creator);
						// Html.fromHtml lets the bold label render; the description, target and
						// target group values are parsed as HTML too.
						tv_desc.setText(Html.fromHtml("<b>简介：</b>" + GlobalData.curMapInfo.Description));
						tv_target.setText(Html.fromHtml("<b>期望目标：</b>"+ GlobalData.curMapInfo.Target));
						tv_target_group.setText(Html.fromHtml("<b>培训对象：</b>" + GlobalData.curMapInfo.TargetGroup));
						tv_time.setText("截止：" + GlobalData.curMapInfo.EndDate);
						tv_title.setText(GlobalData.curMapInfo.PlanName);

						// Clears stages from the previous load; without this every onResume would
						// append a duplicate set of stages.
						layout_step.removeAllViews();
						for (int k = 0; k < GlobalData.listStudyMapStepInfo.size(); k++) {
							LinearLayout tmp = (LinearLayout) LayoutInflater.from(
											StudyMapActivity.this).inflate(R.layout.item_study_map_step, null, false);
							// Per-stage tallies of task statuses, written into the stage summary
							// after the task loop.
							int countDoing = 0, countComplete = 0, countUnbegin = 0, countDelay = 0;
							TextView tv_title = (TextView) tmp.findViewById(R.id.tv_title);
							TextView tv_time = (TextView) tmp.findViewById(R.id.tv_time);
							TextView tv_doing = (TextView) tmp.findViewById(R.id.tv_doing);
							TextView tv_complete = (TextView) tmp.findViewById(R.id.tv_complete);
							TextView tv_unbegin = (TextView) tmp.findViewById(R.id.tv_unbegin);
							TextView tv_delay = (TextView) tmp.findViewById(R.id.tv_delay);

							ImageView iv_status = (ImageView) tmp.findViewById(R.id.iv_status);
							ImageView iv_expand = (ImageView) tmp.findViewById(R.id.iv_expand);
							ImageView iv_open_condition = (ImageView) tmp.findViewById(R.id.iv_open_condition);

							final LinearLayout layout_map_detail = (LinearLayout) tmp.findViewById(R.id.layout_map_detail);
							final LinearLayout layout_map_step_info = (LinearLayout) tmp.findViewById(R.id.layout_map_step_info);										
							final LinearLayout layout_map_step_up = (LinearLayout) tmp.findViewById(R.id.layout_map_step_up);

							tv_title.setText((GlobalData.listStudyMapStepInfo.get(k).StepName));
							tv_time.setText("截止："
									+ GlobalData.listStudyMapStepInfo.get(k).EndDate);

							final ArrayList<EntityMapStepDeatilInfo> list = GlobalData.listStudyMapStepInfo
									.get(k).listDetail;

							/**
							 * 判断阶段进行中，已完成，未开始
							 */
							if (GlobalData.listStudyMapStepInfo.get(k).IsOpen == 0) { // 未开始
								iv_status
										.setBackgroundResource(R.drawable.step_unbegin);
							}

							// Starts true so an empty task list counts as complete. When
							// listDetail is null no status icon or counters are set, but
							// isComplete stays true.
							boolean isComplete = true;
							if (list != null)// 阶段中有任务
							{
								// Stops at the first task whose Status is not 2. For example,
								// statuses 2, 2, 1 leave isComplete false.
								for (int m = 0; m < list.size(); m++) {
									// 判断所有任务中，是否都已完成
									if (list.get(m).Status != 2) {
										isComplete = false;
										break;
									}
								}
								
								if (isComplete) { // 已完成
									iv_status
											.setBackgroundResource(R.drawable.step_complete);
								} else {
									if (GlobalData.listStudyMapStepInfo.get(k).IsOpen != 0) { // 进行中
										iv_status
												.setBackgroundResource(R.drawable.step_doing);
									}
								}
								

								for (int m = 0; m < list.size(); m++) {
									LinearLayout tmpItem = (LinearLayout) LayoutInflater
											.from(StudyMapActivity.this).inflate(
													R.layout.item_study_map_plan_item,
													null, false);
									tmpItem.setClickable(true);
									ImageView iv_img = (ImageView) tmpItem
											.findViewById(R.id.iv_img);
									ImageView iv_complete = (ImageView) tmpItem
											.findViewById(R.id.iv_complete);
									ImageView iv_study_type = (ImageView) tmpItem
											.findViewById(R.id.iv_study_type);
									TextView tv_title_detail = (TextView) tmpItem
											.findViewById(R.id.tv_title);
									TextView tv_time_detail = (TextView) tmpItem
											.findViewById(R.id.tv_time);
									TextView tv_status = (TextView) tmpItem
											.findViewById(R.id.tv_status);
									TextView tv_score = (TextView) tmpItem
											.findViewById(R.id.tv_score);

									tv_title_detail.setText(list.get(m).TaskName);
									tv_time_detail.setText(list.get(m).BeginDate
											+ " 至 " + list.get(m).EndDate);
									// Text comes from arrStatus, and the check mark is visible
									// only for Status 2.
									tv_status.setText(arrStatus[list.get(m).Status]);
									iv_complete
											.setVisibility(list.get(m).Status == 2 ? View.VISIBLE
													: View.INVISIBLE);

									// 0:未开始，1：进行中，2：已完成，3：已超时
									if (list.get(m).Status == 0) {
										countUnbegin++;
										tmpItem.setClickable(false);
										tv_title_detail.setTextColor(getResources()
														.getColor(R.color.Gray));
									} else if (list.get(m).Status == 1) {
										countDoing++;
									} else if (list.get(m).Status == 2) {
										countComplete++;
									} else if (list.get(m).Status == 3) {
										countDelay++;
										tmpItem.setClickable(false);
										tv_title_detail.setTextColor(getResources()
														.getColor(R.color.Gray));
									}

									// Only exam tasks (DetailType 3) show a score. A Score of -1
									// means no score yet and shows "--".
									if (list.get(m).DetailType == 3) // 考试
									{
										tv_score.setVisibility(View.VISIBLE);
										if (list.get(m).Score == -1) {
											tv_score.setText("成绩：--分");
										} else {
											tv_score.setText(Html
													.fromHtml("成绩：<font color='#2c8fc2'>"
															+ list.get(m).Score
															+ "</font>分"));
										}
									} else {
										tv_score.setVisibility(View.INVISIBLE);
									}

									// Every task in an unopened stage is greyed and non-clickable
									// regardless of its own status.
									if (GlobalData.listStudyMapStepInfo.get(k).IsOpen == 0) {
										tmpItem.setClickable(false);
										tv_title_detail.setTextColor(getResources()
												.getColor(R.color.Gray));
									}
									
									// StudyType is 1-based, so StudyType 1 uses arrTypeIcon[0]; a
									// StudyType of 0 gives index -1 and throws.
									iv_study_type.setBackgroundResource(AppUtil.arrTypeIcon[list.get(m).StudyType - 1]);

									// iv_img is hidden, but it still gets the disabled image for
									// statuses 0 and 3 and the normal one otherwise. The image is
									// indexed by DetailType - 1, so DetailType 3 maps to index 2.
									iv_img.setVisibility(View.GONE);
									if (list.get(m).Status == 0 || list.get(m).Status == 3) {
										iv_img
												.setImageResource(AppUtil.arrImgDisabled[list
												.get(m).DetailType - 1]);
									} else {
										iv_img
												.setImageResource(AppUtil.arrImg[list
										.get(m).DetailType - 1]);
									}
									if (GlobalData.listStudyMapStepInfo.get(k).IsOpen == 0) {
										tmpItem.setClickable(false);
									}

									// The entity travels with the row as its tag so the shared
									// click handler can read TaskID and DetailType from the
									// clicked view.
									tmpItem.setTag(list.get(m));

									// Checked after all the rules above, so only rows still
									// clickable get a listener.
									if (tmpItem.isClickable()) {
										tmpItem
												.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {
														// Dispatches on DetailType as text. 1 opens the
														// course, 3 the exam and 4 the live page, each after
														// storing TaskID in the matching GlobalData field. 2
														// and any other value do nothing.
														EntityMapStepDeatilInfo info = (EntityMapStepDeatilInfo) v
																.getTag();
														String id = info.TaskID;
														String type = info.DetailType
																+ "";
														if (type.equals("1")) // 课件
														{
															GlobalData.curCourseID = id;

															Util.startActivity(
																	StudyMapActivity.this,
																	CourseInfoActivityV2.class,
																	false);
														} else if (type
																.equals("2")) // 图书
														{

														} else if (type
																.equals("3")) // 考试
														{
															GlobalData.curExamID = id;
															Util.startActivity(
																	StudyMapActivity.this,
																	ExamDetailActivityV2.class,
																	false);
														} else if (type
																.equals("4")) // 直播
														{
															GlobalData.curLiveID = id;
															Util.startActivity(
																	StudyMapActivity.this,
																	LiveDetailActivity.class,
																	false);
														}
													}
												});

									}
									layout_map_detail.addView(tmpItem);
								}

								// These counts cover only the tasks of this stage. Statuses
								// outside 0 to 3 are counted nowhere.
								tv_complete.setText("已完成：" + countComplete);
								tv_doing.setText("进行中：" + countDoing);
								tv_unbegin.setText("未开始：" + countUnbegin);
								tv_delay.setText("已延误：" + countDelay);
							}

							// The current stage always opens expanded. Other stages open expanded
							// only when they have a task list and all its tasks are complete;
							// otherwise only the summary row shows.
							if (GlobalData.listStudyMapStepInfo.get(k).IsCurrentStep) {
								layout_map_detail.setVisibility(View.VISIBLE);
								layout_map_step_up.setVisibility(View.VISIBLE);
								layout_map_step_info.setVisibility(View.GONE);
							} else {
								layout_map_detail.setVisibility(View.GONE);

								if (list != null && isComplete) {
									layout_map_step_info.setVisibility(View.GONE);
									layout_map_detail.setVisibility(View.VISIBLE);
									layout_map_step_up.setVisibility(View.VISIBLE);
								}else{
									layout_map_step_up.setVisibility(View.GONE);
									layout_map_step_info.setVisibility(View.VISIBLE);
								}
							}

							// Both the expand icon and the summary row switch the stage to its
							// expanded state; layout_map_step_up switches it back.
							iv_expand.setOnClickListener(new OnClickListener() { // 展开

										@Override
										public void onClick(View v) {
											layout_map_step_info
													.setVisibility(View.GONE);
											layout_map_detail
													.setVisibility(View.VISIBLE);
											layout_map_step_up
													.setVisibility(View.VISIBLE);
										}
									});
							
							layout_map_step_info.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											layout_map_step_info.setVisibility(View.GONE);											
											layout_map_detail.setVisibility(View.VISIBLE);
											layout_map_step_up.setVisibility(View.VISIBLE);
										}
									});
							
							layout_map_step_up.setOnClickListener(new OnClickListener() {  //收起

										@Override
										public void onClick(View v) {
											layout_map_step_info.setVisibility(View.VISIBLE);
											layout_map_detail.setVisibility(View.GONE);
											layout_map_step_up.setVisibility(View.GONE);
										}
									});

							/*
							 *  完成要求
							 */
							iv_open_condition.setTag(k);
							iv_open_condition
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Opens the overlay and clears both lists first, so
											// only the tapped stage's conditions are listed.
											layout_condition
													.setVisibility(View.VISIBLE);

											int position = Integer.parseInt(v
													.getTag().toString());
											layout_open_condition
													.removeAllViews();
											layout_complete_condition
													.removeAllViews();

											/**
											 * 开启条件
											 */
											if (GlobalData.listStudyMapStepInfo
													.get(position).listOpenCondition
													.size() > 0) {
												for (int k = 0; k < GlobalData.listStudyMapStepInfo
														.get(position).listOpenCondition
														.size(); k++) {
													LinearLayout tmpItemCondition = (LinearLayout) LayoutInflater
															.from(StudyMapActivity.this)
															.inflate(
																	R.layout.item_map_condition,
																	null, false);
													ImageView iv_cbx = (ImageView) tmpItemCondition
															.findViewById(R.id.iv_cbx);
													TextView tv_content = (TextView) tmpItemCondition
															.findViewById(R.id.tv_content);
													// Each condition shows a checked box when
													// IsCompleted is 1 and an unchecked box for any
													// other value.
													iv_cbx
															.setImageResource(GlobalData.listStudyMapStepInfo
																	.get(position).listOpenCondition
																	.get(k).IsCompleted == 1 ? R.drawable.cbx_checked
																	: R.drawable.cbx_unchecked);

													// Wraps the integer just before a "/" in an orange
													// font tag. For example, "完成课程 2/5" becomes "完成课程
													// <font color='#fb7400'>2</font>/5", and
													// Html.fromHtml then renders the colour.
													String name = GlobalData.listStudyMapStepInfo.get(position).listOpenCondition.get(k).Name
															.replaceAll("(\\d+)/", "<font color='#fb7400'>$1</font>/");
													tv_content.setText(name);
													tv_content.setText(Html.fromHtml(name));
													layout_open_condition.addView(tmpItemCondition);
												}
											}

											/**
											 * 完成条件
											 */
											if (GlobalData.listStudyMapStepInfo.get(position).listCompletedCondition
													.size() > 0) 
											{
												for (int k = 0; k < GlobalData.listStudyMapStepInfo
														.get(position).listCompletedCondition
														.size(); k++) 
												{
													LinearLayout tmpItemCondition = (LinearLayout) LayoutInflater
															.from(StudyMapActivity.this)
															.inflate(
																	R.layout.item_map_condition,
																	null, false);
													ImageView iv_cbx = (ImageView) tmpItemCondition
															.findViewById(R.id.iv_cbx);
													TextView tv_content = (TextView) tmpItemCondition
															.findViewById(R.id.tv_content);

													iv_cbx.setImageResource(GlobalData.listStudyMapStepInfo
																	.get(position).listCompletedCondition
																	.get(k).IsCompleted == 1 ? R.drawable.cbx_checked
																	: R.drawable.cbx_unchecked);

													// Same highlighting as the open conditions, but the
													// pattern also accepts a decimal part. For example,
													// "学分 1.5/3" wraps "1.5" rather than just "5".
													tv_content.setText(Html
										.fromHtml(GlobalData.listStudyMapStepInfo
																.get(position).listCompletedCondition
																.get(k).Name
																.replaceAll(
																		"(\\d+(\\.\\d+)?)/",
																		"<font color='#fb7400'>$1</font>/")));
													layout_complete_condition
															.addView(tmpItemCondition);
												}
											}
										}
									});
							// The stage view is added only after its tasks, visibility state and
							// listeners are all set up.
							layout_step.addView(tmp);
						}
					}
				}
			}
		}
	}

}
