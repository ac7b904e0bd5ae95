// Stand-in for Google Play services (not served here): geofence request status codes.
package com.google.android.gms.location;

public final class LocationStatusCodes {
    public static final int SUCCESS = 0;
}
