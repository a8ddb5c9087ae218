/*
 * Lists the files in the download queue DownloadTools.listDownload, each with a title and a state.
 * The queue is copied under its lock on each onResume, so the rows show the queue as it was when
 * the screen last came to the front. Changes made while the screen stays visible do not appear.
 */
package com.mirerio.mixmic.activity.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.service.DownloadTools;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

import java.util.ArrayList;

/**
 * 下载管理：显示下载队列DownloadTools.listDownload中的文件及其状态。
 */
public class DownloadInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView txt_widget_btn_back;
	private ListView list_download;
	private LinearLayout layout_no_result;
	/**
	 * Created with the activity so onCreate can attach it before any data exists.
	 */
	private AdapterDownload mAdapter = new AdapterDownload();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_info);
		Constant.mContext = this;
		LinearLayout layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		list_download = (ListView) findViewById(R.id.list_download);
		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
		layout_widget_back.setOnClickListener(this);
		list_download.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Copying while holding the queue's monitor gives a consistent snapshot if other threads
		// guard their changes with the same lock. The adapter then works on its own list.
		synchronized (DownloadTools.listDownload) {
			mAdapter.mList = new ArrayList<DownloadTools.EntityDownloadInfo>(DownloadTools.listDownload);
		}
		mAdapter.notifyDataSetChanged();
		// The empty-state view shows when the snapshot has no entries.
		layout_no_result.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_widget_back)
			Util.finishActivity(this);
	}

	class AdapterDownload extends BaseAdapter {
		/**
		 * Starts empty, so getCount is 0 before the first onResume.
		 */
		ArrayList<DownloadTools.EntityDownloadInfo> mList = new ArrayList<DownloadTools.EntityDownloadInfo>();
		private LayoutInflater mInflater;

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
			if (mInflater == null)
				mInflater = LayoutInflater.from(DownloadInfoActivity.this);
			ViewHolder holder;
			// findViewById runs only once per inflated row; reused rows take their views from the
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_download_info, null);
				holder = new ViewHolder();
				holder.txt_download_item_title = (TextView) convertView.findViewById(R.id.txt_download_item_title);
				holder.txt_download_item_status = (TextView) convertView.findViewById(R.id.txt_download_item_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DownloadTools.EntityDownloadInfo info = mList.get(position);
			holder.txt_download_item_title.setText(info.getTitle());
			// Only DOWNLOADING shows as downloading; every other status is shown as waiting.
			holder.txt_download_item_status.setText(
					info.getStatus() == DownloadTools.Enum_Download_Status.DOWNLOADING ? "正在下载" : "等待下载");
			return convertView;
		}
	}

	private static class ViewHolder {
		private TextView txt_download_item_title, txt_download_item_status;
	}
}
