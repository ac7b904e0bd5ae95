package com.bellerio.notnav;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/*
 * Fake up a trace to test maneuvers code when GPS is hard to obtain or
 * transport is tricky (on bike/train/boat).
 *
 * Need mock location setup on device.
 */
public class FakeGps implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = "fakegps";
    private Location mLocation;
    private LocationClient mLocationClient;
    private Context mContext;
    private RecordLocation mRecorder;
    /**
     * Set only in onConnected. run() does nothing until then.
     */
    private Boolean mIsConnected = false;

    public FakeGps(Context context) {
        mContext = context;
        mLocation = new Location("flp");

        /*
         * Create a new location client, using the enclosing class to
         * handle callbacks.
         */
        mLocationClient = new LocationClient(mContext, this, this);
        // connect() is asynchronous, and playback starts from onConnected.
        mLocationClient.connect();

        // Ask the RecordLocation thing to play back the file
        mRecorder = new RecordLocation(mContext, false);
        mRecorder.enable();
    }

    public void run() {
        // Called too early, this returns without replaying, and nothing retries it until
        // onConnected runs.
        if (!mIsConnected) {
            Log.w(TAG, "no client connection");
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    // The loop ends when readNext returns null, which is the end of the recording.
                    mLocation = mRecorder.readNext(1);

                    if (mLocation == null) {
                        break;
                    }

                    // A mock fix must carry a time, an elapsed-realtime stamp and an accuracy.
                    // Android rejects a location missing any of them as incomplete.
                    mLocation.setTime(System.currentTimeMillis());
                    mLocation.setElapsedRealtimeNanos(System.nanoTime());
                    mLocation.setAccuracy((float) 0.1);

                    mLocationClient.setMockLocation(mLocation);

                    Log.d(TAG, "new location" + mLocation);
                }
                // Playback is over: the device's own fixes come back and the file is closed.
                mRecorder.disable();
                mLocationClient.setMockMode(false);
                mLocationClient.disconnect();
            }
        };

        thread.start();
    }

    /*
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d(TAG, "Location service connected");

        // Mock mode must be on before setMockLocation is accepted.
        mLocationClient.setMockMode(true);

        mIsConnected = true;

        // Every successful connection starts a new playback thread.
        run();
    }

    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "Location service disconnected");
    }

    /*
     * Called by Location Services if the attempt to
     * Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Location service connection failed" + connectionResult);
    }
}
