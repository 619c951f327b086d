/*
 * Runs the launcher screen as a smoke check. It asserts nothing and fails only on an exception, so
 * its result is the printed text.
 */
package de.solvetra.verkehrsrecht;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ContentService;

/**
 * The app's start, not run with the tests (mvn test -Dtest=StartExample): starts the service
 * stand-in, resolves the launcher through the manifest as a device would, starts it under
 * Robolectric, waits for its download and prints the texts of the visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		ContentService.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Uses the first launcher activity in the manifest; get(0) throws when none is declared.
		ActivityInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
		// Sets an explicit component, so the activity gets the same intent a launcher would send.
		launcher.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
		// Waits twenty seconds at most. Unlike Screens.waitFor, running out does not fail the run;
		// it prints whatever shows at that point.
		long deadline = System.currentTimeMillis() + 20000;
		while (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + info.name + " shows:");
		print(activity.getWindow().getDecorView());
	}

	private void print(View view) {
		// A view that is not visible, whether INVISIBLE or GONE, hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels print too; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
