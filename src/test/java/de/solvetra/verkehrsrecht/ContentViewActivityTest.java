/*
 * Robolectric tests for the content page and the shared response cache. page starts
 * ContentViewActivity with a link and waits until its text view becomes visible. The tests then
 * check the rendered header and HTML text, the notice, the mail, dial and web links, and
 * ContactTypeCheck's classification. Cache tests seed the database with Screens.cache, an age in
 * minutes, and drive the main looper clock to check the delayed reload of answers older than ten
 * minutes. The last test checks DatabaseManager directly.
 */
package de.solvetra.verkehrsrecht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentViewActivityTest {

	@Before
	public void service() throws Exception {
		Screens.startService();
	}

	private TextView page(String link) throws Exception {
		ContentViewActivity activity = Screens.start(ContentViewActivity.class, "link", link);
		TextView text = (TextView) activity.findViewById(R.id.textview);
		// The text view becomes visible only after the asynchronous load has set its text.
		Screens.waitFor(() -> text.getVisibility() == View.VISIBLE);
		return text;
	}

	@Test
	public void showsTheHeaderAndTheHtmlTextOfThePage() throws Exception {
		String text = page("verkehrsrecht--bussgeld").getText().toString();
		assertTrue(text, text.startsWith("Bußgeldkatalog"));
		assertTrue(text, text.contains("zahlt 115 Euro"));
		// The HTML is rendered to text, so no tag markup is left.
		assertFalse(text, text.contains("<p>"));
	}

	@Test
	public void showsTheNoticeWhenNothingLoads() throws Exception {
		String text = page("no-such-page").getText().toString();
		assertTrue(text, text.startsWith("Hinweis"));
		assertTrue(text, text.contains(Screens.app().getString(R.string.internet_connection_broken_pocketlaw)));
	}

	@Test
	public void linksSendMailDialAndOpenTheWebView() throws Exception {
		TextView text = page("verkehrsrecht--bussgeld");
		ContentViewActivity activity = (ContentViewActivity) text.getContext();
		ContentViewActivity.MyUrlSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ContentViewActivity.MyUrlSpan.class);
		// The spans keep their order in the text: mail, phone, then web.
		assertEquals(3, links.length);

		links[0].onClick(text);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@verkehrsrecht.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		links[1].onClick(text);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:089 1234567", dial.getDataString());
		links[2].onClick(text);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.service.example/info.html", web.getStringExtra("url"));
	}

	@Test
	public void contactTypeCheckTellsMailPhoneAndWebApart() {
		// ContactTypeCheck is an inner class, so it needs an outer instance. The activity is only
		// constructed here and never started.
		ContentViewActivity.ContactTypeCheck check = new ContentViewActivity().new ContactTypeCheck();
		assertEquals(ContactType.MAIL, check.evaluate("mailto:info@verkehrsrecht.test"));
		// The domain has no dot, so the text is not taken as mail and falls back to WEB.
		assertEquals(ContactType.WEB, check.evaluate("mailto:info@verkehrsrecht"));
		assertEquals(ContactType.PHONE, check.evaluate("(089) 12-34"));
		assertEquals(ContactType.PHONE, check.evaluate("110"));
		// Three digits make a phone number, two do not.
		assertEquals(ContactType.WEB, check.evaluate("12"));
		assertEquals(ContactType.WEB, check.evaluate("www.service.example/info.html"));
		assertEquals(ContactType.WEB, check.evaluate("http://www.service.example/2013/info.html"));
	}

	@Test
	public void showsTheCachedAnswerWithoutNetwork() throws Exception {
		String url = ContentViewActivity.buildUrl("verkehrsrecht--punkte");
		// Age 0 with no network: the page must come from the database alone.
		Screens.cache(url, "{\"appheader\":\"Aus dem Speicher\",\"apptext\":\"<p>gespeichert</p>\"}", 0);
		Screens.offline();
		assertTrue(page("verkehrsrecht--punkte").getText().toString().startsWith("Aus dem Speicher"));
	}

	@Test
	public void downloadsAnAnswerOlderThanTenMinutesAgainThreeSecondsLater() throws Exception {
		String old = "{\"appheader\":\"Veraltet\",\"apptext\":\"<p>alt</p>\"}";
		Screens.cache(ContentViewActivity.buildUrl("verkehrsrecht--punkte"), old, 11);
		Screens.cache(ContentViewActivity.buildUrl("verkehrsrecht--unfall"), old, 9);
		// Ages 11, 9 and 11 put the first and third rows past the ten-minute limit and the second
		// inside it.
		Screens.cache(ContentViewActivity.buildUrl("verkehrsrecht--fehlt"), old, 11);
		TextView stale = page("verkehrsrecht--punkte");
		TextView fresh = page("verkehrsrecht--unfall");
		TextView failed = page("verkehrsrecht--fehlt");
		assertTrue(stale.getText().toString().startsWith("Veraltet"));

		// At 2900 ms the delayed reload has not fired yet. The next 100 ms reach the 3000 ms
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(stale.getText().toString().startsWith("Veraltet"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screens.waitFor(() -> stale.getText().toString().startsWith("Punkte in Flensburg"));
		// Waits for all background tasks, so the other two pages have finished any reload as well.
		Screens.afterDownloads();
		assertTrue(fresh.getText().toString().startsWith("Veraltet"));
		// a reload that gets nothing keeps the cached answer
		assertTrue(failed.getText().toString().startsWith("Veraltet"));
	}

	@Test
	public void theCacheUpdatesTheRowOfAnUrlAndClearsOldRows() {
		// Row w is seeded 11 minutes old, so it lies before the ten-minute cut-off used below.
		Screens.cache("w", "{\"c\":1}", 11);
		DatabaseManager db = new DatabaseManager(Screens.app());
		db.update("u", "{\"a\":1}", 0);
		db.update("u", "{\"a\":2}", 1);
		db.update("v", "{\"b\":1}", 0);
		Cursor cursor = db.cursorSelect("u");
		// A second update for the same URL replaces the row instead of adding one, taking the new
		// content and scope.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("{\"a\":2}", cursor.getString(2));
		assertEquals(1, cursor.getInt(3));
		cursor.close();
		// The cut-off is now minus ten minutes: w, 11 minutes old, is removed, while u, just
		// written, stays.
		db.clear(System.currentTimeMillis() - 10 * 60000L);
		assertEquals(0, db.cursorSelect("w").getCount());
		assertEquals(1, db.cursorSelect("u").getCount());
		db.close();
	}
}
