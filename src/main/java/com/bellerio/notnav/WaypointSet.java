/*
 * Stores one waypoint by opening a new WaypointDataSource, inserting the name and coordinates with
 * false as the last argument, then closing it.
 */
package com.bellerio.notnav;

import android.content.Context;

public class WaypointSet {
    public static void set(Context context, String name, double latitude, double longitude) {
        WaypointDataSource datasource = new WaypointDataSource(context);
        datasource.open();
        datasource.insertWaypoint(name, latitude, longitude, false);
        datasource.close();
    }
}
