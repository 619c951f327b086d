// Stand-in for Google's com.google.android.maps (not served): marker item.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	/**
	 * The snippet is dropped here; Google Maps keeps it.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() { return point; }

	public String getTitle() { return title; }
}
