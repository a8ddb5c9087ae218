/*
 * Shows one downloaded course read from local storage, with three tabs: a description, a section
 * list and a resource list. onCreate calls init, which wires the views and starts
 * AsyncLoadCourseInfo. That task loads the sections and course info into GlobalData through
 * ManagerOffline and, for courses whose type is not 2, unpacks the HTML5 player and the course
 * zip; on success it fills the header and starts the section and resource loads. State passes
 * through GlobalData statics (curCourseID, curCourseInfoOffline, listCourseSectionNewOffline,
 * listCourseResourceOffline), which the tasks clone into listSection and listResource for the two
 * adapters. Type 2 courses play a chosen section in VideoView2016; other types open
 * WebviewOfflineActivity on the unpacked index.htm.
 */
package com.mirerio.mixmic.activity.offline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.VideoView2016;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.main.WebviewOfflineActivity;
import com.mirerio.mixmic.entity.EntityCourseResource;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerOffline;
import com.mirerio.mixmic.widget.MirerioVerticalScrollView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * Handles clicks for the back button, the play button and the three tab headers through the single
 * onClick switch below.
 */
public class OfflineCourseInfoActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;
	private ImageView img_widget_btn_review;
	private ImageView img_video_play;
	private LinearLayout layout_course_info_menu_desc,layout_course_info_menu_section,layout_course_info_menu_resource;
	private LinearLayout layout_loading;
	private TextView txt_course_info_menu_desc_bottom,txt_course_info_menu_section_bottom,txt_course_info_menu_resource_bottom;
	private MirerioVerticalScrollView scrollview_course_info_content_desc;
	private ListView list_course_info_section,list_course_info_resource;
	private TextView txt_course_info_coursename,txt_course_info_coursesize;
	private TextView txt_course_info_content;
	private TextView txt_course_info_totallength,txt_course_info_progress;
	private ImageView img_course_info_image;

	/**
	 * Each field holds only the most recent task; every tab click or header load creates a fresh
	 * instance, because an AsyncTask can execute only once.
	 */
	private AsyncLoadCourseInfo asyncLoadCourseInfo;
	private AsyncLoadCourseSection asyncLoadCourseSection;
	private AsyncLoadCourseResource asyncLoadCourseResource;

	/**
	 * These lists are replaced wholesale by clones and never changed in place; the adapters read
	 * whichever list the field points to when asked, so reassigning and calling
	 * notifyDataSetChanged is enough to refresh a list.
	 */
	private ArrayList<EntityCourseResource> listResource = new ArrayList<EntityCourseResource>();
	private ArrayList<EntityCourseSection> listSection = new ArrayList<EntityCourseSection>();

	/**
	 * The adapters are inner classes, so they see the reassigned listResource and listSection
	 * fields rather than a copy taken at construction.
	 */
	private AdapterResource adapterResource = new AdapterResource();
	private AdapterSection adapterSection = new AdapterSection();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_course_info);

		// init must run first because it looks up txt_widget_btn_back, which the typeface call
		// then uses.
		init();
		FontUtil.SET_TYPEFACE(OfflineCourseInfoActivity.this, txt_widget_btn_back);
		// Paired with unregisterReceiver in onDestroy on the same mFinishReceiver.
		registerFinishReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.mFinishReceiver);
	}

	/**
	 * Copies the offline section list into GlobalData.listSection before launching, so the player
	 * reads the downloaded sections; the section to start and the course id travel in the intent,
	 * with request code 99.
	 */
	private void StartVideoPlayer(String sectionID){
		/**************************** 播放视频引擎 **************************/
		GlobalData.listSection = (ArrayList<EntityCourseSection>) GlobalData.listCourseSectionNewOffline.clone();
		Bundle data = new Bundle();
		data.putString("sectionID", sectionID);
		data.putString("courseID", GlobalData.curCourseID);
		Intent intent = new Intent(OfflineCourseInfoActivity.this, VideoView2016.class);
		intent.putExtras(data);
		startActivityForResult(intent, 99);
		/*************************************************************/
	}
	@Override
	public void onClick(View v) {
		Bundle b = null;
		switch (v.getId()){
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.img_offline_course_info_play:
			// Type 2 resumes the last studied section. Other types load prefix + MD5(file name
			// taken from the zip URL) + "/index.htm", the same folder AsyncLoadCourseInfo unzips
			// the course into, so play only works after that unpacking.
			if(GlobalData.curCourseInfoOffline.getCourseType() == 2){
				StartVideoPlayer(GlobalData.curCourseInfoOffline.getLastStudySectionID());
			}else{//视频
				b = new Bundle();
				String url = "file:" + ConfigUtil.GetVideoNamePrefix() + Util.MD5(FileUtil.getFileNameFromUrl(GlobalData.curCourseInfoOffline.getZipFile())) + "/index.htm";
				b.putString("url", url);
				Util.LogD(url);
				b.putString("title", this.getResources().getString(R.string.common_back_title_webview_video));
				Util.startActivity(OfflineCourseInfoActivity.this, WebviewOfflineActivity.class,b,false);
			}
			break;
		// All three tab headers go through showMenu, which decides by the same view id.
		case R.id.layout_offline_course_info_menu_desc:
			showMenu(v);
			break;
		case R.id.layout_offline_course_info_menu_section:
			showMenu(v);
			break;
		case R.id.layout_offline_course_info_menu_resource:
			showMenu(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides every pane and clears every underline before showing the one matching the view id, so
	 * only one pane and one underline are visible after a click. The section and resource tabs
	 * also start a load each time they are opened.
	 */
	private void showMenu(View view){
		scrollview_course_info_content_desc.setVisibility(View.GONE);
		list_course_info_resource.setVisibility(View.GONE);
		list_course_info_section.setVisibility(View.GONE);
		txt_course_info_menu_desc_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		txt_course_info_menu_section_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		txt_course_info_menu_resource_bottom.setBackgroundResource(io.vov.vitamio.R.drawable.transparent);
		switch (view.getId()){
		case R.id.layout_offline_course_info_menu_desc:
			scrollview_course_info_content_desc.setVisibility(View.VISIBLE);
			txt_course_info_menu_desc_bottom.setBackgroundResource(R.drawable.common_blue);
			break;
		case R.id.layout_offline_course_info_menu_section:
			list_course_info_section.setVisibility(View.VISIBLE);
			txt_course_info_menu_section_bottom.setBackgroundResource(R.drawable.common_blue);
			asyncLoadCourseSection = new AsyncLoadCourseSection();
			asyncLoadCourseSection.execute();
			break;
		case R.id.layout_offline_course_info_menu_resource:
			list_course_info_resource.setVisibility(View.VISIBLE);
			txt_course_info_menu_resource_bottom.setBackgroundResource(R.drawable.common_blue);
			asyncLoadCourseResource = new AsyncLoadCourseResource();
			asyncLoadCourseResource.execute();
			break;
		}
	}
	private void init(){
		// The adapters build their LayoutInflater from Constant.mContext on their first getView,
		// so this assignment has to happen before any list row is drawn.
		Constant.mContext = this;
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("课程详情");
		img_widget_btn_review = (ImageView) findViewById(R.id.btn_widget_search);
		img_widget_btn_review.setVisibility(View.GONE);

		txt_course_info_coursesize = (TextView) findViewById(R.id.txt_offline_course_info_coursesize);
		txt_course_info_coursename = (TextView) findViewById(R.id.txt_offline_course_info_coursename);
		img_video_play = (ImageView) findViewById(R.id.img_offline_course_info_play);
		img_course_info_image = (ImageView) findViewById(R.id.img_offline_course_info_image);

		layout_course_info_menu_desc = (LinearLayout) findViewById(R.id.layout_offline_course_info_menu_desc);
		layout_course_info_menu_section = (LinearLayout) findViewById(R.id.layout_offline_course_info_menu_section);
		layout_course_info_menu_resource = (LinearLayout) findViewById(R.id.layout_offline_course_info_menu_resource);
		txt_course_info_menu_desc_bottom = (TextView)findViewById(R.id.txt_offline_course_info_menu_desc_bottom);
		txt_course_info_menu_section_bottom = (TextView)findViewById(R.id.txt_offline_course_info_menu_section_bottom);
		txt_course_info_menu_resource_bottom = (TextView)findViewById(R.id.txt_offline_course_info_menu_resource_bottom);

		list_course_info_section = (ListView) findViewById(R.id.list_offline_course_info_section);
		list_course_info_resource = (ListView) findViewById(R.id.list_offline_course_info_resource);

		scrollview_course_info_content_desc = (MirerioVerticalScrollView) findViewById(R.id.scrollview_offline_course_info_content_desc);
		txt_course_info_content = (TextView) findViewById(R.id.txt_offline_course_info_content);
		txt_course_info_totallength = (TextView)findViewById(R.id.txt_offline_course_info_totallength);
		txt_course_info_progress = (TextView)findViewById(R.id.txt_offline_course_info_progress);

		layout_loading = (LinearLayout) findViewById(R.id.loading);

		layout_widget_back.setOnClickListener(this);
		// The search icon is hidden and its id has no case in onClick, so a click on it falls to
		// default.
		img_widget_btn_review.setOnClickListener(this);
		img_video_play.setOnClickListener(this);
		layout_course_info_menu_desc.setOnClickListener(this);
		layout_course_info_menu_resource.setOnClickListener(this);
		layout_course_info_menu_section.setOnClickListener(this);

		// Adapters are attached while both lists are empty, so getCount returns 0 until a load
		// task swaps a list in.
		list_course_info_resource.setAdapter(adapterResource);
		list_course_info_section.setAdapter(adapterSection);
		
		// position indexes listSection, the same list AdapterSection shows, so the clicked row and
		// its entity match.
		list_course_info_section.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle b = null;
				if(GlobalData.curCourseInfoOffline.getCourseType() == 2){
					int sectionType = listSection.get(position).getSectionType();
					String sectionOrExamID = listSection.get(position).getSectionID();
					// sectionType 1 opens the video player at that section; any other value treats
					// the id as an exam id, stored in GlobalData.curExamID for
					// ExamDetailActivityV2 to read.
					if(sectionType == 1){//小节
						StartVideoPlayer( sectionOrExamID);
					}else{//考试
						/**************** 开始考试 *****************/
						GlobalData.curExamID =  sectionOrExamID;
						Util.startActivity(OfflineCourseInfoActivity.this, ExamDetailActivityV2.class, false);
						/**************************************************/
					}

				}else{//视频课程
					// For courses other than type 2, every row opens the same course-level
					// index.htm, whichever position was clicked.
					b = new Bundle();
					String url = "file:" + ConfigUtil.GetVideoNamePrefix() + Util.MD5(FileUtil.getFileNameFromUrl(GlobalData.curCourseInfoOffline.getZipFile())) + "/index.htm";
					b.putString("url", url);
					Util.LogD(url);
					b.putString("title", OfflineCourseInfoActivity.this.getResources().getString(R.string.common_back_title_webview_video));
					Util.startActivity(OfflineCourseInfoActivity.this, WebviewOfflineActivity.class,b,false);
				}

			}

		});

		asyncLoadCourseInfo = new AsyncLoadCourseInfo();
		asyncLoadCourseInfo.execute();
	}
	class AsyncLoadCourseInfo extends AsyncTask<Void, Void, String>{
		/**
		 * Starts false and nothing here sets it, so on a "success" result the full header fill and
		 * the follow-up loads always run.
		 */
		boolean isRefreshStudy = false;
		// Filled off the main thread and handed to the adapter's list in onPostExecute.
		ArrayList<EntityCourseSection> listLoaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading overlay stays visible until onPostExecute hides it.
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result;
			// Its return value is ignored; the clone on the next line takes whatever
			// GlobalData.listCourseSectionNewOffline holds right after this call.
			ManagerOffline.GetOfflineSectionNew(OfflineCourseInfoActivity.this, GlobalData.curCourseID);
			listLoaded = (ArrayList<EntityCourseSection>) GlobalData.listCourseSectionNewOffline.clone();
			result =  ManagerOffline.GetOfflineCourseInfo(OfflineCourseInfoActivity.this, GlobalData.curCourseID);
			// Reads curCourseInfoOffline after GetOfflineCourseInfo, so the course type checked is
			// the one loaded for curCourseID.
			if(!(GlobalData.curCourseInfoOffline.getCourseType() == 2)){
					if(GlobalData.curCourseInfoOffline.getZipFile() != null){
						try{
							//把html5播放器文件拷贝出来并解压
							FileUtil.CopyAssetsFile(ConfigUtil.GetVideoNamePrefix()+"mixplayer.zip", "mixplayer.zip",OfflineCourseInfoActivity.this);
							FileUtil.unzip(ConfigUtil.GetVideoNamePrefix()+"mixplayer.zip", ConfigUtil.GetVideoNamePrefix()+"mixplayer/");
							
							//解压课程资源包
							String coursePath = ConfigUtil.GetVideoNamePrefix() + Util.MD5(FileUtil.getFileNameFromUrl(GlobalData.curCourseInfoOffline.getZipFile()));
							
							try{
								FileUtil.unzip(coursePath+".zip", coursePath+"/");
							}catch(Exception e){
								e.printStackTrace();
							}
						}catch(Exception e){
							e.printStackTrace();
							Util.LogD(e.getMessage());
						}
					}
			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			layout_loading.setVisibility(View.GONE);
			// Runs on the main thread whatever the result, so the section list shows the clone
			// taken in doInBackground even when the course info load fails.
			listSection = listLoaded;
			adapterSection.notifyDataSetChanged();
			// Only the exact string "success" fills the header and starts the section and resource
			// loads; any other result leaves the header blank.
			if(result.equals("success")){
				txt_course_info_progress.setText(GlobalData.curCourseInfoOffline.getProgress()+"%");
				if(!isRefreshStudy){
					// Divides the total play length by 60 with integer division, so 3725 becomes
					// 62 and the remainder is dropped.
					txt_course_info_totallength.setText("课程时长："+GlobalData.curCourseInfoOffline.getTotalPlayLength()/60+"分钟");
					txt_course_info_content.setText(GlobalData.curCourseInfoOffline.getDescription());
					txt_course_info_coursename.setText(GlobalData.curCourseInfoOffline.getCourseName());
					if(GlobalData.curCourseInfoOffline.isSupportMobile()){
						// Sizes of 1,048,576 and up use the MB helper and smaller ones the KB
						// helper; 2,097,152 takes the MB path and 512,000 the KB path.
						if(GlobalData.curCourseInfoOffline.getCourseSize() >= 1024*1024){
							txt_course_info_coursesize.setText(Util.GetFileSizeForMB(GlobalData.curCourseInfoOffline.getCourseSize()));
						}else{
							txt_course_info_coursesize.setText(Util.GetFileSizeForKB(GlobalData.curCourseInfoOffline.getCourseSize()));
						}
					}else{
						txt_course_info_coursesize.setVisibility(View.GONE);
					}
					txt_course_info_coursesize.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the button's space in the layout when the
					// course can't be played.
					img_video_play.setVisibility(GlobalData.curCourseInfoOffline.isCanPlay()?View.VISIBLE:View.INVISIBLE);


					// The section list is fetched again here after doInBackground already cloned
					// it, and resources load before their tab is ever opened.
					asyncLoadCourseSection = new AsyncLoadCourseSection();
					asyncLoadCourseSection.execute();


					asyncLoadCourseResource = new AsyncLoadCourseResource();
					asyncLoadCourseResource.execute();
				}
			}
		}
	}
	class AsyncLoadCourseResource extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Once resources are loaded, cancelling here stops doInBackground from running and
			// onPostExecute from being called, so reopening the tab keeps the list already loaded.
			if(listResource.size()>0){
				this.cancel(true);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Returns the status string; the resource list itself is read from
			// GlobalData.listCourseResourceOffline in onPostExecute.
			return ManagerOffline.GetOfflineResource(OfflineCourseInfoActivity.this, GlobalData.curCourseID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("success")){
				// ArrayList.clone is a shallow copy, so later changes to the static list don't
				// change the displayed one, but the entity objects are shared.
				listResource = (ArrayList<EntityCourseResource>) GlobalData.listCourseResourceOffline.clone();
				adapterResource.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Unlike the resource task there is no guard, so every visit to the section tab reloads the
	 * list.
	 */
	class AsyncLoadCourseSection extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ManagerOffline.GetOfflineSectionNew(OfflineCourseInfoActivity.this, GlobalData.curCourseID);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On any result other than "success", listSection keeps its previous contents.
			if(result.equals("success")){
				listSection = (ArrayList<EntityCourseSection>) GlobalData.listCourseSectionNewOffline.clone();
				adapterSection.notifyDataSetChanged();
			}
		}
	}
	/****************************************************************************************/
	/************************************* 列表适配类 ****************************************/
	/****************************************************************************************/
	private static class ViewHolderSection {
		private TextView txt_section_title, txt_section_percent,txt_section_type;
	}
	/**
	 * Rows are recycled through a ViewHolderSection stored as the row view's tag, so findViewById
	 * runs once per inflated row.
	 */
	class AdapterSection extends BaseAdapter{
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			return listSection.size();
		}
		@Override
		public Object getItem(int position) {
			return listSection.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(getCount() == 0){
				return null;
			}
			ViewHolderSection holder;

			// Created lazily on the first drawn row and reused after that.
			if (mInflater == null) {
				mInflater = LayoutInflater.from(Constant.mContext);
			}
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_course_section, null);
				holder = new ViewHolderSection();

				holder.txt_section_percent = (TextView) convertView.findViewById(R.id.txt_course_info_section_percent);
				holder.txt_section_title = (TextView) convertView.findViewById(R.id.txt_course_info_section_title);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderSection) convertView.getTag();
			}

			holder.txt_section_title.setText(listSection.get(position).getScoTitle());
			// Type 1 rows show progress with a "%" suffix, so progress 40 shows "40%"; any other
			// type shows the score with a "分" suffix instead.
			if(listSection.get(position).getSectionType() == 1){//小节
				holder.txt_section_percent.setText(listSection.get(position).getProgress()+"%");
			}else{
				holder.txt_section_percent.setText(listSection.get(position).getScore()+"分");
			}
			return convertView;
		}
	}
	private static class ViewHolderResource {
		private TextView txt_resource_size, txt_resource_title,txt_resource_type;
		private LinearLayout layout_resource_openfile;
	}
	/**
	 * Binds listResource the same way AdapterSection binds sections, recycling rows through a
	 * ViewHolderResource tag.
	 */
	class AdapterResource extends BaseAdapter{
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			return listResource.size();
		}
		@Override
		public Object getItem(int position) {
			return listResource.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(getCount() == 0){
				return null;
			}
			ViewHolderResource holder;

			if (mInflater == null) {
				mInflater = LayoutInflater.from(Constant.mContext);
			}
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_course_resource, null);
				holder = new ViewHolderResource();

				holder.txt_resource_size = (TextView) convertView.findViewById(R.id.txt_course_info_resource_size);
				holder.txt_resource_title = (TextView) convertView.findViewById(R.id.txt_course_info_resource_title);
				holder.txt_resource_type = (TextView) convertView.findViewById(R.id.txt_course_info_resource_type);
				holder.layout_resource_openfile = (LinearLayout) convertView.findViewById(R.id.layout_course_resource_openfile);

				// The listener is attached once per inflated row; it gets the row's current entity
				// from the tag that every bind sets, so a recycled row reads the item it now
				// shows.
				holder.layout_resource_openfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EntityCourseResource model = (EntityCourseResource)v.getTag();
					}
				});

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderResource) convertView.getTag();
			}
			// Reset on every bind so the tag always matches the position being drawn.
			holder.layout_resource_openfile.setTag(listResource.get(position));
			// Always formatted with the MB helper, unlike the course header, which picks MB or KB
			// by size.
			holder.txt_resource_size.setText(Util.GetFileSizeForMB(listResource.get(position).getResourceSize()));
			holder.txt_resource_title.setText(listResource.get(position).getResourceName());
			holder.txt_resource_type.setText(listResource.get(position).getExtension());
			return convertView;
		}
	}
}
