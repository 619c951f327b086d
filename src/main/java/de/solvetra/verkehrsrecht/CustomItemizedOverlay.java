/*
 * Keeps a growing list of OverlayItems for a map and draws each of them with one marker. The base
 * class reads the items back through size and createItem, and addOverlay is the only way to add to
 * the list.
 */
package de.solvetra.verkehrsrecht;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The places marked on the map, each with the given marker.
 */
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	
	public CustomItemizedOverlay(Drawable marker, Context context) {
		// The marker's bounds are set so that its bottom centre sits on each item's point.
		super(boundCenterBottom(marker));
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate has to run after every add so the base class reads size and createItem again.
		// Without it, the new item is neither drawn nor hit-tested.
		populate();
	}
}
