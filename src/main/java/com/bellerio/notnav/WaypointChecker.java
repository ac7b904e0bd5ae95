/*
 * Keeps an in-memory copy of the stored waypoints and reports which one a location is near. After
 * edits, signalChange writes a new random token to preferences. A holder passes the current token
 * to checkAndLoadWaypoints, which reloads the list only when the token differs from the last one
 * seen. check then scans the cached list.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class WaypointChecker {
    private final String TAG = "notnav.waypoint_check";
    private WaypointDataSource mDataSource;
    private String mLastChangeUuid = "";
    private List<WaypointModel> mWaypoints;
    private Context mContext;
    private int mProximity = 15;


    public WaypointChecker(Context context) {
        mDataSource = new WaypointDataSource(context);
        mDataSource.open();
        loadWaypoints();
    }

    public void checkAndLoadWaypoints(String checkUuid) {
        if (!checkUuid.equals(mLastChangeUuid)) {
            loadWaypoints();
            mLastChangeUuid = checkUuid;
        }
    }

    public void loadWaypoints() {
        mWaypoints = mDataSource.getAllWaypoints();
        Log.d(TAG, "Loaded " + mWaypoints.size() + " waypoints");
    }

    /**
     * Returns the name of the first waypoint, in the date-descending order of the loaded list,
     * whose distance in metres is strictly below mProximity, or null if none is. With the default
     * of 15, a waypoint 12.3 m away matches and one exactly 15 m away does not.
     */
    public String check(Location location) {
        String rv = null;
        Log.d(TAG, "Checking " + mWaypoints.size() + " waypoints");
        for (WaypointModel wp : mWaypoints) {
            Location loc = new Location("waypoint");
            loc.setLatitude(wp.latitude);
            loc.setLongitude(wp.longitude);
            double dist = location.distanceTo(loc);
            Log.d(TAG, "Waypoint: " + wp.name + " " + dist);
            if (dist < mProximity) {
                rv = wp.name;
                break;
            }
        }
        return rv;
    }

    static void signalChange(Context context) {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String cuuid = UUID.randomUUID().toString();
        editor.putString("prefs_waypoint_cuuid", cuuid);
        editor.commit();
    }

    public void setProximity(int proximity) {
        mProximity = proximity;
    }
}
