/*
 * Lets the signed-in user change their password. changePassword checks the three fields and
 * compares the old password with GlobalData.Pwd, then starts AsyncChangePassword, which calls
 * ManagerLogin.ChangePassword off the UI thread. On success the new password replaces
 * GlobalData.Pwd and the stored preference, a broadcast is sent and the screen closes; on failure
 * a toast shows the returned error text or a generic message.
 */
package com.mirerio.mixmic.activity.my;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.login.FindPasswordActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

/**
 * 修改密码
 * 
 */
public class UpdatePasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView btn_widget_search;
	private LinearLayout layout_widget_back;

	private TextView txt_widget_btn_back;
	private EditText et_old_password;
	private EditText et_new_password;
	private EditText et_new_password_confirm;
	private Button btn_change_password;

	/**
	 * Loading overlay, shown from onPreExecute until onPostExecute.
	 */
	private LinearLayout loading;
	private TextView tv_forgetpassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		init();
	}

	private void init() {
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("修改密码");
		layout_widget_back.setOnClickListener(UpdatePasswordActivity.this);

		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);

		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_new_password_confirm = (EditText) findViewById(R.id.et_new_password_confirm);
		btn_change_password = (Button) findViewById(R.id.btn_change_password);
		loading = (LinearLayout) findViewById(R.id.loading);
		btn_change_password.setOnClickListener(UpdatePasswordActivity.this);
		tv_forgetpassword = (TextView) findViewById(R.id.tv_forgetpassword);
		tv_forgetpassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		tv_forgetpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.startActivity(UpdatePasswordActivity.this,FindPasswordActivity.class, false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_password:
			changePassword();
			break;

		case R.id.layout_widget_back:
			UpdatePasswordActivity.this.finish();
			break;

		}
	}

	/**
	 * 密码修改
	 */
	private void changePassword(){
		// The emptiness check uses untrimmed text, so a field of only spaces passes here and is
		// checked trimmed below; for example, "   " as the old password is compared to
		// GlobalData.Pwd as "".
		if(et_new_password.getText().toString().isEmpty() || et_new_password_confirm.getText().toString().isEmpty() || et_old_password.getText().toString().isEmpty()){
			Util.createToast(this,"请填写完整,不能为空!",2000).show();
		}
		else {
			// The checks run in order: old password, matching new passwords, then length. Only the
			// first failing check is reported.
			if(!et_old_password.getText().toString().trim().equals(GlobalData.Pwd)){
				Util.createToast(this,"旧密码填写错误!",2000).show();
			}else if(!et_new_password.getText().toString().trim().equals(et_new_password_confirm.getText().toString().trim())){
				Util.createToast(this,"两次输入的新密码不一致，请重新填写!",2000).show();
			}else if(et_new_password.getText().toString().trim().length() < 6){
				Util.createToast(this,"密码长度必须6位以上!",2000).show();
			}else {
				new AsyncChangePassword().execute();
			}
		}

	}

	/***
	 * 类：修改密码
	 * 
	 */
	class AsyncChangePassword extends AsyncTask<Void, Void, String> {
		/**
		 * Passed to ChangePassword; when it is still empty after a failure, the generic failure
		 * text is shown instead.
		 */
		StringBuilder error_msg = new StringBuilder();

		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(Void... params) {

			// The new and old passwords are trimmed here exactly as during validation, so the
			// values sent match the values checked.
			return ManagerLogin.ChangePassword(
					UpdatePasswordActivity.this, et_new_password.getText().toString().trim(),
					et_old_password.getText().toString().trim(), error_msg);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			if (result.equals("success")) {
				// 更新本地密码
				GlobalData.Pwd = et_new_password.getText().toString().trim();
				// Stored under the "password" preference key so the new value persists beyond this
				// session.
				PrefUtil.setPref(UpdatePasswordActivity.this, "password",GlobalData.Pwd);
				Util.createToast(UpdatePasswordActivity.this,"修改密码成功！",3000).show();


				// The action string is the only link to any receiver that reacts to the change, so
				// both sides must use the same value.
				getApplication().sendBroadcast(new Intent("password_update_complete"));
				UpdatePasswordActivity.this.finish();
			} else {
				Util.createToast(
						UpdatePasswordActivity.this,
						error_msg.length() == 0 ? "修改密码失败！": error_msg.toString(), 3000).show();
			}
		}
	}

}
