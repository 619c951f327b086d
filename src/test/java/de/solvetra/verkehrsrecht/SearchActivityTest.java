/*
 * Tests SearchActivity under Robolectric against the local content service. Each test seeds the
 * response cache with an answer and its age, opens the screen on the search link, and waits for
 * the progress bar to go before reading the list. Location fixes and wheel drags are fed in as
 * simulated events. The main looper is run by hand after each one, so the screen's reactions are
 * in place before the asserts.
 */
package de.solvetra.verkehrsrecht;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SearchActivityTest {

	private SearchActivity search;
	private ListView list;

	@Before
	public void service() throws Exception {
		// ContentService.start returns quietly once the port is bound, so calling it before every
		// test starts only one server per JVM.
		Screens.startService();
	}

	// the first download waits up to 100 s for the cache, so the tests put the service's answer there first
	private void open(String json, int minutesAgo) throws Exception {
		Screens.cache(Screens.SEARCH_URL, json, minutesAgo);
		search = Screens.start(SearchActivity.class, "link", Screens.SEARCH_URL);
		list = (ListView) search.findViewById(R.id.search_listview);
		Screens.waitFor(() -> search.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
	}

	private List<String> zips() {
		List<String> zips = new ArrayList<String>();
		// Keeps the adapter's order, so the asserts check both which lawyers pass the filter and
		// how they are sorted.
		for (ContactListItem item : search.adapter.getList()) {
			zips.add(item.getContactPlz());
		}
		return zips;
	}

	private View row(int position) {
		// Builds a fresh row from the adapter with no view to recycle, so a row can be read
		// whatever the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private void locate(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheLawyersWithTheirImages() throws Exception {
		open(Screens.answer("anwaltsuche"), 0);
		assertEquals(4, list.getCount());
		View row = row(0);
		assertEquals("Dr. Anna Müller", ((TextView) row.findViewById(R.id.search_row_name)).getText().toString());
		assertEquals("Fachanwältin für Verkehrsrecht", ((TextView) row.findViewById(R.id.search_row_title)).getText().toString());
		assertEquals("GPS", ((TextView) row.findViewById(R.id.search_row_distance)).getText().toString());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.LinearLayout_no_lawer).getVisibility());

		// the service's image is a green square, the placeholder a grey one
		ImageView image = (ImageView) row.findViewById(R.id.search_row_image);
		// The image arrives after the row is built, so the test polls the drawable instead of
		// checking once.
		Screens.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF2E8B57);
	}

	@Test
	public void downloadsAnAnswerOlderThanTenMinutesAgainFromTheService() throws Exception {
		// The cache holds an empty answer aged 11 minutes. The count of 0 shows the stale cache is
		// listed first, so the 4 after the wait can only come from the service.
		open("{\"menus\":[]}", 11);
		assertEquals(0, list.getCount());
		// Runs messages the screen posted with a delay of up to 3 s; the test expects the reload
		// among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Screens.waitFor(() -> list.getCount() == 4);
	}

	@Test
	public void aFailedReloadKeepsTheCachedLawyers() throws Exception {
		Screens.offline();
		open(Screens.answer("anwaltsuche"), 11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Lets the failed download end and post its result, so the checks see the list after the
		// failure and not before it.
		Screens.afterDownloads();
		assertEquals(4, list.getCount());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.LinearLayout_no_lawer).getVisibility());
	}

	@Test
	public void showsTheNoticeWhenNoLawyerLoads() throws Exception {
		Screens.offline();
		open("{\"menus\":[{\"appcontacttitle\":\"ohne Namen\"}]}", 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.LinearLayout_no_lawer).getVisibility());
		assertEquals(search.getString(R.string.internet_connection_broken), ((Button) search.findViewById(R.id.btn_no_lawer)).getText().toString());
	}

	@Test
	public void aLocationUpdateSortsTheListByDistance() throws Exception {
		open(Screens.answer("anwaltsuche"), 0);
		// This fix lies 1,2 km from the lawyer at 80331, so that lawyer comes first and 20095
		// comes last.
		locate(48.1402, 11.5600);
		assertEquals("[80331, 86150, 90402, 20095]", zips().toString());
		assertEquals("1,2 km", ((TextView) row(0).findViewById(R.id.search_row_distance)).getText().toString());
	}

	@Test
	public void distanceIsTheGreatCircleInKilometres() {
		SearchActivity.MyLocationListener listener = new SearchActivity().new MyLocationListener(null);
		// One degree along a meridian is 6371 km × π / 180 ≈ 111.19 km, so the formula works with
		// an earth radius of 6371 km.
		assertEquals(111.19, listener.distance(1, 0, 0, 0), 0.01);
		assertEquals(612.09, listener.distance(53.5511, 9.9937, 48.1374, 11.5755), 0.01);
		assertEquals(0, listener.distance(48.1374, 11.5755, 48.1374, 11.5755), 0);
	}

	@Test
	public void theZipWheelsFilterTheList() throws Exception {
		open(Screens.answer("anwaltsuche"), 0);
		search.findViewById(R.id.btn_search).performClick();
		WheelView first = (WheelView) search.findViewById(R.id.zipcode_1);
		WheelView third = (WheelView) search.findViewById(R.id.zipcode_3);
		assertEquals(View.VISIBLE, search.findViewById(R.id.zipcode_5).getVisibility());
		// all wildcards: all, sorted by zip
		assertEquals("[20095, 80331, 86150, 90402]", zips().toString());

		// a drag filters once, when it ends: "8****"
		long now = SystemClock.uptimeMillis();
		first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1000, 0));
		// With a wheel four items high, 9.5 quarters of its height are 9.5 items. The stub counts
		// only whole items, so the wheel moves 9.
		first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 1000 - 9.5f * first.getHeight() / 4, 0));
		assertEquals(9, first.getCurrentItem());
		assertEquals(4, list.getCount());
		// Lifting the finger ends the scroll, and only then does the screen filter the list.
		first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 0, 0));
		assertEquals("[80331, 86150]", zips().toString());

		third.setCurrentItem(4);
		assertEquals("[80331]", zips().toString());
		first.setCurrentItem(2);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.LinearLayout_no_lawer).getVisibility());
		// Item 0 is the wildcard and item i is the digit i − 1. Items 2 and 4 give the 1 and 3 of
		// 1*3**, just as item 9 gave the 8 of 8****.
		assertEquals("Kein Anwalt mit der Postleitzahl 1*3** gefunden.", ((Button) search.findViewById(R.id.btn_no_lawer)).getText().toString());
	}

	@Test
	public void theSearchButtonHidesTheWheelsAndSortsByDistance() throws Exception {
		open(Screens.answer("anwaltsuche"), 0);
		locate(48.1402, 11.5600);
		search.findViewById(R.id.btn_search).performClick();
		((WheelView) search.findViewById(R.id.zipcode_1)).setCurrentItem(9);
		assertEquals("[80331, 86150]", zips().toString());
		// no re-sorting under the user while the wheels are open
		locate(53.5511, 9.9937);
		assertEquals("[80331, 86150]", zips().toString());

		search.findViewById(R.id.search).performClick();
		assertEquals(View.INVISIBLE, search.findViewById(R.id.zipcode_1).getVisibility());
		// Closing the wheels drops the filter and sorts by distance from the first fix. So the fix
		// that came while the wheels were open is not used.
		assertEquals("[80331, 86150, 90402, 20095]", zips().toString());
	}
}
