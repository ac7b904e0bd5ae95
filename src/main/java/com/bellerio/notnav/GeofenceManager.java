package com.bellerio.notnav;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps play-services geofences in step with the waypoint table. Every add and remove goes through
 * mLocationClient asynchronously and reports back to the listener methods below.
 */
public class GeofenceManager
	implements LocationClient.OnAddGeofencesResultListener,
			   LocationClient.OnRemoveGeofencesResultListener
{
	private static final String TAG = "geofence_mgr";
	/**
	 * A wrapper around the google play services geofence stuff, because it's
	 * a) Tricky
	 * b) Needs to keep track of loaded waypoints
	 * c) Should prevent mulitple loads (e.g. if activate ALL is in effect)
	 * d) Should be fast enough that we do not load waypoints every startup, but check to see if the list
	 *      has changed first and then do the load (maybe).
	 * e) Waypoints can only be removed by srequest id, so we need to grab them from
	 *    out database.
 	 */
	private LocationClient mLocationClient;
	private PendingIntent mTransitionIntent;
	private Context mContext;
	private float mRadius = 20.0f; // meters for now. 
	private boolean mConnected = false;
	private boolean mEnabled = true;
	private String mLastChangeUuid = "";
	private boolean mExitOnRemove = false;
	
	public GeofenceManager(Context context, LocationClient locationClient) {
		mContext = context;
		mLocationClient = locationClient;
		Intent i = new Intent(mContext, StateService.class);
		// Request code 0 with the same intent gives every instance the same PendingIntent, so
		// transitions always reach StateService.
		mTransitionIntent = PendingIntent.getService(context, 0, i, 
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	// client, wait until connected then go
	public void onConnected() {
		mConnected = true;
		updateAllActiveWaypoints();
	}
	
	private Geofence geofenceFromWaypoint(WaypointModel f) {
		Geofence.Builder b = new Geofence.Builder();
		// The radius is fixed when the fence is built, so a new radius only reaches fences that
		// are rebuilt.
		Geofence g = b
				.setRequestId(makeId(f))
				.setCircularRegion(f.latitude, f.longitude, mRadius)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();
		return g;
	}
	
	/**
	 * Removal rebuilds ids from the current rows, so a fence can only be removed while its
	 * waypoint keeps the id and name it was added with. For example, id 7 named Home gives
	 * "7:Home".
	 */
	private String makeId(WaypointModel f) {
		// Make a geofence id from the database ID and the name,
		// The name is just for debugging
		return f.id + ":" + f.name;
	}
	
	public void addFromActiveWaypoints() {
		if(!mConnected) return;
		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
		WaypointDataSource dataSource = new WaypointDataSource(mContext);
		dataSource.open();
		for (WaypointModel f : dataSource.getAllWaypoints()) {
			// Waypoints with activate off are skipped here but still removed by
			// removeAllWaypoints.
			if (!f.activate) continue;
			Log.d(TAG, "Adding active waypoint: " + f.name);
			Geofence g = geofenceFromWaypoint(f);
			geofences.add(g);
		}
		dataSource.close();
		// No add request is made for an empty list, so no add callback follows.
		if (geofences.size() > 0) {
			mLocationClient.addGeofences(geofences, mTransitionIntent, this);
		}		
	}
	
	public void removeAllWaypoints() {
		if (!mConnected) return;
		removeAllWaypoints(false);
	}
	
	public void removeAllWaypoints(boolean exit) {
		// The geofence removal doesn't seem to take effect unless the process is terminated
		// -- presumably some sort on caching going on.
		// We use the exit param to indicate that we wish to self destruct on
		// completion of the waypoint removal.
		mExitOnRemove = exit;
		WaypointDataSource dataSource = new WaypointDataSource(mContext);
		dataSource.open();
		ArrayList<String> geofenceIds = new ArrayList<String>();
		// Every stored waypoint is removed, active or not, because fences can only be removed by
		// request id.
		for (WaypointModel f : dataSource.getAllWaypoints()) {
			geofenceIds.add(makeId(f));
		}
		dataSource.close();
		if (geofenceIds.size() > 0) {
			mLocationClient.removeGeofences(geofenceIds, this);
		} else {
			// With no ids no remove callback will arrive, so the exit has to happen here.
			if (exit) System.exit(0);
		}

	}
	
	private boolean isGlobalActive() {
		// Is the global active flag set?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean activate = prefs.getBoolean("pref_active_waypoints", false);
		return activate;
	}
	
	public void updateAllActiveWaypoints() {
		if (!mConnected) return;
		// Remove and add are both issued before either result comes back.
		removeAllWaypoints();
		if (isGlobalActive()) {
			addFromActiveWaypoints();
		}		
	}
	
	public void checkAndLoadWaypoints(String cuuid) {
		if (!cuuid.equals(mLastChangeUuid)) {
			updateAllActiveWaypoints();
			// The uuid is recorded even when the update returned early for lack of a connection.
			mLastChangeUuid = cuuid;
		}
	}
	
	public void addGeofence(WaypointModel model) {
		ArrayList<Geofence> newGeofences = new ArrayList<Geofence>();
		newGeofences.add(geofenceFromWaypoint(model));
		mLocationClient.addGeofences(newGeofences, mTransitionIntent, this);		
	}
	
	public void removeGeofence(WaypointModel model) {
		List<String> geofenceIds = new ArrayList<String>();
		geofenceIds.add(makeId(model));
		mLocationClient.removeGeofences(geofenceIds, this);
	}

	@Override
	public void onAddGeofencesResult(int status, String[] geofenceIds) {
		Log.d(TAG, "Geofence added status: " + status + " geofences: " + geofenceIds.length + "OK: " + (status == LocationStatusCodes.SUCCESS));
		for(String x : geofenceIds) {
			Log.d(TAG, "added: " + x);
		}
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		Log.d(TAG, "Geofence removed status: " + statusCode + " geofences: " + geofenceRequestIds.length + "OK: " + (statusCode == LocationStatusCodes.SUCCESS));
		// Exits whatever the status, and the flag is never cleared.
		if (mExitOnRemove) {
			System.exit(0);
		}
	}
	
	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode,
			PendingIntent pendingIntent) {
	}
	
	public GeofenceTrigger onNewIntent(Intent intent) {
		int geofenceTransition = LocationClient.getGeofenceTransition(intent);
		Log.d(TAG, "got transition: " + geofenceTransition);
		GeofenceTrigger ret = null;
		// A transition of -1 means the intent carries no geofence event.
		if (mEnabled && geofenceTransition != -1) {
			List<Geofence> triggeredGeofences = 
					LocationClient.getTriggeringGeofences(intent);
			ret = new GeofenceTrigger();
			ret.type = geofenceTransition;
			// Only the first triggering fence is used. The id taken is the whole waypoint name
			// after the first colon, e.g. "7:Gate: North" gives "Gate: North".
			ret.id = triggeredGeofences.get(0).getRequestId().split(":", 2)[1];
		}
		return ret;
	}
	
	public void setProximity(String proximityString) {
		int proximity = Integer.parseInt(proximityString);
		// Whole meters only, since parseInt throws on anything else. A change rebuilds all fences
		// with the new radius.
		if (proximity != mRadius) {
			mRadius = proximity;
			updateAllActiveWaypoints();
		}		
	}
	
	public void setEnabled(boolean arg) {
		mEnabled = arg;
	}

}
