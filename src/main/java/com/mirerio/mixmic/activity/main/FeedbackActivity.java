/*
 * Screen where the user types feedback and sends it. init() finds the header and input views,
 * hides the search icon, shows the send button and routes clicks to onClick. A send click with
 * non-empty text starts AsyncAddFeedback, which shows the loading overlay, posts the text through
 * ManagerMain.SendSuggest off the UI thread, and then clears the input on a "success" reply or
 * shows a failure toast otherwise.
 */
package com.mirerio.mixmic.activity.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.qixuntong2018.R;

/** 
 * desc:意见反馈
 * @类名:FeedbackActivity.java
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout layout_widget_back;//返回按钮布局
	private TextView txt_widget_btn_back; //返回按钮 标题
	private ImageView btn_widget_search;//搜索按钮
	private TextView txt_widget_title_sendmsg;//发送按钮
	
	private EditText et_feedback_content;
	private LinearLayout loading;//加载圈
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		init();
		// Runs after init() because the two header text views must already be looked up before
		// their typeface can be set.
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back,txt_widget_title_sendmsg);
	}
	
	private void init(){
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("意见反馈");
		layout_widget_back.setOnClickListener(this);
		btn_widget_search = ((ImageView) findViewById(R.id.btn_widget_search));
		btn_widget_search.setVisibility(View.GONE);
		txt_widget_title_sendmsg=(TextView) findViewById(R.id.txt_widget_title_sendmsg);
		txt_widget_title_sendmsg.setVisibility(View.VISIBLE);
		txt_widget_title_sendmsg.setOnClickListener(this);
		loading = (LinearLayout) findViewById(R.id.loading);
		et_feedback_content=(EditText) findViewById(R.id.et_feedback_content);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(FeedbackActivity.this);
			break;
		case R.id.txt_widget_title_sendmsg:
			// Empty input never reaches the network; the user only gets a 3-second toast.
			if (TextUtils.isEmpty(et_feedback_content.getText())) {
				Util.createToast(this, "反馈内容不能为空", 3000).show();
			}else{
				new AsyncAddFeedback().execute();
			}
			break;
		}
	}
	/** 
	 * desc:发送反馈意见
	 * @类名:FeedbackActivity.java
	 */
	class AsyncAddFeedback extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay stays visible until onPostExecute hides it, whatever the result.
			loading.setVisibility(LinearLayout.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerMain.SendSuggest(FeedbackActivity.this,et_feedback_content.getText().toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(LinearLayout.GONE);
			// Only the exact string "success" counts as sent; any other reply keeps the typed text
			// so the user can retry.
			if (result.equals("success")) {
				et_feedback_content.setText("");
				Util.createToast(FeedbackActivity.this, "发送成功", 3000).show();
			}else{
				Util.createToast(FeedbackActivity.this, "发送失败，请稍后再试", 3000).show();
			}
		}
	}
}
