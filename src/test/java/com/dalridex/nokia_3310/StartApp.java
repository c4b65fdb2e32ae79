/*
 * Builds MainActivity through Robolectric's full lifecycle from a launcher intent, with external
 * storage reported mounted. It then drains the main looper so that posted work, such as the ad
 * stubs' load callbacks, has run. Only after that does it read the toolbar and list views and draw
 * the decor view into a bitmap.
 */
package com.dalridex.nokia_3310;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The README's start command: the phone's part (storage mounted, a launch as the launcher does it),
 * then what the screen shows, printed and written as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before the activity is built, so the mounted state is already in place when setup()
		// runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs the Runnables posted to the main looper, such as AdView's and InterstitialAd's
		// onAdLoaded calls, before anything on screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		ListView list = activity.findViewById(R.id.ringtoneList);
		// getChildCount counts only the row views the ListView has laid out, so rows beyond the
		// visible area are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the width or height is zero, so this relies on setup() having
		// laid out the window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder is missing.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
