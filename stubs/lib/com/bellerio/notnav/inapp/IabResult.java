// Stand-in for Play billing's helper (a billing service, not rebuilt here): the outcome of a call.
package com.bellerio.notnav.inapp;

public class IabResult {
    private final boolean mSuccess;
    private final String mMessage;

    IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }

    @Override
    public String toString() {
        return "IabResult: " + (mSuccess ? "success" : "failure") + " (" + mMessage + ")";
    }
}
