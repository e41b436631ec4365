/*
 * Keeps one process-wide Google Play Services location client and passes its location updates to
 * registered subscribers. beginLocationUpdate creates the client and the single listener instance
 * once, and connect starts the connection. onConnected then delivers the last known location and
 * requests periodic updates using the interval and priority held in static fields. Registering or
 * unregistering a subscriber switches between a rapid high-accuracy mode and a slow balanced mode,
 * changing those shared settings for every subscriber and re-requesting updates. A subscriber can
 * unsubscribe from inside its callback through a pending-removal flag.
 */
package com.zalleria.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalleria.ui.ContactDistanceComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationUtils implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Interval presets in seconds; newLocationUpdatesRequest turns them into milliseconds, so 0.25
     * becomes 250 ms and 300 becomes 300000 ms.
     */
    public static final float RAPID_REQUEST_INTERVAL_SECONDS = 0.25f;
    public static final int LOCATION_REQUEST_INTERVAL_SECONDS = 300;

    /**
     * Single instance registered as the connection and location listener; it is created by
     * beginLocationUpdate and shared by all callers.
     */
    static LocationUtils mLocationUtils;
    static GoogleApiClient mGoogleApiClient;
    public static Location lastLocation;

    public static final int MAP_DEFAULT_ZOOM_LEVEL = 16;

    public interface LocationUpdateSubscriber {

        void locationReceived(Location location);
    }

    final static List<LocationUpdateSubscriber> subscribers = new ArrayList<>();
    /**
     * Set during a callback to ask onLocationChanged to remove the subscriber it has just
     * notified.
     */
    static boolean lastSubscriberCalledIsPendingRemoval = false;
    /**
     * True only between onConnected and a failure, suspension or disconnect; getLastKnownLocation
     * checks this flag rather than the client.
     */
    static boolean connected = false;

    public static ContactDistanceComparator contactDistanceComparator = new ContactDistanceComparator();
    static float location_update_frequency_seconds = LOCATION_REQUEST_INTERVAL_SECONDS;
    static int location_update_power_priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    private LocationUtils() {

    }

    /**
     * Only the first call builds the client, so the context passed on later calls is ignored. It
     * does not connect: connect must be called afterwards, and calling connect before this only
     * logs.
     */
    public static void beginLocationUpdate(Context ctx){
        if(mLocationUtils == null){
            mLocationUtils = new LocationUtils();

            mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                    .addConnectionCallbacks(mLocationUtils)
                    .addOnConnectionFailedListener(mLocationUtils)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public static boolean isConnected(){
        return mGoogleApiClient == null ? false : mGoogleApiClient.isConnected();
    }

    public static void connect(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected() == false)
            mGoogleApiClient.connect();

        Log.d("LocationUtils", "Connecting");
    }

    public static void disconnect(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        connected = false;

        Log.d("LocationUtils", "Disconnecting");
    }

    /**
     * Queries the fused provider only while connected, and keeps the previous cached value when
     * the query returns null or throws SecurityException, so the result can be stale or null.
     */
    public static Location getLastKnownLocation(){
        if(connected){
            try{
                Location newLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if(newLastLocation != null) {
                    lastLocation = newLastLocation;
                }
            } catch (SecurityException e){
                e.printStackTrace();
            }
        }

        return lastLocation;
    }

    public static void addSubscriber(LocationUpdateSubscriber sub){
        synchronized (subscribers){
            subscribers.add(sub);
        }
    }

    public static void removeSubscriber(LocationUpdateSubscriber sub){
        synchronized (subscribers){
            subscribers.remove(sub);
        }
    }

    public static void setPendingSubscriberRemoval(){
        lastSubscriberCalledIsPendingRemoval = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("LocationUtils", "Got Location");
        lastLocation = location;

        // Notifying under the lock means a subscriber that unregisters from its own callback is
        // seen by Thread.holdsLock in unregisterAndResetLocationUpdatesSettings, which sets the
        // flag instead of removing from the list under this running iterator.
        synchronized (subscribers){
            Iterator<LocationUpdateSubscriber> iter = subscribers.iterator();
            while(iter.hasNext()){
                iter.next().locationReceived(location);

                // a subscriber may ask to be removed while it is being notified
                if(lastSubscriberCalledIsPendingRemoval){
                    iter.remove();
                    lastSubscriberCalledIsPendingRemoval = false;
                }
            }
        }
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connected = false;
    }

    public void onConnectionSuspended(int i) {
        connected = false;
    }

    public void onConnected(Bundle connectionHint) {
        connected = true;
        Log.d("LocationUtils", "Connected!");
        // Delivers the newest known location at once, so subscribers do not wait a full interval
        // for the first update.
        Location l = getLastKnownLocation();
        if(l != null) {
            onLocationChanged(l);
        }

        newLocationUpdatesRequest();
    }

    public static void newLocationUpdatesRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // Interval and fastest interval are both set to the current frequency converted to
        // milliseconds.
        mLocationRequest.setInterval(Math.round(location_update_frequency_seconds * 1000f));
        mLocationRequest.setFastestInterval(Math.round(location_update_frequency_seconds * 1000f));
        mLocationRequest.setPriority(location_update_power_priority);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationUtils);
            Log.d("LocationUtils", "Requested location update");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setLocationUpdateFrequency(float updateFrequencySeconds){
        location_update_frequency_seconds = updateFrequencySeconds;
    }

    public static void setLocationUpdatePowerPriority(int priority){
        location_update_power_priority = priority;
    }

    public static void unregisterAndResetLocationUpdatesSettings(LocationUpdateSubscriber sub){
        setLocationUpdateFrequency(LOCATION_REQUEST_INTERVAL_SECONDS);
        setLocationUpdatePowerPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Inside onLocationChanged the current thread holds the list's lock, so removal is left to
        // the iterator there; the subscriber removed is the one being notified, not necessarily
        // sub.
        if(Thread.holdsLock(LocationUtils.subscribers))
            setPendingSubscriberRemoval();
        else
            removeSubscriber(sub);

        if(isConnected() == false){
            connect();
        } else {
            newLocationUpdatesRequest();
        }
    }

    public static void registerForRapidLocationUpdates(LocationUpdateSubscriber sub){
        setLocationUpdateFrequency(RAPID_REQUEST_INTERVAL_SECONDS);
        setLocationUpdatePowerPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        addSubscriber(sub);

        // When not connected, onConnected requests updates with the new settings; when connected,
        // a new request is made now.
        if(isConnected() == false){
            connect();
        } else {
            newLocationUpdatesRequest();
        }
    }

    /**
     * Converts meters to miles by a fixed factor, so 1609.34 m gives about 1.0.
     */
    public static float metersToMiles(float value) {
        return (float)0.00062137119 * value;
    }

    public static String formatMiles(float distanceInMiles) {
        // Buckets a distance into a rounded label; zero and negative values also give "500 ft".
        // Above 1.5 it rounds to the nearest whole mile, so 1.6 and 2.4 both give "2 miles".
        if(distanceInMiles <= 0.093 )
            return "500 ft";
        else if(distanceInMiles <= 0.25)
            return "1/4 mile";
        else if(distanceInMiles <= 0.5)
            return "1/2 mile";
        else if(distanceInMiles <= 0.75)
            return "3/4 mile";
        else if(distanceInMiles <= 1.5)
            return "1 mile";

        return Math.round(distanceInMiles) + " miles";
    }
}
