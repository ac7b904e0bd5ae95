/*
 * Parsed places search response with results, status, paging token and error message. It also
 * holds a centre location field not set by this file. placesAsList renders each result relative to
 * a given position.
 */
package com.bellerio.notnav.places;

import android.content.Context;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class Places {
    @Key("results")
    public List<Place> results;

    @Key
    public String status;

    @Key
    public String next_page_token;

    public android.location.Location centreLocation;

    @Key
    public String error_message;

    /**
     * Each Place.toStringNearby call also sets that place's location field, so the results carry
     * Android locations after this runs.
     */
    public ArrayList<String> placesAsList(Context ctx, android.location.Location here) {
        ArrayList<String> rv = new ArrayList<String>();
        for (Place place : results) {
            rv.add(place.toStringNearby(ctx, here));
        }
        return rv;
    }

}
