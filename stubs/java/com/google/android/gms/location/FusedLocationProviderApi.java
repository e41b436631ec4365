/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi of Google Play services,
 * which can't be had here. LocationServices.FusedLocationApi hands on to
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
