/*
 * Lists the courses in the local course table whose files are already on the device. Tapping one
 * stores its ID in GlobalData.curCourseID and opens OfflineCourseInfoActivity. Each onResume
 * starts AsyncLoadOfflineCourse, which reads the table on a pool thread, filters it through
 * isDownloaded, and replaces the adapter's list. A video course counts when any of its type-1
 * sections has its file in the video folder. Any other course counts when its package exists as a
 * zip file or as an unpacked folder.
 */
package com.mirerio.mixmic.activity.offline;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 离线课程：本地缓存的课程中已下载到本机的（视频课程有已下载的章节文件，其他课程有课程包），点击进入离线课程详情。
 */
public class OfflineCourseActivity extends BaseActivity {

	private TextView txt_widget_btn_back;
	private ListView list_offline_course;
	private LinearLayout layout_no_result;
	private AdapterOfflineCourse mAdapter = new AdapterOfflineCourse();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_course);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		list_offline_course = (ListView) findViewById(R.id.list_offline_course);
		layout_no_result = (LinearLayout) findViewById(R.id.layout_no_result);
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
		list_offline_course.setAdapter(mAdapter);
		list_offline_course.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This list has no header, so position indexes mList directly.
				GlobalData.curCourseID = mAdapter.mList.get(position).getCourseID();
				Util.startActivity(OfflineCourseActivity.this, OfflineCourseInfoActivity.class, false);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up downloads or deletions made while another screen was
		// in front.
		new AsyncLoadOfflineCourse().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 读取本地课程表，只保留文件已在本机的课程
	private ArrayList<EntityCourseNew> loadDownloadedCourses() {
		ArrayList<EntityCourseNew> list = new ArrayList<EntityCourseNew>();
		CommonDAO dao = CommonDAO.getInstance(this);
		// The database is opened before the query and closed in finally, after the loop.
		// isDownloaded runs its own queries on the same dao while the outer cursor is still open.
		dao.openRead();
		Cursor cs = null;
		try {
			cs = dao.get("course", new String[] { "CourseID", "CourseName", "CatalogName", "Progress", "CourseType",
					"ZipFile" }, null, null, "", "", "");
			while (cs.moveToNext()) {
				EntityCourseNew course = new EntityCourseNew();
				course.CourseID = getString(cs, 0);
				course.CourseName = getString(cs, 1);
				course.CatalogName = getString(cs, 2);
				// Progress and CourseType are parsed with 0 as the fallback value.
				course.Progress = ConvertUtil.GetInt32(getString(cs, 3), 0);
				course.CourseType = ConvertUtil.GetInt32(getString(cs, 4), 0);
				course.ZipFile = getString(cs, 5);
				if (isDownloaded(dao, course))
					list.add(course);
			}
		} catch (Exception e) {
			// Any error ends the scan, but courses already matched are still returned, so a
			// partial list can appear rather than an error.
			Util.LogD("离线课程:" + e.getMessage());
		} finally {
			if (cs != null)
				cs.close();
			dao.close();
		}
		return list;
	}

	// 视频课程（类型2）：至少一个小节文件已下载；其他课程：课程包或其解压目录存在
	private boolean isDownloaded(CommonDAO dao, EntityCourseNew course) {
		if (course.CourseType == 2) {
			// Only sections of SectionType 1 with a non-empty md5FileName are checked, each as a
			// file directly under the video folder.
			Cursor cs = dao.get("course_chapter_new", new String[] { "md5FileName" }, " CourseID=? AND SectionType=? ",
					new String[] { course.CourseID, "1" }, "", "", "");
			try {
				while (cs.moveToNext()) {
					String fileName = getString(cs, 0);
					if (!fileName.equals("") && new File(ConfigUtil.GetVideoNamePrefix() + fileName).isFile())
						return true;
				}
			} finally {
				// The inner cursor is closed even when the loop returns true early.
				cs.close();
			}
			return false;
		}
		if (course.ZipFile.trim().equals(""))
			return false;
		// The package path is the video folder plus the MD5 of the file name taken from ZipFile.
		// Either that path with .zip as a file, or that path as a directory, counts as downloaded.
		String path = ConfigUtil.GetVideoNamePrefix() + Util.MD5(FileUtil.getFileNameFromUrl(course.ZipFile));
		return new File(path + ".zip").isFile() || new File(path).isDirectory();
	}

	private static String getString(Cursor cs, int index) {
		// Maps SQL NULL to an empty string so callers can use equals and trim without null checks.
		return cs.isNull(index) ? "" : cs.getString(index);
	}

	class AsyncLoadOfflineCourse extends AsyncTask<Void, Void, ArrayList<EntityCourseNew>> {

		@Override
		protected ArrayList<EntityCourseNew> doInBackground(Void... params) {
			return loadDownloadedCourses();
		}

		@Override
		protected void onPostExecute(ArrayList<EntityCourseNew> result) {
			mAdapter.mList = result;
			mAdapter.notifyDataSetChanged();
			// loadDownloadedCourses never returns null, so result.size() can be read here without
			// a check.
			layout_no_result.setVisibility(result.size() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	class AdapterOfflineCourse extends BaseAdapter {
		ArrayList<EntityCourseNew> mList = new ArrayList<EntityCourseNew>();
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
				mInflater = LayoutInflater.from(OfflineCourseActivity.this);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_offline_course, null);
				holder = new ViewHolder();
				holder.txt_offline_course_item_title = (TextView) convertView.findViewById(R.id.txt_offline_course_item_title);
				holder.txt_offline_course_item_catalog = (TextView) convertView.findViewById(R.id.txt_offline_course_item_catalog);
				holder.txt_offline_course_item_schedule = (TextView) convertView.findViewById(R.id.txt_offline_course_item_schedule);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EntityCourseNew course = mList.get(position);
			holder.txt_offline_course_item_title.setText(course.getCourseName());
			holder.txt_offline_course_item_catalog.setText(course.getCatalogName());
			holder.txt_offline_course_item_schedule.setText(course.getProgress() + "%已学习");
			return convertView;
		}
	}

	private static class ViewHolder {
		private TextView txt_offline_course_item_title, txt_offline_course_item_catalog, txt_offline_course_item_schedule;
	}
}
