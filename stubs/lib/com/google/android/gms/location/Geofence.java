// Stand-in for Google Play services (not served here): a circular region watched by LocationClient.
package com.google.android.gms.location;

/**
 * Keeps the fence's id, centre, radius and transition mask in package fields for LocationClient to
 * read directly.
 */
public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1;

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final int mTransitionTypes;

    Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * The duration is ignored, so fences here never expire, unlike Play services' builder,
         * which keeps it.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Geofence build() {
            return new Geofence(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes);
        }
    }
}
