/*
 * Shows the active route on a map. The camera is fitted to bounds passed in the intent, and each
 * step of the first leg is drawn as a four-cornered polygon. onCreate reads the bounds and obtains
 * the map. The camera moves only in onMapLoaded, because a bounds update with no map size needs
 * the map laid out. drawSteps reads the route from DirectionsSingleton, so nothing is drawn while
 * navigation is inactive.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.bellerio.notnav.directions.Route;
import com.bellerio.notnav.directions.Step;

/* 
 * Show the directions on a map. 
 */
public class DirectionsMapActivity extends Activity implements GoogleMap.OnMapLoadedCallback {
	private static String TAG = "notnav.map";
	private GoogleMap googleMap;
    private double[] mBoundsNorthEast;
    private double[] mBoundsSouthWest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions_map);
				
		Bundle b = this.getIntent().getExtras();
        // Each array holds latitude at index 0 and longitude at index 1, as move reads them.
        mBoundsNorthEast = b.getDoubleArray("bound_northeast");
        mBoundsSouthWest = b.getDoubleArray("bound_southwest");

		try {
			// Loading map
			initilizeMap();
		} catch (Exception e) {
			Log.e(TAG, "failed to load map: " + e);
			e.printStackTrace();
		}
		
		Log.d(TAG, "maps init");
	}

    private void initilizeMap() {
        // getMap can return null when the map is not ready; onResume calls this again so a null
        // map is retried.
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Log.e(TAG, "Failed to load map");
            } else {
                Log.d(TAG, "Map loaded " + googleMap);
                // The loaded callback is registered only once a map has been obtained, so move
                // never runs with a null map.
                googleMap.setOnMapLoadedCallback(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initilizeMap();
    }

    private void move() {
        Log.d(TAG, "Move to " + mBoundsNorthEast[0] + "," + mBoundsNorthEast[1] + "/" + mBoundsSouthWest[0] + "," + mBoundsSouthWest[1]);
        // LatLngBounds takes the southwest corner first; padding 0 fits the route to the map
        // edges.
        LatLngBounds bounds = new LatLngBounds(new LatLng(mBoundsSouthWest[0], mBoundsSouthWest[1]), new LatLng(mBoundsNorthEast[0], mBoundsNorthEast[1]));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        drawSteps();
	}
	
	@Override
	public void onMapLoaded() {
		Log.d(TAG, "map loaded callback");
		move();
	}

	private void drawSteps() {
		Route route = DirectionsSingleton.getActiveRoute();	
		Log.d(TAG, "route: " + route);	
		if(route != null){	
	        // Only the first leg is drawn.
	        for (Step step: route.leg.get(0).step) {
	        	drawStep(step);
	        }
	    }
	}
	
	/**
	 * Each step must have at least four vertices; fewer throws IndexOutOfBoundsException.
	 */
	private void drawStep(Step step) {
		PolygonOptions rectOptions = new PolygonOptions()
				.add(vToLL(step,0))
			    .add(vToLL(step,1))
			    .add(vToLL(step,2))
			    .add(vToLL(step,3));
			  
        googleMap.addPolygon(rectOptions);
	}

	private LatLng vToLL(Step step, int i) {
		Location location = step.vertices.get(i);
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
}
