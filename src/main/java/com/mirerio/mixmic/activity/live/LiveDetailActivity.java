/*
 * Shows one live session, chosen by GlobalData.curLiveID, and lets the member join it. On creation
 * AsyncLoadLiveInfo fetches the details through ManagerLive.GetLiveInfo and reads them back from
 * GlobalData.curEntityLive. The join button stays disabled until that load succeeds. A tap on join
 * runs AsyncJoinLive, which checks eligibility and then registers, both on a pool thread.
 */
package com.mirerio.mixmic.activity.live;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.entity.EntityLive;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLive;
import com.mirerio.qixuntong2018.R;

/**
 * 直播详情：显示GlobalData.curLiveID的直播信息，可报名加入直播。
 */
public class LiveDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Indexed by EntityLive.VCStatus values 0, 1 and 2; status 2 is the one that keeps the join
	 * button disabled.
	 */
	private static final String[] ARR_STATUS = { "未开始", "直播中", "已结束" };

	private TextView txt_widget_btn_back;
	private TextView txt_live_name, txt_live_time, txt_live_status;
	private Button btn_live_join;
	private LinearLayout layout_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_detail);
		Constant.mContext = this;
		LinearLayout layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_live_name = (TextView) findViewById(R.id.txt_live_name);
		txt_live_time = (TextView) findViewById(R.id.txt_live_time);
		txt_live_status = (TextView) findViewById(R.id.txt_live_status);
		btn_live_join = (Button) findViewById(R.id.btn_live_join);
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
		layout_widget_back.setOnClickListener(this);
		btn_live_join.setOnClickListener(this);
		// Disabled until the details have loaded, so a join cannot start before the status is
		// known.
		btn_live_join.setEnabled(false);

		new AsyncLoadLiveInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_live_join:
			// Disabled while the request runs so repeated taps cannot start a second join. It is
			// re-enabled only when joining fails or is refused.
			btn_live_join.setEnabled(false);
			new AsyncJoinLive().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		default:
			break;
		}
	}

	class AsyncLoadLiveInfo extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerLive.GetLiveInfo(LiveDetailActivity.this, GlobalData.curLiveID);
		}

		@Override
		protected void onPostExecute(String result) {
			layout_loading.setVisibility(View.GONE);
			EntityLive live = GlobalData.curEntityLive;
			// A success result with no entity counts as a failure, and the button then stays
			// disabled.
			if (!result.equals("success") || live == null) {
				Util.createToast(LiveDetailActivity.this, R.string.msg_load_failed, 3000).show();
				return;
			}
			txt_live_name.setText(live.VCName);
			txt_live_time.setText("直播时间：" + live.StartDate + " 至 " + live.EndDate);
			// A status outside 0 to 2 leaves the status text as it was, but the button is still
			// enabled because the status is not 2.
			if (live.VCStatus >= 0 && live.VCStatus < ARR_STATUS.length)
				txt_live_status.setText(ARR_STATUS[live.VCStatus]);
			btn_live_join.setEnabled(live.VCStatus != 2);
		}
	}

	// 先查询能否加入，能加入时再报名加入
	class AsyncJoinLive extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = ManagerLive.GetLiveCanJoin(LiveDetailActivity.this, GlobalData.curLiveID);
			if (!result.equals("success"))
				return "fail";
			// GlobalData.isLiveCanJoin is read after GetLiveCanJoin and again after the join call,
			// so the outcome follows whatever the flag holds at each point.
			if (!GlobalData.isLiveCanJoin)
				return "cannotjoin";
			result = ManagerLive.GetLiveMemberJoin(LiveDetailActivity.this, GlobalData.curLiveID);
			if (!result.equals("success"))
				return "fail";
			return GlobalData.isLiveCanJoin ? "success" : "cannotjoin";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				Util.createToast(LiveDetailActivity.this, "已成功加入直播", 3000).show();
			} else if (result.equals("cannotjoin")) {
				Util.createToast(LiveDetailActivity.this, "当前不能加入该直播", 3000).show();
				btn_live_join.setEnabled(true);
			} else {
				Util.createToast(LiveDetailActivity.this, "加入直播失败，请稍后重试", 3000).show();
				btn_live_join.setEnabled(true);
			}
		}
	}
}
