/*
 * Shows the places near a location handed in by the intent as a text list, and opens a detail
 * screen for the one the user taps. The list is filled only once the service bind completes.
 * onStart starts and binds NotNavService, then onServiceConnected keeps the service and calls
 * updatePlacesList. updatePlacesList asks the service's location component for nearby places,
 * copies them into mPlaces and refills the adapter. Clicks index into that copy, so list rows and
 * mPlaces share positions.
 */
package com.bellerio.notnav;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellerio.notnav.places.Place;
import com.bellerio.notnav.places.Places;

import java.util.ArrayList;
import java.util.List;

public class LookaroundPlacesListActivity extends ListActivity {
	private static final String TAG = "notnav.lookaround_list";
	private NotNavService mService;
	private ArrayAdapter<String> mAdapter;
	private boolean mServiceBound = false;
    private Location mLocation;
    private Places mPlaces;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	assert AppType.isNowNav(this);
    	
    	setContentView(R.layout.nearby_places_list);
    	
    	mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    	setListAdapter(mAdapter);
    	
    	// May be null when the caller supplied no location; updatePlacesList then leaves the list
    	// empty.
    	mLocation = getIntent().getParcelableExtra("location");
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Connect to the service
    	Intent intent = new Intent(this, NotNavService.class);
		startService(intent);
    	bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	Log.d(TAG, "requested service bind");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// onStart always binds, so the bind is released even before it has connected.
    	unbindService(mServiceConnection);
    	mServiceBound = false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// A position past the last copied result is only logged; for example, position 5 with 5
    	// results (last index 4) starts nothing.
    	if (position > mPlaces.results.size() - 1) {
    		Log.w(TAG, "wacky position clicked: " + position + "/" + id);
    	} else {
    		Place place = mPlaces.results.get(position);
    		
    		Intent intent = new Intent(this, PlaceDetailActivity.class);
	        intent.putExtra("name", place.name);
	        intent.putExtra("place_id", place.place_id);
	        intent.putExtra("vicinity", place.vicinity);
	        intent.putExtra("location", place.location);
	        intent.putExtra("resolved_type", place.resolvedType);
	        startActivity(intent);
    	}
    }
    
    private void updatePlacesList() {
    	if (mLocation != null) {
	    	// This runs from onServiceConnected, so mService is set by now; a null result leaves
	    	// the previous list and mPlaces in place.
	    	Places places = mService.mLocation.getNearbyPlaces(mLocation);
	    	
	    	if (places != null) {
		    	// Make a private copy of the results so that they don't change
		    	// under our feet.
		    	mPlaces = new Places();
		    	mPlaces.results = new ArrayList<Place>();
		    	for (Place p : places.results)
		    		mPlaces.results.add(p);
		    	
		    	// Strings are built from the copy in the same order, which keeps row positions
		    	// equal to indexes into mPlaces.results for onListItemClick.
		    	List<String> placesStringList = mPlaces.placesAsList(this, mLocation);
		    	mAdapter.clear();
		    	mAdapter.addAll(placesStringList);
	    	}
    	}
    }
    
	// Connection to the service
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to NotNavService, cast the IBinder and get
			// the NotNavService instance
			NotNavService.NotNavBinder binder = (NotNavService.NotNavBinder) service;
			mService = binder.getService();
			mServiceBound = true;
			
			updatePlacesList();
			
			Log.d(TAG, "service bound");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServiceBound = false;
		}
	};

}
