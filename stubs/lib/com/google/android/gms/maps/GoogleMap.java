// Stand-in for the Google Maps map (a renderer, not served here): it keeps and logs what it is
// given to show, and draws nothing.
package com.google.android.gms.maps;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final String TAG = "GoogleMap";

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View mView;
    private LatLngBounds mBounds;
    private final List<PolygonOptions> mPolygons = new ArrayList<PolygonOptions>();

    GoogleMap(View view) {
        mView = view;
    }

    /** The callback is told once the map's view is laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mView.post(callback::onMapLoaded);
    }

    public void moveCamera(CameraUpdate update) {
        mBounds = update.mBounds;
        Log.d(TAG, "camera bounds " + mBounds);
    }

    public void addPolygon(PolygonOptions options) {
        mPolygons.add(options);
        Log.d(TAG, "polygon " + mPolygons.size() + " " + options);
    }
}
