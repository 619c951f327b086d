// Stand-in for Google's com.google.android.maps (not served): base activity.
package com.google.android.maps;

public abstract class MapActivity extends android.app.Activity {
	protected abstract boolean isRouteDisplayed();
}
