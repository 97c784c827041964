/*
 * Lets the user pick a map location, by tapping, by searching places or from the device's own
 * position, and hands the chosen point to a listener. initContext picks one backend, Huawei or
 * Google maps, from App.instance.isHuaweiAvailable and builds only that map view; every later
 * branch tests useHuaweiMaps to act on the matching map, marker and LatLng fields. When the map is
 * ready, location tracking starts and tap handling is installed. Search text goes to the Places
 * text-search web service, and the results fill placesList. Choosing a result stores its JSON as
 * data and moves the marker. Confirming through the nav bar sends the selected point, or the last
 * known location, to locationSelectedListener. Attach and detach start and stop location updates.
 */
package com.ixnenex.octochat.views.common;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.UiSettings;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.MarkerOptions;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.LocationListView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.MainThread;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationPickerView extends NavBarMenuView
        implements OnMapReadyCallback, com.google.android.gms.maps.OnMapReadyCallback, SearchBar.SearchBarListener, LocationEngineListener {

    public interface LocationSelectedListener {
        void onGoogleLocationSelected(com.google.android.gms.maps.model.LatLng latLng, JSONObject data);
        void onHuaweiLocationSelected(LatLng latLng, JSONObject data);
    }

    /**
     * Optional starting point for the Google backend; when set, viewWillAppear centres the map
     * there and startLocationUpdates skips the last-known-location lookup.
     */
    public com.google.android.gms.maps.model.LatLng googleInitialLatLng;
    /**
     * Huawei counterpart of googleInitialLatLng; it also stops the location callback from
     * overwriting lastLocation.
     */
    public LatLng huaweiInitialLatLng;

    public LocationSelectedListener locationSelectedListener;

    /**
     * Fixed once in initContext; decides which group of map fields is ever non-null.
     */
    boolean useHuaweiMaps;

    private MapView googleMapView;
    private com.huawei.hms.maps.MapView huaweiMapView;
    private GoogleMap googleMap;
    private HuaweiMap huaweiMap;
    private Marker googleMarker;
    private com.huawei.hms.maps.model.Marker huaweiMarker;

    /**
     * Set by a map tap or a search result. If still null at confirm time, it is filled from
     * lastLocation.
     */
    private com.google.android.gms.maps.model.LatLng googleSelectedLatLng;
    private LatLng huaweiSelectedLatLng;

    protected Geocoder geocoder;
    protected LocationListView placesList;
    protected RequestHandle searchRequest;

    private LocationRequest locationRequest;
    /**
     * Last device fix, from the location engine or the Huawei callback; used only as the fallback
     * selection on confirm.
     */
    private Location lastLocation;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    private LocationEngine locationEngine;

    private void moveToInitialGoogleLocation() {
        moveMarkerTo(googleInitialLatLng.latitude, googleInitialLatLng.longitude);
    }

    private void moveToInitialHuaweiLocation() {
        moveMarkerTo(huaweiInitialLatLng.latitude, huaweiInitialLatLng.longitude);
    }

    /**
     * Asks Play Services whether the device settings meet a balanced-power request with updates
     * every 10 s and no faster than every 5 s. On a resolvable failure it launches the system
     * resolution screen with request code 33, which needs the context to be an Activity. A failed
     * launch is ignored.
     */
    protected void setupLocationSettings() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task =
                com.google.android.gms.location.LocationServices.getSettingsClient(getContext())
                        .checkLocationSettings(builder.build());

        task.addOnSuccessListener((LocationSettingsResponse response) ->
                handleSettingsResponse(response));

        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult((Activity) getContext(), 33);
                } catch (IntentSender.SendIntentException sendEx) {
                    // No-op
                }
            }
        });
    }

    /**
     * Installed after the map is ready, because the map field is set only then. Each tap removes
     * the previous marker, so at most one marker exists.
     */
    private void setMapClickListener() {
        if (useHuaweiMaps) {
            huaweiMap.setOnMapClickListener(new HuaweiMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (huaweiMarker != null) huaweiMarker.remove();
                    huaweiSelectedLatLng = latLng;
                    huaweiMarker = huaweiMap
                            .addMarker(new MarkerOptions().position(latLng));
                    // Clears the stored search-result JSON, because a tapped point no longer
                    // matches the place chosen from the list.
                    data = null;
                }
            });
        } else {
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                    if (googleMarker != null) googleMarker.remove();
                    googleSelectedLatLng = latLng;
                    googleMarker = googleMap
                            .addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng));
                    data = null;
                }
            });
        }
    }

    /**
     * Does nothing until the matching map is ready, which is why the delayed moves in
     * viewWillAppear may place nothing if the map loads late. Otherwise it replaces the marker and
     * jumps the camera at zoom 13 on Huawei or zoom 15 on Google.
     */
    protected void moveMarkerTo(double latitude, double longitude) {
        if (useHuaweiMaps) {
            if (huaweiMap == null) return;
            LatLng latLng = new LatLng(latitude, longitude);
            if (huaweiMarker != null) huaweiMarker.remove();
            huaweiMarker = huaweiMap.addMarker(new MarkerOptions().position(latLng));
            huaweiMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
            if (huaweiMapView != null) huaweiMapView.onResume();
        } else {
            if (googleMap == null) return;
            com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            if (googleMarker != null) googleMarker.remove();
            googleMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng));
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
            if (googleMapView != null) googleMapView.onResume();
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // An empty query hides the list without sending a request.
        if (query.isEmpty()) {
            placesList.hide();
            return;
        }
        // Cancels the in-flight search, so a slow reply to an older query cannot replace newer
        // results.
        if (searchRequest != null) searchRequest.cancel();
        // Uri.encode percent-escapes the text, so "cafe bar" becomes input=cafe%20bar.
        String params = "input=" + Uri.encode(query);
        String url = "https://maps.googleapis.com/maps/api/place/textsearch/json?" +
                params + "&inputtype=textquery&key=YOUR_API_KEY";

        // The response handler clears searchRequest, then posts all list updates to the main
        // thread. A reply that does not parse as a JSON object hides the list.
        searchRequest = HttpClient.request(url, new JSONObject(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                searchRequest = null;
                JSONObject responseJson = JsonUtils.parseJsonObject(response);
                if (responseJson != null) {
                    JSONArray results = responseJson.optJSONArray("results");
                    postToMainThread(() -> showResults(results));
                } else {
                    postToMainThread(() -> hideResults());
                }
            }

            private void hideResults() {
                placesList.hide();
            }

            private void showResults(JSONArray results) {
                // A missing or empty results array hides the list instead of showing it empty.
                if (results != null && results.length() > 0) {
                    placesList.show();
                    placesList.setLocationsList(results);
                } else {
                    placesList.hide();
                }
            }
        });
    }

    @Override
    public void onSearchSubmit(boolean shouldHide) {
        // Only broadcasts a keyboard event: true asks listeners to close the keyboard, false asks
        // them to show it.
        if (shouldHide) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    public void onSearchBack() {
        placesList.hide();
    }

    @Override
    public void setSearchActive(boolean active) {
    }

    /**
     * Called from onMapReady, so the map exists before the camera is moved. The Mapbox engine
     * supplies a one-time initial fix. On Huawei, a fused-location callback also follows every
     * update with the camera at zoom 13. The Google branch only looks up the initial fix.
     */
    private void startLocationUpdates() {
        Context context = getContext();
        locationEngine = new LocationEngineProvider(context).obtainBestLocationEngineAvailable();
        locationEngine.setPriority(LocationEnginePriority.HIGH_ACCURACY);
        locationEngine.activate();

        if (useHuaweiMaps) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (result == null) return;
                    Location location = result.getLastLocation();
                    if (location == null) return;
                    // lastLocation is updated here only when no initial point was given, so a
                    // caller-supplied point is not replaced by the fallback.
                    if (huaweiInitialLatLng == null) lastLocation = location;
                    huaweiMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 13f));
                }
            };
            com.huawei.hms.location.LocationRequest request = new com.huawei.hms.location.LocationRequest();
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            // If the engine has no cached fix, this view registers as a listener; onConnected then
            // requests updates, and onLocationChanged takes the first fix and unregisters.
            if (huaweiInitialLatLng == null) {
                Location lastKnown = locationEngine.getLastLocation();
                if (lastKnown != null) {
                    lastLocation = lastKnown;
                } else {
                    locationEngine.addLocationEngineListener(this);
                }
            }
        } else if (googleInitialLatLng == null) {
            Location lastKnown = locationEngine.getLastLocation();
            if (lastKnown != null) {
                lastLocation = lastKnown;
            } else {
                locationEngine.addLocationEngineListener(this);
            }
        }
    }

    private static void handleSettingsResponse(LocationSettingsResponse response) {
        if (response != null) {
            LocationSettingsStates states = response.getLocationSettingsStates();
            if (states != null && states.isGpsPresent()) {
                states.isGpsUsable();
            }
        }
    }

    /**
     * Both the map and the results list fill the view below a 56 dp top margin and share this one
     * params object, so the list covers the map exactly when shown.
     */
    private void applyMapLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(56);
        if (useHuaweiMaps) {
            huaweiMapView.setLayoutParams(params);
        } else {
            googleMapView.setLayoutParams(params);
        }
        placesList.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Decided once per view; nothing else changes this flag.
        useHuaweiMaps = App.instance.isHuaweiAvailable();

        if (useHuaweiMaps) {
            huaweiMapView = new com.huawei.hms.maps.MapView(context);
            addView(huaweiMapView);
            // MapView needs its lifecycle calls forwarded; onCreate must run before getMapAsync,
            // and onResume is called after the map is ready.
            huaweiMapView.onCreate(null);
            huaweiMapView.getMapAsync(this);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        } else {
            googleMapView = new MapView(context);
            addView(googleMapView);
            googleMapView.onCreate(null);
            googleMapView.getMapAsync(this);
        }

        geocoder = new Geocoder(context, Locale.getDefault());
        placesList = new LocationListView(context);
        // Runs when a search result is picked. The result must contain geometry.location with both
        // lat and lng; otherwise it is ignored and nothing changes. For example,
        // {"geometry":{"location":{"lat":48.85,"lng":2.35}}} selects 48.85, 2.35 and moves the
        // marker there.
        placesList.listener = location -> {
            if (location == null || !location.has("geometry")) return;
            JSONObject geometry = location.optJSONObject("geometry");
            if (geometry == null || !geometry.has("location")) return;
            JSONObject loc = geometry.optJSONObject("location");
            if (loc == null || !loc.has("lng") || !loc.has("lat")) return;

            setData(location);

            double lng = loc.optDouble("lng");
            double lat = loc.optDouble("lat");

            if (useHuaweiMaps) {
                huaweiSelectedLatLng = new LatLng(lat, lng);
            } else {
                googleSelectedLatLng = new com.google.android.gms.maps.model.LatLng(lat, lng);
            }

            moveMarkerTo(lat, lng);
            placesList.hide();
            mNavigationView.hideSearchView();
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        };

        addView(placesList);
        placesList.hide();
        ChatActionController.getInstance().closeHost(context);
        // Must come last, because it sets params on the map view and placesList created above.
        applyMapLayout();
    }

    public void onNavBarVisibilityChanged(boolean isVisible) {
        if (mNavigationView != null) {
            mNavigationView.hideAttachmentPopup();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the search bar is shown, Back closes the search and the results and consumes the
        // event instead of leaving the screen.
        if (!mNavigationView.navBar.searchBar.isHidden()) {
            placesList.hide();
            mNavigationView.hideSearchView();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onConnected() {
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // One-shot: the first non-null fix places the marker, then the listener is removed, so
        // later fixes never move it.
        if (location == null) return;
        lastLocation = location;
        moveMarkerTo(location.getLatitude(), location.getLongitude());
        if (locationEngine != null) locationEngine.removeLocationEngineListener(this);
    }

    @Override
    public void onMapReady(HuaweiMap map) {
        huaweiMap = map;
        huaweiMap.setMyLocationEnabled(true);
        huaweiMap.setTrafficEnabled(true);
        huaweiMap.setBuildingsEnabled(true);
        huaweiMap.setIndoorEnabled(true);
        // Limits the Huawei camera to zoom levels 8 through 20.
        huaweiMap.setMaxZoomPreference(20f);
        huaweiMap.setMinZoomPreference(8f);
        UiSettings settings = huaweiMap.getUiSettings();
        settings.setAllGesturesEnabled(true);
        settings.setMapToolbarEnabled(true);
        settings.setCompassEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setGestureScaleByMapCenter(true);
        settings.setTiltGesturesEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setScrollGesturesEnabled(true);
        startLocationUpdates();
        setMapClickListener();
        huaweiMapView.onResume();
    }

    /**
     * Item 15 confirms: the selected point, or lastLocation when nothing was picked, goes to the
     * listener with the stored JSON. The point can still be null if neither exists. The navigation
     * flag is set even without a listener. Item 3 opens the search field.
     */
    @Override
    public void onNavBarClick(int itemId, JSONObject navItem) {
        super.onNavBarClick(itemId, navItem);

        if (itemId == 15) {
            if (locationSelectedListener != null) {
                if (useHuaweiMaps) {
                    if (huaweiSelectedLatLng == null && lastLocation != null) {
                        huaweiSelectedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                    locationSelectedListener.onHuaweiLocationSelected(huaweiSelectedLatLng, getData());
                } else {
                    if (googleSelectedLatLng == null && lastLocation != null) {
                        googleSelectedLatLng = new com.google.android.gms.maps.model.LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                    locationSelectedListener.onGoogleLocationSelected(googleSelectedLatLng, getData());
                }
            }
            setNavigationFlag(true);
        } else if (itemId == 3) {
            mNavigationView.showSearchViewWithListener(this);
            mNavigationView.navBar.searchBar.searchField.requestFocus();
            // Every editor action is consumed; only the search action also triggers the
            // close-keyboard event.
            mNavigationView.navBar.searchBar.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onSearchSubmit(true);
                    }
                    return true;
                }
            });
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("choose_location"), true);
        mNavigationView.showEditButton();
        mNavigationView.showSearchButtonAt(dpToPx(48));
        mNavigationView.setEditMode(false);
        // Runs on every appearance, so the settings check and any resolution prompt can repeat.
        setupLocationSettings();

        if (useHuaweiMaps) {
            if (huaweiInitialLatLng != null) {
                // Delayed 500 ms to give the async map time to load, since moveMarkerTo skips
                // placing anything while the map is still null.
                MainThread.INSTANCE.runDelayed(this::moveToInitialHuaweiLocation, 500);
            }
        } else {
            if (googleInitialLatLng != null) {
                MainThread.INSTANCE.runDelayed(this::moveToInitialGoogleLocation, 500);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMapInstance) {
        googleMap = googleMapInstance;
        googleMap.setMyLocationEnabled(true);
        googleMap.setTrafficEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);
        startLocationUpdates();
        setMapClickListener();
        googleMapView.onResume();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (locationEngine != null) locationEngine.activate();
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.requestLocationUpdates(new com.huawei.hms.location.LocationRequest(), locationCallback, Looper.getMainLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates();
            locationEngine.deactivate();
        }
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDetachedFromWindow();
    }

    public LocationPickerView(@NonNull Context context) {
        super(context);
    }
}
