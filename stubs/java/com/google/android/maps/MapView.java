// Stand-in for Google's com.google.android.maps (not served): plain map view, no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean zoomControls;

	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

	public MapView(Context context) { super(context); }

	/**
	 * Only kept as a flag here; Google Maps shows zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) { zoomControls = on; }

	public List<Overlay> getOverlays() { return overlays; }

	public MapController getController() { return controller; }

	public GeoPoint getMapCenter() { return center; }

	public int getZoomLevel() { return zoom; }

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8EFE0);
		for (Overlay o : overlays) {
			o.draw(canvas, this, false);
		}
	}
}
