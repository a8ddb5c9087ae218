/*
 * Shows one exam's details and lets the user sign up, start, continue or review its papers.
 * AsyncLoadExamInfo asks ManagerExam.GetExamInfo for GlobalData.curExamID and, on "success", fills
 * the screen from GlobalData.curExam: the header fields, the paper list through AdapterTesting, a
 * related-course prompt and a re-exam countdown that the Handler drives by reposting itself every
 * second. Paper buttons build a URL and open WebviewActivity, passing "refresh_exam_detail" as the
 * refresh action; the receiver registered in init turns that broadcast into a fresh load. Sign-up
 * runs AsyncSingUp and then reloads. onDestroy must stop the timer and unregister the receiver
 * that init registered.
 */
package com.mirerio.mixmic.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerExam;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * A single onClick serves the header, sign-up, password panel and related-course dialog buttons,
 * choosing the action by view id; the paper buttons inside list rows use their own anonymous
 * listeners instead.
 */
public class ExamDetailActivityV2 extends BaseActivity implements
		View.OnClickListener {
	/* 布局控件 */
	private LinearLayout layout_widget_back, layout_exam_info_desc,
			layout_loading;
	private TextView txt_widget_btn_back, txt_exam_info_examname,
			txt_exam_info_no, txt_exam_info_totalscore, txt_exam_info_passscore,
			txt_exam_info_reexaminetimes, txt_exam_info_times,
			txt_exam_info_time, txt_exam_info_timelimit,
			txt_exam_info_examstatus, txt_exam_info_userscore, txt_exam_info_desc,
			txt_exam_info_exam_time;
	private ImageView btn_widget_search, iv_pass;
	private Button btn_exam_info_singup;
	private ListView listviewTesting;
	private ScrollView scroll_exam_info;
	/* 自定义变量 */
	private AdapterTesting adapterTesting;
	private LinearLayout layout_exam_info_password;
	private EditText txt_exam_info_password;
	private Button btn_exam_info_cancelpassword, btn_exam_info_submitpassword,
			btn_confirm_study_course, btn_cancel_submit;
	private TextView tv_timedown;
	private LinearLayout layout_timedown;
	private TextView txt_exam_info_catalog_name;

	/**
	 * Seconds left until a re-exam is allowed. onPostExecute sets it to reExamInterval minus
	 * lastExamIntervalTime, and each handler tick shows it and then decrements it.
	 */
	private long timedown = 0; // 重考剩余时间

	private long lastExamIntervalTime = 0;// 上次考试到现在相隔时间
	private long reExamInterval = 0;/* 重考间隔 */

	/**
	 * Scratch values recomputed on every handler tick from timedown; no other method reads them.
	 */
	long hour = 0;
	long minute = 0;
	long seconds = 0;

	private LinearLayout layout_confirm_study;
	private TextView tv_dialog_title, tv_dialog_content;
	/* 相关课程 id */
	private String relationCourseList = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_info_v2);
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back, tv_dialog_title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping pending tick messages stops the countdown from touching this activity's views
		// after it is destroyed; unregisterReceiver pairs with the single registerReceiver call in
		// init.
		handler.removeMessages(0);
		unregisterReceiver(receiver);
		/* 发送刷新广播 */
		Intent refreshWeb = new Intent("refresh_web");
		getApplicationContext().sendBroadcast(refreshWeb);
		
		Intent refreshExam = new Intent("refresh_exam");
		getApplicationContext().sendBroadcast(refreshExam);
	}

	/**
	 * 注册广播接收器并初始化控件
	 */
	private void init() {

		// Registered before the first load so that a "refresh_exam_detail" broadcast reloads the
		// exam at any time while the activity is alive.
		IntentFilter filter = new IntentFilter("refresh_exam_detail");
		registerReceiver(receiver, filter);

		// Toasts, the adapter's inflater and the ManagerExam calls all read Constant.mContext, so
		// it must point here before the first async load starts.
		Constant.mContext = this;
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("考试详情");
		layout_widget_back.setOnClickListener(this);

		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setImageResource(R.drawable.refresh_icon);
		btn_widget_search.setOnClickListener(this);

		layout_exam_info_desc = (LinearLayout) findViewById(R.id.layout_exam_info_desc);

		layout_loading = (LinearLayout) findViewById(R.id.loading);
		txt_exam_info_examname = (TextView) findViewById(R.id.txt_exam_info_examname);
		txt_exam_info_no = (TextView) findViewById(R.id.txt_exam_info_no);
		txt_exam_info_desc = (TextView) findViewById(R.id.txt_exam_info_desc);
		txt_exam_info_totalscore = (TextView) findViewById(R.id.txt_exam_info_totalscore);
		txt_exam_info_passscore = (TextView) findViewById(R.id.txt_exam_info_passscore);
		txt_exam_info_reexaminetimes = (TextView) findViewById(R.id.txt_exam_info_reexaminetimes);
		txt_exam_info_times = (TextView) findViewById(R.id.txt_exam_info_times);
		iv_pass = (ImageView) findViewById(R.id.iv_pass);
		txt_exam_info_time = (TextView) findViewById(R.id.txt_exam_info_time);
		txt_exam_info_timelimit = (TextView) findViewById(R.id.txt_exam_info_timelimit);
		txt_exam_info_examstatus = (TextView) findViewById(R.id.txt_exam_info_examstatus);
		txt_exam_info_userscore = (TextView) findViewById(R.id.txt_exam_info_userscore);
		txt_exam_info_exam_time = (TextView) findViewById(R.id.txt_exam_info_exam_time);
		btn_exam_info_singup = (Button) findViewById(R.id.btn_exam_info_singup);

		listviewTesting = (ListView) findViewById(R.id.listview_exam_info_testing);

		scroll_exam_info = (ScrollView) findViewById(R.id.scroll_exam_info);

		txt_exam_info_password = (EditText) findViewById(R.id.txt_exam_info_password);
		btn_exam_info_cancelpassword = (Button) findViewById(R.id.btn_exam_info_cancelpassword);
		btn_exam_info_submitpassword = (Button) findViewById(R.id.btn_exam_info_submitpassword);
		layout_exam_info_password = (LinearLayout) findViewById(R.id.layout_exam_info_password);

		layout_timedown = (LinearLayout) findViewById(R.id.layout_timedown);
		tv_timedown = (TextView) findViewById(R.id.tv_timedown);
		txt_exam_info_catalog_name = (TextView) findViewById(R.id.txt_exam_info_catalog_name);

		layout_confirm_study = (LinearLayout) findViewById(R.id.layout_confirm_study);
		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		tv_dialog_content = (TextView) findViewById(R.id.tv_dialog_content);
		btn_confirm_study_course = (Button) findViewById(R.id.btn_confirm_study_course);
		btn_cancel_submit = (Button) findViewById(R.id.btn_cancel_submit);

		tv_dialog_content
				.setText(getString(R.string.dialog_content_remind_studycourse));

		btn_confirm_study_course.setOnClickListener(this);
		btn_cancel_submit.setOnClickListener(this);

		btn_exam_info_cancelpassword.setOnClickListener(this);
		btn_exam_info_submitpassword.setOnClickListener(this);
		btn_exam_info_singup.setOnClickListener(this);

		// First load of the exam; every later reload also goes through a new AsyncLoadExamInfo,
		// since an AsyncTask instance can run only once.
		AsyncLoadExamInfo async = new AsyncLoadExamInfo();
		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_exam_info_singup:
			AsyncSingUp asyncsingup = new AsyncSingUp();
			asyncsingup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.btn_exam_info_cancelpassword:
			layout_exam_info_password.setVisibility(View.GONE);
			break;
		case R.id.btn_exam_info_submitpassword:
			// The typed text is not trimmed but the stored password is, so extra spaces around the
			// input fail the check. This panel only opens when the password is non-blank, which is
			// why empty input also lands in the error toast.
			if (txt_exam_info_password
					.getText()
					.toString()
					.equals(GlobalData.curExam.getPassword()
							.trim())) {
				layout_exam_info_password.setVisibility(View.GONE);
				StartExamActivity();
			} else {
				Util.createToast(Constant.mContext, "密码不能为空或输入错误!",
						3000).show();
			}
			break;
		/*************************** 弹框部分 ****************************/
		case R.id.btn_cancel_submit:
			layout_confirm_study.setVisibility(View.GONE);
			break;
		case R.id.btn_confirm_study_course:
			layout_confirm_study.setVisibility(View.GONE);
			
			// 只有一门相关课程时直接进入课程详情，否则进入课程列表
			if (relationCourseList.indexOf("|")<0) {
				GlobalData.curCourseID = relationCourseList;
				
				Util.startActivity(this, CourseInfoActivityV3.class, false);
			} else {
				Bundle b=new Bundle();
				b.putString("relationCourseList", relationCourseList);
				Util.startActivity(this, CourseActivityV2.class,b, false);
				
			}
			break;
		/*************************** 弹框部分 ****************************/
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			// Reloads only while the loading overlay is hidden, so a request already in flight is
			// not doubled. The countdown is stopped first because the new load decides whether to
			// restart it.
			if (layout_loading.getVisibility() == View.GONE) {
				handler.removeMessages(0);

				AsyncLoadExamInfo async = new AsyncLoadExamInfo();
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		}
	}

	/**
	 * Opens the exam page for the paper whose id the row button stored in GlobalData.curPaperID.
	 * For example, the URL becomes examUrl?client=android&paperid=P&testingid=T&memberid=M. The
	 * "refresh" extra names the action this activity's receiver listens for.
	 */
	private void StartExamActivity() {
		Bundle bundle = new Bundle();
		bundle.putString("refresh", "refresh_exam_detail");
		bundle.putString("title", "exam");
		bundle.putString("fullscreen", "1");
		bundle.putString("url", GlobalData.curExam.getExamUrl()
				+ "?client=android&paperid=" + GlobalData.curPaperID
				+ "&testingid=" + GlobalData.curExam.getTestingID()
				+ "&memberid=" + GlobalData.MemberId);

		Util.LogD("试卷url:" + bundle.getString("url"));

		Util.startActivity(this, WebviewActivity.class, bundle, false);
	}

	private void StartExamViewActivity(String paperID, int testingTimes,
			int paperStatus) {
		Bundle bundle = new Bundle();
		bundle.putString("refresh", "refresh_exam_detail");
		bundle.putString("title", "exam");
		bundle.putString("fullscreen", "1");

		// For paper statuses 0, 1 and 2 the attempt number sent is one lower. For example,
		// testingTimes 3 with status 1 sends testingtimes=2, while status 3 sends 3 unchanged.
		if (paperStatus == 0 || paperStatus == 1 || paperStatus == 2) {
			testingTimes = testingTimes - 1;
		}

		// Reuses the exam URL with ExamMobile.aspx swapped for CheckAnswer.aspx; if the URL does
		// not contain that name, it is used as is.
		bundle.putString("url",
				
				GlobalData.curExam.getExamUrl().replace("ExamMobile.aspx",
						"CheckAnswer.aspx")
						+ "?client=android"
						+ "&paperid="
						+ paperID
						+ "&testingtimes="
						+ testingTimes
						+ "&testingid="
						+ GlobalData.curExam.getTestingID()
						+ "&memberid="
						+ GlobalData.MemberId);

		Util.LogD("查看试卷url:" + bundle.getString("url"));

		Util.startActivity(this, WebviewActivity.class, bundle, false);
	}

	/**
	 * 显示考试状态
	 */
	private String showExamStatus() {
		// Returns the status label and also sets visibility as a side effect. The sign-up button
		// is hidden first and only status -1 shows it, hiding the status text instead. A status
		// code not listed here returns an empty label with the status text still visible.
		String str = "";
		int examStatus = GlobalData.curExam.getExamStatus();
		btn_exam_info_singup.setVisibility(View.GONE);
		txt_exam_info_examstatus.setVisibility(View.VISIBLE);
		if (examStatus == -3) {
			str = "报名未通过";
		} else if (examStatus == -2) {
			str = "报名审核中";
			btn_exam_info_singup.setVisibility(View.GONE);
		} else if (examStatus == -1) {
			str = "报名中";
			txt_exam_info_examstatus.setVisibility(View.GONE);
			btn_exam_info_singup.setVisibility(View.VISIBLE);
		} else if (examStatus == 0) {
			str = "未开始";
		} else if (examStatus == 1) {
			str = "考试中";
		} else if (examStatus == 2) {
			str = "待批卷";
		} else if (examStatus == 3) {
			str = "已批卷";
		}
		return str;
	}

	/**
	 * 试卷 Adapter
	 */
	class AdapterTesting extends BaseAdapter {
		private ArrayList<EntityExam.PaperInfo> mList;
		private LayoutInflater mInflater;

		public AdapterTesting(ArrayList<EntityExam.PaperInfo> list) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A list with no items never asks for a row, so this early return is only a guard.
			if (getCount() == 0) {
				return null;
			}
			// The inflater is created lazily from Constant.mContext on the first row that is
			// bound.
			if (mInflater == null) {
				mInflater = LayoutInflater.from(Constant.mContext);
			}
			ViewHolder holder = null;
			// Standard view-holder reuse: subviews are looked up once per inflated row and then
			// read back from the tag when the row is recycled.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_exam_info_test,
						null);
				holder = new ViewHolder();
				holder.txt_exam_info_item_score = (TextView) convertView
						.findViewById(R.id.txt_exam_info_item_score);
				holder.txt_exam_info_item_timelimit = (TextView) convertView
						.findViewById(R.id.txt_exam_info_item_timelimit);
				holder.txt_exam_info_item_test_title = (TextView) convertView
						.findViewById(R.id.txt_exam_info_item_test_title);
				holder.txt_exam_info_item_unsupport = (TextView) convertView
						.findViewById(R.id.txt_exam_info_item_unsupport);
				holder.txt_exam_info_item_completetime = (TextView) convertView
						.findViewById(R.id.txt_exam_info_item_completetime);

				holder.btn_paper_invisible = (ImageView) convertView
						.findViewById(R.id.btn_paper_invisible);
				holder.btn_paper_view = (ImageView) convertView
						.findViewById(R.id.btn_paper_view);
				holder.btn_paper_start = (ImageView) convertView
						.findViewById(R.id.btn_paper_start);
				holder.btn_paper_continue = (ImageView) convertView
						.findViewById(R.id.btn_paper_continue);
				holder.btn_paper_unsupport = (ImageView) convertView
						.findViewById(R.id.btn_paper_unsupport);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txt_exam_info_item_test_title.setText(
					"试卷" + (position + 1) + "：" + mList.get(position).getPaperName());
			holder.txt_exam_info_item_timelimit.setText(
					"试卷限时："+ mList.get(position).getTimeLimit()/60 + "分钟");

			// A first attempt that has not started (1 try, status 0) always shows "--", whatever
			// getScore returns. Otherwise a score of -1 means no score yet.
			if (mList.get(position).getTestingTimes() == 1
					&& mList.get(position).getPaperStatus() == 0) {
				String titleHtml = "上次成绩：<font color='#2c8fc2'>--</font>/"
						+ mList.get(position).getPaperScore() + "分";
				holder.txt_exam_info_item_score
						.setText(Html.fromHtml(titleHtml));
			} else {
				String score = "";
				if (mList.get(position).getScore() == -1) {
					score = "--";
				} else {
					score = mList.get(position).getScore() + "分";
				}
				String titleHtml = "上次成绩：<font color='#2c8fc2'>" + score
						+ "</font>/" + mList.get(position).getPaperScore()
						+ "分";
				holder.txt_exam_info_item_score
						.setText(Html.fromHtml(titleHtml));
			}
			// 完成时间
			String submitDate = mList.get(position).getSubmitDate();
			// Any completion date containing "1900" is treated as unset and shown as "--".
			if (submitDate.indexOf("1900") >= 0) {
				submitDate = "--";
			}
			holder.txt_exam_info_item_completetime.setText("完成时间："
					+ submitDate);

			// Recycled rows keep the previous row's state, so every action button is reset to GONE
			// and rebound before the rules below show the right ones.
			holder.btn_paper_continue.setVisibility(View.GONE);
			holder.btn_paper_start.setVisibility(View.GONE);
			holder.btn_paper_view.setVisibility(View.GONE);
			holder.btn_paper_invisible.setVisibility(View.GONE);
			holder.btn_paper_unsupport.setVisibility(View.GONE);

			// Each button carries its paper id in its tag, and its click copies it into
			// GlobalData.curPaperID, which StartExamActivity reads later.
			holder.btn_paper_continue.setTag(mList.get(position).getPaperID());
			holder.btn_paper_start.setTag(mList.get(position).getPaperID());
			holder.btn_paper_view.setTag(mList.get(position).getPaperID());
			holder.btn_paper_invisible.setTag(mList.get(position).getPaperID());

			holder.btn_paper_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GlobalData.curPaperID = v.getTag().toString();
					StartExamViewActivity(mList.get(position).getPaperID(),
							mList.get(position).getTestingTimes(), mList.get(
									position).getPaperStatus());
				}
			});

			holder.btn_paper_start.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GlobalData.curPaperID = v.getTag().toString();
					// A non-blank exam password opens the password panel; its submit button then
					// calls StartExamActivity with the curPaperID set just above.
					if (!GlobalData.curExam.getPassword().trim().equals("")) {
						layout_exam_info_password.setVisibility(View.VISIBLE);
					} else {
						StartExamActivity();
					}
				}
			});

			holder.btn_paper_continue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GlobalData.curPaperID = v.getTag().toString();
					if (!GlobalData.curExam.getPassword().trim().equals("")) {
						layout_exam_info_password.setVisibility(View.VISIBLE);
					} else {
						StartExamActivity();
					}
				}
			});

			// Review depends only on isCanViewPaper. Start (status 0) or continue (status 1) needs
			// both re-exam and mobile permission, statuses 2 and 3 get no action, and re-exam
			// without mobile permission shows the unsupported marker.
			if (GlobalData.curExam.isCanViewPaper()) {// 允许查看试卷
				holder.btn_paper_view.setVisibility(View.VISIBLE);
			}
			if (GlobalData.curExam.isCanReExam()) {// 允许重考
				if (GlobalData.curExam.isCanMobile()) {// 移动端允许考试
					if (mList.get(position).getPaperStatus() == 0) {
						holder.btn_paper_start.setVisibility(View.VISIBLE);
					} else if (mList.get(position).getPaperStatus() == 1) {
						holder.btn_paper_continue.setVisibility(View.VISIBLE);
					} else if (mList.get(position).getPaperStatus() == 2) {

					} else if (mList.get(position).getPaperStatus() == 3) {
					}
				} else {
					holder.btn_paper_unsupport.setVisibility(View.VISIBLE);
				}
			}
			// Counts the visible action buttons. With exactly one, the placeholder becomes
			// INVISIBLE, which takes up layout space without being drawn; with any other count it
			// stays GONE.
			int count = 0;
			if (holder.btn_paper_continue.getVisibility() == View.VISIBLE) {
				count++;
			}
			if (holder.btn_paper_start.getVisibility() == View.VISIBLE) {
				count++;
			}
			if (holder.btn_paper_unsupport.getVisibility() == View.VISIBLE) {
				count++;
			}
			if (holder.btn_paper_view.getVisibility() == View.VISIBLE) {
				count++;
			}
			if (count == 1) {
				holder.btn_paper_invisible.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Static, so holders keep no reference to the activity.
	 */
	private static class ViewHolder {
		private TextView txt_exam_info_item_score,
				txt_exam_info_item_timelimit, txt_exam_info_item_test_title,
				txt_exam_info_item_unsupport, txt_exam_info_item_completetime;
		private ImageView btn_paper_invisible, btn_paper_view,
				btn_paper_start, btn_paper_continue, btn_paper_unsupport;
	}

	/**
	 * 加载考试信息
	 */
	class AsyncLoadExamInfo extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While this overlay is visible, the refresh button ignores clicks.
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerExam.GetExamInfo(Constant.mContext, GlobalData.curExamID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			layout_loading.setVisibility(View.GONE);
			// Any result other than "success" shows only a timeout toast and leaves the previously
			// shown data in place.
			if (result.equals("success")) {

				relationCourseList = GlobalData.curExam.getRelationCourseList()
						.trim();
				// The related-course dialog reappears on every successful load while the exam
				// lists related courses.
				if (!relationCourseList.isEmpty()) {
					layout_confirm_study.setVisibility(View.VISIBLE);
				}
				
				txt_exam_info_examname.setText(GlobalData.curExam
						.getTestingName());

				if (!GlobalData.curExam.getDescription().trim().equals("")) {
					
					txt_exam_info_desc.setText(GlobalData.curExam
							.getDescription());
				} else {
					
					txt_exam_info_desc.setVisibility(View.GONE);
				}
				txt_exam_info_catalog_name
						.setText("考试分类:"
								+ GlobalData.curExam.getCatalogName());

				// Time-limit type 0 shows "无限制"; every other value shows "非工作时间".
				txt_exam_info_exam_time.setText((GlobalData.curExam
						.getExamTimeLimitType() == 0) ? "无限制" : "非工作时间");
				txt_exam_info_no.setText(GlobalData.curExam.getExamNo());
				txt_exam_info_totalscore.setText(GlobalData.curExam.getScore()
						+ "分");
				txt_exam_info_passscore.setText(GlobalData.curExam
						.getPassScore() + "分");
				txt_exam_info_timelimit.setText(GlobalData.curExam
						.getTimeLimit() + "分钟");

				txt_exam_info_examstatus.setText(showExamStatus());

				txt_exam_info_userscore
						.setText((GlobalData.curExam.getExamScore() == -1) ? "--"
								: GlobalData.curExam.getExamScore() + "");

				if (GlobalData.curExam.getExamStatus() == 3) {// 已批卷
					iv_pass.setVisibility(View.VISIBLE);
					if (GlobalData.curExam.getPassStatus() == 1) {// 通过
						iv_pass.setImageResource(R.drawable.icon_pass);
						txt_exam_info_userscore.setTextColor(getResources()
								.getColor(R.color.new_ui_green));
					} else {
						iv_pass.setImageResource(R.drawable.icon_failing);
						txt_exam_info_userscore.setTextColor(Color
								.parseColor("#878787"));
					}
				} else {
					iv_pass.setVisibility(View.GONE);
				}

				adapterTesting = new AdapterTesting(
						GlobalData.curExam.getListPaper());
				listviewTesting.setAdapter(adapterTesting);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listviewTesting
						.getLayoutParams();
				// The list height is set explicitly to 152dp per paper, converted to pixels; for
				// example, three papers give 456dp.
				params.height = Util.dip2px(Constant.mContext, 152.0F)
						* adapterTesting.getCount();
				listviewTesting.setLayoutParams(params);

				txt_exam_info_desc.setFocusable(true);
				txt_exam_info_desc.setFocusableInTouchMode(true);
				txt_exam_info_desc.requestFocus();

				txt_exam_info_times.setTextColor(Color.parseColor("#3e3e3e"));

				// With no score, the text is attempt number over total attempts: reExamineTimes 0
				// and allowReExamTimes 2 give "1/3". With a score, reExamineTimes 0 shows "次数已耗尽"
				// in red. A pass status overrides either text.
				if (GlobalData.curExam.getExamScore() == -1) {
					// 没有成绩时，显示考试次数。
					txt_exam_info_times.setText((GlobalData.curExam
							.getReExamineTimes() + 1)
							+ "/"
							+ (GlobalData.curExam.getAllowReExamTimes() + 1));
				} else {
					if (GlobalData.curExam.getReExamineTimes() == 0) {
						txt_exam_info_times.setText("次数已耗尽");
						txt_exam_info_times.setTextColor(Color.RED);
					} else {
						txt_exam_info_times.setText(GlobalData.curExam
								.getReExamineTimes()
								+ "/"
								+ (GlobalData.curExam.getAllowReExamTimes() + 1));
					}

				}
				if (GlobalData.curExam.getPassStatus() == 1) {// 显示是否通过
					txt_exam_info_times.setText("已通过");
					txt_exam_info_times.setTextColor(Color.parseColor("#2d8fc2"));
				}

				lastExamIntervalTime = GlobalData.curExam
						.getLastExamIntervalTime();// 上次考试到现在相隔时间
				reExamInterval = GlobalData.curExam.getReExamInterval();// 重考间隔

				// Example: reExamInterval 7200 and lastExamIntervalTime 3000 leave 4200 seconds,
				// which the first tick shows as 01:10:00.
				timedown = reExamInterval - lastExamIntervalTime;// 重考剩余时间间隔

				// Clearing pending ticks before a possible restart keeps only one chain of
				// one-second messages running.
				handler.removeMessages(0);// 停止上次加载启动的定时器
				// The countdown runs only when an interval is set, between 1 second and 24 hours
				// remain, and reExamineTimes is not 0; in every other case the panel is hidden.
				if (reExamInterval != 0 && timedown <= 24 * 3600
						&& timedown > 0) {
					// 有重考时间间隔。考试剩余时间间隔小于等于24小时。
					// 剩余时间间隔大于0
					// 并且考试次数不为0才启动定时器
					if (GlobalData.curExam.getReExamineTimes() != 0) {
						layout_timedown.setVisibility(View.VISIBLE);
						handler.sendEmptyMessage(0);
					} else {
						layout_timedown.setVisibility(View.GONE);
					}
				} else {
					layout_timedown.setVisibility(View.GONE);
				}

			} else {

				Util.createToast(Constant.mContext, "连接服务器超时，请稍后再试。", 3000)
						.show();

			}
		}
	}

	/**
	 * 报名
	 */
	class AsyncSingUp extends AsyncTask<Void, Void, String> {
		/**
		 * Disables the sign-up button while the request runs and re-enables it afterwards whatever
		 * the result.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
			btn_exam_info_singup.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerExam.ExamSignUp(Constant.mContext,
					GlobalData.curExam.getTestingID());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			btn_exam_info_singup.setEnabled(true);
			layout_loading.setVisibility(View.GONE);
			String str = "";
			// On either result the exam is reloaded, so the status and sign-up button reflect the
			// server's current state.
			if (result.equals("success")) {
				str = "报名成功，请等待管理员审核。";
			} else {
				str = "连接服务器超时，请稍后再试。";
			}
			Util.createToast(Constant.mContext, str, 3000).show();
			AsyncLoadExamInfo async = new AsyncLoadExamInfo();
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 重考刷新广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter in init admits only this action, so this check repeats that condition.
			if (intent.getAction().equals("refresh_exam_detail")) {
				AsyncLoadExamInfo async = new AsyncLoadExamInfo();
				async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	/**
	 * 用来更新时间显示Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After the tick that shows 00:00:00, timedown is -1. The next tick stops the timer
			// and clicks refresh, and that click reloads the exam only if no load is already
			// showing the overlay.
			if (timedown < 0) {
				handler.removeMessages(0); // 倒计时结束，停止计时并刷新考试信息
				btn_widget_search.performClick();
			}
			if (timedown >= 0) {
				// Example: 3725 seconds gives hour 1, minute 2, seconds 5, shown as "01:02:05".
				// The 24-hour cap in onPostExecute keeps hours within two digits.
				hour = timedown / 3600;
				minute = (timedown - hour * 3600) / 60;
				seconds = timedown - hour * 3600 - minute * 60;
				tv_timedown.setText(
						(hour < 10 ? ("0" + hour) : hour) + ":" +
								(minute < 10 ? ("0" + minute) : minute) + ":" +
								(seconds < 10 ? ("0" + seconds) : seconds));
				// The timer counts down and reposts itself every 1000 ms; a removeMessages(0) call
				// elsewhere is the only thing that breaks the chain before time runs out.
				timedown--;
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
}
