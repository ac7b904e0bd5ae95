package com.bellerio.notnav;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellerio.notnav.directions.Route;
import com.bellerio.notnav.directions.Step;

import java.util.List;

/**
 * Using the current location, route and maneuvers state,
 * determine which instruction to emit.
 */
public class DirectionsNavigate {
    private static final String TAG = "notnav.navigate";
    private List<Step> mSteps;
    private Location mLastLocation;
    private Step mCurrentStep;
    private Route mRoute;
    private Context mContext;
    private boolean mNearTurnAnnounced = false;
    /**
     * The near and far flags make each approach warning fire at most once per step.
     */
    private boolean mFarTurnAnnounced;
    /**
     * Counts consecutive updates that matched no step. Any match resets it to 0.
     */
    private int mLostCount;
    private Speak mSpeak;
    private SharedPreferences mPrefs;
    private String mLastSpoken = "";

    public DirectionsNavigate(Context context, Speak speak) {
        mContext = context;
        mSpeak = speak;
        mPrefs  = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Start navigate through list of maneuvers
     */
    public void startNavigation() {
        mRoute = DirectionsSingleton.getActiveRoute();
        // An active route is a precondition, because a null route throws here. Only the first leg
        // is navigated.
        mSteps = mRoute.leg.get(0).step;
        mCurrentStep = mSteps.get(0);
        mNearTurnAnnounced = false;
        mFarTurnAnnounced = false;
        mLostCount = 0;

        Log.d(TAG, "start nav " + mCurrentStep);

        /*
         * Give human time to settle down with the prompt
         */
        Handler handler = new Handler();
        // The Handler binds to the calling thread's Looper. The first instruction is spoken after
        // 3000 ms, unless navigation has been stopped by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DirectionsSingleton.getActiveRoute() == null) return;
                notedSpeak(String.format(getString(R.string.directions_step1),
                        mCurrentStep.getInstruction(),
                        mCurrentStep.distance.text,
                        mCurrentStep.duration.text));
            }
        }, 3000);
    }

    /**
     * Called when navigation stops.
     */
    public void stopNavigation() {
    }

    /**
     * Logic to process each new position update from GPS and possibly
     * generate a turn instruction.
     */
    public void newLocation(Location location) {
        if (mLastLocation != null) {
            int bearing = Math.round(mLastLocation.bearingTo(location));
            // bearingTo returns -180..180. This maps it to 0..359, for example -90 becomes 270.
            // The value is only logged.
            if (bearing < 0) bearing += 360;
            int distance = Math.round(location.distanceTo(mLastLocation));
            Log.d(TAG, "deltas " + distance + " bearing: " + bearing);
        }

        mLastLocation = location;

        if (DirectionsSingleton.getActiveRoute() == null) {
            // Clearing the last instruction means nothing stale is kept once navigation has ended.
            mLastSpoken = "";
            return;
        }
        
        boolean driving = false;

        if (DirectionsSingleton.mode != null && DirectionsSingleton.mode.equals("driving")) {
            driving = true;
        }
 
        /*
         * Finds the step we are now on
         */
        Step step = mRoute.findCurrentStep(location, mCurrentStep.stepNumber);

        if (step == null) {
            ++mLostCount;
            Log.d(TAG, "lost! " + mLostCount + " " + mCurrentStep + " " + mCurrentStep.stepNumber);

            /*
             * Off the route for several updates in a row: reroute to the same destination.
             */
            if (mLostCount == 6) {
                mSpeak.speak(R.string.rerouting);
                Log.d(TAG, "rerouting to: " + DirectionsSingleton.endName + " " + DirectionsSingleton.isWaypoint);
                DirectionsHeadless dh = new DirectionsHeadless(mContext);

                if (DirectionsSingleton.isWaypoint) {
                    // If no waypoint matches the saved name, the same name is retried as a street
                    // address.
                    if (!dh.getWaypointDirections(DirectionsSingleton.endName)) {
                        dh.getStreetDirections(DirectionsSingleton.endName);
                    }
                } else {
                    dh.getStreetDirections(DirectionsSingleton.endName);
                }
            }

            return;
        }

        mLostCount = 0;

        /*
         * Are we on a new step of the directions?
         */
        if (step.stepNumber != mCurrentStep.stepNumber) {
            mCurrentStep = step;
            mNearTurnAnnounced = false;
            mFarTurnAnnounced = false;
        }

        int distance = Math.round(location.distanceTo(step.endLocation));
        Log.d(TAG, "Current step: #" + step.stepNumber + " " + step + " sd " + step.distance.value + " d " + distance);
        Step nextStep = null;

        if (!step.isLast()) {
            // Steps are indexed by stepNumber. mSteps.get(n) is assumed to be step n.
            nextStep = mSteps.get(step.stepNumber+1);
        }

        /*
         * Look for approaches to the turn and possibly remind/warn.
         */
        if (nextStep != null) {
            // Near warning: between 40 and 50 m from the turn, on steps longer than 30 m. Far
            // warning: between 350 and 450 m, on steps longer than 500 m. An update must land
            // inside a band for it to fire.
            if ((step.distance.value > 30 && distance < 50 && distance > 40 && !mNearTurnAnnounced) ||
                (step.distance.value > 500 && distance < 450 && distance > 350 && !mFarTurnAnnounced) ) {
                int resid;

                // The two bands do not overlap, so anything over 350 m belongs to the far band.
                if (distance > 350) {
                    mFarTurnAnnounced = true;
                } else {
                    mNearTurnAnnounced = true;
                }

                if (nextStep.isLast()) {
                    resid = R.string.directions_step_in_last;
                } else {
                    resid = R.string.directions_step_in;
                }

                mSpeak.speak(String.format(getString(resid),
                        distanceAsUnits(distance),
                        nextStep.getInstruction(),
                        formatRose(nextStep),
                        nextStep.distance.text,
                        nextStep.duration.text));
            }
        }

        /*
         * If less than N meters to any possible next step then tell about
         * this step and the next.
         */
        if (distance < 20 || (driving && distance < 20)) {
            mNearTurnAnnounced = false;
            mFarTurnAnnounced = false;

             if (step.isLast()) {
                notedSpeak(getString(R.string.directions_atdestination));
                // Deactivating makes getActiveRoute return null, so later updates return early.
                DirectionsSingleton.setActiveState(false);
            } else {
                 // This advances ahead of findCurrentStep, so the next search starts from the new
                 // step.
                 mCurrentStep = mSteps.get(step.stepNumber + 1);
                 int resid;

                 if (mCurrentStep.isLast()) {
                     resid = R.string.directions_step_last;
                 } else {
                     resid = R.string.directions_step;
                 }

                notedSpeak(String.format(getString(resid),
                        mCurrentStep.getInstruction(),
                        formatRose(mCurrentStep),
                        mCurrentStep.distance.text,
                        mCurrentStep.duration.text));
                Log.d(TAG, "Next step: " + mCurrentStep + " # " + mCurrentStep.stepNumber);
            }
        }
    }

    /*
     * Round to the nearest 10
     */
    private static int roundInt(int i) {
        // Rounds to the nearest 10, with a minimum of 5. For example, 3 gives 5, 44 gives 40, and
        // 45 gives 50.
        if (i < 5) return 5;
        return Math.round(Math.round(i / 10f) * 10);
    }

    /**
     * Make an N/E/S/W string from the bearing to the next location.
     */
    private String formatRose(Step nextStep) {
        String rose = "n/ a";
        int bearing = nextStep.mStepBearing;

        // A negative bearing is treated as unset and reported as "n/ a".
        if (bearing < 0) {
            Log.e(TAG, "Nonsense bearing: " + nextStep.mStepBearing + " " + nextStep);
            return rose;
        }

        int resid = Heading.headingToRose(mContext, bearing);
        rose = mContext.getResources().getString(resid);

        return rose;
    }

    private String getString(int id) {
    	return mContext.getResources().getString(id);
    }
    
    private String distanceAsUnits(int i) {
        String units = mPrefs.getString("pref_directions_units", "metric");
        String str;

        if (units.equals("metric")) {
            str = String.format(getString(R.string.distance_metres),
                    roundInt(Math.round(i)));
        } else {
            // Converts at 3.2808399 feet per metre. For example, 45 m becomes 148 ft, which rounds
            // to 150.
            str = String.format(getString(R.string.distance_feet),
                       roundInt((int) Math.round(i * 3.2808399)));
        }

        return str;
    }

    /*
     * Hold on to the last instruction we asked the user to hear.
     */
    private void notedSpeak(String str) {
        mLastSpoken = str;
        mSpeak.speak(str);
    }

    /*
     * Return the last instruction spoken or empty string if
     * navigation isn't running.
     */
    public String getLastSpoken() {
        if (DirectionsSingleton.getActiveRoute() == null) {
            return "";
        } else {
            return mLastSpoken;
        }
    }

    /**
     * Special case for when you start navigation and are heading in the right
     * direction already.
     */
    public void speakNextTurn(Location location) {
        // mCurrentStep must already be set, so startNavigation has to run before this.
        if (DirectionsSingleton.getActiveRoute() == null || mCurrentStep.isLast()) {
            return;
        } else {
            Log.d(TAG, "Next Turn: " + mCurrentStep);
            Step nextStep = mSteps.get(mCurrentStep.stepNumber + 1);
            if (nextStep != null) {
                mSpeak.speak(String.format(getString(R.string.directions_step),
                        nextStep.getInstruction(),
                        formatRose(nextStep),
                        nextStep.distance.text,
                        nextStep.duration.text));
            }
        }
    }

    /*
     * Swap the output engine between initEngine startup speech and Speak class
     * for directions.
     */
    public void switchSpeachEngine(Speak speaker) {
        mSpeak = speaker;
    }
}
