/*
 * Signs a user in and routes them onward. AsyncLogin checks network and inputs on the main thread,
 * copies the three fields, stores them in GlobalData and calls ManagerLogin.login in the
 * background. On success it starts push work, then either shows the two-page guide (first use) or
 * runs AsyncLoadOnlineCount. The guide's button also runs AsyncLoadOnlineCount. That check either
 * offers offline mode when the online limit is reached, or opens the welcome page or the course
 * page chosen by the optional courseID extra. Constant.mContext and GlobalData carry state between
 * these steps.
 */
package com.mirerio.mixmic.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.android.pushservice.PushManager;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.PushUtils;
import com.mirerio.mixmic.util.RecycleBitmap;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

import java.io.InputStream;

/**
 * Description: 登录界面 
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	// 传入的课程ID
	private String OpenCourseID = "";

	/**
	 * layout_login holds the login form. layout_guid is swapped in for it on first use, and
	 * layout_guid_point holds the two page-indicator dots.
	 */
	private LinearLayout layout_login, layout_loading, layout_guid_point;
	// 登录相关组件
	private EditText txtCustomer, txtUserAccount, txtPwd;
	private Button btnLogin;

	private TextView tv_findpassword;
	private ImageView iv_see_password, btn_guid, iv_guid_point_1,
			iv_guid_point_2;
	private RelativeLayout loginRoot, layout_guid;

	private GestureDetector detector;// 定义手势检测器实例
	private ViewFlipper flipper;// 翻转


	/**
	 * 当前引导图片位置
	 */
	int curImagePosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Bitmaps held by the login layout and both guide pages are recycled here; the guide pages
		// are the ImageViews created in addImageView.
		RecycleBitmap.recycleViewGroup(layout_login);
		for (int i = 0; i < flipper.getChildCount(); i++) {
			RecycleBitmap.recycleImageView(flipper.getChildAt(i));
		}
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void init() {
		// Constant.mContext is pointed at this activity right after initParam. The network check,
		// the login call and the first-use check later use that context, so it must be set before
		// any login click.
		super.initParam();
		// 设置全局上下文
		Constant.mContext = LoginActivity.this;
		// 接收传入的课程ID
		Bundle b = LoginActivity.this.getIntent().getExtras();
		if (b != null) {
			// With no extra, or no "courseID" key, OpenCourseID stays "". AsyncLoadOnlineCount
			// uses that empty value to choose the welcome page over the course page.
			OpenCourseID = b.getString("courseID", "");
		}
		layout_login = (LinearLayout) this.findViewById(R.id.layout_login);

		layout_guid = (RelativeLayout) this.findViewById(R.id.layout_guid);
		layout_guid_point = (LinearLayout) this
				.findViewById(R.id.layout_guid_point);
		iv_guid_point_1 = (ImageView) this.findViewById(R.id.iv_guid_point_1);
		iv_guid_point_2 = (ImageView) this.findViewById(R.id.iv_guid_point_2);
		btn_guid = (ImageView) this.findViewById(R.id.btn_guid);
		btn_guid.setOnClickListener(this);

		// 登录部分
		txtCustomer = (EditText) findViewById(R.id.login_edit_customer);
		// The customer code is upper-cased as it is typed, so "ab12" becomes "AB12" before it is
		// ever sent.
		txtCustomer.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		txtUserAccount = (EditText) findViewById(R.id.login_edit_account);
		txtPwd = (EditText) findViewById(R.id.login_edit_pwd);
		btnLogin = (Button) findViewById(R.id.login_btn_login);
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		tv_findpassword = (TextView) findViewById(R.id.tv_findpassword);
		iv_see_password = (ImageView) findViewById(R.id.iv_see_password);

		initLoginStatus();

		iv_see_password.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tv_findpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.startActivity(LoginActivity.this,
						FindPasswordActivity.class, false);
			}
		});

		// Each of the three fields clears its hint while focused and restores it from its string
		// resource when focus leaves.
		txtCustomer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.LogD("点击点击txtCustomer:" + hasFocus);
				txtCustomer
						.setHint(hasFocus ? ""
								: getString(R.string.login_tv_customer));
			}
		});
		txtUserAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.LogD("点击点击txtUserAccount:" + hasFocus);
				txtUserAccount
						.setHint(hasFocus ? ""
								: getString(R.string.login_tv_username));
			}
		});
		txtPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.LogD("点击点击txtPwd:" + hasFocus);
				txtPwd.setHint(hasFocus ? "" : getString(R.string.login_tv_pwd));
			}
		});

		// 引导图展示
		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.vf_guid);
		// The guide always has exactly two children, index 0 and index 1. onFling and
		// handlerGuidPoint hard-code these two positions.
		flipper.addView(addImageView(R.drawable.bg_guid_1, 0));
		flipper.addView(addImageView(R.drawable.bg_guid_4, 1));
	}

	/**
	 * Description:动态添加图片
	 */
	private View addImageView(int imageID, int position) {
		// Decodes the raw resource with RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and
		// purgeable options to limit memory. On any exception the error message is toasted and a
		// blank ImageView is returned, so the flipper still gets a page.
		ImageView iv = new ImageView(this);
		try {
			// 获取资源图片
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = this.getResources().openRawResource(imageID);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
			@SuppressWarnings("deprecation")
			Drawable drawable = new BitmapDrawable(bitmap);
			iv.setImageDrawable(drawable);
			// Adds 100 px of horizontal padding on each side of the guide image.
			iv.setPadding(100, 0, 100, 0);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_LONG)
					.show();
		}
		return iv;
	}

	/**
	 * 点击事件
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_see_password:
			// The eye icon's tag must already be non-null, "0" meaning hidden and "1" meaning
			// shown; a null tag would throw on toString.
			if (iv_see_password.getTag().toString().equals("0")) {
				txtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				Editable etable = txtPwd.getText();
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				Selection.setSelection(etable, etable.length());
				iv_see_password.setTag("1");
			} else {
				txtPwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				Editable etable = txtPwd.getText();
				Selection.setSelection(etable, etable.length());
				iv_see_password.setTag("0");
			}
			break;

		case R.id.login_btn_login:
			// Runs on the thread pool so the login task is not queued behind other AsyncTasks on
			// the default serial executor.
			new AsyncLogin().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			int[] location = new int[2];// 内部提供坐标
			txtPwd.getLocationOnScreen(location);// 获得控件x,y轴坐标
			int locationX = location[0];
			int locationY = location[1];
			break;
		case R.id.btn_guid:
			// This button is visible only on the last guide page. It leads into the same
			// online-count check that a returning user reaches straight after login.
			flipper.stopFlipping();
			new AsyncLoadOnlineCount().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			break;
		}
	}

	private void initLoginStatus() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the views do not consume goes to the gesture detector, which calls onFling
		// for swipes.
		return detector.onTouchEvent(event);// 重写onTouch方法
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/*
	 * 滑动切换图片
	 */
	@Override
	// 滑屏监听
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swipe rule: the horizontal travel must exceed 50 px, and velocity is ignored. A drag
		// from x=400 to x=300 gives 100, so the next page shows. On the last page it only stops
		// flipping and returns false.
		if ((e1.getX() - e2.getX()) > 50) {
			if (flipper.getDisplayedChild() == 1) {
				flipper.stopFlipping();
			} else {
				this.flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_in)); // 为ViewSwitcher设置了动画组件
				this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_out));
				this.flipper.showNext();
				// curImagePosition mirrors the displayed child so handlerGuidPoint can highlight
				// the right dot.
				curImagePosition++;
				handlerGuidPoint();
				return true;
			}
		} else if ((e1.getX() - e2.getX()) < -50) {
			if (flipper.getDisplayedChild() == 0) {
				flipper.stopFlipping();
			} else {
				this.flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_in)); // 为ViewSwitcher设置了动画组件
				this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_out));
				this.flipper.showPrevious();
				curImagePosition--;
				handlerGuidPoint();
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets both dots to plain and hides the dot row and the button, then re-shows them for the
	 * current position. The button shows only on page 1, and any other position leaves everything
	 * hidden.
	 */
	private void handlerGuidPoint() {
		iv_guid_point_1.setImageResource(R.drawable.point_guid);
		iv_guid_point_2.setImageResource(R.drawable.point_guid);
		layout_guid_point.setVisibility(View.GONE);
		btn_guid.setVisibility(View.GONE);
		if (curImagePosition == 0) {
			layout_guid_point.setVisibility(View.VISIBLE);
			iv_guid_point_1.setImageResource(R.drawable.point_guid_cur);
		} else if (curImagePosition == 1) {
			layout_guid_point.setVisibility(View.VISIBLE);
			iv_guid_point_2.setImageResource(R.drawable.point_guid_cur);
			btn_guid.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/*
	 * 异步载入当前在线用户数
	 * */
	class AsyncLoadOnlineCount extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Only the returned string is checked; whether the limit is reached is read afterwards
			// from GlobalData.curOnlineCount.
			return ManagerLogin.GetOnlineCount(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("success")) {
				// 判断用户账号人数是否达到上限
				if (GlobalData.curOnlineCount.IsReached) { // 当前在线人数已达上限，则提示进入离线模式
					// At the limit the user chooses: "离线模式" opens OfflineMainActivity, and "稍后再试"
					// only closes the dialog, leaving the user on this screen.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					dialogBuilder.setTitle("提示");
					dialogBuilder.setMessage("当前在线人数已达上限。");
					dialogBuilder.setPositiveButton("离线模式",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 转到离线模式
									Util.startActivity(LoginActivity.this,
											OfflineMainActivity.class, true);
								}
							});
					dialogBuilder.setNegativeButton("稍后再试", null);
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				} else { // 在限制内，则进入首页
					// Without a course ID the user goes to WelcomeAdActivity. With one,
					// GlobalData.curCourseID is set first.
					if (OpenCourseID.isEmpty()) {// 跳转至欢迎广告页面
						Util.startActivity(LoginActivity.this,
								WelcomeAdActivity.class, true);
					} else {// 跳转至课程页面
						GlobalData.curCourseID = OpenCourseID;
						Intent[] intents = {
								new Intent(LoginActivity.this,
										MainActivity_V2.class),
								new Intent(LoginActivity.this,
										CourseInfoActivityV3.class) };
						// Both activities start together with the course page on top, so Back
						// leads to the main screen. finish then removes the login screen from the
						// stack.
						startActivities(intents);
						finish();
					}
				}
			} else {
				// Any non-"success" string from the count call gives the same generic toast.
				Util.createToast(LoginActivity.this,
						R.string.common_online_change_failed, 3000).show();
			}
		}

	}

	/**
	 * 异步登录
	 */
	class AsyncLogin extends AsyncTask<Void, Void, String> {
		// Read from the fields on the main thread in onPreExecute.
		private String customer, username, password;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 检查网络和输入，不满足则弹出提示并取消登录
			if (!Util.hasInternet(Constant.mContext)) {
				Util.createToast(LoginActivity.this, R.string.noLogin_exception,
						3000).show();
				cancel(true);
			} else if ((txtCustomer.getText().toString().trim().equals(""))
					|| (txtUserAccount.getText().toString().trim().equals(""))
					|| (txtPwd.getText().toString().trim().equals(""))) {
				// The blank check uses trimmed text, but the values copied below are untrimmed, so
				// " abc " is sent with its spaces.
				Util.createToast(LoginActivity.this, R.string.noEmpty, 3000)
						.show();
				cancel(true);
			} else {
				layout_loading.setVisibility(View.VISIBLE);
				customer = txtCustomer.getText().toString();
				username = txtUserAccount.getText().toString();
				password = txtPwd.getText().toString();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// These are written on the worker thread just before ManagerLogin.login, which is
			// passed only the context.
			GlobalData.CustomerCode = customer;
			GlobalData.UserName = username;
			GlobalData.Pwd = password;
			return ManagerLogin.login(Constant.mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Any result other than "success" is toasted as the message itself. An exception
				// in this block, such as from a null result, falls to the generic toast below.
				if (result.equals("success")) {
					// 登录成功后，自动设置百度推送
					PushManager
							.startWork(
									getApplicationContext(),
									0,
									PushUtils
											.getMetaValue(LoginActivity.this,
													"BAIDU_PUSH_API_KEY"));
					// 登录成功后，选择判断是否显示引导界面
					if (PrefUtil.isFirstUseSystem(Constant.mContext)) {
						// On first use the online-count check is deferred until the guide's button
						// is pressed.
						layout_login.setVisibility(View.GONE);

						layout_guid.setVisibility(View.VISIBLE);
					} else {
						Log.i("isFirstUseSystem", "false");
						// 异步加载用户当前在线总数
						new AsyncLoadOnlineCount()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[] {});
					}
				} else { // 登录失败，显示返回的消息
					Util.createToast(LoginActivity.this, result, 3000).show();
				}
			} catch (Exception e) {
				Util.createToast(LoginActivity.this,
						R.string.common_online_change_failed, 3000).show();
			}
			// Runs on every path that reaches onPostExecute, so the overlay is always cleared
			// after a login attempt.
			layout_loading.setVisibility(View.GONE);
		}
	}

}
