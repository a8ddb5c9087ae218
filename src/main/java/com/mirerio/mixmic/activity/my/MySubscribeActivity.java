/*
 * Shows the user's catalog subscriptions in two tabs: entries whose name contains "专区", and the
 * remaining entries whose LevelID is not 1. Each tab is a grid placed in the header of a
 * pull-to-refresh list. All tabs read the shared GlobalData.listMySubscribe: AsyncLoadMySubscribe
 * fetches through ManagerCourse.GetMySubscribe, and on "success" BindData splits the shared list
 * and rebuilds both grids. The edit button toggles curSubscribeStatus between viewing, where
 * tapping a cell opens CourseActivityV2, and editing, where taps record selections in each shared
 * entry's Type field. Pressing the button again serialises the whole shared list to JSON, sends it
 * with AsyncSubmitSubscribe, and reloads on success.
 */
package com.mirerio.mixmic.activity.my;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.entity.EntitySubscribe;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 我的订阅
 ***/
public class MySubscribeActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout layout_course_catalog_fenlei, layout_course_catalog_zhuanqu ; // 两个菜单的容器
	private TextView txt_course_menu_fenlei_bottom, txt_course_menu_zhuanqu_bottom; // 两个菜单的底部线
	private LinearLayout layout_container_menu_fenlei,layout_container_menu_zhuanqu; // menu容器
	/**
	 * Only the list chosen in showMenu is made visible; both lists are filled by the same BindData
	 * call.
	 */
	PullRefreshListView list_course_catalog_fenlei, list_course_catalog_zhuanqu;
	private LinearLayout layout_widget_back,layout_loading; // 后退键
	private TextView txt_widget_btn_back;
	private ImageView btn_widget_search;
	TextView txt_widget_btn_collection;
	/**
	 * Holds the most recently started load; each pull replaces it without cancelling an earlier
	 * task.
	 */
	private AsyncLoadMySubscribe asyncLoadMySubscribe;
	
	/**
	 * Read by both grid click listeners and by AdapterCourseCatalog.getView, so changing it
	 * changes both how taps behave and which check icons are drawn.
	 */
	int curSubscribeStatus=1; //当前订阅状态   1：查看  2：可编辑
	
	/**
	 * Both lists hold the same objects as GlobalData.listMySubscribe, not copies, so edits made
	 * through them change the shared entries.
	 */
	ArrayList<EntitySubscribe> listCatalogFenLei = new ArrayList<EntitySubscribe>(); //存放分类的课程目录
	ArrayList<EntitySubscribe> listCatalogZhuanQu = new ArrayList<EntitySubscribe>(); //存放专区的课程目录
	private boolean isExit = false;
	
	/**
	 * init must run after setContentView, because every findViewById call inside it looks in that
	 * layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_subscribe);
		init();
	}
	/***
	 * 初始化: 1、初始化数据2、初始化视图
	 */
	private void init(){
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("我的订阅");
		
		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE); //隐藏 搜索按钮
		
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		layout_widget_back.setOnClickListener(this);
		
		layout_loading = (LinearLayout) findViewById(R.id.loading);
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		layout_course_catalog_fenlei = (LinearLayout) findViewById(R.id.layout_course_catalog_fenlei);
		layout_course_catalog_zhuanqu = (LinearLayout) findViewById(R.id.layout_course_catalog_zhuanqu);
		
		txt_course_menu_fenlei_bottom = (TextView) findViewById(R.id.txt_course_menu_fenlei_bottom);
		txt_course_menu_zhuanqu_bottom = (TextView) findViewById(R.id.txt_course_menu_zhuanqu_bottom);
		
		layout_course_catalog_fenlei.setOnClickListener(this);
		layout_course_catalog_zhuanqu.setOnClickListener(this);
		
		// 编辑
		txt_widget_btn_collection = (TextView) findViewById(R.id.txt_widget_btn_collection);
		// The tag, not the text, is what showCancelBtn reads to decide whether the button is in
		// its "edit" or "complete" state.
		txt_widget_btn_collection.setTag("normal");
		txt_widget_btn_collection.setVisibility(View.VISIBLE); // 显示
		txt_widget_btn_collection.setOnClickListener(this);
		
		
		// 分类
		View headView = mInflater.inflate(R.layout.item_catalog_v2, null);
						
		// BindDataFenLei adds its grid into this container, which lives inside the list header
		// rather than among the list rows.
		layout_container_menu_fenlei = (LinearLayout) headView.findViewById(R.id.layout_container_menu);

		list_course_catalog_fenlei = (PullRefreshListView) findViewById(R.id.list_course_catalog_fenlei);
		list_course_catalog_fenlei.addHeaderView(headView);
		// AdapterToday reports zero rows, so this list shows only its header grid plus the
		// pull-to-refresh indicator.
		AdapterToday mAdapter = new AdapterToday();
		list_course_catalog_fenlei.setAdapter(mAdapter);
		list_course_catalog_fenlei.setCanRefresh(true);// 启用下拉刷新
		list_course_catalog_fenlei.setAutoLoadMore(false);// 禁用自动加载更多
		list_course_catalog_fenlei.setCanLoadMore(false); // 禁用下拉加载更多
		list_course_catalog_fenlei.setMoveToFirstItemAfterRefresh(true); // 刷新后滚动到第一行
		list_course_catalog_fenlei.setDoRefreshOnUIChanged(false); // 禁用界面显示后自动刷新
		list_course_catalog_fenlei.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A fresh task is created on every pull because an AsyncTask instance can execute
				// only once; refreshType tells onPostExecute which list's indicator to stop.
				asyncLoadMySubscribe = new AsyncLoadMySubscribe();
				asyncLoadMySubscribe.refreshType = 1;
				// Running on THREAD_POOL_EXECUTOR lets this load run alongside other tasks instead
				// of waiting in the serial queue.
				asyncLoadMySubscribe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
			}
		});
		
		// 专区
		View headView2 = mInflater.inflate(R.layout.item_catalog_v2, null);
						
		layout_container_menu_zhuanqu = (LinearLayout) headView2.findViewById(R.id.layout_container_menu);

		list_course_catalog_zhuanqu = (PullRefreshListView) findViewById(R.id.list_course_catalog_zhuanqu);
		list_course_catalog_zhuanqu.addHeaderView(headView2);
		AdapterToday mAdapter2 = new AdapterToday();
		list_course_catalog_zhuanqu.setAdapter(mAdapter2);
		list_course_catalog_zhuanqu.setCanRefresh(true);// 启用下拉刷新
		list_course_catalog_zhuanqu.setAutoLoadMore(false);// 禁用自动加载更多
		list_course_catalog_zhuanqu.setCanLoadMore(false); // 禁用下拉加载更多
		list_course_catalog_zhuanqu.setMoveToFirstItemAfterRefresh(true); // 刷新后滚动到第一行
		list_course_catalog_zhuanqu.setDoRefreshOnUIChanged(false); // 禁用界面显示后自动刷新
		list_course_catalog_zhuanqu.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				asyncLoadMySubscribe = new AsyncLoadMySubscribe();
				asyncLoadMySubscribe.refreshType = 2;
				asyncLoadMySubscribe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
			}
		});
		
			
		// When GlobalData.listMySubscribe is empty, the category list's pull-to-refresh
		// loads subscriptions, and BindData runs only if that load returns "success".
		if (GlobalData.listMySubscribe.size() == 0) {
			list_course_catalog_fenlei.pull2RefreshManually();
		} else {
			BindData(); //绑定数据
		}
		
	}
	/***
	 * 绑定数据
	 */
	private void BindData(){
		// Each reload calls BindData again, so the old grids are removed first; without this,
		// grids would stack up in the headers.
		layout_container_menu_fenlei.removeAllViews();
		layout_container_menu_zhuanqu.removeAllViews();
		
		listCatalogFenLei.clear();
		listCatalogZhuanQu.clear();
		
	    for(int i=0;i<GlobalData.listMySubscribe.size();i++)
	    {	
	    	// The "专区" check comes first, so a level-1 entry named e.g. "X专区" still goes to the 专区
	    	// grid. A level-1 entry named "X" matches neither branch and appears in no grid, while
	    	// a level-2 entry "Y" goes to the category grid.
	    	if(GlobalData.listMySubscribe.get(i).CatalogName.contains("专区")){
	    		listCatalogZhuanQu.add(GlobalData.listMySubscribe.get(i));
	    	}else if(GlobalData.listMySubscribe.get(i).LevelID != 1){
	        	listCatalogFenLei.add(GlobalData.listMySubscribe.get(i));
	        }
		}
		BindDataFenLei(listCatalogFenLei);
		BindDataZhuanQu(listCatalogZhuanQu);
		
	}
	
	/***
	 * 绑定分类目录
	 * 
	 * @param listCatalogFenLei  分类数据源
	 */
	private void BindDataFenLei(final ArrayList<EntitySubscribe> listCatalogFenLei){
		// A new grid view is inflated on each bind; BindData has already emptied the container it
		// goes into.
		View convertView = LayoutInflater.from(this).inflate(R.layout.item_course_catalog_my_subscribe, null);
		GridView gv_course_catalog = (GridView) convertView.findViewById(R.id.gv_course_catalog);
		AdapterCourseCatalog adapterCatalog=new AdapterCourseCatalog(listCatalogFenLei);
		gv_course_catalog.setAdapter(adapterCatalog);
		// 点击子类
		gv_course_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// In view mode a tap navigates; an empty CatalogID does nothing, and any exception
				// here is only printed.
				if(curSubscribeStatus==1){
					try {
						// 跳转课程列表界面
						if (!listCatalogFenLei.get(position).CatalogID.isEmpty()) {
							EntitySubscribe catalog = listCatalogFenLei.get(position);
							Bundle b = new Bundle();
							b.putString("catalogName", catalog.CatalogName);
							b.putString("catalogID", catalog.CatalogID);
							Util.startActivity(MySubscribeActivity.this, CourseActivityV2.class, b, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}else{
					// In edit mode the selection state lives in the name TextView's tag: 0 means
					// unselected and 1 means selected, as set by getView.
					View tv_name = view.findViewById(R.id.tv_exam_catalog_name_gridview); 					
					if(((Integer)(tv_name.getTag()))==0){
						//未选中，选中
						tv_name.setTag(1);
						boolean isExist=false;
						// The loop does not break, so every shared entry with this CatalogID gets
						// Type 2, not just the first.
						for(int i=0;i< GlobalData.listMySubscribe.size();i++){
							if(GlobalData.listMySubscribe.get(i).CatalogID.equals(listCatalogFenLei.get(position).CatalogID)){
								GlobalData.listMySubscribe.get(i).Type=2;
								isExist=true;	
							}
						}
						// Appending a copy makes sure the next submission includes this catalog
						// even if it was absent from the shared list.
						if(isExist==false){
							//不存在则添加
							EntitySubscribe sub=new EntitySubscribe();
							sub.CatalogID=listCatalogFenLei.get(position).CatalogID; // id
							sub.CatalogName=listCatalogFenLei.get(position).CatalogName; // 名称
							sub.ParentID=listCatalogFenLei.get(position).ParentID;
							sub.OrderNum=listCatalogFenLei.get(position).OrderNum; //排序号
							sub.LevelID=listCatalogFenLei.get(position).LevelID; // 等级
							sub.Type=2;
							GlobalData.listMySubscribe.add(sub);	
						}
					}else{
						//已选中，取消选中
						tv_name.setTag(0);
						// Unselecting stops at the first matching entry, so only that one is set
						// back to Type 1.
						for(int i=0;i<GlobalData.listMySubscribe.size();i++){							
							if(GlobalData.listMySubscribe.get(i).CatalogID.equals(listCatalogFenLei.get(position).CatalogID)){
								GlobalData.listMySubscribe.get(i).Type=1;
								break;
							}
						} 
					}
					//刷新适配器					
					((AdapterCourseCatalog)parent.getAdapter()).notifyDataSetChanged();					
				}
			}
		});

		// 重新设置高度
		ReSetGvHeight(gv_course_catalog, listCatalogFenLei.size());

		layout_container_menu_fenlei.addView(convertView);
	} 
	
	/***
	 * 绑定专区目录
	 * 
	 * @param listCatalogZhuanQu  专区数据源
	 */
	private void BindDataZhuanQu(final ArrayList<EntitySubscribe> listCatalogZhuanQu){
		// Same flow as BindDataFenLei, but it uses the 专区 cell layout and two cells per row for
		// the height.
		View convertView = LayoutInflater.from(this).inflate(R.layout.item_course_catalog_zhuanqu, null);
		GridView gv_course_catalog = (GridView) convertView.findViewById(R.id.gv_course_catalog);
		AdapterCourseCatalog adapterCatalog=new AdapterCourseCatalog(listCatalogZhuanQu);
		gv_course_catalog.setAdapter(adapterCatalog);
		// 点击子类
		gv_course_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(curSubscribeStatus==1){
					try {
						// 跳转课程列表界面
						if (!listCatalogZhuanQu.get(position).CatalogID.isEmpty()) {
							EntitySubscribe catalog = listCatalogZhuanQu.get(position);
							Bundle b = new Bundle();
							b.putString("catalogName", catalog.CatalogName);
							b.putString("catalogID", catalog.CatalogID);
							Util.startActivity(MySubscribeActivity.this, CourseActivityV2.class, b, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}else{				
					View tv_name = view.findViewById(R.id.tv_exam_catalog_name_gridview); 					
					if(((Integer)(tv_name.getTag()))==0){
						//未选中，选中
						tv_name.setTag(1);
						boolean isExist=false;
						// As in the category grid, every matching shared entry is marked Type 2.
						for(int i=0;i< GlobalData.listMySubscribe.size();i++){
							if(GlobalData.listMySubscribe.get(i).CatalogID.equals(listCatalogZhuanQu.get(position).CatalogID)){
								GlobalData.listMySubscribe.get(i).Type=2;
								isExist=true;	
							}
						}
						if(isExist==false){
							//不存在则添加
							EntitySubscribe sub=new EntitySubscribe();
							sub.CatalogID=listCatalogZhuanQu.get(position).CatalogID; // id
							sub.CatalogName=listCatalogZhuanQu.get(position).CatalogName; // 名称
							sub.ParentID=listCatalogZhuanQu.get(position).ParentID;
							sub.OrderNum=listCatalogZhuanQu.get(position).OrderNum; //排序号
							sub.LevelID=listCatalogZhuanQu.get(position).LevelID; // 等级
							sub.Type=1;//专区新增项的值为1
							GlobalData.listMySubscribe.add(sub);	
						}
					}else{
						//已选中，取消选中
						tv_name.setTag(0);
						for(int i=0;i<GlobalData.listMySubscribe.size();i++){							
							if(GlobalData.listMySubscribe.get(i).CatalogID.equals(listCatalogZhuanQu.get(position).CatalogID)){
								GlobalData.listMySubscribe.get(i).Type=1;
								break;
							}
						} 
					}
					//刷新适配器					
					((AdapterCourseCatalog)parent.getAdapter()).notifyDataSetChanged();					
				}
			}
		});

		// 重新设置高度
		ReSetGvHeightZhuanQu(gv_course_catalog, listCatalogZhuanQu.size());

		layout_container_menu_zhuanqu.addView(convertView);
	}
	
	/***
	 * 重新设置Grid高度
	 * 
	 * @param gv
	 * @param size
	 */
	private void ReSetGvHeight(GridView gv, int size) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv.getLayoutParams();
		// Sizes the grid to show all of its rows at a fixed 45dp each, three cells per row. For
		// example, 7 items give ceil(7/3)=3 rows, so 135dp, while 0 items give height 0.
		params.height = Util.dip2px(this, 45) * (int) Math.ceil(size / 3d);
		gv.setLayoutParams(params);
	}
	
	/***
	 * 重新设置Grid高度 ，专区一排两个
	 * 
	 * @param gv
	 * @param size
	 */
	private void ReSetGvHeightZhuanQu(GridView gv, int size) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv.getLayoutParams();
		// Two cells per row here: 5 items give ceil(2.5)=3 rows, so 135dp.
		params.height = Util.dip2px(this, 45) * (int) Math.ceil(size / 2d);
		gv.setLayoutParams(params);
	}
	
	
	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		//课程菜单部分
		case R.id.layout_course_catalog_fenlei:	
			showMenu(v);
			break;
		case R.id.layout_course_catalog_zhuanqu:
			showMenu(v);
			break;
		// 返回
		case R.id.layout_widget_back:
			this.finish();
			break;
		// 编辑
		case R.id.txt_widget_btn_collection:
			// The label is flipped first, so entering edit mode shows "complete" and leaving it
			// shows "edit".
			showCancelBtn();
			//刷新适配器 (before BindData has run there is no grid to redraw)
			View convertview = layout_container_menu_fenlei.getChildAt(0);
			if(convertview != null){
				GridView gv = (GridView) convertview.findViewById(R.id.gv_course_catalog);
				((AdapterCourseCatalog)gv.getAdapter()).notifyDataSetChanged();
			}
			
			//刷新适配器
			View convertview2 = layout_container_menu_zhuanqu.getChildAt(0);
			if(convertview2 != null){
				GridView gv2 = (GridView) convertview2.findViewById(R.id.gv_course_catalog);
				((AdapterCourseCatalog)gv2.getAdapter()).notifyDataSetChanged();
			}
			
			// Entering edit mode sends nothing; only the second press, which leaves edit mode,
			// submits.
			if (curSubscribeStatus==1){
				curSubscribeStatus=2;
			}else{
				//提交订阅
				JSONArray jArr=new JSONArray();
				// The entire shared list is sent, including entries with Type 1 and level-1
				// entries that no grid shows.
				for(int i=0;i<GlobalData.listMySubscribe.size();i++)
				{
					JSONObject jObj=new JSONObject();
					try {
						jObj.put("CatalogID", GlobalData.listMySubscribe.get(i).CatalogID);
						
						//一级目录（非专区）固定传2
						if(GlobalData.listMySubscribe.get(i).LevelID==1 && !GlobalData.listMySubscribe.get(i).CatalogName.contains("专区")){
							jObj.put("Type", "2");
						}else{		
							jObj.put("Type", String.valueOf(GlobalData.listMySubscribe.get(i).Type));
						}
						
						jArr.put(jObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}				
				// The mode is reset before the submission starts, so later taps navigate again
				// even while the request is still running.
				curSubscribeStatus=1;				
				new AsyncSubmitSubscribe().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{jArr.toString()});
			}
			break;
		}
	}
	private void showCancelBtn(){
		// A missing tag is first reset to "normal" and then immediately flipped below, so the net
		// result is "cancel" with the "complete" label.
		if(txt_widget_btn_collection.getTag()==null){
			txt_widget_btn_collection.setTag("normal");
			txt_widget_btn_collection.setText(R.string.btn_edit); // 设置为编辑按钮
		}
		if(txt_widget_btn_collection.getTag().toString().equals("normal")){
			txt_widget_btn_collection.setTag("cancel");
			txt_widget_btn_collection.setText(R.string.btn_edit_complete); // 设置为完成
		}else{
			txt_widget_btn_collection.setTag("normal");
			txt_widget_btn_collection.setText(R.string.btn_edit);
		}
	}
	
	/**
	 * Hides both lists and clears both underlines before showing the chosen tab, so exactly one
	 * tab looks active after any call.
	 */
	private void showMenu(View view){		
		list_course_catalog_fenlei.setVisibility(View.GONE);
		list_course_catalog_zhuanqu.setVisibility(View.GONE);
		txt_course_menu_fenlei_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		txt_course_menu_zhuanqu_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		
		switch(view.getId()){
		case R.id.layout_course_catalog_fenlei:			
			list_course_catalog_fenlei.setVisibility(View.VISIBLE);
			txt_course_menu_fenlei_bottom.setBackgroundResource(R.drawable.new_ui_green);
			// Both lists are filled by one load, so an empty list here triggers a full reload;
			// that load's refreshType only decides which indicator stops.
			if(listCatalogFenLei.size() == 0){
				list_course_catalog_fenlei.pull2RefreshManually();
			}
			break;
		case R.id.layout_course_catalog_zhuanqu:
			list_course_catalog_zhuanqu.setVisibility(View.VISIBLE);
			txt_course_menu_zhuanqu_bottom.setBackgroundResource(R.drawable.new_ui_green);
			if(listCatalogZhuanQu.size() == 0){
				list_course_catalog_zhuanqu.pull2RefreshManually();
			}
			
			break;
		}
	}
	
	/**
	 * Adapter over the list handed to it. It draws each catalog name, and in edit mode draws an
	 * unchecked or checked icon from the shared Type values.
	 */
	private class AdapterCourseCatalog extends BaseAdapter {
		private ArrayList<EntitySubscribe> mList;
		private LayoutInflater mInflater;

		public AdapterCourseCatalog(ArrayList<EntitySubscribe> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mList.get(position);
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
			try {
				if (mInflater == null){
					// Inflates with the context held in Constant.mContext, not with this activity.
					mInflater = LayoutInflater.from(Constant.mContext);
				}
					
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_course_catalog_gridview_my_subscribe, null);
					holder = new ViewHolder();
					holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select); 
					holder.iv_uncheck = (ImageView) convertView.findViewById(R.id.iv_uncheck); 
					holder.tv_exam_catalog_name_gridview = (TextView) convertView.findViewById(R.id.tv_exam_catalog_name_gridview);
					
					convertView.setTag(holder);
				} else {
					// Recycled cells reuse their cached ViewHolder, which avoids calling
					// findViewById again.
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.tv_exam_catalog_name_gridview.setText(this.mList.get(position).CatalogName);
				// Both icons are hidden first, so in view mode no icon shows at all.
				holder.iv_select.setVisibility(View.GONE);
				holder.iv_uncheck.setVisibility(View.GONE); 
				if(curSubscribeStatus!=1){
					holder.iv_uncheck.setVisibility(View.VISIBLE); 
				}
				
				if(holder.tv_exam_catalog_name_gridview.getTag()==null){
					holder.tv_exam_catalog_name_gridview.setTag(0);
				}
				// A cell counts as selected only in edit mode, and only when some shared entry
				// with the same CatalogID has Type 2; in that case its tag is set to 1 for the
				// click listeners.
				for(int i=0; i<GlobalData.listMySubscribe.size();i++){
					if(curSubscribeStatus==2 && this.mList.get(position).CatalogID.equals(GlobalData.listMySubscribe.get(i).CatalogID) && GlobalData.listMySubscribe.get(i).Type==2){
						holder.iv_select.setVisibility(View.VISIBLE);
						holder.iv_uncheck.setVisibility(View.GONE);
						holder.tv_exam_catalog_name_gridview.setTag(1);
					}
				}
								
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/***
	 * 课程实体的Adapter
	 ***/
	private class AdapterToday extends BaseAdapter {
		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			// Zero rows means the list never calls getView, so the header grid is all that
			// appears.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return "1";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mInflater == null)
				mInflater = LayoutInflater.from(MySubscribeActivity.this);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_course, null);
			}

			return convertView;
		}

	}
	
	/***
	 * 异步加载我的订阅信息
	 */
	class AsyncLoadMySubscribe extends AsyncTask<Void, Void, String> {
		/**
		 * Tasks started by AsyncSubmitSubscribe keep the default of 1, so they complete the
		 * category list's indicator.
		 */
		public int refreshType = 1; // 刷新类型 1、刷新分类 2、刷新专区
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs on a worker thread and returns a status string; only "success" leads to a
			// rebind.
			return ManagerCourse.GetMySubscribe(MySubscribeActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The refresh indicator is stopped before the result is checked, so it stops
				// whether the load succeeded or failed.
				if (this.refreshType == 1) {
					list_course_catalog_fenlei.onRefreshComplete();
				}
				else {
					list_course_catalog_zhuanqu.onRefreshComplete();
				}
				//发送广播刷新
				getApplicationContext().sendBroadcast(new Intent("refresh_subscribe"));
				getApplicationContext().sendBroadcast(new Intent("refresh_subscribe_main"));
				
				
				if (result.equals("success")) {
					// BindData rebuilds both grids from GlobalData.listMySubscribe.
					BindData();
				} else {
					Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Sends the serialised selection list, shows a toast with the outcome, and on success starts a
	 * reload.
	 */
	class AsyncSubmitSubscribe extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override 
		protected String doInBackground(String... params) {	
			Util.LogD(params[0]);
			// With nothing to send, cancel(true) makes AsyncTask call onCancelled instead of
			// onPostExecute, so no toast appears and no reload starts.
			if(params[0].equals("[]")){
				this.cancel(true);
				return null;	
				
			}else{
				 HashMap<String, String> maps= new HashMap<String, String>();
				 // The same JSON string is passed both as a direct argument and as the
				 // "CatalogIDList" entry in the map.
				 maps.put("CatalogIDList", params[0]);
				return ManagerCourse.SubmitMySubscribe(MySubscribeActivity.this,params[0],maps);
			}
			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
			  if(result.equals("success")){
				  Util.createToast(Constant.mContext, R.string.msg_control_success, 3000).show();
				  // Reloading after success rebuilds the grids from the freshly loaded
				  // subscriptions.
				  new AsyncLoadMySubscribe().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				  
			  }else{
				  Util.createToast(Constant.mContext, R.string.msg_control_failed, 3000).show();
			  }
			  
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	
	/***
	 * 图片+文字的Adapter的ViewHolder
	 ***/
	private static class ViewHolder {
		/**
		 * One holder is cached in each grid cell's tag, so its views are looked up only once.
		 */
		private ImageView iv_select,iv_uncheck;
		private TextView tv_exam_catalog_name_gridview;
	}
}
