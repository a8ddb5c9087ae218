/*
 * A settings screen that stores the message-reminder switch, changes the user's avatar, shows a
 * logout confirmation panel and opens the password and about screens. To change the avatar,
 * ChangeHeaderPic creates two temp files and offers album or camera. onActivityResult then passes
 * the picked or captured image to clipPhoto, and the cropper writes to imageCutPaths. On CUT_OK,
 * setPicToView shows the cropped file and starts AsyncModifyHeader, which uploads it as Base64,
 * logs in again on success and reloads the avatar from GlobalData.UserHeadImgUrl.
 */
package com.mirerio.mixmic.activity.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.ImageUtil;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.widget.CircleImageView;
import com.mirerio.mixmic.widget.WiperSwitch;
import com.mirerio.qixuntong2018.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MyInfoActivitySetting2016 extends BaseActivity implements View.OnClickListener {
	private LinearLayout layout_loading;
	private TextView tv_my_cancel_login;
	private LinearLayout layout_widget_back;
	private TextView txt_widget_btn_back;
	private ImageView btn_widget_search;
	private RelativeLayout layout_my_icon;
	private RelativeLayout layout_my_update_password;
	private RelativeLayout layout_my_about;
	private LinearLayout layout_cancel;
	private Button btn_cancel_exit;
	private Button btn_cancel_submit;
	private TextView tv_check_version;
	private CheckBox cb_clear;
	private CircleImageView iv_my_icon;
	/**
	 * Shared by RefreshHeader and the upload task; loadDrawable returns a bitmap right away when
	 * it has one, otherwise null, and may deliver the image later through the callback.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private WiperSwitch switchInfoRemind;

	/**
	 * Request codes that onActivityResult uses to tell album, camera and crop results apart.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 0;
	public static final int REQUEST_CODE_CAMERA_IMAGE = 1;
	public static final int CUT_OK = 2;
	String strImageCut;
	/**
	 * The camera writes its photo here, and onActivityResult reads it back as the crop source.
	 */
	String imagePaths = Constant.ROOT_IMG_SRC + "/temp/tmp.jpg";
	Uri cameraUri;
	/**
	 * The cropper writes its 400x400 result here; setPicToView decodes and uploads this file.
	 */
	String imageCutPaths = Constant.ROOT_IMG_SRC + "/temp/tmpCut.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_my_2016_setting);
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		// Set before any other step because the preference reads, the toasts and the later login
		// call all use Constant.mContext.
		Constant.mContext = this;
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		tv_my_cancel_login = (TextView) findViewById(R.id.tv_my_cancel_login);
		layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText("设置");
		btn_widget_search = (ImageView) findViewById(R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);
		cb_clear = (CheckBox) findViewById(R.id.cb_clear);
		btn_cancel_exit = (Button) findViewById(R.id.btn_cancel_exit);
		btn_cancel_submit = (Button) findViewById(R.id.btn_cancel_submit);
		iv_my_icon = (CircleImageView) findViewById(R.id.iv_my_icon);
		layout_my_icon = (RelativeLayout) findViewById(R.id.layout_my_icon);
		layout_my_update_password = (RelativeLayout) findViewById(R.id.layout_my_update_password);
		layout_my_about = (RelativeLayout) findViewById(R.id.layout_my_about);
		layout_cancel = (LinearLayout) findViewById(R.id.layout_cancel);
		switchInfoRemind = (WiperSwitch) findViewById(R.id.switch_my_info_remind);
		/** 初始化消息提醒 */
		String check = PrefUtil.getPref(Constant.mContext, "msg_remind", "true");
		// Only the exact string "true" checks the switch; an unset preference defaults to "true",
		// so reminders start on.
		switchInfoRemind.setChecked(check.equals("true"));
		switchInfoRemind.invalidate();
		switchInfoRemind.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				Util.LogD(checkState + "");
				switchInfoRemind.setChecked(checkState);
				switchInfoRemind.invalidate();
				// The in-memory flag and the stored preference are updated together, and the
				// string form matches what init reads back.
				GlobalData.Msg_Remind = checkState;
				PrefUtil.setPref(Constant.mContext, "msg_remind", checkState ? "true" : "false");
				Toast.makeText(
						Constant.mContext,
						checkState ? getString(R.string.user_msg_remind_on) : getString(R.string.user_msg_remind_off),
						3000).show();
			}
		});
		layout_my_icon.setOnClickListener(this);
		layout_my_update_password.setOnClickListener(this);
		tv_my_cancel_login.setOnClickListener(this);
		layout_widget_back.setOnClickListener(this);
		layout_my_about.setOnClickListener(this);
		btn_cancel_exit.setOnClickListener(this);
		btn_cancel_submit.setOnClickListener(this);
		RefreshHeader();
	}

	/** 刷新头像 **/
	private void RefreshHeader() {
		// Both paths set the icon: a cached bitmap returned now, or one delivered later through
		// the callback, which ignores a null bitmap.
		Bitmap cachedImage = asyncImageLoader.loadDrawable(GlobalData.UserHeadImgUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (iv_my_icon != null && bitmap != null) {
					iv_my_icon.setImageBitmap(bitmap);
				}
			}
		});
		if (cachedImage != null) {
			iv_my_icon.setImageBitmap(cachedImage);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onEventEnd under the same id and label in onPause, so the time between
		// resume and pause is recorded.
		StatService.onEventStart(this, "stay_my", "我页面停留时长");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onEventEnd(this, "stay_my", "我页面停留时长");
	}

	@Override
	public void onClick(View v) {
		// Without a connection the hosting parent activity is recreated; the switch below still
		// handles the click.
		if (!Util.hasInternet(Constant.mContext))
			getParent().recreate();
		/** 点击控件 **/
		switch (v.getId()) {
		case R.id.layout_my_update_password:
			Util.startActivity(this, UpdatePasswordActivity.class, false);
			break;
		case R.id.btn_cancel_exit:
			layout_cancel.setVisibility(View.GONE);
			break;
		case R.id.btn_cancel_submit:
			// Confirmed logout hides the panel, clears data according to the checkbox, broadcasts
			// "finish" to any registered receivers and then opens the login screen.
			layout_cancel.setVisibility(View.GONE);
			cancelClearCache(cb_clear.isChecked(), this);
			getApplicationContext().sendBroadcast(new Intent("finish"));
			Util.startActivity(this, LoginActivity.class, true);
			System.gc();
			break;
		case R.id.layout_my_icon:
			ChangeHeaderPic();
			break;
		case R.id.layout_my_about:
			Util.startActivity(this, AboutActivity.class, false);
			break;
		case R.id.tv_my_cancel_login:
			ConfirmClearCache();
			break;
		case R.id.layout_widget_back:
			finish();
			break;
		default:
			break;
		}
	}

	/** 账号注销 **/
	private void ConfirmClearCache() {
		// Only shows the confirmation panel; btn_cancel_submit carries out the logout and
		// btn_cancel_exit hides the panel again.
		layout_cancel.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are cancelled or not OK are ignored for all three request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
				if (data != null) {
					clipPhoto(data.getData());
				}
				break;
			case REQUEST_CODE_CAMERA_IMAGE:
				// Because EXTRA_OUTPUT pointed the camera at imagePaths, the result intent is not
				// read here and the file is cropped from its path.
				clipPhoto(Uri.fromFile(new File(imagePaths)));
				break;
			case CUT_OK:
				// The cropped image is read from imageCutPaths, since clipPhoto asked for no
				// returned data.
				setPicToView(data);
				break;
			default:
				break;
			}
		}
	}

	private void ChangeHeaderPic() {
		// Creates the parent directory and an empty file for both the camera and crop targets so
		// that file Uris can point at existing files. Failures are only printed.
		File vFile = new File(imagePaths);
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		}
		if (!vFile.exists()) {
			try {
				vFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		vFile = new File(imageCutPaths);
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		}
		if (!vFile.exists()) {
			try {
				vFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alertDialog.setTitle(R.string.common_dialog_select_pic);

		alertDialog.setNegativeButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Item 0 of R.array.options opens the album, and any other index opens the camera.
				if (which == 0) {
					openPicAlbum();
				} else {
					openCamera();
				}

				dialog.cancel();
			}
		});
		dialogSelectPic = alertDialog.create();
		// Touching outside does not close the dialog; only the cancel button or picking an item
		// does.
		dialogSelectPic.setCanceledOnTouchOutside(false);
		dialogSelectPic.show();
	}

	AlertDialog dialogSelectPic;

	protected void openPicAlbum() {
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The same file that onActivityResult later passes to clipPhoto for
		// REQUEST_CODE_CAMERA_IMAGE.
		cameraUri = Uri.fromFile(new File(imagePaths));
		System.err.println("111" + cameraUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE);

	}

	public void clipPhoto(Uri uri) {
		// Asks the system cropper for a square (aspect 1:1) JPEG scaled to 400x400 and written to
		// imageCutPaths, with return-data false so no bitmap comes back in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop = True是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX , aspectY :裁剪框的宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX , outputY : 裁剪后生成图片的宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imageCutPaths)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", false);
		startActivityForResult(intent, CUT_OK);
	}

	// 显示裁剪后的图片并上传
	private void setPicToView(Intent picdata) {
		// The picdata intent is not used; the image comes only from the crop output file.
		Bitmap bitmap = BitmapFactory.decodeFile(imageCutPaths);
		// 设置图片为圆形图片
		iv_my_icon.setImageBitmap(bitmap);

		/** 上传修改 **/
		strImageCut = Base64.encodeToString(ImageUtil.GetByteFromFile(imageCutPaths), Base64.DEFAULT);
		// The whole file travels as one Base64 string under the "Header" key; onPostExecute clears
		// strImageCut afterwards.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Header", strImageCut);
		AsyncModifyHeader modifyHeader = new AsyncModifyHeader();
		modifyHeader.mapParam = map;
		modifyHeader.execute();
	}

	/**
	 * Set mapParam before execute(). A loading overlay covers the screen while the upload and
	 * re-login run in the background, and onPostExecute hides it again whatever the result.
	 */
	class AsyncModifyHeader extends AsyncTask<Void, Void, String> {
		HashMap<String, String> mapParam;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String strResult = ManagerLogin.ModifyHeader(MyInfoActivitySetting2016.this, mapParam);
			// On a successful upload the login call's result is returned as is, so a later
			// "success" means both steps succeeded; an upload that does not return "success"
			// becomes "fail".
			if (strResult.equals("success")) {
				strResult = ManagerLogin.login(Constant.mContext);
			} else {
				strResult = "fail";
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			layout_loading.setVisibility(View.GONE);
			strImageCut = null;
			System.gc();

			if (result.equals("success")) {
				// Tells listeners for "refresh_header" to reload the avatar, then reloads this
				// screen's icon the same way RefreshHeader does.
				MyInfoActivitySetting2016.this.getApplication().sendBroadcast(new Intent("refresh_header"));
				Util.createToast(MyInfoActivitySetting2016.this, R.string.msg_control_success, Toast.LENGTH_LONG)
						.show();
				Bitmap cachedImage = asyncImageLoader.loadDrawable(GlobalData.UserHeadImgUrl,
						new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						if (iv_my_icon != null && bitmap != null) {
							iv_my_icon.setImageBitmap(bitmap);
						}
					}
				});
				if (cachedImage != null) {
					iv_my_icon.setImageBitmap(cachedImage);
				}
			} else {
				Util.createToast(MyInfoActivitySetting2016.this, R.string.msg_control_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
