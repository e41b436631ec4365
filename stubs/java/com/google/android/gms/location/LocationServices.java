/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services, which can't
 * be had here. The fused provider hands on to android.location.LocationManager: the last fix is the
 * newest one the device's providers know, and updates come from every enabled provider (the passive
 * one alone for PRIORITY_NO_POWER), on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApiImpl();

    private LocationServices() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class FusedLocationProviderApiImpl implements FusedLocationProviderApi {

        /** The device listener that serves each listener of the app. */
        private final Map<LocationListener, DeviceListener> mListeners = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = getLocationManager(client);
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        /**
         * Asking again for the same listener replaces its earlier request.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager locationManager = getLocationManager(client);
            synchronized (mListeners) {
                DeviceListener old = mListeners.remove(listener);
                if (old != null) {
                    locationManager.removeUpdates(old);
                }
                DeviceListener deviceListener = new DeviceListener(client, locationManager, listener);
                // Fixes may come as often as the smaller of the two intervals, where Play services
                // aims at the interval and uses the fastest interval only as a cap.
                long minTime = Math.max(0, Math.min(request.getInterval(), request.getFastestInterval()));
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    boolean passive = LocationManager.PASSIVE_PROVIDER.equals(provider);
                    if (passive == (request.getPriority() == LocationRequest.PRIORITY_NO_POWER)) {
                        // Fixes always come on the main looper here; Play services calls back on
                        // the looper of the thread that asked.
                        locationManager.requestLocationUpdates(provider, minTime, 0, deviceListener, Looper.getMainLooper());
                    }
                }
                mListeners.put(listener, deviceListener);
            }
        }

        /**
         * Passes the device's fixes on to one listener of the app while its client stays
         * connected; a disconnect ends the updates.
         */
        private final class DeviceListener implements android.location.LocationListener {
            private final GoogleApiClient mClient;
            private final LocationManager mLocationManager;
            private final LocationListener mListener;

            DeviceListener(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
                mClient = client;
                mLocationManager = locationManager;
                mListener = listener;
            }

            @Override
            public void onLocationChanged(Location location) {
                // Updates stop only at the first fix after the client disconnects, while Play
                // services drops them when the client disconnects.
                if (!mClient.isConnected()) {
                    mLocationManager.removeUpdates(this);
                    synchronized (mListeners) {
                        if (mListeners.get(mListener) == this) {
                            mListeners.remove(mListener);
                        }
                    }
                    return;
                }
                mListener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }
    }
}
