// Stand-in for Google Play services (not served here): how often fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long mInterval;
    float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is ignored in this stub, unlike Play services, which keeps it in the request.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        mSmallestDisplacement = metres;
        return this;
    }
}
