/*
 * Holds the current directions and navigation state in static fields that the service and the UI
 * share. activateRoute stores the route with its start, end and mode, marks it active and
 * post-processes it. setActiveState switches navigation on or off. getActiveRoute hands out the
 * selected route only while active. The methods lock on the class, but the public fields are also
 * read directly, as DirectionsNavigate does with mode, endName and isWaypoint.
 */
package com.bellerio.notnav;

import android.location.Location;
import android.util.Log;

import com.bellerio.notnav.directions.Directions;
import com.bellerio.notnav.directions.Route;

/*
 * A simple static singleton for keeping the moving state of
 * the directions for use by Service and UI.
 */

public class DirectionsSingleton {
    private final static String TAG = "notnav.DirectionsSingleton";
    public static String endName;
    public static String startName;
    public static Location startLocation;
    public static Directions directions;   // whole route with possible alternatives
    public static Route selectedRoute;     // selected maneuvers and steps

    /**
     * Read when rerouting to choose a waypoint lookup over a street lookup.
     */
    public static boolean isWaypoint;
    public static boolean active;
    /**
     * DirectionsHeadless passes this field back into activateRoute, so a headless reroute keeps
     * the current mode.
     */
    public static String mode;

    /*
     * Destination coordinates, saved when known.
     */
    public static double endLatitude;
    public static double endLongitude;

    /**
     * Make this route active and then post process to create
     * all possible turns.
     */
    synchronized static void activateRoute(Directions directionsArg,
                                           Route route,
                                           String startNameArg,
                                           String endNameArg,
                                           boolean isWaypointArg,
                                           Location startLocationArg,
                                           String modeArg,
                                           double endLatitudeArg,
                                           double endLongitudeArg) {
       // Class locks are reentrant, so calling the other synchronized overload from here cannot
       // deadlock.
       activateRoute(directionsArg, route, startNameArg, endNameArg,
                     isWaypointArg, startLocationArg, modeArg);
        // Only this overload sets the end coordinates; the seven-argument one leaves the previous
        // values in place.
        endLatitude = endLatitudeArg;
        endLongitude = endLongitudeArg;
        Log.d(TAG,"saved waypoint " + endName + "/" + isWaypoint);
    }

    public synchronized static void activateRoute(Directions directionsArg,
                                           Route route,
                                           String startNameArg,
                                           String endNameArg,
                                           boolean isWaypointArg,
                                           Location startLocationArg,
                                           String modeArg) {
        directions = directionsArg;
        selectedRoute = route;
        startName = startNameArg;
        endName = endNameArg;
        isWaypoint = isWaypointArg;
        startLocation = startLocationArg;
        mode = modeArg;
        // getActiveRoute takes the same lock, so it cannot return the route before postProcess
        // below has finished.
        active = true;
        route.postProcess();
        Log.d(TAG, "saved non-waypoint " + endName + "/" + isWaypoint);
    }

    /**
     * Turning this off keeps the stored route; turning it back on reactivates that route without
     * running postProcess again.
     */
    public synchronized static void setActiveState(boolean activeArg) {
        active = activeArg;
    }

    /*
     * Return current route if running otherwise null
     */
    public synchronized static Route getActiveRoute() {
        // While inactive this returns null even though selectedRoute is still set.
        if (active == false) {
            return null;
        } else {
            return selectedRoute;
        }
    }
}
