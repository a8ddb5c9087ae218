/*
 * Turns camera preview frames into a QR-code lookup. The camera is opened when the preview surface
 * is created, and each frame reaches onPreviewFrame. That method passes the frame's pixel data to
 * decodeFrame. On the first successful decode, decodeFrame sets the shared decoded flag, updates
 * the hint and passes the decoded text to AsyncLoadQrList. AsyncLoadQrList queries the server in
 * the background and opens QRListActivity when the reply is "success". While decoded is true every
 * frame is ignored, and only a tap on the hint after a failed lookup clears it. closeCamera
 * releases the camera when the surface is destroyed.
 */
package com.mirerio.mixmic.activity.qr;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.QRListActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.qixuntong2018.R;

/**
 * 扫一扫：从相机预览帧中识别二维码，二维码内容为培训计划ID，取得签到列表后打开QRListActivity。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {

	private SurfaceView surface_capture;
	private TextView txt_widget_btn_back;
	private TextView txt_capture_hint;
	private Camera camera;
	/**
	 * One reader is reused for every frame, which is why decodeFrame resets it in a finally block
	 * after each attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	// 识别到二维码后停止识别，直到查询失败后点击重新扫描
	private boolean decoded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		Constant.mContext = this;
		LinearLayout layout_widget_back = (LinearLayout) findViewById(R.id.layout_widget_back);
		txt_widget_btn_back = (TextView) findViewById(R.id.txt_widget_btn_back);
		txt_capture_hint = (TextView) findViewById(R.id.txt_capture_hint);
		surface_capture = (SurfaceView) findViewById(R.id.surface_capture);
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
		layout_widget_back.setOnClickListener(this);
		txt_capture_hint.setOnClickListener(this);
		surface_capture.getHolder().addCallback(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		case R.id.txt_capture_hint:
			// Clearing the flag lets the very next preview frame be decoded again, so this is the
			// only way to retry after a failed lookup.
			decoded = false;
			txt_capture_hint.setText("将二维码放入框内，即可自动扫描");
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() returns null when there is no back-facing camera and throws when the
		// camera cannot be opened, for example when it is in use. Both cases end in the toast
		// below.
		try {
			camera = Camera.open();
		} catch (Exception e) {
			camera = null;
		}
		if (camera == null) {
			Util.createToast(this, "无法打开相机", 2000).show();
			return;
		}
		try {
			// Rotates only the on-screen preview for portrait display. The byte arrays handed to
			// onPreviewFrame keep the sensor's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// Registering the callback is what delivers every frame to onPreviewFrame. Without it
			// nothing is ever decoded.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// The camera opened above is released here, so a failed preview setup does not keep
			// holding it.
			closeCamera();
			Util.createToast(this, "无法打开相机", 2000).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	/**
	 * Safe to call more than once: the null check and the reset at the end turn a second call from
	 * surfaceDestroyed or the error path into a no-op.
	 */
	private void closeCamera() {
		if (camera == null)
			return;
		// The callback is removed before stopping and releasing, so no frame arrives for a camera
		// that has been released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (decoded)
			return;
		// The frame bytes carry no dimensions, so the preview size is read from the camera
		// parameters on every frame.
		Camera.Size size = cam.getParameters().getPreviewSize();
		decodeFrame(data, size.width, size.height);
	}

	/** 识别一帧预览图像（YUV），识别成功时查询签到列表并返回二维码内容，否则返回null */
	public String decodeFrame(byte[] data, int width, int height) {
		// This repeats the check in onPreviewFrame because decodeFrame is public and can be called
		// directly.
		if (decoded)
			return null;
		// The crop rectangle is the whole frame, with no horizontal flip. Only the luminance
		// plane, the first width*height bytes, is used. For a 640x480 frame that is bytes 0 to
		// 307199.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		String text;
		try {
			// Most frames contain no readable code. For those, decode throws a ReaderException and
			// the method returns null without touching the flag.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
		// The flag is set before the query starts, so frames that arrive while the query runs
		// return at once.
		decoded = true;
		txt_capture_hint.setText("正在查询...");
		// The task runs on the thread-pool executor rather than AsyncTask's default serial
		// executor, so it does not queue behind other tasks. The decoded text is passed as
		// params[0].
		new AsyncLoadQrList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
		return text;
	}

	class AsyncLoadQrList extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return ManagerMain.GetQrListInfo(CaptureActivity.this, params[0], GlobalData.MemberId);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any reply other than "success" counts as failure. decoded then stays true until the
			// user taps the hint.
			if (result.equals("success")) {
				Util.startActivity(CaptureActivity.this, QRListActivity.class, true);
			} else {
				Util.createToast(CaptureActivity.this, "签到信息获取失败", 3000).show();
				txt_capture_hint.setText("点击此处重新扫描");
			}
		}
	}
}
