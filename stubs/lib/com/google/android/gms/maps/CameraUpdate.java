// Stand-in for the Google Maps camera move (a renderer, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLngBounds mBounds;

    CameraUpdate(LatLngBounds bounds) {
        mBounds = bounds;
    }
}
