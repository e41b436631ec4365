package com.zalleria.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

/**
 * This activity displays a Google Map of a shared location.
 */
public class LocationViewActivity extends BaseProximityActionBarActivity {
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_NAME = "locationName";
    public static final String ADDRESS = "address";
    public static final String FOURSQUARE_ID = "foursquareID";
    public static final String STARTING_DISAPPEARING_TIMER = "starting_timer";

    GoogleMap map;
    SupportMapFragment mapFragment;
    double latitude;
    double longitude;
    String locationName;
    String address;
    String foursquareId;
    private int disappearingTimerValue = 0;

    /*
    Initialization functions
     */

    /**
     * Initialize the ActionBar and Google Maps Fragment, and extract location information from the associated Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationview);

        /* Extract location info from the Intent */
        Intent myIntent = getIntent(); // gets the previously created intent
        // Missing coordinates default to 0,0.
        latitude = myIntent.getDoubleExtra(LATITUDE, 0);
        longitude = myIntent.getDoubleExtra(LONGITUDE, 0);
        locationName = myIntent.getStringExtra(LOCATION_NAME);
        address = myIntent.getStringExtra(ADDRESS);
        foursquareId = myIntent.getStringExtra(FOURSQUARE_ID);
        disappearingTimerValue = myIntent.getIntExtra(STARTING_DISAPPEARING_TIMER, 0);
        if (disappearingTimerValue > 0) {
            // Unlike the gallery, the countdown starts on open and runs one unit longer than the
            // supplied value.
            startTimerBeforeAutohide(disappearingTimerValue + 1);
        }
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_view_map_fragment);

        // Needs mapFragment found above, since loadMap calls getMapAsync on it.
        loadMap(); // loading Map

        /* Configuring ActionBar for this Activity */
        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.location));
        }
    }


    /**
     * Loading Google Maps for this Activity and display the info marker. Clicking on the info window
     * opens directions in Google Maps, or offers a choice when a Foursquare venue is known.
     */
    public void loadMap() {
        // The callback runs later. Click handlers read the latitude, longitude and foursquareId
        // fields at click time.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                try {
                    // Throws SecurityException without location permission. The map then shows
                    // the shared location without my own.
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                UiSettings uiSettings = map.getUiSettings();
                // Built-in map buttons are hidden, leaving the marker as the only control.
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setMapToolbarEnabled(false);
                LatLng location = new LatLng(latitude, longitude);

                // Title priority: location name, then address, then a fixed label.
                String markerTitle = null;
                if (locationName != null) {
                    markerTitle = locationName;
                } else if (address != null) {
                    markerTitle = address;
                } else {
                    markerTitle = "Get directions";
                }

                MarkerOptions markerOptions = new MarkerOptions().position(
                        location).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).title(markerTitle);

                // adding marker
                final Marker marker = map.addMarker(markerOptions);

                // modify info window into own view
                final String s = markerTitle;
                // Returning null from getInfoWindow keeps the default frame, and getInfoContents
                // fills only its inner view.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker myMarker) {
                        View view = getLayoutInflater().inflate(R.layout.locationmarkerinfo, null);

                        ((TextView) view.findViewById(R.id.location_marker_name)).setText(s);

                        return view;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // With no Foursquare venue, directions open straight away. daddr is the
                        // destination as "lat,lng".
                        if (foursquareId == null) {
                            final String url = "https://maps.google.com/maps?daddr=" + latitude + "," + longitude;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else {
                            showChooseDialog();
                        }
                    }
                });

                // The info window is shown at once, and the camera centres on the pin at zoom 16.
                marker.showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16.0f));
            }
        });
    }

    /**
     * Display an AlertDialog with the option of either getting directions using Google Maps or opening the venue in Foursquare.
     */
    private void showChooseDialog() {
        final CharSequence[] items = {getResources().getString(R.string.open_in_google_maps), getResources().getString(R.string.open_in_foursquare)};

        AlertDialog.Builder builder = new AlertDialog.Builder(LocationViewActivity.this);
        builder.setTitle(R.string.get_directions);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Indices follow the items array: 0 is Google Maps, anything else is Foursquare.
                if (item == 0) {
                    final String url = "https://maps.google.com/maps?daddr=" + latitude + "," + longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    final String url = "https://foursquare.com/venue/" + foursquareId;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
    Activity lifecycle functions
     */

    @Override
    protected void onStart() {
        super.onStart();

        // Same screenshot-watcher registration as the other viewers. The flag keeps it from being
        // registered twice.
        if (getChatViewStateManager().getCurrentFragment() != null) { // if we're not in chat view, can't do anything yet
            if (getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null) { // if screenshot watcher not yet assigned, no point to registering
                if (!getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().isRegistered()) { // only register if we haven't already!
                    getContentResolver().registerContentObserver(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                            getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
                    getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(true);
                }
            }
        }
    }

    /*
    UI Interactivity functions
     */

    /**
     * Handle presses on ActionBar options
     *
     * @param item the MenuItem that was clicked
     * @return boolean whether or not the menu click should be consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is consumed; only home closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home: // handle ActionBar "back" button
                finish();
                return true;
            default:
                return true;
        }
    }

    @Override
    public String getScreenName() {
        return "Location View";
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only when the whole app is in the background.
        if (!MyInfo.isInForeground()) {
            if (getChatViewStateManager().getCurrentFragment() != null) { // if we're not in chat view, can't do anything yet
                if (getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null) {
                    getContentResolver().unregisterContentObserver(
                            getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());
                    getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(false);
                }
            }
        }
        // Closes once backgrounded whether or not the map was ever shown.
        if (disappearingTimerValue > 0 && !MyInfo.isInForeground()) {
            finish();
        }
    }
}
