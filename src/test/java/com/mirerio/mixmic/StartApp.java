/*
 * Runs the app from its launcher intent against the LearningServer and follows the chain of
 * activities it starts. Each opened activity is set up, then the main looper is idled in 200 ms
 * steps for up to 8 s until the app records a new start, which is opened in turn. The first
 * activity that starts nothing within that window is treated as the screen a user sees. Its
 * visible texts are printed depth-first, and its decor view is drawn into a PNG, which depends on
 * native graphics mode.
 */
package com.mirerio.mixmic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server, opens the launcher activity with the
 * settings pointing at it, follows the app to the first screen a user sees, prints that screen's
 * visible texts and writes it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		while (intent != null) {
			// Only explicit intents can be followed, because the activity class is loaded from the
			// component's class name.
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("opened " + screen.getClass().getSimpleName());
			// Cleared so the inner loop waits for a fresh start; if none arrives within 8 s, the
			// outer loop ends and this activity is the result.
			intent = null;
			long end = System.currentTimeMillis() + 8000;
			while (intent == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
				// getNextStartedActivity removes the recorded start it returns, so each start is
				// followed only once.
				intent = shadowOf(app).getNextStartedActivity();
				Thread.sleep(50);
			}
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, so it matches what was measured during
		// setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// isShown also checks ancestors, so a hidden view skips its whole subtree.
		if (!v.isShown())
			return;
		// TextViews with empty text, including empty buttons, are not printed.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
