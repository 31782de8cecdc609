/*
 * Resolves the launcher activity through the package manager, builds it with Robolectric and
 * checks that it is LoginActivity with both password fields visible. Native graphics mode lets the
 * decor view be drawn into a bitmap, which is written as PNG to target/screen.png.
 */
package com.melratia.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the manifest's launcher activity as the launcher does and saves its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void launcherShowsLoginAskingForNewPasswordTwice() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// asSubclass throws if the resolved class is not an Activity.
		Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setClassName makes the intent explicit while it keeps the launcher's action and
		// category.
		Activity activity = Robolectric.buildActivity(start, launch.setClassName(info.activityInfo.packageName,
				info.activityInfo.name)).setup().get();

		assertEquals(LoginActivity.class, activity.getClass());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.al_password_1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.al_password_2).getVisibility());

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which has been laid out by setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// mkdirs creates the target directory when it is missing, so the file can be written.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
