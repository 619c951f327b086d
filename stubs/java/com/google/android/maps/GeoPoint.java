// Stand-in for Google's com.google.android.maps (not served): point in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int lat, lng;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lng = longitudeE6;
	}

	public int getLatitudeE6() { return lat; }

	public int getLongitudeE6() { return lng; }

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).lat == lat && ((GeoPoint) o).lng == lng;
	}

	@Override
	public int hashCode() { return 31 * lat + lng; }
}
