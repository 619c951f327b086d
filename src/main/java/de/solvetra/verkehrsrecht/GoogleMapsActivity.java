/*
 * Shows one place on a map: the intent extras "lat" and "lng" in degrees and "name" become a
 * single marker, which the map zooms to and centres on. The footer offers the same menu, search
 * and back buttons as the content screen, with goTo choosing the target by number.
 */
package de.solvetra.verkehrsrecht;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class GoogleMapsActivity extends MapActivity {
	   
	private MapView mapView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps);        
        
        mapView = (MapView) findViewById(R.id.map_view);
        mapView.setBuiltInZoomControls(true);

        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.marker);
        CustomItemizedOverlay itemizedoverlay = new CustomItemizedOverlay(drawable, this);

        int lat = 0;
        int lng = 0;
        String placemark = "...";
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
	        // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated:
	        // 48.137154 becomes 48137154. Without extras the point stays at 0,0 and the name at
	        // "...".
	        lat = (int) (extras.getDouble("lat") * 1E6);
	        lng = (int) (extras.getDouble("lng") * 1E6);
	        
	        placemark = extras.getString("name");
        }
        
        GeoPoint point = new GeoPoint(lat, lng);
        // The snippet text is fixed; only the title comes from the extras.
        OverlayItem overlayitem = new OverlayItem(point, placemark, "snippet");

        itemizedoverlay.addOverlay(overlayitem);
        
        mapOverlays.add(itemizedoverlay);

        // Zoom level 16 is applied while animating; setCenter then puts the point in the middle at
        // once.
        MapController mapController = mapView.getController();
        mapController.animateTo(point);
        mapController.setZoom(16);           
        mapController.setCenter(point);
		
		Button button = (Button) findViewById(R.id.pocketlaw);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// go back to the root level of our content
				goTo(2, "pocketlaw-menu");
			}
		});
    	
		Button searchButton = (Button) findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// open the search
				goTo(5, getResources().getString(R.string.searchUrl));
			}
		
		});
		
		// add button for returning
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}        
		});
    }	

    @Override
    protected boolean isRouteDisplayed() {
	    return false;
    }
    
	/**
	 * Same numbering as in ContentViewActivity: 2 opens MenuActivity and 5 opens SearchActivity,
	 * each with link as the "link" extra.
	 */
	public void goTo(int activity, String link) {
		Intent intent = null;
		switch (activity) {
			case 2:
				intent = new Intent(getApplicationContext(), MenuActivity.class);
				break;
			
			case 5:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				break;
			
			default:
				break;
		}
		intent.putExtra("link", link);
		startActivity(intent);
	}
}
