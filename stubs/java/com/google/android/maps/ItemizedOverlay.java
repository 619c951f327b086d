// Stand-in for Google's com.google.android.maps (not served): draws markers and titles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) { marker = defaultMarker; }

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getItem(int i) { return items.get(i); }

	private static double[] px(GeoPoint p, double world) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return new double[] { (p.getLongitudeE6() / 1E6 + 180) / 360 * world,
				(0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world };
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws no shadow in this stub, whereas Google Maps draws the markers' shadows on this
		// pass.
		if (shadow) {
			return;
		}
		double world = 256 * Math.pow(2, mapView.getZoomLevel());
		double[] c = px(mapView.getMapCenter(), world);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF222222);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				mapView.getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		for (Item item : items) {
			double[] p = px(item.getPoint(), world);
			float x = (float) (p[0] - c[0] + mapView.getWidth() / 2.0);
			float y = (float) (p[1] - c[1] + mapView.getHeight() / 2.0);
			canvas.save();
			canvas.translate(x, y);
			if (marker != null) {
				marker.draw(canvas);
			}
			// Only this stub draws titles under the markers; Google Maps draws just the markers.
			if (item.getTitle() != null) {
				canvas.drawText(item.getTitle(), 0, paint.getTextSize() * 1.2f, paint);
			}
			canvas.restore();
		}
	}
}
