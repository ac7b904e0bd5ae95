/*
 * Runs a directions request with no UI and, when it succeeds, makes the first returned route
 * active and starts navigation. A request begins in one of the public get methods. These store the
 * destination in fields and ask GetCurrentAddress for the current position. foundAddressCallback
 * then builds the origin and destination strings for DirectionsLookup. Its directionsFound
 * callback activates the route in DirectionsSingleton and starts StateService. Because the
 * destination fields are shared across these asynchronous steps, a second request started before
 * the first completes overwrites them.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellerio.notnav.directions.Directions;
import com.bellerio.notnav.directions.Route;

/**
 * Do a Directions lookup and launch the navigate code for new route.
 *
 */
public class DirectionsHeadless implements DirectionsLookup.DirectionsFound, GetCurrentAddress.FoundAddressCallback {
    private final String TAG = "notnav.directions_headless";
    private DirectionsLookup mDirectionsLookup;
    private GetCurrentAddress mAddressGetter;
    private Context mContext;
    private double mEndLat;
    private double mEndLong;
    private String mEndStreet;
    /**
     * Chooses the destination form sent to the lookup: "lat,long" from mEndLat/mEndLong when true,
     * the mEndStreet text when false.
     */
    private boolean mEndHasLatLong = false;
    private String mCurrentStreet = null;
    private Directions mDirections;
    /**
     * getWaypointDirections sets this true and getStreetDirections sets it false; getDirections
     * leaves it unchanged. It is passed on to DirectionsSingleton.activateRoute, where rerouting
     * reads it.
     */
    private boolean mIsWaypoint;
    /**
     * Set when the address arrives and handed to activateRoute as the start location.
     */
    private Location mCurrentLocation;

    /**
     * Both helpers report back to this object through the two callback interfaces it implements.
     */
    public DirectionsHeadless(Context context) {
        mContext = context;
        mAddressGetter = new GetCurrentAddress(mContext, this);
        mDirectionsLookup = new DirectionsLookup(mContext, this);
    }

    /*
     * Directions wrappers during reroute.
     *
     * Translate actions into the string name defined strings.
     */
    public void getWaypointDirectionsAction(String action) {
        Resources r = mContext.getResources();
        String name;

        // Any action other than "directions_home" resolves to the "work" string. The waypoint name
        // is looked up by resource name, so it follows the device's language.
        if (action.equals("directions_home")) {
            name = r.getString(r.getIdentifier("home","string",mContext.getPackageName()));
        } else {
            name = r.getString(r.getIdentifier("work","string",mContext.getPackageName()));
        }

        // The boolean result is dropped here, so a missing waypoint is only logged.
        getWaypointDirections(name);
    }

    /*
     * Return true if found a waypoint to route to.
     */
    public boolean getWaypointDirections(String name) {
        boolean rv = true;

        // The data source is opened for this one lookup and closed before returning.
        WaypointDataSource dataSource = new WaypointDataSource(mContext);
        dataSource.open();

        Log.d(TAG, "Looking for waypoint named: " + name);
        WaypointModel waypoint = dataSource.getForName(name);
        Log.d(TAG, "Got waypoint: " + waypoint);

        // With no such waypoint, no lookup starts and false tells the caller to fall back, as
        // rerouting does with street directions.
        if (waypoint == null) {
            Log.i(TAG, "Ignoring headless directions for waypoint: " + name + " no waypoint found");
            rv = false;
        } else {
            mIsWaypoint = true;
            // true only means a lookup was started; the directions arrive later through the
            // callbacks.
            getDirections(waypoint.name, waypoint.latitude, waypoint.longitude);
        }

        dataSource.close();

        return rv;
    }

    /*
     * Get directions between current address and destination name, latitude and longitude.
     */
    public void getDirections(String name, double latitude, double longitude) {
        mEndStreet = name;
        mEndLat = latitude;
        mEndLong = longitude;
        mEndHasLatLong = true;

        mAddressGetter.getCurrentAddress();
    }

    /*
     * Get street address based directions.
     */
    public void getStreetDirections(String name) {
        mEndStreet = name;
        // mEndLat/mEndLong keep their earlier values and are still passed to activateRoute.
        mEndHasLatLong = false;
        mIsWaypoint = false;

        mAddressGetter.getCurrentAddress();
    }

    /**
     * Get callback when directions lookup done.
     */
    @Override
    public void directionsFound(Directions directions) {
        Log.d(TAG, "directions found " + directions);
        // Only route.get(0) is activated even though alternatives are requested; an OK response
        // with an empty route list would throw here.
        mDirections = directions;

        for (Route r : mDirections.route) {
            r.prepareToString(mContext, R.string.directions_route_summary);
        }

        /*
         * Setup state for navigation
         */
        DirectionsSingleton.activateRoute(mDirections,
                                          mDirections.route.get(0),
                                          mCurrentStreet,
                                          mEndStreet,
                                          mIsWaypoint,
                                          mCurrentLocation,
                                          DirectionsSingleton.mode,
                                          mEndLat, mEndLong);

        // The route was stored in DirectionsSingleton just above, before the service is told to
        // start navigating.
        Intent nav_intent =  new Intent(mContext, StateService.class);
        nav_intent.putExtra("navigate_start", "do");
        mContext.startService(nav_intent);
    }

    @Override
    public void directionsFailed(String status, String message) {
        // Failure is only logged: no navigation starts and nothing retries.
        Log.w(TAG, "directions failed: " + status + "/" + message);
    }

    /*
     * Get callback when address fetched. Now do the directions
     * request to google.
     */
    @Override
    public void foundAddressCallback(Address currentAddress, Location location) {
        // A null address ends the request quietly, with no lookup and no callback.
        if (currentAddress != null) {

            /*
             * Convert address field to descriptive text
             */
            mCurrentStreet = currentAddress.getAddressLine(0);
            for (int i = 1; i <= Math.min(2, currentAddress.getMaxAddressLineIndex()); i++) {
                mCurrentStreet += " " + currentAddress.getAddressLine(i);
            }

            String end;

            if (mEndHasLatLong) {
                // For example, 51.5 and -0.12 become "51.5,-0.12".
                end = mEndLat + "," + mEndLong;
            } else {
                end = mEndStreet;
            }

            mCurrentLocation = location;
            // The origin is always the raw coordinates; the address text is kept only as the start
            // name. location is used without a null check.
            String start = location.getLatitude() + "," + location.getLongitude();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // DirectionsSingleton.mode is null before any route was activated;
            // performDirectionsGet then substitutes walking.
            mDirectionsLookup.lookup(start, end,
                                     DirectionsSingleton.mode,
                                     prefs.getString("pref_directions_units", "metric"));
        }
    }
}
