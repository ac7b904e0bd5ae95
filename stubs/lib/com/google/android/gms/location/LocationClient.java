// Stand-in for Google Play services' location client (not served here). Fixes come from the
// platform LocationManager's GPS provider; the geofences are watched here, from the same fixes.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes each LocationListener to the platform GPS provider through a wrapper that is kept per
 * client and also in one static list, so a fix from setMockLocation reaches every client's
 * listeners. Geofences sit in a static map keyed by request id. While any exist, one static
 * watcher takes GPS fixes into checkFences, which mock fixes also reach. checkFences sends a
 * fence's PendingIntent on each entry or exit that its mask asks for.
 */
public class LocationClient {
    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private static final String TAG = "LocationClient";
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    private static final String EXTRA_IDS = "com.google.android.gms.location.geofence_ids";

    /** A fence with the intent it sends and whether the last fix was inside it. */
    private static class Fence {
        Geofence geofence;
        PendingIntent intent;
        Context context;
        boolean inside;
    }

    // Play services is one service for the whole device, so every client shares these.
    private static final Map<String, Fence> sFences = new LinkedHashMap<String, Fence>();
    private static final List<android.location.LocationListener> sListeners =
            new ArrayList<android.location.LocationListener>();
    private static final android.location.LocationListener sFenceWatcher = LocationClient::checkFences;
    private static LocationManager sWatchedManager;
    private static boolean sMockMode;
    private static Location sMockLocation;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        registerConnectionCallbacks(callbacks);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        // The connection to this stand-in never fails.
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        });
    }

    /** Ends this client's connection: its location listeners get no more fixes. */
    public void disconnect() {
        for (LocationListener listener : new ArrayList<LocationListener>(mListeners.keySet())) {
            removeLocationUpdates(listener);
        }
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener platform = listener::onLocationChanged;
        mListeners.put(listener, platform);
        sListeners.add(platform);
        // Only the request's interval and smallest displacement are used, on the GPS provider
        // alone, where Play services picks among providers.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval,
                request.mSmallestDisplacement, platform, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platform = mListeners.remove(listener);
        if (platform != null) {
            sListeners.remove(platform);
            mLocationManager.removeUpdates(platform);
        }
    }

    public Location getLastLocation() {
        if (sMockMode && sMockLocation != null) {
            return sMockLocation;
        }
        return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void setMockMode(boolean isMockMode) {
        sMockMode = isMockMode;
    }

    /** In mock mode the fix reaches every client, and the fences, as the device's next fix. */
    public void setMockLocation(final Location location) {
        if (!sMockMode) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            sMockLocation = location;
            for (android.location.LocationListener l : new ArrayList<android.location.LocationListener>(sListeners)) {
                l.onLocationChanged(location);
            }
            checkFences(location);
        });
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            Fence fence = new Fence();
            fence.geofence = geofences.get(i);
            fence.intent = pendingIntent;
            fence.context = mContext;
            ids[i] = fence.geofence.getRequestId();
            sFences.put(ids[i], fence);
        }
        watchFences();
        // Reports success at once, with no cap on the number of fences, whereas Play services
        // refuses more than 100 per app.
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
    }

    public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
        for (String id : geofenceRequestIds) {
            sFences.remove(id);
        }
        watchFences();
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
                geofenceRequestIds.toArray(new String[0]));
    }

    /** The fences are watched while any exist, whether or not the app asks for fixes itself. */
    private void watchFences() {
        if (sWatchedManager != null) {
            sWatchedManager.removeUpdates(sFenceWatcher);
            sWatchedManager = null;
        }
        if (!sFences.isEmpty()) {
            sWatchedManager = mLocationManager;
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, sFenceWatcher,
                    Looper.getMainLooper());
        }
    }

    private static void checkFences(Location location) {
        for (Map.Entry<String, Fence> entry : new ArrayList<Map.Entry<String, Fence>>(sFences.entrySet())) {
            Fence fence = entry.getValue();
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.mLatitude, fence.geofence.mLongitude, distance);
            // inside starts false, so the first fix within the radius sends ENTER and a first fix
            // outside sends nothing. After that, a fix 120 m from a 100 m fence sends EXIT.
            boolean inside = distance[0] <= fence.geofence.mRadius;
            if (inside == fence.inside) {
                continue;
            }
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((fence.geofence.mTransitionTypes & transition) != 0) {
                Intent event = new Intent().putExtra(EXTRA_TRANSITION, transition)
                        .putExtra(EXTRA_IDS, new String[] { entry.getKey() });
                try {
                    fence.intent.send(fence.context, 0, event);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "geofence intent cancelled: " + e);
                }
            }
        }
    }

    /** The transition of a geofence event, or -1 for any other intent. */
    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> rv = new ArrayList<Geofence>();
        for (String id : intent.getStringArrayExtra(EXTRA_IDS)) {
            // The rebuilt fences carry only the id, and their centre, radius and mask are zero.
            rv.add(new Geofence.Builder().setRequestId(id).build());
        }
        return rv;
    }
}
