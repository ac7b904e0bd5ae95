/*
 * A nearby place parsed from a places search, plus two fields filled in elsewhere. toStringNearby
 * copies the place's coordinates into an Android location. It measures bearing and distance from
 * the caller's position and builds a line of type, name, vicinity, compass point and formatted
 * distance. The distance format depends on the "pref_directions_units" preference.
 */
package com.bellerio.notnav.places;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.api.client.util.Key;
import com.bellerio.notnav.Heading;

import java.util.List;

public class Place {
    @Key
    public Geometry geometry;

    @Key
    public String name;

    @Key("types")
    public List<String> type;

    @Key
    public String reference;

    @Key
    public String place_id;

    @Key
    public String vicinity;

    @Key
    public String html_attribution;

    /**
     * Set on each toStringNearby call, overwriting any earlier value.
     */
    public android.location.Location location;

    /**
     * When set, it is placed at the front of the toStringNearby text.
     */
    public String resolvedType;

    public String toString() {
        return name + " - " + vicinity + " " + type + " - " + geometry.location.lat + "/" + geometry.location.lng;
    }

    public String toStringNearby(Context ctx, android.location.Location here) {
        location = new android.location.Location("nearby");

        location.setLatitude(geometry.location.lat);
        location.setLongitude(geometry.location.lng);
        // A negative bearing is shifted into 0 to 359. For example, -90 becomes 270 before it is
        // mapped to a compass-point string resource.
        int b = Math.round(here.bearingTo(location));
        if (b < 0) {
            b += 360;
        }
        int rid = Heading.headingToRose(ctx, b);
        String rose = ctx.getResources().getString(rid);
        // distanceTo measures in metres, rounded here to a whole number.
        int d = Math.round(here.distanceTo(location));
        String rv = "";
        if (resolvedType != null) {
            rv = resolvedType + " ";
        }
        rv += name + " " + vicinity + " " + rose + " " + formatDistance(ctx, d);
        return rv;
    }

    /**
     * Metric shows metres below 100 and kilometres otherwise. Any other unit value converts to
     * feet, showing feet below 500 and miles otherwise. For example, 47 m gives 50 metres and 250
     * m gives 0.25 km. Imperial 120 m becomes 394 ft, then 390 ft, while 200 m gives 660 ft, so it
     * shows about 0.124 miles. Format strings are looked up by resource name.
     */
    private static String formatDistance(Context ctx, int d) {
        String rv = "";
        Resources res = ctx.getResources();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String units = settings.getString("pref_directions_units", "metric");
        if (units.equals("metric")) {
            if (d < 100) {
                String s = res.getString(res.getIdentifier("distance_metres", "string", ctx.getPackageName()));
                rv = String.format(s, roundInt(Math.round(d)));
            } else {
                String s  = res.getString(res.getIdentifier("distance_kilometres", "string", ctx.getPackageName()));
                rv = String.format(s, d / 1000.0);
            }
        } else {
            int f = roundInt((int)Math.round(d * 3.2808399));
            if (f < 500) {
                String s = res.getString(res.getIdentifier("distance_feet", "string", ctx.getPackageName()));
                rv = String.format(s, f);
            } else {
                String s = res.getString(res.getIdentifier("distance_miles", "string", ctx.getPackageName()));
                rv = String.format(s, d * 0.000621371192);
            }
        }
        return rv;
    }

    private static int roundInt(int d) {
        // Values of 5 or more round to the nearest ten, and anything below 5 becomes 5. For
        // example, 14 gives 10, 15 gives 20 and 3 gives 5.
        return d >= 5 ? Math.round((float)d / 10) * 10 : 5;
    }

}
