/*
 * Shows system messages in a pull-to-refresh list. It starts with unread messages and switches to
 * read (history) messages when the user taps the footer or when an unread load leaves the list
 * empty. The refresh and load-more listeners set the static page index in WebserviceMethodFactory
 * and start an AsyncLoadSysMessage carrying the current read status. That task fetches off the UI
 * thread, then on the UI thread copies GlobalData.listSysMessage into the adapter and decides
 * whether more pages may be loaded. GlobalData.listSysMessage and Constant.mContext are shared
 * static state that init prepares before the first load.
 */
package com.mirerio.mixmic.activity.my;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.entity.EntitySystemMessage;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

public class SystemMessageActivity extends BaseActivity implements View.OnClickListener  {
	private ImageView btn_widget_search;
	private LinearLayout layout_widget_back;
	private LinearLayout layout_no_result,layout_message_load_history;
	private TextView txt_widget_btn_back;

	private PullRefreshListView listViewSysMessage;
	
	private static final String TAG = "Mirerio";
	
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;
	/**
	 * Starts as unread; loadHistoryMessage switches it to read for the rest of this activity's
	 * life, and each new task copies it into its isRead field.
	 */
	private int MessageReadStatus = WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD;
	private AsyncLoadSysMessage asyncLoadSysMessage;
	
	private AdapterSystemMessage mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_message);
		init();
		//设置返回的按钮的字体
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}
	
	private void init(){
        // Set first because the inflater below, the adapter's rows and the background task all
        // take their context from Constant.mContext.
        Constant.mContext=this;
		txt_widget_btn_back=(TextView)findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText(R.string.common_back_msg);
		layout_widget_back=(LinearLayout)findViewById(R.id.layout_widget_back);
		btn_widget_search = (ImageView)findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);
		layout_no_result=(LinearLayout)findViewById(R.id.layout_no_result);
		listViewSysMessage=(PullRefreshListView)findViewById(R.id.list_message);
		
		// Empties the shared static list before the first load, and the adapter below starts out
		// wrapping this same list object.
		GlobalData.listSysMessage.clear();

		layout_widget_back.setOnClickListener(this);

		mAdapter=new AdapterSystemMessage(GlobalData.listSysMessage);
		listViewSysMessage.setAdapter(mAdapter);
		
		//设置历史消息布局
		LayoutInflater inflater = LayoutInflater.from(Constant.mContext);
		View mEndRootView = inflater.inflate(R.layout.pull_to_refresh_load_history, null);
		mEndRootView.setVisibility(View.VISIBLE);
		layout_message_load_history=(LinearLayout)mEndRootView.findViewById(R.id.layout_message_load_history);
		layout_message_load_history.setOnClickListener(this);
		//设置加载历史消息布局到列表中
		listViewSysMessage.setUserFooterView(mEndRootView);
		listViewSysMessage.setCanRefresh(true);
		listViewSysMessage.setCanLoadMore(true);
		listViewSysMessage.setAutoLoadMore(false);
		listViewSysMessage.setMoveToFirstItemAfterRefresh(true);
		listViewSysMessage.setDoRefreshOnUIChanged(false);
		
		listViewSysMessage.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {  
	        public void onRefresh() {  	      
	           Log.e(TAG,"onRefresh");
	           // Refresh always restarts at page 1; load-more increments the same shared index,
	           // and a failed load-more decrements it again in onPostExecute.
	           WebserviceMethodFactory.PAGEINDEX_SYSMESSAGE=1;
				asyncLoadSysMessage=new AsyncLoadSysMessage();
				asyncLoadSysMessage.isRefresh=true;
				asyncLoadSysMessage.isRead=MessageReadStatus;
				asyncLoadSysMessage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }  
	    });  
		 listViewSysMessage.setOnLoadListener(new PullRefreshListView.OnLoadMoreListener() {
	    	 public void onLoadMore() {
	    		 Log.e(TAG,"onLoad");
	    		 WebserviceMethodFactory.PAGEINDEX_SYSMESSAGE++;
				 	asyncLoadSysMessage=new AsyncLoadSysMessage();
					asyncLoadSysMessage.isRefresh=false;
					asyncLoadSysMessage.isRead=MessageReadStatus;
					asyncLoadSysMessage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	 }
		 });
		 // Starts the first unread load as soon as the screen opens, through the same refresh
		 // listener as a manual pull.
		 listViewSysMessage.pull2RefreshManually();
	}
	/**
	 * Drops the history footer, enables automatic load-more, switches the read status to read and
	 * empties the visible rows, then forces a refresh, so the next task loads page 1 of read
	 * messages. It is called both from the footer click and from onPostExecute when no unread
	 * messages came back.
	 */
	private void loadHistoryMessage(View v) {
		listViewSysMessage.removeFooterView(listViewSysMessage.mEndRootView);
		listViewSysMessage.isUserEndView=false;
		listViewSysMessage.mEndRootView=null;
		listViewSysMessage.setCanLoadMore(true);
		listViewSysMessage.setAutoLoadMore(true);
		 MessageReadStatus=WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_READ;
		//清除未读信息数据
		mAdapter.mList.clear();
		mAdapter.notifyDataSetChanged();
		listViewSysMessage.pull2RefreshManually();
    }
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.layout_message_load_history:
			loadHistoryMessage(v);
			break;
		case R.id.layout_widget_back:
			Util.finishActivity(SystemMessageActivity.this);
			break;

		}
	}
	
	
	class AdapterSystemMessage extends BaseAdapter {
		
		ArrayList<EntitySystemMessage> mList;
		private LayoutInflater mInflater;
		
		public AdapterSystemMessage(ArrayList<EntitySystemMessage> list)
		{
			mList=list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		public Object getItem(int position) {
			return mList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With no data there are no rows to build, so null is returned at once.
			if (getCount()==0) return null;
			try{
				// The inflater is created lazily on the first row and reused for every later row.
				if (mInflater==null){
					mInflater=LayoutInflater.from(Constant.mContext);
				}
				ViewHolder holder;
				// A recycled row already carries its ViewHolder as a tag, so findViewById runs
				// only when a new row is inflated.
				if(convertView==null){
					convertView=mInflater.inflate(R.layout.item_sysmessage,null);
					holder=new ViewHolder();
					holder.txt_sysmessage_item_content=(TextView)convertView.findViewById(R.id.txt_sysmessage_item_content);
					holder.txt_sysmessage_item_sender=(TextView)convertView.findViewById(R.id.txt_sysmessage_item_sender);
					holder.txt_sysmessage_item_addtime=(TextView)convertView.findViewById(R.id.txt_sysmessage_item_addtime);
					convertView.setTag(holder);
				}else{
					holder=(ViewHolder)convertView.getTag();
				}
		
				// The content is parsed as HTML and prefixed with two full-width spaces to indent
				// its first line.
				holder.txt_sysmessage_item_content.setText(Html.fromHtml("　　"+mList.get(position).getContent()));
				holder.txt_sysmessage_item_addtime.setText(mList.get(position).getCreateDate());
				holder.txt_sysmessage_item_sender.setText(mList.get(position).getCreator());
				
			}catch(Exception ex){
				ex.printStackTrace();
				// On any binding failure the row view becomes null instead of a partly filled row.
				convertView=null;
			}
			return convertView;
		}

	}
	private static class ViewHolder{
		private TextView txt_sysmessage_item_content,txt_sysmessage_item_sender,txt_sysmessage_item_addtime;
		
	}
	
	class AsyncLoadSysMessage extends AsyncTask<Void, Void, String>{
		/**
		 * The listeners set both flags before execute; unread and not-refresh are only the
		 * defaults.
		 */
		int isRead=WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD;
		boolean isRefresh = false;
		/**
		 * Holds the shared list's size from before the fetch, so a load-more can tell whether it
		 * added anything.
		 */
		int preLoadDataCount=0;
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				//自由下拉的时候，让ListView返回到第一位，否则会出问题
				if(isRefresh) listViewSysMessage.setSelection(0);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			listViewSysMessage.setVisibility(View.VISIBLE);
			layout_no_result.setVisibility(View.GONE);
		}

		protected String doInBackground(Void... params) {
				preLoadDataCount=GlobalData.listSysMessage.size();
				String result=ManagerMain.GetSysMessageList(Constant.mContext,isRead,isRefresh);
				//如果加载的是未读信息
				if(isRead==WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD && result.equals("success")){
					//加载成功后，把未读改为已读
					ManagerMain.SetMsgAllRead(Constant.mContext);
				}
				return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// The matching refresh or load-more indicator is stopped first, whatever the
				// result turns out to be.
				if(isRefresh){
					listViewSysMessage.onRefreshComplete();
				}else{
					listViewSysMessage.onLoadMoreComplete();
				}
				
				// An empty shared list after an unread load switches to history even when the
				// fetch itself failed.
				if((isRead==WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD)
						&& (GlobalData.listSysMessage.size()==0)){
					//判断未读消息是否为0
					//如果未读消息为0切换到历史消息
					loadHistoryMessage(layout_message_load_history);
				}else{
					if (result.equals("success")){
						// The adapter gets a copy, so later changes to the shared list do not
						// alter the shown rows until the next successful load.
						mAdapter.mList=(ArrayList<EntitySystemMessage>)GlobalData.listSysMessage.clone();
						mAdapter.notifyDataSetChanged();
						
						//加载完毕后，判断是否还有数据可以加载，没有就把加载更多设置为false,
						//并设置listView末尾,
						if (isRead!=WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD) {
							if(isRefresh){
								// On a refresh, a first page shorter than the page-size constant
								// means there is nothing further to load, so load-more is turned
								// off.
								if(mAdapter.getCount() < WebserviceMethodFactory.PAGESIZE_FAVOURITE){
									//如果拿到的数据少于一页，则设置不可加载更多
									listViewSysMessage.setCanLoadMore(false);
								}else{
									listViewSysMessage.setCanLoadMore(true);
								}
							}else{
								// For example, 20 rows before and 20 after a load-more means the
								// page added nothing, so load-more is turned off.
								if(preLoadDataCount == GlobalData.listSysMessage.size()){
									//如果两次的数量一样，则设置不可加载更多
									listViewSysMessage.setCanLoadMore(false);
								}else{
									listViewSysMessage.setCanLoadMore(true);
								}
							}
						}
						// Redraws the list's end view to match the load-more state just set.
						listViewSysMessage.changeEndViewByState();
						// An empty successful result swaps the list for the no-result layout.
						if(mAdapter.getCount() > 0){
							if(listViewSysMessage.getVisibility() == View.GONE){
								listViewSysMessage.setVisibility(View.VISIBLE);
							}
							layout_no_result.setVisibility(View.GONE);
						} else{
							listViewSysMessage.setVisibility(View.GONE);
							layout_no_result.setVisibility(View.VISIBLE);
						}
					}else{
						Util.createToast(Constant.mContext,R.string.msg_load_failed,3000).show();
						//加载更多失败时保留已显示的消息，并退回页号
						if(isRefresh){
							listViewSysMessage.setVisibility(View.GONE);
							layout_no_result.setVisibility(View.VISIBLE);
						}else{
							WebserviceMethodFactory.PAGEINDEX_SYSMESSAGE--;
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

}
