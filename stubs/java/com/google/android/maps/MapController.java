// Stand-in for Google's com.google.android.maps (not served): sets centre and zoom.
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) { this.view = view; }

	/**
	 * Jumps at once here; Google Maps animates.
	 */
	public void animateTo(GeoPoint point) { setCenter(point); }

	public void setCenter(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	public int setZoom(int zoom) {
		view.zoom = Math.max(1, Math.min(21, zoom));
		view.invalidate();
		return view.zoom;
	}
}
