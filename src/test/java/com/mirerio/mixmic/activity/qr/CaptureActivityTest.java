/*
 * Drives the QR scanning screen under Robolectric against the stub server from ServerTestBase, and
 * checks the hint text, the next started activity and the check-ins the server stores. Frames are
 * built from ZXing-encoded QR codes and reach the screen in one of two ways: through the shadow
 * camera's preview callback, or directly through decodeFrame. Before each test, setUp points
 * Constant.mContext at the test application, logs in and empties QRListActivity.datatContent, so
 * an earlier test's result cannot satisfy later assertions. startCamera must run after the
 * activity is set up, because it reads the camera that the surface callbacks open.
 */
package com.mirerio.mixmic.activity.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.QRListActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CaptureActivityTest extends ServerTestBase {

	/**
	 * Side length of every fake frame, in pixels. qr encodes at this size and startCamera sets it
	 * as the preview size, so a frame of SIZE*SIZE bytes matches the width and height decodeFrame
	 * is given: 240*240 = 57600 luminance bytes.
	 */
	private static final int SIZE = 240;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Set before login(), which runs next, so anything using Constant.mContext meanwhile sees
		// this application.
		Constant.mContext = app;
		login();
		// Emptied here, so the non-empty check at the end of the second test can only pass on data
		// written during that test.
		QRListActivity.datatContent = "";
	}

	@Test
	public void scannedPlanCodeChecksInAndShowsTheList() throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = startCamera(a);
		// One frame carrying plan-1 goes through the camera's preview callback, the same path a
		// device takes. The hint shows the querying text before the lookup finishes.
		shadowOf(camera).invokePreviewCallback(qr("plan-1"));
		assertEquals("正在查询...", hint(a));

		// Waits for the activity started after the lookup and builds it from that same intent, so
		// the list shows what the scan produced.
		QRListActivity list = Robolectric.buildActivity(QRListActivity.class, nextStarted(QRListActivity.class)).setup().get();
		assertTrue(a.isFinishing());
		JsonObject mine = null;
		// Searches the server's stored check-ins for the one that matches both the scanned plan
		// and the logged-in member. If several match, the last one wins.
		for (JsonElement e : server.data.get("system").getAsJsonArray("CheckIns")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("PlanID").getAsString().equals("plan-1") && c.get("MemberID").getAsString().equals("m-1001"))
				mine = c;
		}
		assertTrue("the server kept the check-in", mine != null);
		ListView rows = list.findViewById(R.id.list_qr);
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals(1, rows.getAdapter().getCount());
		// The row text joins name, department and the stored CheckInTime, separated by four
		// spaces. The time is read back from the server's record rather than fixed in the test.
		assertEquals("张三    培训部    " + mine.get("CheckInTime").getAsString(), rows.getAdapter().getItem(0));
	}

	@Test
	public void framesWithoutACodeAndFailedQueriesKeepScanning() throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		String waiting = hint(a);
		// A uniform frame with every byte set to 128 holds no code. decodeFrame must return null
		// and leave both the hint and the started-activity queue unchanged.
		byte[] blank = new byte[SIZE * SIZE];
		java.util.Arrays.fill(blank, (byte) 128);
		assertNull(a.decodeFrame(blank, SIZE, SIZE));
		assertEquals(waiting, hint(a));
		assertNull(shadowOf(app).getNextStartedActivity());

		// decodeFrame returns the decoded text at once, but the query for an unknown plan fails
		// asynchronously, so the failure toast is waited for rather than asserted.
		assertEquals("plan-none", a.decodeFrame(qr("plan-none"), SIZE, SIZE));
		waitFor("the failure toast", () -> "签到信息获取失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("点击此处重新扫描", hint(a));
		assertNull(shadowOf(app).getNextStartedActivity());
		// A failed query must leave no check-in on the server.
		assertEquals("no check-in for a plan that does not exist", 0, server.data.get("system").getAsJsonArray("CheckIns").size());
		// no more reading until the hint is tapped
		assertNull(a.decodeFrame(qr("plan-2"), SIZE, SIZE));

		// Tapping the hint re-arms scanning. Only after the tap does the same plan-2 frame decode
		// and lead to the list.
		a.findViewById(R.id.txt_capture_hint).performClick();
		assertEquals("plan-2", a.decodeFrame(qr("plan-2"), SIZE, SIZE));
		nextStarted(QRListActivity.class);
		// datatContent was emptied in setUp, so a non-empty value here comes from the plan-2
		// query.
		assertFalse(QRListActivity.datatContent.isEmpty());
	}

	/** The surface comes up as on a device: the screen opens the camera, which then delivers frames of its preview size. */
	private static Camera startCamera(CaptureActivity a) {
		SurfaceView surface = a.findViewById(R.id.surface_capture);
		SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Calls surfaceCreated on every registered callback, as a real surface would when it
		// appears. The activity opens its camera in response.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(holder);
		// Reads the activity's private field named camera by reflection, so renaming that field
		// breaks this lookup.
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Parameters p = camera.getParameters();
		// Forces the preview size to SIZE, so frames sent through invokePreviewCallback are read
		// at the same width and height that qr encodes.
		p.setPreviewSize(SIZE, SIZE);
		camera.setParameters(p);
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** A camera frame's luminance plane showing a QR code of the text. */
	private static byte[] qr(String text) throws Exception {
		// BitMatrix.get takes the column (x) first, then the row (y), which is why the loop below
		// passes col before row.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		byte[] y = new byte[SIZE * SIZE];
		for (int row = 0; row < SIZE; row++)
			for (int col = 0; col < SIZE; col++)
				y[row * SIZE + col] = (byte) (m.get(col, row) ? 0 : 255);
		return y;
	}

	private static String hint(CaptureActivity a) {
		return ((TextView) a.findViewById(R.id.txt_capture_hint)).getText().toString();
	}

	private Intent nextStarted(Class<?> cls) {
		// A one-element array lets the lambda store the intent it pulls, because a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		// Pulling an intent also removes it from the queue, so a later call sees only activities
		// started afterwards.
		waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		// getName gives the fully qualified class name, which is the form the component's class
		// name holds.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
