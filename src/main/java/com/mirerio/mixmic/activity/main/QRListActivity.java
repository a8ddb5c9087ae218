/*
 * Shows the check-in records held in QRListActivity.datatContent. When the text parses as a JSON
 * array of objects, each object becomes one row in the ListView. Otherwise the raw text is shown
 * in a TextView, and an empty array shows a no-records message instead.
 */
package com.mirerio.mixmic.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 扫码签到列表：显示ManagerMain.GetQrListInfo取得的data内容。
 */
public class QRListActivity extends BaseActivity implements View.OnClickListener {

	/** 签到列表数据（接口返回的data文本），由ManagerMain.GetQrListInfo写入 */
	public static String datatContent = "";

	private TextView txt_widget_btn_back;
	private ListView list_qr;
	private TextView txt_qr_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_list);
		Constant.mContext = this;
		LinearLayout layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		list_qr = (ListView) findViewById(R.id.list_qr);
		txt_qr_content = (TextView) findViewById(R.id.txt_qr_content);
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
		layout_widget_back.setOnClickListener(this);

		// Null from parseRows means the text was not a usable array, while an empty list means a
		// valid but empty one; the two lead to different messages.
		ArrayList<String> rows = parseRows(datatContent);
		if (rows != null && rows.size() > 0) {
			list_qr.setAdapter(new AdapterQr(rows));
			list_qr.setVisibility(View.VISIBLE);
			txt_qr_content.setVisibility(View.GONE);
		} else {
			// A null datatContent is shown as empty text.
			txt_qr_content.setText(rows != null ? "暂无签到记录" : (datatContent == null ? "" : datatContent));
			list_qr.setVisibility(View.GONE);
			txt_qr_content.setVisibility(View.VISIBLE);
		}
	}

	// JSON对象数组时每项一行（各字段值），否则返回null
	private ArrayList<String> parseRows(String content) {
		try {
			// Any parse failure, including text that is not an array or an element that is not an
			// object, throws and returns null.
			JSONArray arr = new JSONArray(content);
			ArrayList<String> rows = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				StringBuilder sb = new StringBuilder();
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					// Field values are joined by four spaces in the order keys() yields them, and
					// key names are dropped. For example {"name":"A","time":"9:00"} becomes the
					// row "A    9:00" when name comes first.
					if (sb.length() > 0)
						sb.append("    ");
					sb.append(item.optString(keys.next()));
				}
				rows.add(sb.toString());
			}
			return rows;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_widget_back)
			Util.finishActivity(this);
	}

	/**
	 * Plain row adapter over the parsed strings, one TextView per row. Rows are reused through the
	 * ViewHolder kept in each view's tag.
	 */
	class AdapterQr extends BaseAdapter {
		ArrayList<String> mList;
		private LayoutInflater mInflater;

		public AdapterQr(ArrayList<String> list) {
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
			if (mInflater == null)
				mInflater = LayoutInflater.from(QRListActivity.this);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_qr_list, null);
				holder = new ViewHolder();
				holder.txt_qr_item = (TextView) convertView.findViewById(R.id.txt_qr_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txt_qr_item.setText(mList.get(position));
			return convertView;
		}
	}

	private static class ViewHolder {
		private TextView txt_qr_item;
	}
}
