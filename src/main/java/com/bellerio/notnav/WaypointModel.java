package com.bellerio.notnav;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the waypoint table, as WaypointDataSource reads it.
 */
public class WaypointModel {
    public long id;
    public String name;
    public double latitude;
    public double longitude;
    public boolean activate;
    /**
     * Left null when the row has no date.
     */
    public Date dateTime;

    /**
     * The date in the pattern WaypointDataSource writes and parses, or null when there is none.
     */
    public String dateTimeToString() {
        if (dateTime == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateTime);
    }

    // The list rows show the name.
    @Override
    public String toString() {
        return name;
    }
}
