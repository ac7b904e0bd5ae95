/*
 * Turns shake events from ShakeDetector into app actions chosen in the default shared preferences.
 * register, or setEnabled(true), starts the detector on the sensor service, and setForce or
 * setThreshold set how hard a shake must be. Each shake it hears must pass the pref_shake switch
 * and a three-second gap. It then either starts StateService with a waypoint or speaklast extra,
 * or hands the action type to DirectionsHeadless.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellerio.notnav.shake.ShakeDetector;

public class Shaken implements ShakeDetector.Listener {
    private static final String TAG = "NotNav.shaken";
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    private SharedPreferences mPrefs;
    private Context mContext;
    private long mLastShakeTime = 0;

    public static final int THRESHOLD_LOW = 13;
    public static final int THRESHOLD_MEDIUM = 20;
    public static final int THRESHOLD_HIGH = 25;

    public Shaken(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mShakeDetector = new ShakeDetector(this);
    }

    @Override
    public void hearShake() {
        if (mPrefs.getBoolean("pref_shake", false)) {
            long now = System.currentTimeMillis();
            // exclude shakes within 3 seconds from each other
            if (mLastShakeTime + 3000 > now) {
                return;
            }
            // Only accepted shakes move this mark. With a shake accepted at 10000 ms, one at 12500
            // is dropped (13000 > 12500) and one at 13000 is accepted.
            mLastShakeTime = now;
            String actionType = mPrefs.getString("pref_shake_action_type", "set_waypoint");
            Intent si = new Intent(mContext, StateService.class);
            if (actionType.equals("set_waypoint")) { // add waypoint
                si.putExtra("waypoint", "do");
            } else if (actionType.equals("speak_last")) {
                si.putExtra("speaklast", "do");
            } else { // get directions to waypoint
                // Any action type other than the two above is passed on unchanged to
                // DirectionsHeadless, and StateService is not started.
                DirectionsHeadless dh = new DirectionsHeadless(mContext);
                dh.getWaypointDirectionsAction(actionType);
                return;
            }
            mContext.startService(si);
        }
    }

    public void register() {
        mShakeDetector.start(mSensorManager);
    }

    public void unregister() {
        mShakeDetector.stop();
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            register();
        } else {
            unregister();
        }
    }

    public void setThreshold(int threshold) {
        Log.d(TAG, "setting threshold: " + threshold);
        mShakeDetector.setThreshold(threshold);
    }

    public void setForce(String force) {
        // Any string other than the three known force names leaves 1000 as the threshold passed to
        // the detector.
        int threshold = 1000;
        if (force.equals("shake_weak")) {
            threshold = THRESHOLD_LOW;
        } else if (force.equals("shake_normal")) {
            threshold = THRESHOLD_MEDIUM;
        } else if (force.equals("shake_strong")) {
            threshold = THRESHOLD_HIGH;
        }
        setThreshold(threshold);
    }
}
