/*
 * Helpers the screen tests share to set up the scene and to wait on the app. A test starts the
 * content service, may seed the response cache with a backdated answer or cut the network, and
 * then starts a screen. Downloads run on background threads, so waitFor and afterDownloads run the
 * main looper by hand until their results are posted.
 */
package de.solvetra.verkehrsrecht;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import service.ContentService;

/** What the tests share: the service stand-in, the cache, the main looper and the screens' intents. */
class Screens {

	/**
	 * Its link parameter makes ContentService send anwaltsuche.json, the same file that
	 * answer("anwaltsuche") reads, so cached and downloaded answers match.
	 */
	static final String SEARCH_URL = "http://www.service.example/flexi-profiles/rest/search.json?appid=verkehrsrecht&link=anwaltsuche";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void startService() throws IOException {
		ContentService.start();
	}

	/** The service's answer for a link, as its data file holds it. */
	static String answer(String link) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/service/data", link + ".json")), StandardCharsets.UTF_8);
	}

	/** Puts an answer into the cache, stamped the given minutes ago. */
	static void cache(String url, String json, int minutesAgo) {
		DatabaseManager db = new DatabaseManager(app());
		db.update(url, json, 0);
		// The age is computed in long arithmetic, and the time is formatted in the JVM's local
		// time zone. For example, 11 minutes ago gives 660000 ms before now.
		String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		// Backdates the stored entry so it looks as old as the test needs.
		db.getWritableDatabase().execSQL("UPDATE response SET modified = ? WHERE url = ?", new Object[] { modified, url });
		db.close();
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds; the screens download on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is tested once more after the loop, so one that came true at the deadline
		// still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the main looper until the downloads started so far have ended and shown their results. */
	static void afterDownloads() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order. So countDown runs only after every
		// AsyncTask queued there before it, as execute() queues them, has finished its background
		// work.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		// Runs the onPostExecute messages that those tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> screen, String extra, String value) {
		Intent intent = new Intent(app(), screen);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps a row of a list and returns the intent that the tap started, or null. */
	static Intent tap(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(null, position, position);
		// Null when the tap started nothing; each started intent is returned only once.
		return shadowOf(activity).getNextStartedActivity();
	}
}
