/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services, which can't be had
 * here: names an API a GoogleApiClient is built with (e.g. LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
