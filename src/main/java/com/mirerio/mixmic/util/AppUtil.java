/*
 * Static helpers for the current member and the UI. One loads the member's document unlock records
 * from the local database into GlobalData. One turns a comma-separated list of weekday codes into
 * a localized sentence, and an instance method makes the status bar transparent.
 */
package com.mirerio.mixmic.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityDocumentTypeUnlockCode;
import com.mirerio.qixuntong2018.R;

public class AppUtil {

	public static int[] arrTypeIcon = new int[] {R.drawable.icon_compulsory, R.drawable.icon_elective, R.drawable.icon_optional};
	public static int[] arrImg = new int[] {R.drawable.img_course, R.drawable.img_offline, R.drawable.img_exam, R.drawable.img_lessons};
	public static int[] arrImgDisabled = new int[] {R.drawable.img_course_disabled, R.drawable.img_offline_disabled, R.drawable.img_exam_disabled, R.drawable.img_lessons_disabled};

	/**
	 * Reads rows of document_unlockcode_record for GlobalData.MemberId, so that field must be set
	 * first. The list is cleared before it is filled, so repeated calls replace it rather than
	 * append to it. The DAO is closed in finally even if the query throws.
	 */
	public static void initDocumentTypesUnlockList(Context context) {
		// 初始化文档解锁类型列表
		CommonDAO dao = CommonDAO.getInstance(context);
		dao.openRead();
		try {
			Cursor cs = dao.getAll("document_unlockcode_record", null, " MemberID=? ", new String[] { GlobalData.MemberId }, null, null, null);
			EntityDocumentTypeUnlockCode unlockCode;

			GlobalData.listDocumentTypeUnlock.clear();

			while (cs.moveToNext()) {
				unlockCode = new EntityDocumentTypeUnlockCode();
				unlockCode.setMemberID(cs.getString(cs.getColumnIndex("MemberID")));
				unlockCode.setTypeID(cs.getString(cs.getColumnIndex("TypeID")));
				GlobalData.listDocumentTypeUnlock.add(unlockCode);
			}
			cs.close();
		} finally {
			dao.close();
		}
	}

	public static String[] arrWeek = null;

	public static String GetWeek(String strWeek, Context context) {

		String result = "";

		// Blank input returns an empty string, not the format text.
		if (strWeek.trim().equals(""))
			return result;

		if (arrWeek == null)
			arrWeek = context.getResources().getStringArray(R.array.arr_week);

		// One slot per arr_week entry. Each entry is split on its comma into a code and a label,
		// and the input codes are trimmed and lower-cased before they are compared with the code.
		String[] arrTemp = { "", "", "", "", "", "", "" };
		String[] arr = strWeek.split(",", -1);

		if (arr.length >= 0) {

			result = context.getString(R.string.item_exam_doing_week);
			int j, k;
			String day;
			for (k = 0; k < arrWeek.length; k++) {

				day = arrWeek[k];

				for (j = 0; j < arr.length; j++) {

					if (day.split(",")[0].equals(arr[j].toLowerCase().trim())) {
						arrTemp[k] = day.split(",")[1] + "、";
						break;
					}
				}
			}

			// 去掉最后一项的分隔符
			for (int m = arrTemp.length - 1; m >= 0; m--) {
				if (!arrTemp[m].equals("")) {
					arrTemp[m] = arrTemp[m].replace("、", "");
					break;
				}
			}
		}

		if (!result.equals("")) {
			// The seven slots are passed in order as format arguments, with empty strings for the
			// days not selected.
			result = String.format(result, arrTemp);
		}

		return result;
	}

	// 设置状态栏透明
	public void SetActionBarTrans(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
		}
	}
}
