/*
 * Lets a user ask for a forgotten password by typing the account twice. The button click checks
 * that both trimmed entries are non-empty and equal. If they are, AsyncFindPassword shows the
 * loading view and sends the trimmed account through ManagerLogin.FindPassword off the main
 * thread. When the call returns, the form is swapped for either the success panel or the failure
 * panel. The outcome code and the email shown are read from GlobalData fields; the returned string
 * only chooses between the "success" path and the non-success path.
 */
package com.mirerio.mixmic.activity.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

/**
 * Description: 找回密码界面
 */
public class FindPasswordActivity extends BaseActivity {

	private LinearLayout layout_widget_back;
	private ImageView btn_widget_search;
	private TextView txt_widget_btn_back;
	private EditText et_account, et_account_confirm;
	private LinearLayout loading, layout_find_password,
			layout_find_password_fail, layout_find_password_success;
	private Button btn_find_password;
	// 找回密码失败界面
	private TextView tv_reason;
	// 找回密码成功界面
	private TextView tv_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		init();
	}

	/**
	 * Binds the views and wires both clicks. It must run after setContentView in onCreate, because
	 * every findViewById here searches that layout.
	 */
	private void init() {
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("找回密码");
		layout_widget_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		// The shared title bar's search icon is hidden on this screen.
		btn_widget_search.setVisibility(View.GONE);

		et_account = (EditText) findViewById(R.id.et_account);
		et_account_confirm = (EditText) findViewById(R.id.et_account_confirm);
		btn_find_password = (Button) findViewById(R.id.btn_find_password);
		layout_find_password_fail = (LinearLayout) findViewById(R.id.layout_find_password_fail);
		layout_find_password_success = (LinearLayout) findViewById(R.id.layout_find_password_success);
		layout_find_password = (LinearLayout) findViewById(R.id.layout_find_password);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		tv_email = (TextView) findViewById(R.id.tv_email);
		loading = (LinearLayout) findViewById(R.id.loading);
		btn_find_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 验证账号
				if (et_account.getText().toString().trim().isEmpty()
						|| et_account_confirm.getText().toString().trim()
								.isEmpty()
						|| !et_account
								.getText()
								.toString()
								.trim()
								.equals(et_account_confirm.getText().toString()
										.trim())) {
					// Worked case: " bob" and "bob" pass, because both sides are trimmed before
					// the compare. "bob" and "Bob" fail, because equals is case-sensitive. Any
					// blank field also fails.
					Util.createToast(FindPasswordActivity.this, "请正确填写用户名！",
							3000).show();
				} else {
					new AsyncFindPassword().execute();
				}
			}
		});
	}

	/***
	 * 找回密码线程
	 */
	class AsyncFindPassword extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading overlay appears on the main thread before the network call and is hidden
			// first thing in onPostExecute.
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Only the first field is sent, trimmed; validation has already made the two fields
			// equal.
			String account = et_account.getText().toString().trim();
			return ManagerLogin.FindPassword(FindPasswordActivity.this, account);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			// The input form is hidden on every outcome, and nothing on this screen shows it
			// again, so another attempt means reopening the activity.
			layout_find_password.setVisibility(View.GONE);
			if (result.equals("success")) {
				// A "success" result is not enough on its own: findPwdResult must also be 1 for
				// the success panel to show.
				if (GlobalData.findPwdResult == 1) {
					layout_find_password_success.setVisibility(View.VISIBLE);
					String email = GlobalData.findPwdEmail;
					int index = email.indexOf("@");
					System.err.println("index" + index);
					// 邮箱用户名部分打星号，保留开头几位
					int start = index > 5 ? 3 : 1;
					if (index == 1) {
						start = index;
					}
					email = Util.getStarString(email, start, index);
					tv_email.setText(email);
				} else {
					layout_find_password_fail.setVisibility(View.VISIBLE);
					// The reason text depends on findPwdResult: 2 asks the user to confirm a valid
					// username, 3 reports that no matching email exists, and any other value gives
					// a generic error.
					tv_reason.setText(GlobalData.findPwdResult == 1 ? "成功"
							: GlobalData.findPwdResult == 2 ? "请确认是否输入有效用户名"
									: GlobalData.findPwdResult == 3 ? "对应的Email不存在"
											: "其它异常");
				}
			} else {
				// Non-"success" results use the same code-to-message mapping, so the reason shown
				// depends on whatever findPwdResult currently holds.
				layout_find_password_fail.setVisibility(View.VISIBLE);
				tv_reason.setText(GlobalData.findPwdResult == 1 ? "成功"
						: GlobalData.findPwdResult == 2 ? "请确认是否输入有效用户名"
								: GlobalData.findPwdResult == 3 ? "对应的Email不存在"
										: "其它异常");
			}
		}
	}

}
