/*
 * Gives the app one shared handle on its local SQLite database, which holds courses, chapters,
 * resources, documents, ads and unlock records. Callers wrap their work in openRead or openWrite
 * and a matching close. A counter keeps the single SQLiteDatabase open until every open has been
 * matched by a close. The query and update methods use db directly, so they need an open first.
 * Chapter rows collect unsent study seconds in RunTime. GetUnuploadCourseIDSet finds the courses
 * that have some, UploadSectionRunTimeForCourse turns them into JSON, and
 * clearSectionCurRunTimeForCourse zeroes them.
 */
package com.mirerio.mixmic.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirerio.mixmic.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 本地数据库访问（单例）。openRead/openWrite 与 close 成对调用，最后一次 close 时关闭数据库。
 * course_chapter_new.RunTime 为尚未上传的学习时长（秒），上传成功后清零。
 */
public class CommonDAO {

	private static final String DB_NAME = "mixmic.db";
	private static final int DB_VERSION = 1;

	/**
	 * Every statement uses IF NOT EXISTS, so running them again from InitDefaultSqlTables,
	 * onCreate or onUpgrade does nothing to tables that already exist. For the same reason, column
	 * changes are never applied to an existing table.
	 */
	private static final String[] CREATE_TABLES = {
			"CREATE TABLE IF NOT EXISTS course (CourseID TEXT, CourseName TEXT, CoursePicture TEXT, CatalogName TEXT,"
					+ " Description TEXT, AddTime TEXT, CommentAvgScore TEXT, IsLastest TEXT, IsRecommend TEXT,"
					+ " Progress TEXT, StudyCount TEXT, SupportMobile TEXT, TotalPlayLength TEXT, CanDownload TEXT,"
					+ " ZipFile TEXT, HasFavourite TEXT, CanPlay TEXT, CourseSize TEXT, Score TEXT, SerialNumber TEXT,"
					+ " LastStudySectionID TEXT, CourseType TEXT, StudyNumber TEXT)",
			"CREATE TABLE IF NOT EXISTS course_chapter_new (CourseID TEXT, SectionID TEXT, ScoTitle TEXT, ScoHref TEXT,"
					+ " Zipfile TEXT, ScoNumber TEXT, Progress TEXT, Score TEXT, CanTest TEXT, SectionType TEXT,"
					+ " SecLength TEXT, Location TEXT, md5FileName TEXT, RunStatus TEXT, IsPass TEXT,"
					+ " RunTime INTEGER DEFAULT 0, IsComplete INTEGER DEFAULT 0, Updatedate TEXT)",
			"CREATE TABLE IF NOT EXISTS course_resource (CourseID TEXT, ResourceID TEXT, ResourceName TEXT,"
					+ " ResourceSize TEXT, Extension TEXT, FileUrl TEXT, CanDownload TEXT)",
			"CREATE TABLE IF NOT EXISTS course_document (FileID TEXT, Subject TEXT, Description TEXT, FileType TEXT,"
					+ " FileUrl TEXT, FileSize TEXT, PreviewImage TEXT, AddTime TEXT, DownloadTimes TEXT)",
			"CREATE TABLE IF NOT EXISTS mix_ad (ADID TEXT, AddTime TEXT, Content TEXT, OrderNum TEXT, Picture TEXT,"
					+ " Source TEXT, Title TEXT, Type TEXT)",
			"CREATE TABLE IF NOT EXISTS document_unlockcode_record (MemberID TEXT, TypeID TEXT)" };

	private static CommonDAO instance = null;

	private final Context context;
	private final DBHelper helper;
	private SQLiteDatabase db = null;
	/**
	 * Number of opens not yet matched by close. The database is closed only when this drops to
	 * zero.
	 */
	private int openCount = 0;

	private CommonDAO(Context context) {
		this.context = context;
		this.helper = new DBHelper(context);
	}

	/**
	 * The instance keeps only the application context. A new instance is built only when that
	 * context differs from the stored one.
	 */
	public static synchronized CommonDAO getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new CommonDAO(app);
		return instance;
	}

	// 创建系统默认表
	public static void InitDefaultSqlTables(Context context) {
		// The close in the finally block balances openWrite even if a CREATE statement throws.
		CommonDAO dao = getInstance(context);
		dao.openWrite();
		try {
			createTables(dao.db);
		} finally {
			dao.close();
		}
	}

	private static void createTables(SQLiteDatabase db) {
		for (String sql : CREATE_TABLES)
			db.execSQL(sql);
	}

	public synchronized void openRead() {
		// An existing open handle is reused as is, even a writable one.
		if (db == null || !db.isOpen())
			db = helper.getReadableDatabase();
		openCount++;
	}

	public synchronized void openWrite() {
		// A read-only handle is replaced by a writable one, so openWrite after openRead still
		// permits writes.
		if (db == null || !db.isOpen() || db.isReadOnly())
			db = helper.getWritableDatabase();
		openCount++;
	}

	public synchronized void close() {
		// The guard stops extra close calls from pushing the count below zero. For example,
		// openRead, then openWrite, then close leaves the count at 1 and the database open. A
		// second close brings the count to 0 and closes it.
		if (openCount > 0)
			openCount--;
		if (openCount == 0 && db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * The returned cursor must be closed by the caller before the matching close() shuts the
	 * database.
	 */
	public Cursor get(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor getAll(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Same query as get, with identical arguments.
		return get(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String[] keys, String[] values) {
		// keys and values are parallel arrays, and each key takes values[i]. Returns the new row
		// id, or -1 when SQLiteDatabase.insert fails.
		return db.insert(table, null, toValues(keys, values));
	}

	public boolean update(String table, String[] keys, String[] values, String whereClause, String[] whereArgs) {
		// Returns true only when at least one row matched and changed.
		return db.update(table, toValues(keys, values), whereClause, whereArgs) > 0;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void execSql(String sql) {
		db.execSQL(sql);
	}

	private static ContentValues toValues(String[] keys, String[] values) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < keys.length; i++)
			cv.put(keys[i], values[i]);
		return cv;
	}

	// 保存播放位置（秒），并累加本次学习时长（秒）
	public void updateSectionLocationAndRunTime(String sectionID, int location, int runTime) {
		// RunTime is summed inside SQL, so no read is needed first. For example, a stored 30 plus
		// a runTime of 15 gives 45. An unknown sectionID updates no rows.
		db.execSQL("UPDATE course_chapter_new SET Location=?, RunTime=RunTime+?,"
				+ " Updatedate=datetime(CURRENT_TIMESTAMP,'localtime') WHERE SectionID=?",
				new Object[] { String.valueOf(location), runTime, sectionID });
	}

	// 标记章节是否已完整播放：1 完成，0 未完成
	public void updateSectionComplete(String sectionID, int isComplete) {
		db.execSQL("UPDATE course_chapter_new SET IsComplete=? WHERE SectionID=?", new Object[] { isComplete, sectionID });
	}

	public void updateComplete(String sectionID, int isComplete) {
		// Delegates to updateSectionComplete with the same arguments.
		updateSectionComplete(sectionID, isComplete);
	}

	// 章节完成比例：服务器进度 + 未上传时长(含extraSecond)/章节时长，完整播放过的为1
	public double getChapterPercent(String sectionID, int extraSecond) {
		// Progress is read as a percent. For example, Progress 40, SecLength 600, RunTime 60 and
		// extraSecond 30 give 0.4 + 90/600 = 0.55. Nothing caps the result at 1. A missing row
		// gives 0, and a SecLength of 0 leaves only the server progress.
		Cursor cs = db.rawQuery("SELECT Progress, SecLength, RunTime, IsComplete FROM course_chapter_new WHERE SectionID=?",
				new String[] { sectionID });
		try {
			if (!cs.moveToFirst())
				return 0;
			if (cs.getInt(3) == 1)
				return 1;
			double percent = cs.getInt(0) / 100.0;
			int secLength = cs.getInt(1);
			if (secLength > 0)
				percent += (double) (cs.getInt(2) + extraSecond) / secLength;
			return percent;
		} finally {
			cs.close();
		}
	}

	// 输出课程各章节未上传的学习时长，返回指定章节的时长
	public int ListSectionRunTime(String courseID, String sectionID) {
		// Returns 0 when no row matches. If several rows carry the sectionID, the last one read
		// wins.
		int result = 0;
		Cursor cs = db.rawQuery("SELECT SectionID, RunTime, Location FROM course_chapter_new WHERE CourseID=?",
				new String[] { courseID });
		try {
			while (cs.moveToNext()) {
				Util.LogD("章节时长:" + cs.getString(0) + ",RunTime=" + cs.getInt(1) + ",Location=" + cs.getString(2));
				if (cs.getString(0).equals(sectionID))
					result = cs.getInt(1);
			}
		} finally {
			cs.close();
		}
		return result;
	}

	// 课程未上传的学习记录，作为SectionStudyRecord提交
	public JSONArray UploadSectionRunTimeForCourse(String courseID) {
		JSONArray arr = new JSONArray();
		// Only rows with unsent seconds are sent. A null RunStatus becomes "", and IsComplete
		// becomes a boolean.
		Cursor cs = db.rawQuery("SELECT SectionID, RunTime, Location, RunStatus, IsComplete FROM course_chapter_new"
				+ " WHERE CourseID=? AND RunTime>0", new String[] { courseID });
		try {
			while (cs.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("SectionID", cs.getString(0));
				item.put("RunTime", cs.getInt(1));
				item.put("Location", cs.getInt(2));
				item.put("RunStatus", cs.isNull(3) ? "" : cs.getString(3));
				item.put("IsComplete", cs.getInt(4) == 1);
				arr.put(item);
			}
		} catch (JSONException e) {
			Util.LogD(e.getMessage());
		} finally {
			cs.close();
		}
		return arr;
	}

	// 上传成功后清除课程的未上传时长
	public void clearSectionCurRunTimeForCourse(String courseID) {
		// Rows are matched by CourseID alone, so every chapter of the course is reset to zero.
		db.execSQL("UPDATE course_chapter_new SET RunTime=0 WHERE CourseID=?", new Object[] { courseID });
	}

	// 有未上传学习时长的课程ID
	public ArrayList<String> GetUnuploadCourseIDSet() {
		ArrayList<String> list = new ArrayList<String>();
		// DISTINCT gives one entry per course, however many of its chapters have unsent time.
		Cursor cs = db.rawQuery("SELECT DISTINCT CourseID FROM course_chapter_new WHERE RunTime>0", null);
		try {
			while (cs.moveToNext())
				list.add(cs.getString(0));
		} finally {
			cs.close();
		}
		return list;
	}

	/**
	 * At version 1, onCreate and onUpgrade both only create the tables that are missing.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			createTables(db);
		}
	}
}
