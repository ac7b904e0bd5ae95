// Stand-in for Google Play services (not served here): the result of a failed client connection.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + mErrorCode + "}";
    }
}
