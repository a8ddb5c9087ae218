package com.mirerio.mixmic.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseMyActivity;
import com.mirerio.mixmic.activity.exam.ExamMyActivity;
import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.activity.my.DownloadInfoActivity;
import com.mirerio.mixmic.activity.my.FavouriteActivity;
import com.mirerio.mixmic.activity.my.SystemMessageActivity;
import com.mirerio.mixmic.activity.my.UpdatePasswordActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.mixmic.widget.WiperSwitch;
import com.mirerio.qixuntong2018.R;

import java.io.File;

/**
 * Profile tab with the user's name, scores and unread-message marker, plus logout. Most screens
 * are started from getParent(), so this activity must be hosted inside a parent activity.
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_dialog_title;
	private RelativeLayout layout_my_favourite, layout_my_cancel_login,
			layout_my_update_password, layout_my_feedback, layout_my_course,
			layout_my_test;

	private RelativeLayout layout_my_message, layout_my_download;
	private WiperSwitch switchInfoRemind;

	private LinearLayout layout_cancel;

	private CheckBox cb_clear;
	private Button btn_cancel_exit, btn_cancel_submit;

	private TextView txt_my_nickname, txt_my_department_name,
			txt_my_year_score, txt_my_total_score;
	private ImageView img_my_user_logo, img_my_info_count;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_my);
		init();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void init() {

		// Preference, toast and server calls below read Constant.mContext rather than this, so it
		// must be set before them.
		Constant.mContext = this;

		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		layout_my_message = (RelativeLayout) findViewById(R.id.layout_my_message);
		layout_my_favourite = (RelativeLayout) findViewById(R.id.layout_my_favourite);
		layout_my_download = (RelativeLayout) findViewById(R.id.layout_my_download);

		layout_my_cancel_login = (RelativeLayout) findViewById(R.id.layout_my_cancel_login); // 注销
		layout_my_update_password = (RelativeLayout) findViewById(R.id.layout_my_update_password);// 修改密码
		layout_my_feedback = (RelativeLayout) findViewById(R.id.layout_my_feedback); // 联系我们
		layout_my_course = (RelativeLayout) findViewById(R.id.layout_my_course);
		layout_my_test = (RelativeLayout) findViewById(R.id.layout_my_test);

		img_my_info_count = (ImageView) findViewById(R.id.img_my_info_count);
		img_my_user_logo = (ImageView) findViewById(R.id.img_my_user_logo);
		txt_my_nickname = (TextView) findViewById(R.id.txt_my_nickname);
		txt_my_year_score = (TextView) findViewById(R.id.txt_my_year_score);
		txt_my_total_score = (TextView) findViewById(R.id.txt_my_total_score);
		txt_my_department_name = (TextView) findViewById(R.id.txt_my_department_name);

		layout_cancel = (LinearLayout) findViewById(R.id.layout_cancel);
		cb_clear = (CheckBox) findViewById(R.id.cb_clear);
		btn_cancel_exit = (Button) findViewById(R.id.btn_cancel_exit);
		btn_cancel_submit = (Button) findViewById(R.id.btn_cancel_submit);

		layout_my_update_password.setOnClickListener(this);
		layout_my_message.setOnClickListener(this);
		layout_my_favourite.setOnClickListener(this);
		layout_my_download.setOnClickListener(this);
		layout_my_cancel_login.setOnClickListener(this);
		layout_my_feedback.setOnClickListener(this);
		layout_my_course.setOnClickListener(this);
		layout_my_test.setOnClickListener(this);

		btn_cancel_exit.setOnClickListener(this);
		btn_cancel_submit.setOnClickListener(this);

		FontUtil.SET_TYPEFACE(this, txt_my_nickname, txt_my_total_score,
				txt_my_year_score, tv_dialog_title);

		// 是否显示推送消息
		switchInfoRemind = (WiperSwitch) findViewById(R.id.switch_my_info_remind);
		// A missing preference counts as "true", so reminders stay on until switched off. The
		// value is stored as the string "true" or "false".
		String check = PrefUtil.getPref(Constant.mContext, "msg_remind", "true");
		switchInfoRemind.setChecked(check.equals("true"));
		switchInfoRemind.setOnChangedListener(new WiperSwitch.OnChangedListener() {

			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				// Sets both the in-memory flag and the stored preference, so the change applies
				// now and after a restart.
				GlobalData.Msg_Remind = checkState;
				PrefUtil.setPref(Constant.mContext, "msg_remind",
						checkState ? "true" : "false");
				Util.createToast(Constant.mContext,
						(checkState ? getString(R.string.user_msg_remind_on)
								: getString(R.string.user_msg_remind_off)),
						3000).show();
			}
		});

		// onResume also starts this task, so the first display runs two loads.
		new AsyncLoadMessageCount().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		// The nickname is used unless it is blank or only spaces; the real name is the fallback.
		// trim() requires NickName to be non-null.
		if (!TextUtils.isEmpty(GlobalData.NickName.trim()))
			txt_my_nickname.setText(GlobalData.NickName);
		else
			txt_my_nickname.setText(GlobalData.RealName);

		txt_my_department_name.setText(GlobalData.DepartmentName);

		// The bitmap is returned at once if the loader already has it. Otherwise the callback sets
		// it later, or never if the bitmap arrives null.
		Bitmap cacheImage = asyncImageLoader.loadDrawable(
				GlobalData.UserHeadImgUrl, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap,
							String imageUrl) {
						if (img_my_user_logo != null && bitmap != null) {
							img_my_user_logo.setImageBitmap(bitmap);
						}
					}
				});
		// 判断logo是否已经存在
		if (cacheImage != null) {
			img_my_user_logo.setImageBitmap(cacheImage);
		}
	}

	public void onResume() {
		super.onResume();
		// Must pair with onEventEnd in onPause, using the same event id and label, to measure time
		// spent on this page.
		StatService.onEventStart(this, "stay_my", "我页面停留时长");
		new AsyncLoadMessageCount().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void onPause() {
		super.onPause();
		StatService.onEventEnd(this, "stay_my", "我页面停留时长");
	}

	@Override
	public void onClick(View v) {

		// The parent is recreated when offline, but the click is still handled below.
		if (!Util.hasInternet(Constant.mContext)) {
			getParent().recreate();
		}

		switch (v.getId()) {
		case R.id.layout_my_message:

			// 去掉消息数提醒，传递一个广播给主activity当中
			Util.startActivity(getParent(), SystemMessageActivity.class, false);
			// Tells the main activity to hide its unread-message marker.
			getApplication().sendBroadcast(new Intent("hide_msg_icon"));
			break;
		case R.id.layout_my_favourite:
			Util.startActivity(getParent(), FavouriteActivity.class, false);
			break;

		case R.id.layout_my_course: // 我的课程

			Util.startActivity(this, CourseMyActivity.class, false);

			break;

		case R.id.layout_my_test: // 我的测试
			Util.startActivity(this, ExamMyActivity.class, false);
			break;
		case R.id.layout_my_download:
			Util.startActivity(getParent(), DownloadInfoActivity.class, false);
			break;

		case R.id.layout_my_update_password:
			Util.startActivity(getParent(), UpdatePasswordActivity.class, false);

			break;
		case R.id.layout_my_feedback:
			Util.startActivity(this, FeedbackActivity.class, false);
			break;

		case R.id.layout_my_cancel_login:
			// This only shows the confirm panel; the logout itself runs in btn_cancel_submit.
			ConfirmCancel();
			break;

		case R.id.btn_cancel_exit:

			layout_cancel.setVisibility(View.GONE);

			break;
		case R.id.btn_cancel_submit:

			layout_cancel.setVisibility(View.GONE);

			// 清除sharepreferences
			SharedPreferences.Editor editor = PrefUtil
					.getEditor(Constant.mContext);
			// 保留首次登陆立即学习的提示，不要在这之上再加别的代码
			int isfirst = PrefUtil.getPref(this, "isfirstlogin", 0);
			// Both first-use flags are read before the clear and written back after it, so logout
			// does not bring back the first-login and first-exam prompts. These reads must stay
			// above editor.clear().
			int isfirstUseExam = PrefUtil.getPref(this, "isfirstuseexam", 0);

			// commit() writes synchronously, so the clear lands before the two flags are written
			// back.
			editor.clear();
			editor.commit();
			PrefUtil.setPref(this, "isfirstlogin", isfirst);
			PrefUtil.setPref(this, "isfirstuseexam", isfirstUseExam);

			// 清空视频缓存以及资料缓存
			if (cb_clear.isChecked()) {
				// 递归删除视频目录的文件
				FileUtil.deleteDirectory(new File(
						ConfigUtil.GetVideoNamePrefix()));
				// 递归删除资料目录下的文件
				FileUtil.deleteDirectory(new File(ConfigUtil
						.GetDocumentAbsPath()));

			}

			// Unregistering push runs in the background. Its onPostExecute clears GlobalData,
			// which may happen after LoginActivity has already started.
			new AsyncCancelPushInfo().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, this);

			// 清除所有缓存数据
			clear();

			// 关闭数据库

			try {
				// A failed close is only logged, so the logout still finishes.
				CommonDAO.getInstance(this).close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// 向主activity发送一个广播，最后是一层层的关闭之前打开的activity

			Intent intent = new Intent("finish");
			// Sent through the application context so every open activity listening for "finish"
			// can close before the login screen shows.
			this.getApplicationContext().sendBroadcast(intent);
			Util.startActivity(getParent(), LoginActivity.class, true);

			break;
		}
	}

	private void clear() {
		// Drops the cached tree adapters so the next user does not see them.
		GlobalData.treeAdapter = null;
		GlobalData.treeAdapterDocument = null;

	}

	private void ConfirmCancel() {
		layout_cancel.setVisibility(View.VISIBLE);
	}

	// 执行注销
	class AsyncCancelPushInfo extends AsyncTask<Context, Void, String> {
		/**
		 * Push is stopped first, then the server is told "false" for the stored push user and
		 * channel ids. GlobalData must still hold them, so clearData waits for onPostExecute,
		 * and skips it once a new login has replaced the session.
		 */
		private final String sessionID = GlobalData.SessionID;

		@Override
		protected String doInBackground(Context... params) {
			// 停止百度云推送
			PushManager.stopWork(MyInfoActivity.this);

			return ManagerLogin.RegistPushInfo(params[0],
					GlobalData.PUSH_USERID, GlobalData.PUSH_CHANNELID, "false");

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (sessionID.equals(GlobalData.SessionID))
				GlobalData.clearData();
		}
	}

	/**
	 * 获取消息数量
	 * */
	class AsyncLoadMessageCount extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 加载用户总分、年分
			ManagerLogin.GetMemberScoreMethod(Constant.mContext);
			return ManagerMain.GetMessageCountUnRead(Constant.mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			txt_my_total_score
					.setText(String.format(
							getString(R.string.user_tv_totalscore),
							GlobalData.TotalScore));
			txt_my_year_score.setText(String.format(
					getString(R.string.user_tv_yearscore), GlobalData.YearScore));

			try {
				// Text that is not a number is caught, leaving the marker unchanged. Zero or less
				// hides it but keeps its space (INVISIBLE).
				int count = Integer.parseInt(result.toString());
				if (count > 0) {
					img_my_info_count.setVisibility(View.VISIBLE);

				} else {
					img_my_info_count.setVisibility(View.INVISIBLE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
