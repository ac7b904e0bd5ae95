// Stand-in for the Google Maps model (not served here): the outline of a polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    private final List<LatLng> mPoints = new ArrayList<LatLng>();

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    @Override
    public String toString() {
        return mPoints.toString();
    }
}
