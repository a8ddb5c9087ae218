/*
 * Shows the task list of one learning plan; the plan type comes from the intent extras, and "1"
 * selects the assigned-plan title. At startup one refresh is fired in code, which runs
 * AsyncLoadPlanList. When the result is "success", the adapter takes a clone of
 * GlobalData.listStudyMapAuthSelf. Tapping a row stores the task id in a GlobalData field and
 * opens the course, exam or live detail screen chosen by DetailType. Rows with Status 0 or 3 are
 * drawn disabled and ignore taps. StudyMapAdapter inflates rows using a ViewHolder, and
 * handlerItemContent fills them.
 */
package com.mirerio.mixmic.activity.study;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.entity.EntityStudyMapGrant;
import com.mirerio.mixmic.util.AppUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerStudyMap;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class GrantActivity extends BaseActivity{

	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;
	private ImageView btn_widget_search;
	
	/**
	 * Compared with "1" for the title and with "2" to hide the creator; it is sent as-is to the
	 * list request.
	 */
	private String planType = "";
	
	private PullRefreshListView listView;
	private StudyMapAdapter listAdapter ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_map_grant);
		
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}
	
	private void init(){
		
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras; a missing "plantype" key yields "".
		planType =  b.getString("plantype", "");
		
		// The adapter later inflates its rows from this shared static context.
		Constant.mContext = this ;
		
		layout_widget_back = (LinearLayout)findViewById(R.id.layout_widget_back);
    	txt_widget_btn_back = (TextView)findViewById(R.id.txt_widget_btn_back);
    	btn_widget_search = (ImageView)findViewById(R.id.btn_widget_search);
    	
    	// Every value other than "1" gets the self-directed title.
    	txt_widget_btn_back.setText(planType.equals("1") ? "授权学习计划详情" : "自主学习计划详情");
    	btn_widget_search.setVisibility(View.GONE);
    	
    	layout_widget_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.finishActivity(GrantActivity.this);
			}
		});
    	
    	listView = (PullRefreshListView)findViewById(R.id.list_study_map);
    	listView.setCanLoadMore(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				//处理点击事件
				if(listAdapter.listData.get(position-1).Status == 3 || listAdapter.listData.get(position-1).Status == 0)
					return ;
				// The list reports positions one above the adapter index, so position 1 reads
				// listData index 0.
				String id = listAdapter.listData.get(position-1).TaskID;
				String type = listAdapter.listData.get(position-1).DetailType+"";
				// DetailType is compared as a string; types 2 and any unknown values open nothing.
				if(type.equals("1")){
					// The detail screen is given its id through this GlobalData field, which must
					// be set before the screen starts.
					GlobalData.curCourseID = id ;
					Util.startActivity(GrantActivity.this, CourseInfoActivityV3.class, false);
				}else if(type.equals("2")){
					//类型2不跳转
				}else if(type.equals("3")){
					GlobalData.curExamID = id;
					Util.startActivity(GrantActivity.this, ExamDetailActivityV2.class, false);
				}else if(type.equals("4")){
					GlobalData.curLiveID = id ;
					Util.startActivity(GrantActivity.this, LiveDetailActivity.class, false);
				}
			}
		});
		
		listView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Each refresh starts a new load on the thread pool.
				new AsyncLoadPlanList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
			}
		});
		
		listAdapter = new StudyMapAdapter();
		listView.setAdapter(listAdapter);
		// The manual pull fires onRefresh, which starts the first load; after that,
		// setCanRefresh(false) switches off further refreshing.
		listView.pull2RefreshManually();
		listView.setCanRefresh(false);
    	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Nulling the adapter is what a still-running load checks for in onPostExecute.
		if(listAdapter != null){
			listAdapter.listData.clear();
			listAdapter = null ;
			System.gc();
		}
	}
	
	//异步读取我的计划列表
	class AsyncLoadPlanList extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try{
				// Scrolls the list to the top; any failure is only printed.
				listView.setSelection(0);
			}catch(Exception e){
				e.printStackTrace();
			}
			listView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Returns a status string; the rows themselves are read from GlobalData later.
			return ManagerStudyMap.GetStudyMapAuthSelfList(GrantActivity.this, planType);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Left before the load ended: onDestroy has dropped the adapter.
			if(listAdapter == null)
				return;
			// The spinner stops on every result.
			listView.onRefreshComplete();
			
			// Any other result keeps the rows already shown.
			if(result.equals("success")){
				listAdapter.listData.clear();
				// ArrayList.clone is shallow: the adapter gets its own list, but the entries are
				// shared with the global one.
				listAdapter.listData = (ArrayList<EntityStudyMapGrant>)GlobalData.listStudyMapAuthSelf.clone();
				listAdapter.notifyDataSetChanged();
			}
			
		}
		
	}
	
	private class StudyMapAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		/**
		 * Replaced as a whole on each successful load, and cleared in onDestroy.
		 */
		private ArrayList<EntityStudyMapGrant> listData = new ArrayList<EntityStudyMapGrant>(); 
		/**
		 * Holds the row that getView most recently bound.
		 */
		private EntityStudyMapGrant entGrant = null ;
		
		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int count = getCount();
			
			// With no data, getView returns null.
			if (count == 0)
			{
				return view;
			}
			
			try
			{
				// initialize the inflater
				if (mInflater == null)
				{
					// Created once, on the first call, from Constant.mContext.
					mInflater = LayoutInflater.from(Constant.mContext);
				}
				ViewHolder holder = null;
				// Recycled rows reuse the holder stored in their tag, so the lookups run only for
				// new views.
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.item_study_map_grant, null);
					holder = new ViewHolder();
					holder.iv = (ImageView) convertView.findViewById(R.id.iv_img);
					holder.tv_creator = (TextView) convertView.findViewById(R.id.tv_creator);
					holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
					holder.tv_studytype = (TextView) convertView.findViewById(R.id.tv_studytype);
					holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
					holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					
					holder.iv_study_type = (ImageView)convertView.findViewById(R.id.iv_study_type);
					holder.layout_bg = (LinearLayout)convertView.findViewById(R.id.layout_bg);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				entGrant = listData.get(position);
				
				// The creator is hidden for plan type "2"; planType does not change within a
				// screen, so recycled rows stay consistent.
				if(planType.equals("2")){
					holder.tv_creator.setVisibility(View.GONE);
				}
				
				handlerItemContent(entGrant, holder);
				
				view = convertView;
				
			}
			catch (Exception e)
			{
				// Any exception is printed and getView returns null.
				e.printStackTrace();
			}
			
			return view;
		}
		
	}
	
	private void handlerItemContent(EntityStudyMapGrant grant, ViewHolder holder){
		
		
		//内容类型
		if (grant.Status == 3 || grant.Status == 0)
		{
			// DetailType is used as a 1-based index, so type 1 reads element 0; Status 0 or 3
			// chooses the disabled image and a fixed pressed background.
			holder.iv.setImageResource(AppUtil.arrImgDisabled[grant.DetailType - 1]);
			holder.layout_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_list_item_pressed));
		}
		else
		{
			holder.iv.setImageResource(AppUtil.arrImg[grant.DetailType - 1]);
			holder.layout_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_common_list_item));
		}
		
		// StudyType is also 1-based; the icon is set and then hidden on the next line.
		holder.iv_study_type.setBackgroundResource(AppUtil.arrTypeIcon[grant.StudyType - 1]);
		holder.iv_study_type.setVisibility(View.GONE);
								
		holder.tv_creator.setText("指派者:" + grant.Creator);
		// Both dates go through DateUtil with the pattern "yyyy-MM-dd" and "--", and are joined by
		// " 至 ".
		holder.tv_time.setText((DateUtil.getDateAndTimeByString(grant.BeginDate, "yyyy-MM-dd", "--"))+" 至 "+(DateUtil.getDateAndTimeByString(grant.EndDate, "yyyy-MM-dd", "--")));

		holder.tv_title.setText(grant.TaskName);
		
	}
	
	/**
	 * Static, so it holds no reference to the activity; it is stored in each row view's tag.
	 */
	private static class ViewHolder {
		private ImageView iv, iv_study_type;
		private TextView tv_title, tv_time, tv_status, tv_creator, tv_studytype;
		private LinearLayout layout_bg ;
	}
	
}
