/*
 * Robolectric tests for the menu screen and the bar that every screen shares. They check that the
 * launcher opens MenuActivity with the root menu and that a tapped entry starts the screen of its
 * apptype with its link. They also check that an unknown menu shows the notice. Every screen's bar
 * buttons must open the root menu and the search and finish the activity.
 */
package de.solvetra.verkehrsrecht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Before
	public void service() throws Exception {
		Screens.startService();
	}

	@Test
	public void launcherShowsTheRootMenuFromTheService() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Screens.app().getPackageName());
		// Asks the package manager which activity answers the launcher intent, so the manifest
		// entry is checked as well.
		ResolveInfo info = Screens.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		assertEquals(MenuActivity.class.getName(), info.activityInfo.name);

		// The launcher intent carries no link, so the activity falls back to the root menu.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.menu_listview);
		// The root menu of the served answer has four entries, and 4 is awaited before anything is
		// tapped.
		Screens.waitFor(() -> list.getCount() == 4);
		assertEquals("Bußgeldkatalog", list.getItemAtPosition(0).toString());
		assertEquals("Anwaltssuche", list.getItemAtPosition(3).toString());
		assertEquals(View.GONE, menu.findViewById(R.id.menu_notice).getVisibility());
	}

	@Test
	public void tappingAnEntryOpensTheScreenOfItsType() throws Exception {
		MenuActivity menu = Screens.start(MenuActivity.class, "link", "pocketlaw-menu");
		ListView list = (ListView) menu.findViewById(R.id.menu_listview);
		Screens.waitFor(() -> list.getCount() == 4);

		Intent page = Screens.tap(menu, R.id.menu_listview, 0);
		assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("verkehrsrecht--bussgeld", page.getStringExtra("link"));
		// The entry at position 2 has type 2, so it opens another MenuActivity with the submenu's
		// link.
		Intent subMenu = Screens.tap(menu, R.id.menu_listview, 2);
		assertEquals(MenuActivity.class.getName(), subMenu.getComponent().getClassName());
		assertEquals("unfall-menu", subMenu.getStringExtra("link"));
		Intent search = Screens.tap(menu, R.id.menu_listview, 3);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(Screens.SEARCH_URL, search.getStringExtra("link"));

		// a type that no screen has starts nothing
		menu.goTo(3, "x");
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void showsTheNoticeWhenNothingLoads() throws Exception {
		// No data exists for this link, so the list stays empty and the notice shows.
		MenuActivity menu = Screens.start(MenuActivity.class, "link", "no-such-menu");
		Screens.waitFor(() -> menu.findViewById(R.id.menu_notice).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) menu.findViewById(R.id.menu_listview)).getCount());
	}

	@Test
	public void theBarOnEveryScreenOpensTheMenuAndTheSearchAndGoesBack() {
		Class<?>[] screens = { MenuActivity.class, ContentViewActivity.class, SearchActivity.class, ContactActivity.class,
				GoogleMapsActivity.class, WebViewActivity.class };
		for (Class<?> screen : screens) {
			// Each screen is started without extras, so only the bar is checked, not the content.
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			activity.findViewById(R.id.pocketlaw).performClick();
			Intent menu = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen.getName(), MenuActivity.class.getName(), menu.getComponent().getClassName());
			// The first message argument names the screen that failed.
			assertEquals("pocketlaw-menu", menu.getStringExtra("link"));
			// on the lawyer search itself, "search" sorts the list (SearchActivityTest)
			if (screen != SearchActivity.class) {
				activity.findViewById(R.id.search).performClick();
				Intent search = shadowOf(activity).getNextStartedActivity();
				assertEquals(screen.getName(), SearchActivity.class.getName(), search.getComponent().getClassName());
				assertEquals(Screens.SEARCH_URL, search.getStringExtra("link"));
			}
			activity.findViewById(R.id.btn_back).performClick();
			// btn_back only calls finish, so the activity must be finishing right after the click.
			assertTrue(screen.getName(), activity.isFinishing());
		}
	}
}
