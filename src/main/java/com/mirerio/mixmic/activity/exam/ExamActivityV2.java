/*
 * Shows a paged, pull-to-refresh list of the exams in one catalog, whose name and ID arrive as
 * intent extras, and opens the detail screen for a tapped exam. init wires the views and gives
 * pull-down refresh and load-more each a listener that starts an AsyncLoadExam. That task fetches
 * through ManagerExam into the shared GlobalData.listExamDoing, then copies the list into the
 * adapter and decides whether another page may be loaded. Paging uses the static
 * WebserviceMethodFactory.PAGEINDEX_EXAM_DOING, which refresh resets to 1 and load-more advances.
 * A receiver for the "refresh_exam" broadcast is registered in init and unregistered in onDestroy.
 */
package com.mirerio.mixmic.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerExam;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class ExamActivityV2 extends BaseActivity implements View.OnClickListener {

	private PullRefreshListView list_exam;
	private LinearLayout layout_no_result;
	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;
	private ImageView btn_widget_search;
	/**
	 * Defaults kept when the launching intent's extras lack "catalogName" or "catalogID", since
	 * getString falls back to the current field value.
	 */
	private String catalogName="默认类别";
	private String catalogID=WebserviceMethodFactory.UUID_EMPTY;

	private static final String TAG = "SingleLayoutActivity";
	private AdapterExam adapterExam;
	/**
	 * Holds only the most recently started task; each refresh or load-more replaces the reference
	 * with a new instance.
	 */
	private AsyncLoadExam asyncLoadExam;
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_v2);
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Another screen can make this list reload by broadcasting "refresh_exam", which runs the same
	 * path as a manual pull-down.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("refresh_exam"))
				list_exam.pull2RefreshManually();
		}
		
	};

	private void init(){
		/*************实例化广播接收者**************/	
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("refresh_exam");// 添加要检测的广播
		this.registerReceiver(receiver, mFilter);
		/************************************/
		
		// 获取启动时带过来的数据
		Bundle b = this.getIntent().getExtras();
		this.catalogName = b.getString("catalogName", this.catalogName);
		this.catalogID = b.getString("catalogID", this.catalogID);
		
		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		this.txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		this.txt_widget_btn_back.setText(this.catalogName);
		layout_widget_back.setOnClickListener(this);
		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setOnClickListener(this);

		list_exam = (PullRefreshListView) findViewById(R.id.list_exam);
		// The adapter starts with an empty list; each successful load swaps in a fresh copy of the
		// shared list.
		adapterExam = new AdapterExam(new ArrayList<EntityExam>());
		list_exam.setAdapter(adapterExam);

		// Load-more starts enabled; the first refresh result decides whether it stays on.
		list_exam.setCanLoadMore(true);
		list_exam.setCanRefresh(true);
		list_exam.setAutoLoadMore(true);
		list_exam.setMoveToFirstItemAfterRefresh(true);
		list_exam.setDoRefreshOnUIChanged(false);

		list_exam.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "onRefresh");
				// The index must be 1 before the task starts, because the fetch and the page-count
				// check in onPostExecute both read it.
				WebserviceMethodFactory.PAGEINDEX_EXAM_DOING = 1;
				asyncLoadExam = new AsyncLoadExam();
				// Set before execute so onPreExecute and onPostExecute pick the refresh branch,
				// and ManagerExam receives the same flag.
				asyncLoadExam.isRefresh = true;
				asyncLoadExam.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		list_exam.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// The index is advanced before the task starts, because the background fetch reads
				// it; a failed load-more steps it back.
				WebserviceMethodFactory.PAGEINDEX_EXAM_DOING++;
				asyncLoadExam = new AsyncLoadExam();
				asyncLoadExam.isRefresh = false;
				asyncLoadExam.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		list_exam.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The click position is shifted down by one before indexing mList, so position
					// 3 reads element 2; an out-of-range position throws and is only printed.
					GlobalData.curExamID=adapterExam.mList.get(position-1).getTestingID();
					Util.startActivity(ExamActivityV2.this,ExamDetailActivityV2.class,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Empties the shared list before the first fetch, so rows from an earlier visit are not
		// counted in the first task's preLoadDataCount.
		GlobalData.listExamDoing.clear();
		list_exam.pull2RefreshManually();
	}

	@Override
	public void onClick(View v) {
		// Any handled click hides the empty-result panel before acting.
		layout_no_result.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			Bundle b = new Bundle();
			b.putString("keyword", "");
			b.putString("searchtype", "2");
			Util.startActivity(this, SearchActivityV2.class, b, false);
			break;
		default:
			break;
		}
	}

	class AdapterExam extends BaseAdapter {
		/**
		 * Package-visible so onPostExecute can replace the whole list; getView and getCount read
		 * whatever list is current.
		 */
		ArrayList<EntityExam> mList;
		private LayoutInflater mInflater;

		public AdapterExam(ArrayList<EntityExam> list) {
			mList = list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0) {
				return null;
			}
			if (mInflater == null)
				mInflater = LayoutInflater.from(Constant.mContext);
			ViewHolderDoing holder;
			// Inflates and caches the child views only when the list gives no recycled row;
			// recycled rows reuse their ViewHolderDoing from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_exam_v2, null);
				holder = new ViewHolderDoing();
				holder.txt_exam_no = (TextView) convertView
						.findViewById(R.id.txt_exam_no);
				holder.txt_exam_name = (TextView) convertView
						.findViewById(R.id.txt_exam_name);
				holder.iv_canexam = (ImageView) convertView.findViewById(R.id.iv_notbegin);
				holder.iv_pass = (ImageView) convertView.findViewById(R.id.iv_complete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderDoing) convertView.getTag();
			}
			holder.txt_exam_no.setText("编号：" + mList.get(position).getExamNo());
			holder.txt_exam_name.setText(mList.get(position).getTestingName());
			// Both branches set visibility because a recycled row may still show the icon from
			// another exam.
			if(mList.get(position).getPassStatus() == 1){
				holder.iv_pass.setVisibility(View.VISIBLE);
			}else{
				holder.iv_pass.setVisibility(View.GONE);
			}
			// iv_canexam is bound to the iv_notbegin view and is shown only when the exam cannot
			// be taken yet; both branches are needed for recycled rows.
			if(mList.get(position).isCanExam()){
				holder.iv_canexam.setVisibility(View.GONE);
			}else{
				holder.iv_canexam.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}	

	// =========================================Class Pull to Refresh
	// 数据加载任务过程类
	class AsyncLoadExam extends AsyncTask<Void, Void, String> {
		boolean isRefresh = false;
		/**
		 * Size of the shared list taken before the fetch; load-more compares against it to detect
		 * an empty page.
		 */
		int preLoadDataCount = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (isRefresh) {
					// A refresh jumps the list back to the first row before loading.
					list_exam.setSelection(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			list_exam.setVisibility(View.VISIBLE);
			layout_no_result.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The snapshot is taken on the worker thread right before the fetch changes the shared
			// list.
			preLoadDataCount = GlobalData.listExamDoing.size();
			return ManagerExam.GetExamListDoing(Constant.mContext, isRefresh, catalogID);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (isRefresh) {
					// The refresh or load-more indicator is stopped before the result is checked,
					// so it also stops on failure.
					list_exam.onRefreshComplete();
				} else {
					list_exam.onLoadMoreComplete();
				}
				if (result.equals("success")) {
					// 开始页面渲染
					adapterExam.mList = (ArrayList<EntityExam>) GlobalData.listExamDoing
							.clone();
					if (isRefresh) {
						// After a refresh the index is 1. With a page size of 20, receiving 7
						// items means there is no further page, while 20 items keeps load-more
						// enabled.
						if (adapterExam.getCount() < WebserviceMethodFactory.PAGESIZE_EXAM_DOING
								* WebserviceMethodFactory.PAGEINDEX_EXAM_DOING) {
							list_exam.setCanLoadMore(false);
						} else {
							list_exam.setCanLoadMore(true);
						}
					} else {
						// If 20 items were present before and 20 after, the page brought nothing
						// new and load-more is switched off; 20 before and 35 after keeps it on.
						if (preLoadDataCount == GlobalData.listExamDoing.size()) {
							// 如果没有加载到新数据，则设置为不能再加载更多
							list_exam.setCanLoadMore(false);
						} else {
							list_exam.setCanLoadMore(true);
						}
					}
					// Runs after setCanLoadMore so the list's end view is updated with the flag
					// just set.
					list_exam.changeEndViewByState();
					adapterExam.notifyDataSetChanged();
					// An empty result hides the list and shows the no-result panel instead.
					if (adapterExam.getCount() > 0) {
						if (list_exam.getVisibility() == View.GONE) {
							list_exam.setVisibility(View.VISIBLE);
						}
						layout_no_result.setVisibility(View.GONE);
					} else {
						list_exam.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					}
				} else {
					// Any result other than "success" counts as a failure: a failed refresh hides the
					// list and shows the empty panel; a failed load-more keeps the loaded list and
					// steps the page index back.
					Util.createToast(Constant.mContext, R.string.msg_load_failed,
							3000).show();
					if (isRefresh) {
						list_exam.setVisibility(View.GONE);
						layout_no_result.setVisibility(View.VISIBLE);
					} else {
						WebserviceMethodFactory.PAGEINDEX_EXAM_DOING--;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class ViewHolderDoing {
		private TextView txt_exam_no, txt_exam_name;
		private ImageView iv_canexam, iv_pass;
	}

}
