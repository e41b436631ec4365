/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which can't be
 * had here: the outcome of a failed GoogleApiClient connection.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
