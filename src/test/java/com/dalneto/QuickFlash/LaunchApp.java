/*
 * Starts the app the way a launcher does. It looks up the activity that answers ACTION_MAIN with
 * CATEGORY_LAUNCHER in the app's own package, then builds it under Robolectric with native
 * graphics and sets it up. After a short real-time wait and a run of the main looper, the decor
 * view is drawn into a bitmap and saved as a PNG under target/. The class does not extend
 * AppTestBase, so none of that class's resets run here.
 */
package com.dalneto.QuickFlash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as a launcher does, under Robolectric, and writes a PNG of
 * its window under target/. Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Activity mApp = null;
		Intent mIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match; if the package had no launcher activity, this would throw
		// instead of launching anything.
		ActivityInfo mInfo = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(mIntent, 0).get(0).activityInfo;
		// Done by hand because AppTestBase's @Before does not run for this class, and the screen
		// expects a battery level to be present when it starts.
		AppTestBase.sendBattery(RuntimeEnvironment.getApplication(), 77);
		mIntent.setClassName(mInfo.packageName, mInfo.name);
		mApp = Robolectric.buildActivity(Class.forName(mInfo.name).asSubclass(Activity.class), mIntent)
				.setup().get();
		// The sleep gives the app's own threads time to post their work, and idle then runs that
		// work so it is shown in the picture.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		View mDecor = mApp.getWindow().getDecorView();
		// The size comes from the layout pass that setup() made. ARGB_8888 keeps full colour and
		// alpha for the PNG.
		Bitmap mBitmap = Bitmap.createBitmap(mDecor.getWidth(), mDecor.getHeight(), Bitmap.Config.ARGB_8888);
		mDecor.draw(new Canvas(mBitmap));
		File mFile = new File("target/quickflash.png");
		try (FileOutputStream mOut = new FileOutputStream(mFile)) {
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mOut);
		}
		System.out.println("Screenshot: " + mFile.getAbsolutePath());
	}
}
