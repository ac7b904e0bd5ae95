/*
 * Shows a list of place strings passed in the "places" extra and returns the tapped row's position
 * to the caller. The result carries the zero-based index under "index" with RESULT_OK, and the
 * activity finishes right away. The caller must map the index back to its own list, which has to
 * be in the same order.
 */
package com.bellerio.notnav;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellerio.notnav.places.Place;

import java.util.ArrayList;

public class NearbyPlacesActivity extends ListActivity {
	private final String TAG = "notnav.places_list";
	private ArrayAdapter<Place> mAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	assert AppType.isNowNav(this);
    	
    	setContentView(R.layout.nearby_places_list);
    	
    	ArrayList places = getIntent().getExtras().getStringArrayList("places");
    	
    	mAdapter = new ArrayAdapter<Place>(this, android.R.layout.simple_list_item_1);
    	setListAdapter(mAdapter);
    	mAdapter.addAll(places);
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
    	Intent result = new Intent();
    	result.putExtra("index", position);
    	setResult(RESULT_OK, result);
    	finish();
    }
}
