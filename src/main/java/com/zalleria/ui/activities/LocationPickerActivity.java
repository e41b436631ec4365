/*
 * Lets the user pick a place on a map and returns it to the calling activity as a result intent.
 * The map loads asynchronously; the first stable location fix centers the camera and starts a
 * reverse-geocode and a nearby-venues request. Both requests run in intent services that report
 * back through two ResultReceiver subclasses, which post on the activity's handler. Later camera
 * moves collapse the venue list into a bottom-sheet button and re-geocode the map center unless a
 * venue is chosen. A toolbar search fills a popup list from the same venue service, and the
 * `searching` flag decides which views each result updates. The continue action snapshots the map
 * around a center pin and finishes with coordinates, a thumbnail and any chosen venue's details.
 */
package com.zalleria.ui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalleria.R;
import com.zalleria.ui.SmoothScrollLinearLayoutManager;
import com.zalleria.ui.adapters.VenuesAdapter;
import com.zalleria.ui.fragments.TouchInterceptSupportMapFragment;
import com.zalleria.ui.magicwords.FetchAddressIntentService;
import com.zalleria.ui.magicwords.FetchFoursquareIntentService;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.LocationUtils;

import java.util.ArrayList;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the map fragment in onCreate, so the fragment hands touches on the map to
 * onTouchIntercept.
 */
public class LocationPickerActivity extends BaseProximityActionBarActivity implements TouchInterceptSupportMapFragment.TouchInterceptMapCallback {
    /**
     * Minimum movement in meters before a new nearby (query-less) venue request is sent. For
     * example, a move of 150 m with 20 m accuracy is skipped, because 150 is below 200.
     */
    public static final float FOURSQUARE_DISTANCE_METERS_DIFF_BEFORE_UPDATE = 200;
    /**
     * Rough length of the list's scroll-to-top animation. showNearbyPlaces waits this plus 100 ms,
     * so 300 ms, before locking the list.
     */
    public static final int LOCATION_LIST_ANIMATION_APPROXIMATE_DURATION_MILLIS = 200;
    /**
     * These keys name the extras that captureMapScreen puts in the result intent. The venue keys
     * are present only when a venue was chosen and that field is non-null.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String THUMBNAIL = "thumbnail";
    public static final String LOCATION_NAME = "locationName";
    public static final String ADDRESS = "address";
    public static final String FOURSQUARE_ID = "foursquareID";
    public static final String FOURSQUARE_ICON_PREFIX = "foursquareIconPrefix";

    protected Resources resources;
    protected GoogleMap map;
    protected TouchInterceptSupportMapFragment mapFragment;
    protected Location initialLocation;
    protected CoordinatorLayout parentLayout;
    protected CollapsingToolbarLayout collapsingToolbarLayout;
    protected RelativeLayout selectedLocationContainer;
    protected SimpleDraweeView selectedLocationIcon;
    protected TextView selectedLocationName;
    protected TextView selectedLocationAddress;
    protected View selectedLocationBottomDivider;
    protected ProgressBar loadingView;
    protected TextView placesHeaderView;
    protected TextView noVenuesTextView;
    protected RecyclerView nearbyVenuesList;
    protected VenuesAdapter venuesAdapter;
    protected LockableSmoothScrollLinearLayoutManager nearbyVenuesListLayoutManager;
    protected ImageButton myLocationButton;
    /**
     * Created when the activity is constructed, so it is bound to the main looper. Both receivers
     * are built with it, so their onReceiveResult runs where views may be touched.
     */
    protected Handler updateHandler = new Handler();
    protected FoursquareResultReceiver foursquareResultReceiver;
    protected AddressResultReceiver addressResultReceiver;
    /**
     * Location of the last venue request sent, with or without a query. Only query-less requests
     * are throttled against it.
     */
    protected Location lastFoursquareSearchLocation;
    protected MenuItem continueMenuItem;
    /**
     * Venue picked from either list. While non-null, camera changes do not re-geocode and the
     * result gets the venue extras. It is cleared by any touch that reaches the map.
     */
    protected FetchFoursquareIntentService.FoursquareVenue selectedVenue = null;
    /**
     * Decides the row title of the next successful address result. That result shows "current
     * location" once and clears the flag. The my-location button sets it again, and a venue pick
     * clears it.
     */
    protected boolean selectedLocationIsCurrentLocation = true;
    /**
     * Stays true until the first touch that reaches the map. Until then, camera changes do not
     * collapse the list, so the first nearby results stay open.
     */
    protected boolean initialNearbyVenuesSearchInProgress = true;
    /**
     * True while the search view is attached to the window. It routes loading views and venue
     * results to the search popup instead of the nearby list.
     */
    protected boolean searching = false;
    protected MenuItem searchButton;
    protected SmoothAppBarLayout appBarLayout;
    protected RecyclerView searchedVenuesList;
    protected VenuesAdapter searchedVenuesAdapter;
    protected PopupWindow searchPopupWindow;
    protected ProgressBar searchLoadingView;
    protected TextView searchNoVenuesTextView;
    protected SearchView searchView;
    protected BottomSheetLayout bottomSheetLayout;
    protected Button bottomSheetPlacesButton;
    protected boolean hidingNearbyPlacesInProgress = false;
    /**
     * True from an ACTION_DOWN at or below the selected-location row until the matching ACTION_UP.
     * Every event in between is forwarded to the nearby list.
     */
    protected boolean mapTouchInterceptScrollInProgress = false;
    /**
     * Raw screen y where the show-places button starts. It is the display height minus the button
     * height; for example 1920 - 144 = 1776.
     */
    protected float showPlacesButtonTopYEdge;
    /**
     * Makes the first touch that reaches the map swap listeners only once.
     */
    protected boolean isFirstMapTouch = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bails out before inflating the layout, so no view field is ever read in this case.
        if (!AndroidUtil.isLocationEnabled(getApplicationContext())) {
            showLocationUnavailableToast();
            finish();
            return;
        }

        setContentView(R.layout.locationpickerview);

        resources = getResources();

        parentLayout = (CoordinatorLayout) findViewById(R.id.location_view_parent);

        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        addToolbar();
        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.location));
        }
        getToolbar().setNavigationIcon(R.drawable.ic_action_back);

        appBarLayout = (SmoothAppBarLayout) findViewById(R.id.location_appbar_layout);
        // When the app bar collapses, the toolbar, the selected-location row and the places header
        // all stay visible.
        int appBarCollapsedHeight = Math.round(resources.getDimension(R.dimen.toolbar_height) + resources.getDimension(R.dimen.location_row_height) + resources.getDimension(R.dimen.location_places_header_height));
        appBarLayout.setMinimumHeight(appBarCollapsedHeight);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Height of the display minus the system status bar dimension, if the platform defines
        // one. For example, 1920 - 72 = 1848 px.
        int usableHeight = metrics.heightPixels;
        float statusBarHeight = 0;
        int statusBarDimenId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(statusBarDimenId > 0) {
            statusBarHeight = getResources().getDimension(statusBarDimenId);
        }

        float actualHeight = usableHeight - statusBarHeight;
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.parallax_scrollview);
        collapsingToolbarLayout.setTitleEnabled(false);
        // The show-places button is taller than the places header. Only the extra part is taken
        // off, so the header sits just above where the button appears.
        float heightCoveredByShowPlacesButtonButNotPlacesHeader = resources.getDimension(R.dimen.location_show_places_button_height) - resources.getDimension(R.dimen.location_places_header_height);
        // With the example numbers, 1848 - (144 - 96) = 1800 px.
        int collapsingToolbarLayoutHeight = Math.round(actualHeight - heightCoveredByShowPlacesButtonButNotPlacesHeader);
        collapsingToolbarLayout.getLayoutParams().height = collapsingToolbarLayoutHeight;

        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.location_picker_map_fragment_layout);
        // The map gets what is left after the header, the row and the toolbar. For example, 1800 -
        // 96 - 120 - 168 = 1416 px.
        mapContainer.getLayoutParams().height = Math.round(collapsingToolbarLayoutHeight - resources.getDimension(R.dimen.location_places_header_height) - resources.getDimension(R.dimen.location_row_height) - resources.getDimension(R.dimen.toolbar_height));

        mapFragment = (TouchInterceptSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_picker_map_fragment);
        mapFragment.setTouchInterceptMapCallback(this);

        // `map` stays null until onMapReady runs, which is why the button listener and
        // onTouchIntercept check for null.
        loadMap();

        myLocationButton = (ImageButton) findViewById(R.id.my_location_button);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the map's own fix first and falls back to the last known location. Setting
                // the flag makes the next address result say "current location".
                if (map == null) return;

                Location currentLocation = null;
                if (map.isMyLocationEnabled()) {
                    currentLocation = map.getMyLocation();
                }

                if (currentLocation == null) {
                    currentLocation = LocationUtils.getLastKnownLocation();
                }

                if (currentLocation != null) {
                    LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                    selectedLocationIsCurrentLocation = true;

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16));
                }
            }
        });

        selectedLocationContainer = (RelativeLayout) findViewById(R.id.selected_location);

        selectedLocationIcon = (SimpleDraweeView) findViewById(R.id.location_icon);
        selectedLocationName = (TextView) findViewById(R.id.location_name);
        selectedLocationAddress = (TextView) findViewById(R.id.location_address);
        selectedLocationBottomDivider = findViewById(R.id.location_bottom_divider);

        // An 8 dp padding shrinks the default pin icon. onItemClick removes it for venue icons,
        // and AddressResultReceiver puts it back.
        int paddingPx = ViewUtils.getPxFromDP(this, 8);
        selectedLocationBottomDivider.setVisibility(View.GONE);

        selectedLocationContainer.setClickable(false);
        selectedLocationIcon.setImageResource(R.drawable.ic_room_white_24dp);
        selectedLocationIcon.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        selectedLocationName.setText(R.string.current_location);

        loadingView = (ProgressBar) findViewById(R.id.nearby_venues_loading);
        noVenuesTextView = (TextView) findViewById(R.id.no_venues_view);
        placesHeaderView =(TextView) findViewById(R.id.location_list_places_header);
        nearbyVenuesList = (RecyclerView) findViewById(R.id.nearby_venues_list);
        // The nearby adapter gets true and the collapsing toolbar height. The search adapter below
        // gets false and 0.
        venuesAdapter = new VenuesAdapter(this, true, collapsingToolbarLayoutHeight);
        nearbyVenuesListLayoutManager = new LockableSmoothScrollLinearLayoutManager(this, 80);
        nearbyVenuesList.setLayoutManager(nearbyVenuesListLayoutManager);
        nearbyVenuesList.setAdapter(venuesAdapter);
        // Both receivers post to the same main-thread handler.
        foursquareResultReceiver = new FoursquareResultReceiver(updateHandler);
        addressResultReceiver = new AddressResultReceiver(updateHandler);

        // The search layout has no parent; it lives in a full-screen popup. INPUT_METHOD_NEEDED
        // lets the keyboard stay up while the popup shows.
        View locationSearchLayout = getLayoutInflater().inflate(R.layout.locationsearch, null, false);
        searchLoadingView = (ProgressBar) locationSearchLayout.findViewById(R.id.searched_venues_loading);
        searchNoVenuesTextView = (TextView) locationSearchLayout.findViewById(R.id.searched_no_venues_view);
        searchedVenuesList = (RecyclerView) locationSearchLayout.findViewById(R.id.location_search_list);
        searchedVenuesList.setLayoutManager(new LinearLayoutManager(this));
        searchedVenuesAdapter = new VenuesAdapter(this, false, 0);
        searchedVenuesList.setAdapter(searchedVenuesAdapter);
        searchPopupWindow = new PopupWindow(locationSearchLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, false);
        searchPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Compared with getRawY, which is a screen coordinate. That is why the status bar is not
        // subtracted here.
        showPlacesButtonTopYEdge = usableHeight - resources.getDimension(R.dimen.location_show_places_button_height);

        bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.location_bottom_sheet_parent);
        // The sheet neither dims nor intercepts content touches, so the map keeps working while
        // the button sheet is shown.
        bottomSheetLayout.setShouldDimContentView(false);
        bottomSheetLayout.setInterceptContentTouch(false);
        bottomSheetLayout.setFocusable(false);
        bottomSheetLayout.setFocusableInTouchMode(false);
        // Consumes every touch on the sheet, but only an ACTION_UP at or below the button edge
        // reopens the list.
        bottomSheetLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Show nearby places if button is pushed
                    if (event.getRawY() >= showPlacesButtonTopYEdge) {
                        showNearbyPlaces(true);
                    }
                }

                return true;
            }
        });
        // Inflated once with the sheet as parent for layout params but not attached.
        // showNearbyPlaces attaches it with showWithSheetView.
        bottomSheetPlacesButton = (Button) getLayoutInflater().inflate(R.layout.locationshowplacesbutton, bottomSheetLayout, false);
    }

    @Override
    public boolean onTouchIntercept (MotionEvent event) {
        // Touches are not passed on to the map before it is ready.
        if (map == null) return true;

        int[] containerPos = new int[2];
        containerPos[0] = containerPos[1] = 0;
        // The row's top on screen is the boundary: touches at or below it belong to the list
        // overlapping the map.
        selectedLocationContainer.getLocationOnScreen(containerPos);
        float y = event.getRawY();
        int listY = containerPos[1];

        if (mapTouchInterceptScrollInProgress) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mapTouchInterceptScrollInProgress = false;
            }

            nearbyVenuesList.dispatchTouchEvent(event);
            return true;
        } else if (y >= listY && event.getAction() == MotionEvent.ACTION_DOWN) {
            mapTouchInterceptScrollInProgress = true;
            nearbyVenuesList.dispatchTouchEvent(event);
            return true;
        } else {
            // A touch meant for the map ends any venue selection and the first-results phase. The
            // first such touch also stops following location fixes and installs
            // finalCameraChangeListener.
            if (selectedVenue != null) selectedVenue = null;
            if (initialNearbyVenuesSearchInProgress) initialNearbyVenuesSearchInProgress = false;
            if (isFirstMapTouch) {
                map.setOnMyLocationChangeListener(null);
                map.setOnCameraChangeListener(finalCameraChangeListener);
                isFirstMapTouch = false;
            }
        }

        return false;
    }

    public void loadMap () {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady (GoogleMap googleMap) {
                map = googleMap;

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Throws SecurityException without location permission; the activity then finishes
                // without a result.
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
                UiSettings settings = map.getUiSettings();
                settings.setMyLocationButtonEnabled(true);
                settings.setZoomControlsEnabled(false);
                // Placeholder at 0,0 that onMyLocationChange measures against when no fix exists
                // yet. A real first fix far from it only moves the camera.
                initialLocation = new Location("LocationPickerActivity");
                initialLocation.setLatitude(0);
                initialLocation.setLongitude(0);

                Location currentLocation = null;
                if (map.isMyLocationEnabled()) {
                    currentLocation = map.getMyLocation();
                }

                if (currentLocation == null) {
                    currentLocation = LocationUtils.getLastKnownLocation();
                }

                // With a fix, the camera jumps to zoom 16, the address is fetched and continue is
                // enabled. Venues wait for onMyLocationChange.
                if (currentLocation != null) {
                    initialLocation = currentLocation;
                    LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16));
                    startFetchAddressIntentService(currentLocation);
                    setContinueActionEnabled(true);
                }

                // Stays installed until a fix lands within 1000 m of the previous one, or until
                // the first map touch.
                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange (Location location) {
                        LocationPickerActivity.this.onMyLocationChange(location);
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick (LatLng latLng) {
                        showNearbyPlaces(false);
                    }
                });

                // Camera listener used only in the first phase: it collapses the list but never
                // geocodes. finalCameraChangeListener later replaces it.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange (CameraPosition cameraPosition) {
                        if (!initialNearbyVenuesSearchInProgress) {
                            showNearbyPlaces(false);
                        }
                    }
                });
            }
        });
    }

    public void captureMapScreen () {
        try {
            // Hides the location dot so it is not in the snapshot. A missing permission finishes
            // with no result.
            map.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
            finish();
            return;
        }

        final LatLng mapCenter = map.getCameraPosition().target;
        // A pin marker at the camera target marks the picked point in the thumbnail.
        final MarkerOptions screenshotMarkerOptions = new MarkerOptions().position(mapCenter).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        map.addMarker(screenshotMarkerOptions);
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady (Bitmap bitmap) {
                // Crops a box of the location size and 3/4 that height around the bitmap center.
                // For example, a 1080x1600 bitmap and size 600 give 600x450 at x=240, y=575.
                double locationSize = ViewUtils.getLocationSize(LocationPickerActivity.this);
                double width = locationSize;
                double height = width * 3 / 4;
                int x = (int) (bitmap.getWidth() / 2 - width / 2);
                int y = (int) (bitmap.getHeight() / 2 - height / 2);

                // The clamps and the Math.min calls keep the crop inside the source. For example,
                // size 1200 on a 1080-wide bitmap gives x=-60, clamped to 0, and width min(1200,
                // 1080-0) = 1080.
                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                Bitmap screenshot = Bitmap.createBitmap(bitmap, x, y, Math.min((int) width, bitmap.getWidth() - x), Math.min((int) height, bitmap.getHeight() - y));
                Intent intent = new Intent();
                intent.putExtra(LATITUDE, mapCenter.latitude);
                intent.putExtra(LONGITUDE, mapCenter.longitude);
                intent.putExtra(THUMBNAIL, ImageUtils.compressBitmap(screenshot));

                // Each venue field is added only when non-null, so callers must handle absent
                // keys.
                if (selectedVenue != null) {
                    if (selectedVenue.name != null) {
                        intent.putExtra(LOCATION_NAME, selectedVenue.name);
                    }

                    if (selectedVenue.address != null) {
                        intent.putExtra(ADDRESS, selectedVenue.address);
                    }

                    if (selectedVenue.foursquareId != null) {
                        intent.putExtra(FOURSQUARE_ID, selectedVenue.foursquareId);
                    }

                    if (selectedVenue.foursquareIconPrefix != null) {
                        intent.putExtra(FOURSQUARE_ICON_PREFIX, selectedVenue.foursquareIconPrefix);
                    }

                }

                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        };

        // The snapshot is requested from the map-loaded callback, after the marker was added.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded () {
                map.snapshot(callback);
            }
        });
    }

    public void onMyLocationChange (Location location) {
        // Any fix counts as a usable location, so continue becomes available.
        setContinueActionEnabled(true);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // A fix within 1000 m of the previous one is taken as settled: the code stops listening,
        // switches camera listeners, animates there and fetches nearby venues. A farther fix only
        // jumps the camera and keeps listening. For example, the first fix versus the 0,0
        // placeholder jumps; a second fix 30 m away settles.
        if (location.distanceTo(initialLocation) <= 1000) {
            map.setOnMyLocationChangeListener(null);
            map.setOnCameraChangeListener(finalCameraChangeListener);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

            startFetchFoursquareDataIntentService(location, null);
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }

        // The next fix is compared with this one.
        initialLocation = location;
    }

    /**
     * Camera listener for the second phase. Besides collapsing the list, it re-geocodes the map
     * center unless a venue is selected.
     */
    private GoogleMap.OnCameraChangeListener finalCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange (CameraPosition cameraPosition) {
            if (!initialNearbyVenuesSearchInProgress) {
                showNearbyPlaces(false);
            }

            if (selectedVenue == null) {
                startFetchAddressIntentServiceWithCameraPosition(cameraPosition);
            }
        }
    };

    private void startFetchAddressIntentServiceWithCameraPosition (CameraPosition cameraPosition) {
        Location currentLocation = new Location("startFetchAddressIntentService");
        currentLocation.setLongitude(cameraPosition.target.longitude);
        currentLocation.setLatitude(cameraPosition.target.latitude);

        startFetchAddressIntentService(currentLocation);
    }

    /**
     * Results come back to addressResultReceiver under the extra names the service expects.
     */
    private void startFetchAddressIntentService (Location location) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("LOCATION_DATA_EXTRA", location);
        intent.putExtra("RECEIVER_DATA_EXTRA", addressResultReceiver);
        startService(intent);
    }

    private void startFetchFoursquareDataIntentService (Location location, String query) {
        // This happens when neither the map nor LocationUtils has a fix.
        if (location == null) {
            showLocationUnavailableToast();
            return;
        }

        // Only nearby requests are throttled, and a request is skipped if either limit is not
        // exceeded. For example, 300 m with 500 m accuracy is skipped.
        if (query == null && lastFoursquareSearchLocation != null) {
            //Do not send a nearby places request (one without a search query) if the location has changed
            // less than its accuracy or less than FOURSQUARE_DISTANCE_METERS_DIFF_BEFORE_UPDATE meters
            float distance = lastFoursquareSearchLocation.distanceTo(location);
            float accuracy = location.getAccuracy();

            if (distance < accuracy || distance < FOURSQUARE_DISTANCE_METERS_DIFF_BEFORE_UPDATE) {
                return;
            }
        }

        // Puts the target views into loading state; FoursquareResultReceiver later picks the same
        // set by the same flag.
        if (searching) {
            searchedVenuesList.setVisibility(View.GONE);
            searchNoVenuesTextView.setVisibility(View.GONE);
            searchLoadingView.setVisibility(View.VISIBLE);
        } else {
            nearbyVenuesList.setVisibility(View.GONE);
            noVenuesTextView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            placesHeaderView.setVisibility(View.GONE);
            selectedLocationBottomDivider.setVisibility(View.VISIBLE);
        }

        Intent intent = new Intent(this, FetchFoursquareIntentService.class);
        intent.putExtra("LOCATION_DATA_EXTRA", location);

        if (query != null) {
            intent.putExtra("QUERY_DATA_EXTRA", query);
        }

        intent.putExtra("RECEIVER_DATA_EXTRA", foursquareResultReceiver);
        startService(intent);
        // Recorded for query searches too, so a later nearby request is measured against the
        // search location.
        lastFoursquareSearchLocation = location;
    }

    private void showLocationUnavailableToast () {
        Toast.makeText(this.getApplicationContext(), R.string.current_location_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location_picker_menu, menu);

        continueMenuItem = menu.findItem(R.id.action_continue);
        // setContinueActionEnabled does nothing while continueMenuItem is null, so the action
        // stays disabled until a later fix or address result.
        setContinueActionEnabled(false);
        searchButton = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchButton.getActionView();
        AndroidUtil.removeSearchViewUnderline(this, searchView);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(searchQueryTextChangeListener);
        // Attaching and detaching the search action view serve as the search open and close
        // signals.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

                // The overload with a gravity argument exists only from API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    searchPopupWindow.showAsDropDown(findViewById(R.id.toolbar), 0, 0, Gravity.BOTTOM | Gravity.START);
                } else {
                    searchPopupWindow.showAsDropDown(findViewById(R.id.toolbar), 0, 0);
                }

                continueMenuItem.setVisible(false);
                searching = true;
            }

            @Override
            public void onViewDetachedFromWindow (View v) {
                AndroidUtil.dismiss(searchPopupWindow);
                // Closing the search empties its results and hands venue results back to the
                // nearby views.
                searchedVenuesAdapter.setData(new ArrayList<FetchFoursquareIntentService.FoursquareVenue>());
                continueMenuItem.setVisible(true);
                searching = false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void setContinueActionEnabled (boolean enabled) {
        if (continueMenuItem != null) {
            continueMenuItem.setEnabled(enabled);
            // 255 is fully opaque; 127 is about half, for a dimmed disabled icon.
            continueMenuItem.getIcon().setAlpha(enabled ? 255 : 127);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
// Handle item selection
        switch (item.getItemId()) {
            // Back from the toolbar finishes without setting a result.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_continue:
                // Finishes later, from the snapshot callback, after setting RESULT_OK.
                captureMapScreen();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Only submitted queries search; text changes are consumed and ignored.
     */
    SearchView.OnQueryTextListener searchQueryTextChangeListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Searches around the user's position, not the map center.
            Location currentLocation = null;

            if (map != null && map.isMyLocationEnabled()) {
                currentLocation = map.getMyLocation();
            }

            if (currentLocation == null) {
                currentLocation = LocationUtils.getLastKnownLocation();
            }

            startFetchFoursquareDataIntentService(currentLocation, s);
            searchView.clearFocus();

            return true;
        }
    };

    /**
     * Passing true reopens the list and fetches venues for the map center, subject to the distance
     * throttle. Passing false collapses it into the button sheet, unless the sheet is already
     * showing. That guard keeps repeated camera changes from restarting the collapse.
     */
    protected void showNearbyPlaces (boolean buttonPushed) {
        if (buttonPushed) {

            bottomSheetLayout.dismissSheet();
            nearbyVenuesListLayoutManager.setScrollEnabled(true);
            final Location currentLocation = new Location("startFetchFoursquareDataIntentService");

            if (map != null && map.getCameraPosition() != null) {
                final LatLng mapCenter = map.getCameraPosition().target;
                currentLocation.setLatitude(mapCenter.latitude);
                currentLocation.setLongitude(mapCenter.longitude);

                startFetchFoursquareDataIntentService(currentLocation, null);
            }

        } else if (!bottomSheetLayout.isSheetShowing()) {
            hidingNearbyPlacesInProgress = true;
            bottomSheetLayout.showWithSheetView(bottomSheetPlacesButton);
            // The list swallows touches while it scrolls to the top. After 300 ms it is locked and
            // touches are restored.
            nearbyVenuesList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            nearbyVenuesList.smoothScrollToPosition(0);
            nearbyVenuesList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nearbyVenuesListLayoutManager.setScrollEnabled(false);
                    hidingNearbyPlacesInProgress = false;
                    nearbyVenuesList.setOnTouchListener(null);
                }
            }, LOCATION_LIST_ANIMATION_APPROXIMATE_DURATION_MILLIS + 100);
        }
    }

    /**
     * The icon URL is the venue's prefix, or a default prefix, plus "bg_88.png". Because
     * selectedVenue is set first, the camera animation below does not re-geocode over the venue
     * text.
     */
    public void onItemClick (VenuesAdapter adapter, FetchFoursquareIntentService.FoursquareVenue venue) {
        selectedVenue = venue;
        selectedLocationIsCurrentLocation = false;
        String prefix;

        if (venue.foursquareIconPrefix != null) {
            prefix = venue.foursquareIconPrefix;
        } else {
            prefix = "https://ss3.4sqi.net/img/categories_v2/building/default_";
        }

        DraweeController iconController = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUtils.sanitizeUri(prefix + "bg_88.png"))
                .build();
        selectedLocationIcon.setController(iconController);
        selectedLocationIcon.setPadding(0, 0, 0, 0);
        selectedLocationName.setText(venue.name);
        selectedLocationAddress.setText(venue.address);
        // Same cleanup as the search view's detach listener, done here directly.
        // collapseActionView closes the search field.
        if (searchPopupWindow.isShowing()) {
            AndroidUtil.dismiss(searchPopupWindow);
            searchedVenuesAdapter.setData(new ArrayList<FetchFoursquareIntentService.FoursquareVenue>());
            searching = false;
            searchButton.collapseActionView();
        }
        showNearbyPlaces(false);
        LatLng venueLatLng = new LatLng(venue.latitude, venue.longitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(venueLatLng, 16));
    }

    @Override
    public String getScreenName() {
        return "Location Picker View";
    }

    @Override
    public void onBackPressed () {
        // The first back press only closes the search popup.
        if (searchPopupWindow.isShowing()) {
            AndroidUtil.dismiss(searchPopupWindow);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * While scrolling is disabled, canScrollVertically reports false, which keeps the collapsed
     * list from scrolling.
     */
    public class LockableSmoothScrollLinearLayoutManager extends SmoothScrollLinearLayoutManager {
        private boolean isScrollEnabled = true;

        public LockableSmoothScrollLinearLayoutManager (Context context, int duration) {
            super(context, duration);
        }

        public void setScrollEnabled (boolean flag) {
            this.isScrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically () {
            return isScrollEnabled && super.canScrollVertically();
        }
    }

    /**
     * Views are chosen by `searching` when the result arrives, not when the request was sent.
     */
    class FoursquareResultReceiver extends ResultReceiver {
        public FoursquareResultReceiver (Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            ProgressBar loadingBar;
            TextView noVenuesView;
            RecyclerView venuesList;
            VenuesAdapter desiredVenuesAdapter;
            if (searching) {
                loadingBar = searchLoadingView;
                noVenuesView = searchNoVenuesTextView;
                venuesList = searchedVenuesList;
                desiredVenuesAdapter = searchedVenuesAdapter;
            } else {
                loadingBar = loadingView;
                noVenuesView = noVenuesTextView;
                venuesList = nearbyVenuesList;
                desiredVenuesAdapter = venuesAdapter;
            }
            loadingBar.setVisibility(View.GONE);
            // FAILURE_RESULT shows the no-venues view without reading the bundle.
            if (resultCode == FetchFoursquareIntentService.FAILURE_RESULT) {
                noVenuesView.setVisibility(View.VISIBLE);
            } else {
                try {
                    // On success, the bundle holds the response JSON as a string under
                    // "VENUES_DATA_KEY". An empty parsed list shows the no-venues view.
                    JSONObject venuesResponse = new JSONObject(resultData.getString("VENUES_DATA_KEY"));
                    ArrayList<FetchFoursquareIntentService.FoursquareVenue> venueList = FetchFoursquareIntentService.parseFoursquareJson(venuesResponse);
                    if (venueList.size() != 0) {
                        desiredVenuesAdapter.setData(venueList);
                        venuesList.setVisibility(View.VISIBLE);
                    } else {
                        noVenuesView.setVisibility(View.VISIBLE);
                    }

                    // Restores the nearby header and hides the divider that
                    // startFetchFoursquareDataIntentService showed.
                    loadingView.setVisibility(View.GONE);
                    placesHeaderView.setVisibility(View.VISIBLE);
                    selectedLocationBottomDivider.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is treated like an empty result.
                    noVenuesView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver (Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            // Failure results change nothing.
            String addressOutput = resultData.getString("ADDRESS_DATA_KEY");

            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // After launch, the first success is titled "current location"; later ones, such
                // as after dragging the map, are titled "this location".
                int titleId = selectedLocationIsCurrentLocation ? R.string.current_location : R.string.this_location;

                if (selectedLocationIsCurrentLocation) {
                    selectedLocationIsCurrentLocation = false;
                }

                selectedLocationName.setText(titleId);
                // Restores the padded pin icon, replacing any venue icon set by onItemClick.
                selectedLocationIcon.setImageResource(R.drawable.ic_room_white_24dp);
                int padding = ViewUtils.getPxFromDP(LocationPickerActivity.this, 8);
                selectedLocationIcon.setPadding(padding, padding, padding, padding);
                selectedLocationAddress.setText(addressOutput);
                setContinueActionEnabled(true);
            }
        }
    }
}
