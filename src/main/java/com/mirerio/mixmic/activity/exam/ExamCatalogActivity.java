/*
 * Shows exam catalogs as grouped sections built inside a pull-to-refresh list's header, while the
 * list's own adapter always has zero rows. Catalogs come from the shared
 * GlobalData.listExamCatalog: when it is empty, init starts a refresh whose AsyncLoadExamCatalog
 * clears it, fetches through ManagerExam and calls BindData on success; otherwise BindData draws
 * the cached list at once. BindData makes one section per level-1 catalog, with a two-column grid
 * of its direct children, and a section title or a grid cell opens ExamActivityV2 with that
 * catalog's name and ID. The back key uses a two-press exit that broadcasts "finish" and clears
 * GlobalData.
 */
package com.mirerio.mixmic.activity.exam;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.entity.EntityExamCatalog;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerExam;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class ExamCatalogActivity extends BaseActivity implements View.OnClickListener
{
	PullRefreshListView list_exam_catalog;
	private EditText et_keyword;
	private LinearLayout layout_container_menu;

	private boolean isBackTop = false;// 标识列表回滚到顶部
	/**
	 * True for the two seconds after the first back press; a second press in that window exits.
	 */
	private boolean isExit = false;// 标识是否退出程序
	private AsyncLoadExamCatalog asyncLoadExamCatalog;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_exam_catalog);
		init();
	}

	/**
	 * Receives the delayed message sent by exit and closes the two-press window by clearing
	 * isExit.
	 */
	Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			isExit = false;
		}

	};

	private void init()
	{
		fadeInAnim = AnimationUtils
				.loadAnimation(this, R.anim.anim_fade_in);
		// setFillAfter keeps each animation's final state applied after it ends.
		fadeInAnim.setFillAfter(true);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
		fadeOutAnim.setFillAfter(true);

		list_exam_catalog = (PullRefreshListView) findViewById(R.id.list_exam_catalog);
		et_keyword = (EditText) this.findViewById(R.id.et_keyword);
		et_keyword.setOnClickListener(this);

		// All catalog sections are added to this header's container, so the list shows them only
		// as its header.
		View headView = LayoutInflater.from(this).inflate(R.layout.item_catalog_v2, null);
		layout_container_menu = (LinearLayout) headView.findViewById(R.id.layout_container_menu);

		list_exam_catalog.addHeaderView(headView);
		// AdapterToday always reports zero items; the list needs some adapter set before its
		// header is shown.
		AdapterToday mAdapter = new AdapterToday();
		list_exam_catalog.setAdapter(mAdapter);


		list_exam_catalog.setCanRefresh(true);
		// Catalogs are loaded in one piece, so only pull-down refresh is enabled and load-more is
		// turned off.
		list_exam_catalog.setAutoLoadMore(false);
		list_exam_catalog.setCanLoadMore(false);
		list_exam_catalog.setMoveToFirstItemAfterRefresh(true);
		list_exam_catalog.setDoRefreshOnUIChanged(false);

		list_exam_catalog.setOnRefreshListener(new PullRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				asyncLoadExamCatalog = new AsyncLoadExamCatalog();
				asyncLoadExamCatalog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// A cached catalog list is drawn directly without a network call; an empty one triggers a
		// refresh, which calls BindData when it succeeds.
		if (GlobalData.listExamCatalog.size() == 0)
		{
			list_exam_catalog.pull2RefreshManually();
		}
		else
		{
			BindData();
		}
	}

	private void BindData()
	{
		// Removing the old sections first keeps a second BindData call, for example after a
		// refresh, from stacking duplicates.
		layout_container_menu.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		ArrayList<EntityExamCatalog> listParentCatalog = new ArrayList<EntityExamCatalog>();
		for (int i = 0; i < GlobalData.listExamCatalog.size(); i++)
		{
			// Only LevelID 1 entries get a section; every other entry can appear only as a child
			// cell in a grid.
			if (GlobalData.listExamCatalog.get(i).LevelID != 1)
			{
				continue;
			}
			else
			{
				listParentCatalog.add(GlobalData.listExamCatalog.get(i));
			}
			String catalogID = GlobalData.listExamCatalog.get(i).CatalogID;
			// A new list is made for each section and captured by that section's grid listener, so
			// each grid looks up cells in its own list.
			ArrayList<EntityExamCatalog> listSubCatalog = new ArrayList<EntityExamCatalog>();
			
			View convertView = mInflater.inflate(
					R.layout.item_exam_catalog, null);
			GridView gv_exam_catalog = (GridView) convertView.findViewById(R.id.gv_exam_catalog);
			TextView tv_exam_catalog_name = (TextView) convertView.findViewById(R.id.tv_exam_catalog_name);
			TextView tv_exam_catalog_count = (TextView) convertView.findViewById(R.id.tv_exam_catalog_count);
			LinearLayout layout_exam_catalog_title = (LinearLayout) convertView.findViewById(R.id.layout_exam_catalog_title);
			// The title's tag carries the whole catalog entity, which its click listener reads
			// back to build the extras.
			layout_exam_catalog_title.setTag(GlobalData.listExamCatalog.get(i));
			convertView.setTag(GlobalData.listExamCatalog.get(i).CatalogID);

			layout_exam_catalog_title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EntityExamCatalog catalog = (EntityExamCatalog) v.getTag();
					Bundle b = new Bundle();
					b.putString("catalogName", catalog.CatalogName);
					b.putString("catalogID", catalog.CatalogID);
					Util.startActivity(ExamCatalogActivity.this, ExamActivityV2.class, b, false);
				}
			});

			tv_exam_catalog_name.setText(GlobalData.listExamCatalog.get(i).CatalogName);
			tv_exam_catalog_count.setText("("+GlobalData.listExamCatalog.get(i).ExamCount+")");
			// Scans the full list again for entries below level 1 whose ParentID equals this
			// section's CatalogID; for a section A with children B and C, both end up in
			// listSubCatalog.
			for (int k = 0; k < GlobalData.listExamCatalog.size(); k++)
			{
				EntityExamCatalog subCatalog = GlobalData.listExamCatalog.get(k);
				if (subCatalog.LevelID == 1 || !subCatalog.ParentID.equals(catalogID))
				{
					continue;
				}
				else
				{
					listSubCatalog.add(subCatalog);
				}
			}
			// A section with no children hides its grid; zero is even, so no filler is added, and
			// the height works out to zero rows.
			if(listSubCatalog.size()==0)
			{
				gv_exam_catalog.setVisibility(View.GONE);
			}

			if (listSubCatalog.size() % 2 == 1)// 如果是奇数个，则要添加一个空的
			{
				EntityExamCatalog catEmpty = new EntityExamCatalog();
				// The adapter and the click listener treat an entry with an empty CatalogID as
				// this filler: it is painted white and tapping it does nothing.
				listSubCatalog.add(catEmpty);
			}
			AdapterExamCatalog adapterCatalog = new AdapterExamCatalog(listSubCatalog);
			gv_exam_catalog.setAdapter(adapterCatalog);
			gv_exam_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					try{
						// Taps on the filler cell are ignored; a real child opens its exam list
						// with its own name and ID.
						if(!listSubCatalog.get(arg2).CatalogID.isEmpty()){
							EntityExamCatalog catalog = listSubCatalog.get(arg2);
							Bundle b = new Bundle();
							b.putString("catalogName", catalog.CatalogName);
							b.putString("catalogID", catalog.CatalogID);
							Util.startActivity(ExamCatalogActivity.this, ExamActivityV2.class, b, false);
						}

					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});

			// The size passed includes the filler cell, so the row count always matches the
			// two-column layout.
			ReSetGvHeight(gv_exam_catalog, listSubCatalog.size());
			layout_container_menu.addView(convertView);
		}
		
	}

	/**
	 * 动态设置gridview的高度
	 */
	private void ReSetGvHeight(GridView gv, int size)
	{
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gv.getLayoutParams();
		// With 3 children the padded size is 4, giving 4 / 2.0 = 2 rows and a height of 2 × 45dp
		// in pixels; with 0 children the height is 0.
		int rows = (int) Math.ceil(size / 2.0);// 取整
		params.height = Util.dip2px(this, 45.0F) * rows;
		gv.setLayoutParams(params);
	}

	@Override
	public void onClick(View v)
	{
		// One Bundle is made per click and filled only by the two search cases.
		Bundle b = new Bundle();
		switch (v.getId())
		{
		case R.id.iv_back_top:
			isBackTop = true;
			// Scrolls so the first visible item lines up with the top edge, over 300 ms.
			list_exam_catalog.smoothScrollToPositionFromTop(list_exam_catalog.getFirstVisiblePosition(), 0, 300);
			break;
		case R.id.et_keyword:
			b.putString("keyword", "");
			b.putString("searchtype", "2");
			Util.startActivity(this, SearchActivityV2.class, b, false);
			break;
		case R.id.btn_main_qr:
			Util.startActivity(this, CaptureActivity.class, false);
			break;
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.btn_widget_search:
			b.putString("keyword", "");
			b.putString("searchtype", "2");
			Util.startActivity(this, SearchActivityV2.class, b, false);
			break;
		case R.id.btn_my_test:
			Util.startActivity(this, ExamMyActivity.class, false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here so it never closes the screen directly; exit decides.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit()
	{
		if (!isExit)
		{
			isExit = true;
			Toast.makeText(getApplicationContext(),
					R.string.common_exit_repeat_press, Toast.LENGTH_SHORT)
					.show();
			// Clears isExit through mHandler after 2000 ms, ending the window for the second
			// press.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		}
		else
		{
			// Sent through the application context; any receiver registered for the "finish"
			// action gets it before this screen closes.
			Intent intent = new Intent("finish");
			getApplicationContext().sendBroadcast(intent);
			// 清除本地缓存
			GlobalData.clearData();
			Util.finishActivity(this);
		}
	}

	private static class ViewHolderTop
	{
		private TextView tv_catalog_name;

	}

	private static class ViewHolder
	{
		private TextView tv_exam_catalog_name_gridview, tv_exam_catalog_count_gridview;

	}

	private class AdapterExamCatalog extends BaseAdapter
	{
		private ArrayList<EntityExamCatalog> mList;
		private LayoutInflater mInflater;

		public AdapterExamCatalog(ArrayList<EntityExamCatalog> list)
		{
			mList = list;
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// An empty list yields no view; the try block below returns null too if binding
			// throws.
			if (getCount() == 0)
			{
				return null;
			}
			try
			{
				if (mInflater == null)
					mInflater = LayoutInflater.from(Constant.mContext);
				ViewHolder holder;
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.item_exam_catalog_gridview, null);
					holder = new ViewHolder();
					holder.tv_exam_catalog_name_gridview = (TextView) convertView.findViewById(R.id.tv_exam_catalog_name_gridview);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				if(mList.get(position).CatalogID.isEmpty())
				{
					// Only the filler entry, with its empty CatalogID, gets a white background.
					convertView.setBackgroundColor(getResources().getColor(R.color.White));
				}
				holder.tv_exam_catalog_name_gridview.setText(mList.get(position).CatalogName);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			return convertView;
		}
	}

	/**
	 * Always empty adapter, set only so the list can show the catalog header.
	 */
	private class AdapterToday extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public AdapterToday()
		{
		}

		@Override
		public int getCount()
		{
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (getCount() == 0)
			{
				return null;
			}
			return convertView;
		}
	}

	// =========================================Class Pull to Refresh
	// 数据加载任务过程类
	class AsyncLoadExamCatalog extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the UI thread before the fetch; if the fetch fails the cache stays empty, so
			// the next init starts a new refresh, while sections already built stay on screen
			// because BindData is not called.
			GlobalData.listExamCatalog.clear();

		}

		@Override
		protected String doInBackground(Void... params)
		{
			return ManagerExam.GetExamCatalogList(ExamCatalogActivity.this);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			try
			{
				// The refresh header is stopped first, whether the load succeeded or not.
				list_exam_catalog.onRefreshComplete();
				if (result.equals("success"))
				{
					BindData();
				}
				else
				{
					Util.createToast(Constant.mContext, R.string.msg_load_failed, 3000).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
