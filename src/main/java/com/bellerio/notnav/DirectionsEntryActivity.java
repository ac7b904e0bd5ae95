/*
 * Lets the user enter a start and a destination, then resolves the destination either to known
 * coordinates or through a nearby-place search. It requests route alternatives and hands the
 * chosen one to DirectionsSingleton and StateService. The start field is filled asynchronously
 * from the device's current address, and that callback can start the lookup itself when the
 * destination came with the launching intent. Several fields carry state between callbacks:
 * mHasEndLatLong and mLastEndAddress decide whether typed text or stored coordinates are used.
 * mPlaces holds the candidates shown in NearbyPlacesActivity, and mDirections holds the listed
 * routes until one is picked in DirectionsDetailActivity.
 */
package com.bellerio.notnav;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellerio.notnav.directions.Directions;
import com.bellerio.notnav.directions.Route;
import com.bellerio.notnav.places.Place;
import com.bellerio.notnav.places.Places;

import java.util.ArrayList;

public class DirectionsEntryActivity extends ListActivity implements DirectionsLookup.DirectionsFound,
        GetCurrentAddress.FoundAddressCallback, NearbyPlaceLookup.NearbyPlacesFound {
    private final String TAG = "notnav.directions_entry";
    /**
     * Request codes that onActivityResult uses to tell a route-detail result from a nearby-place
     * choice.
     */
    private static final int RESULT_FOR_DIRECTIONS_DETAIL = 1;
    private static final int RESULT_FOR_NEARBY_PLACES = 2;

    private EditText mStartAddress;
    private EditText mEndAddress;
    private DirectionsLookup mDirectionsLookup;

    private ArrayAdapter<Route> mAdapter;
    private Directions mDirections;

    private double mEndLat;
    private double mEndLong;
    /**
     * Set when the destination arrived as a full-address query, so the current-address callback
     * starts the lookup automatically.
     */
    private boolean mHasFullAddress = false;
    private TextView mCurrentRouteView;
    private GetCurrentAddress mAddressGetter;

    private String mCurrentStreet = null;
    private Location mCurrentLocation = null;
    private Spinner mModeSpinner;
    private String mCurrentMode = "walking";
    /**
     * Destination text last put into the field by code; if the field's text differs, the stored
     * coordinates are dropped.
     */
    private String mLastEndAddress = null;

    /**
     * Candidates from the last place search, kept so the index returned by NearbyPlacesActivity
     * can be mapped back to a Place.
     */
    private Places mPlaces;
    /**
     * True when mEndLat and mEndLong belong to the current destination text and can be sent in its
     * place.
     */
    private boolean mHasEndLatLong = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert(AppType.isNowNav(this));
        setContentView(R.layout.directions_entry);

        // The lookup answers through foundAddressCallback, which fills the start field.
        mAddressGetter = new GetCurrentAddress(this, this);
        mAddressGetter.getCurrentAddress();

        mCurrentRouteView = (TextView) findViewById(R.id.currentRoute);
        Route active_route = DirectionsSingleton.getActiveRoute();
        String current_str;
        if (active_route != null) {
            current_str = String.format(getResources().getString(R.string.directions_current), DirectionsSingleton.endName, active_route);
        } else {
            current_str = getResources().getString(R.string.directions_no_current);
        }
        mCurrentRouteView.setText(current_str);

        mStartAddress = (EditText) findViewById(R.id.directionsStart);
        mEndAddress = (EditText) findViewById(R.id.directionsEnd);

        mDirectionsLookup = new DirectionsLookup(this, this);

        mAdapter = new ArrayAdapter<Route>(this,
                android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);

        Intent intent = getIntent();
        String end_name = intent.getStringExtra("nav_name");
        // A named waypoint comes with coordinates, so it needs no place search.
        if (end_name != null) {
            mEndLat = intent.getDoubleExtra("nav_lat", 0);
            mEndLong = intent.getDoubleExtra("nav_long", 0);
            mHasEndLatLong = true;
            Log.d(TAG, "Started with name: " + end_name
                    + " lat: " + mEndLat + " long: " + mEndLong);
            setEndAddress(end_name);
            focusOnDirectionsButton();
        } else if (intent.getStringExtra("nav_full_address") != null) {
            // An address query string has its prefix removed and is then searched as text.
            setEndAddress(cleanFullAddress(intent
                    .getStringExtra("nav_full_address")));
            mHasFullAddress = true;
            focusOnDirectionsButton();
        } else if (active_route != null) {
            // put info about whatever we were at last time (DirectionsSingelton)
            mStartAddress.setText(DirectionsSingleton.startName);
            setEndAddress(DirectionsSingleton.endName);
            // Restored coordinates are used only when the active route ended at a waypoint.
            if (DirectionsSingleton.isWaypoint) {
                mHasEndLatLong = true;
                mEndLat = DirectionsSingleton.endLatitude;
                mEndLong = DirectionsSingleton.endLongitude;
            }
            focusOnDirectionsButton();
            // Replays the stored route alternatives into the list without sending a new request.
            directionsFound(DirectionsSingleton.directions);
        }

        ArrayList<String> modeList = new ArrayList<String>();
        modeList.add(getResources().getString(R.string.walking));
        modeList.add(getResources().getString(R.string.cycling));
        modeList.add(getResources().getString(R.string.driving));
        mModeSpinner = (Spinner) findViewById(R.id.mode);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, modeList);
        mModeSpinner.setAdapter(modeAdapter);
        if (active_route != null) {
            // positions follow the order of modeList
            int sel = 0;
            // The stored mode holds request values, so bicycling maps to position 1 and driving to
            // 2; anything else, null included, leaves walking at 0.
            if (DirectionsSingleton.mode != null && DirectionsSingleton.mode.equals("driving")) {
                sel = 2;
            } else if (DirectionsSingleton.mode != null && DirectionsSingleton.mode.equals("bicycling")) {
                sel = 1;
            }
            mModeSpinner.setSelection(sel);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void clearPressed(View view) {
        mStartAddress.setText("");
        mStartAddress.setFocusableInTouchMode(true);
        mStartAddress.requestFocus();
        // Goes through setEndAddress so that mLastEndAddress also becomes empty.
        setEndAddress("");
    }

    public void startClearPressed(View view) {
        clearEntry(mStartAddress);
    }

    public void endClearPressed(View view) {
        clearEntry(mEndAddress);
    }

    private void clearEntry(EditText e) {
        e.setText("");
        e.setFocusableInTouchMode(true);
        e.requestFocus();
    }

    public void directionsPressed(View view) {
        String start = mStartAddress.getText().toString();
        String end = mEndAddress.getText().toString();

        Log.d(TAG, "Directions for start " + start + " end " + end + " hasLatLong " + mHasEndLatLong);

        if (start.equals("") || end.equals("")) {
            // nothing to do without start & end
            return ;
        }

        Log.d(TAG, "end: " + end + " last end " + mLastEndAddress + " current " + mCurrentLocation);

        if (!end.equals(mLastEndAddress)) {
            // go to places lookup, not straight to directions
            mHasEndLatLong = false;
        }

        // Example: after a waypoint launch the end field holds its name, which still matches
        // mLastEndAddress, so "lat,long" is sent; had the user typed something else, the place
        // search would run instead.
        if (mHasEndLatLong) {
            end = mEndLat + "," + mEndLong;
            getDirections(start, end);
        } else {
            // Without a current location no place search can run, and the press does nothing.
            if (mCurrentLocation != null) {
                mHasEndLatLong = false;
                Log.d(TAG, "Place lookup");
                NearbyPlaceLookup nearbyPlaceLookup = new NearbyPlaceLookup(this, this);
                nearbyPlaceLookup.lookup(mCurrentLocation, end);
            }
        }
    }

    private void getDirections(String start, String end) {
        // Example: if the start field still reads the address-derived text, start is sent as
        // "lat,long" from mCurrentLocation; any edit keeps the typed text.
        if (start.equals(mCurrentStreet) && mCurrentLocation != null) {
            start = mCurrentLocation.getLatitude() + ","
                    + mCurrentLocation.getLongitude();
        }
        // The spinner shows localised labels, so the choice is matched against the same resources
        // and turned into the mode value for the request; an unmatched label falls to driving.
        String mode = mModeSpinner.getSelectedItem().toString();
        if (mode.equals(getResources().getString(R.string.walking))) {
            mCurrentMode = "walking";
        } else if (mode.equals(getResources().getString(R.string.cycling))) {
            mCurrentMode = "bicycling";
        } else {
            mCurrentMode = "driving";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Units come from the pref_directions_units setting, metric when it is unset.
        mDirectionsLookup.lookup(start, end, mCurrentMode, prefs.getString("pref_directions_units", "metric"));
    }

    public void stopPressed(View view) {
        // Only the active route is cleared; the screen stays open with its list.
        DirectionsSingleton.setActiveState(false);
        mCurrentRouteView.setText(getResources().getString(R.string.directions_no_current));
    }

    public void cancelPressed(View view) {
        finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list position is also the route's index in mDirections.route, because
        // directionsFound adds the routes in that order.
        Route route = mAdapter.getItem(position);

        // show step by step details
        Intent intent = new Intent(this, DirectionsDetailActivity.class);
        intent.putStringArrayListExtra("steps", route.stepsAsList());
        intent.putExtra("routeIndex", position);

        intent.putExtra("copyrights", route.copyrights);
        intent.putExtra("warnings", route.warning);

        // Bounds travel as two-element [lat, lng] arrays for the map screen.
        double[] northeast = new double[2];
        northeast[0] = route.bounds.northeast.lat;
        northeast[1] = route.bounds.northeast.lng;
        intent.putExtra("bound_northeast", northeast);
        double[] southwest = new double[2];
        southwest[0] = route.bounds.southwest.lat;
        southwest[1] = route.bounds.southwest.lng;
        intent.putExtra("bound_southwest", southwest);

        // The detail screen returns this same position as routeIndex when the user chooses to
        // navigate.
        startActivityForResult(intent, RESULT_FOR_DIRECTIONS_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is handled as a nearby-place choice.
        if (requestCode == RESULT_FOR_DIRECTIONS_DETAIL) {
            onRouteDetailResult(resultCode, data);
        } else {
            onNearbyPlaceResult(resultCode, data);
        }
    }

    private void onRouteDetailResult(int result_code, Intent intent) {
        // The detail screen sets a result intent only when Navigate is pressed, so leaving it
        // another way changes nothing here.
        if (intent != null) {
            int route_index = intent.getIntExtra("routeIndex", 0);
            // activate maps with selected leg
            Log.d(TAG, "Got routeIndex " + route_index);
            // mDirections is the set last shown by directionsFound, which the chosen index refers
            // to.
            DirectionsSingleton.activateRoute(mDirections,
                    mDirections.route.get(route_index),
                    mStartAddress.getText().toString(),
                    mEndAddress.getText().toString(),
                    mHasEndLatLong, mCurrentLocation, mCurrentMode, mEndLat, mEndLong);
            // The service is started with a navigate_start extra only after the route is made
            // active, and then this screen closes.
            Intent nav_intent = new Intent(this, StateService.class);
            nav_intent.putExtra("navigate_start", "do");
            startService(nav_intent);
            finish();
        }
    }
    @Override
    public void directionsFound(Directions directions) {
        Log.d(TAG, "directions found " + directions);
        mDirections = directions;
        mAdapter.clear();
        // Each route prepares its display text from the route-summary string before the adapter
        // shows it.
        for (Route r : directions.route) {
            r.prepareToString(this, R.string.directions_route_summary);
        }
        mAdapter.addAll(directions.route);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void directionsFailed(String status, String error_message) {
        Log.d(TAG, "directions failed: " + status + "/" + error_message);
        if (error_message == null) {
            error_message = "";
        }
        Resources r = getResources();
        // A status X is shown through a string named directions_status_X when one exists, or as
        // the raw status otherwise, and the error message follows after a space.
        int rid = r.getIdentifier("directions_status_" + status, "string", getPackageName());
        String error_str = (rid != 0 ? r.getString(rid): status);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.directions_warning_title);
        builder.setMessage(error_str + " " + error_message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void foundAddressCallback(Address address, Location location) {
        if (address != null) {
            mCurrentLocation = location;
            String s = mStartAddress.getText().toString();
            // Only an empty start field is filled, so text the user already typed is kept.
            if (s == null || s.equals("")) {
                // Kept so getDirections can recognise an unchanged start and swap in coordinates.
                // Up to three address lines, as many as the address has.
                mCurrentStreet = address.getAddressLine(0);
                for (int i = 1; i <= Math.min(2, address.getMaxAddressLineIndex()); i++) {
                    mCurrentStreet += " " + address.getAddressLine(i);
                }
                mStartAddress.setText(mCurrentStreet);
                // If the launching intent gave a destination, the lookup starts now that the start
                // is known; otherwise focus moves to the end field.
                if (mHasEndLatLong || mHasFullAddress) {
                    directionsPressed(null);
                } else {
                    mEndAddress.setFocusableInTouchMode(true);
                    mEndAddress.requestFocus();
                }
            }
        }
    }

    private void focusOnDirectionsButton() {
        Button directions_button = (Button) findViewById(R.id.getDirections);
        directions_button.setFocusableInTouchMode(true);
        directions_button.requestFocus();
    }

    private String cleanFullAddress(String s) {
        // Strips a leading q= or daddr= by its length, and line breaks become spaces, so daddr=
        // followed by "1 Main St", a line break and "Town" becomes "1 Main St Town"; any other
        // form is logged and kept as it is.
        if (s.startsWith("q=")) {
            s = s.substring(2);
        } else if (s.startsWith("daddr=")) {
            s = s.substring(6);
        } else {
            Log.w(TAG, "address qs unrecognised: " + s);
        }
        s = s.replace("\n", " ");
        Log.d(TAG, "cleaned up address: " + s);
        return s;
    }

    @Override
    public void nearbyPlacesFound(Places places) {
        Log.d(TAG, "nearby places found " + places);
        mPlaces = places;
        // With no candidates, the typed destination text is sent as it is.
        if (places == null || places.results.size() <= 0) {
            // no results...use given text
            String start = mStartAddress.getText().toString();
            String end = mEndAddress.getText().toString();
            getDirections(start, end);
        } else {
            // A single candidate is used without asking; several are listed in
            // NearbyPlacesActivity, which returns the chosen index.
            if (places.results.size() == 1) {
                Place place = places.results.get(0);
                place.toStringNearby(this, mCurrentLocation);
                getDirectionsToPlace(place);
            } else {
                Intent intent = new Intent(this, NearbyPlacesActivity.class);
                intent.putStringArrayListExtra("places", places.placesAsList(this, mCurrentLocation));
                startActivityForResult(intent, RESULT_FOR_NEARBY_PLACES);
            }

        }

    }

    @Override
    public void nearbyPlacesFailed(String status, String error_message) {
        Log.d(TAG, "nearby places find failed: " + status + "/" + error_message);
        // carry on with given name
        String start = mStartAddress.getText().toString();
        String end = mEndAddress.getText().toString();
        getDirections(start, end);
    }

    private void getDirectionsToPlace(Place place) {
        Log.d(TAG, "Directions to " + place);
        String start = mStartAddress.getText().toString();
        String end = place.location.getLatitude() + ","
                + place.location.getLongitude();
        // Storing the coordinates and then the place's name and vicinity as the end text keeps the
        // two paired, so a later press reuses the coordinates.
        mEndLat = place.location.getLatitude();
        mEndLong = place.location.getLongitude();
        mHasEndLatLong = true;
        setEndAddress(place.name + " " + place.vicinity);
        focusOnDirectionsButton();
        getDirections(start, end);
    }

    private void onNearbyPlaceResult(int result_code, Intent intent) {
        if (intent != null) {
            int index = intent.getIntExtra("index", 0);
            // The index from NearbyPlacesActivity is used directly as a position in
            // mPlaces.results.
            Place place = mPlaces.results.get(index);
            Log.d(TAG, "Got nearby place " + index + " " + place.name + " " + place.vicinity);
            getDirectionsToPlace(place);
        }
    }

    private void setEndAddress(String s) {
        mEndAddress.setText(s);
        // Recording the text here is what lets directionsPressed notice a later user edit of the
        // end field.
        mLastEndAddress = s;
    }


}
