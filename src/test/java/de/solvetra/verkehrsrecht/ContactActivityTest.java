/*
 * Robolectric tests for the lawyer contact screen and the screens it links to. Each test first
 * calls Screens.startService, then reaches a contact page either through a tapped search row or a
 * direct link. It waits for the asynchronous loads before checking the list rows, the profile
 * image, the intents each row starts, the map and the web view. Further cases cover the notice for
 * an unknown lawyer, a failed reload that keeps cached data, and ImageDownloader keeping the
 * placeholder when a download fails.
 */
package de.solvetra.verkehrsrecht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	private ContactActivity contact;

	@Before
	public void service() throws Exception {
		Screens.startService();
	}

	// the contact page of the first lawyer, tapped in the lawyer search
	private void open() throws Exception {
		// The search answer is cached with age 0, so it is fresh and no delayed reload is
		// triggered. Elsewhere 11 stands for older and 9 for younger than the ten-minute limit.
		Screens.cache(Screens.SEARCH_URL, Screens.answer("anwaltsuche"), 0);
		SearchActivity search = Screens.start(SearchActivity.class, "link", Screens.SEARCH_URL);
		// The search list has to be filled before row 0 can be tapped.
		Screens.waitFor(() -> ((ListView) search.findViewById(R.id.search_listview)).getCount() == 4);
		Intent tapped = Screens.tap(search, R.id.search_listview, 0);
		// The activity is built from the intent the tap produced, so it receives the same extras
		// the search passed.
		contact = Robolectric.buildActivity(ContactActivity.class, tapped).setup().get();
		// Five entries are expected: address, phone, fax, web and mail.
		Screens.waitFor(() -> contact.items.size() == 5);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheLawyerTappedInTheSearch() throws Exception {
		open();
		ListView list = (ListView) contact.findViewById(R.id.contact_listview);
		// Position 0 is the header with name, title and profile image, not a ContactViewItem row.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Dr. Anna Müller", text(header, R.id.contact_name));
		assertEquals("Fachanwältin für Verkehrsrecht", text(header, R.id.contact_title));
		ImageView profile = (ImageView) header.findViewById(R.id.contact_profile);
		// Waits until the downloaded image has replaced the placeholder. The two are told apart by
		// the colour of one pixel.
		Screens.waitFor(() -> ((BitmapDrawable) profile.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF2E8B57);

		String[] rows = { "Adresse", "Marienplatz 1, 80331 München", "Telefon", "089 1234567", "Fax", "089 1234568",
				"Web", "www.service.example/info.html", "E-Mail", "mueller@recht.test" };
		for (int i = 0; i < 5; i++) {
			// Rows come after the header, so item i sits at list position i + 1.
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(rows[2 * i], text(row, R.id.contact_row_type));
			assertEquals(rows[2 * i + 1], text(row, R.id.contact_row_content));
		}
		// The no-lawyer notice stays hidden once data has loaded.
		assertEquals(View.INVISIBLE, contact.findViewById(R.id.LinearLayout_no_lawer).getVisibility());
	}

	@Test
	public void showsTheNoticeWhenNothingLoads() throws Exception {
		contact = Screens.start(ContactActivity.class, "link", ContentViewActivity.buildUrl("no-such-lawyer"));
		Screens.waitFor(() -> contact.findViewById(R.id.LinearLayout_no_lawer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFailedReloadKeepsTheCachedContact() throws Exception {
		String url = ContentViewActivity.buildUrl("anwalt-mueller");
		// Age 11 is past the ten-minute limit. Being offline, the delayed reload gets nothing.
		Screens.cache(url, Screens.answer("anwalt-mueller"), 11);
		Screens.offline();
		contact = Screens.start(ContactActivity.class, "link", url);
		Screens.waitFor(() -> contact.items.size() == 5);
		// Advancing the main looper by 3 s runs the delayed reload. afterDownloads then waits for
		// its background work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Screens.afterDownloads();
		assertEquals(5, contact.items.size());
		assertEquals(View.INVISIBLE, contact.findViewById(R.id.LinearLayout_no_lawer).getVisibility());
	}

	@Test
	public void theRowsOpenTheMapDialSendAndTheWebView() throws Exception {
		open();
		Intent map = Screens.tap(contact, R.id.contact_listview, 1);
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(48.1374, map.getDoubleExtra("lat", 0), 0);
		assertEquals(11.5755, map.getDoubleExtra("lng", 0), 0);
		assertEquals("Dr. Anna Müller", map.getStringExtra("name"));
		Intent dial = Screens.tap(contact, R.id.contact_listview, 2);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:089 1234567", dial.getDataString());
		// The fax row starts no activity, so tap returns null.
		assertNull(Screens.tap(contact, R.id.contact_listview, 3));
		Intent web = Screens.tap(contact, R.id.contact_listview, 4);
		assertEquals("http://www.service.example/info.html", web.getStringExtra("url"));
		Intent mail = Screens.tap(contact, R.id.contact_listview, 5);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "mueller@recht.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// the header row is no entry of its own: it acts as the address
		assertEquals(GoogleMapsActivity.class.getName(), Screens.tap(contact, R.id.contact_listview, 0).getComponent().getClassName());
	}

	@Test
	public void theMapShowsTheLawyersPositionWithAMarker() throws Exception {
		open();
		Intent tapped = Screens.tap(contact, R.id.contact_listview, 1);
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, tapped).setup().get();
		MapView map = (MapView) maps.findViewById(R.id.map_view);
		// GeoPoint takes microdegrees: 48.1374 × 1e6 = 48137400 and 11.5755 × 1e6 = 11575500.
		assertEquals(new GeoPoint(48137400, 11575500), map.getMapCenter());
		assertEquals(16, map.getZoomLevel());
		// The first overlay is a CustomItemizedOverlay, and its first item is the lawyer's marker.
		OverlayItem marker = ((CustomItemizedOverlay) map.getOverlays().get(0)).getItem(0);
		assertEquals(map.getMapCenter(), marker.getPoint());
		assertEquals("Dr. Anna Müller", marker.getTitle());
	}

	@Test
	public void theWebViewShowsThePageOfItsUrl() throws Exception {
		open();
		Intent tapped = Screens.tap(contact, R.id.contact_listview, 4);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tapped).setup().get();
		assertEquals("http://www.service.example/info.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aFailedImageDownloadLeavesTheDefault() throws Exception {
		ImageDownloader downloader = new ImageDownloader();
		// A freshly created bitmap serves as the placeholder, so the check below can compare it by
		// identity.
		Bitmap placeholder = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ImageView failed = new ImageView(Screens.app());
		ImageView loaded = new ImageView(Screens.app());
		downloader.download("http://www.service.example/images/none.png", failed, placeholder);
		downloader.download("http://www.service.example/images/anwalt.png", loaded, placeholder);
		// the downloads run one after the other
		Screens.waitFor(() -> ((BitmapDrawable) loaded.getDrawable()).getBitmap() != placeholder);
		// The failed URL never replaced the placeholder, even though its download ran first.
		assertEquals(placeholder, ((BitmapDrawable) failed.getDrawable()).getBitmap());
	}
}
