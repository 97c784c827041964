/*
 * Shows a location message as a small map preview that takes no touches, with a MessageBubbleCell
 * footer over its bottom-end corner. initContext creates either a Huawei or a Google map view,
 * chosen once through useHuaweiMaps, and every later method branches on that flag to reach the one
 * view that exists. Either setLocation overload stores coordinates in location and calls
 * updateMapLocation. That method obtains the map asynchronously, locks its gestures and places a
 * single marker at zoom 15. The map views rely on the host forwarding onPause, onResume and
 * onDestroy through this view.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.model.MarkerOptions;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.LocationMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.MessageBodyHelper;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class MapLocationCell extends BaseView {
    protected MessageBubbleCell messageCell;
    protected MapView googleMapView;
    protected com.huawei.hms.maps.MapView huaweiMapView;
    /**
     * Set once in initContext. When true only the Huawei view, map and marker fields are used and
     * the Google ones stay null, and the reverse when false.
     */
    boolean useHuaweiMaps;

    /**
     * Null until the first getMapAsync callback delivers a map; once set, updateMapLocation also
     * moves the marker directly instead of only inside the callback.
     */
    private GoogleMap googleMap;
    private HuaweiMap huaweiMap;
    // {longitude, latitude}
    private double[] location;
    /**
     * Last Message given to setLocation(Message), compared there by reference to skip reparsing
     * the same instance.
     */
    private Message message;
    private Marker googleMarker;
    private com.huawei.hms.maps.model.Marker huaweiMarker;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        useHuaweiMaps = App.instance.isHuaweiAvailable();

        // Fills the shared ThemeHelper.noValue colour once, before the MessageBubbleCell below is
        // built, because that cell passes noValue to applyFont for its labels.
        if (ThemeHelper.noValue == -1) {
            ThemeHelper.noValue = getColor("about_color");
        }

        if(useHuaweiMaps) {
            huaweiMapView = new com.huawei.hms.maps.MapView(context);
            // The outline is recomputed from the view's current size, giving 12dp rounded corners
            // that setClipToOutline then applies to the map's drawing.
            huaweiMapView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            huaweiMapView.setClipToOutline(true);
            // MapView needs onCreate before it is used; null means there is no saved state to
            // restore.
            huaweiMapView.onCreate(null);
            addView(huaweiMapView);
            huaweiMapView.setBackgroundColor(getColor("gochat_separator"));
        }
        else{
            googleMapView = new MapView(context);
            googleMapView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(12));
                }
            });
            googleMapView.setClipToOutline(true);
            googleMapView.onCreate(null);
            addView(googleMapView);
            googleMapView.setBackgroundColor(getColor("gochat_separator"));
        }

        messageCell = new MessageBubbleCell(context);
        addView(messageCell);
        // This START gravity lasts only until the bubble's next relayoutViews. Each of the
        // bubble's setMessage overloads runs it when given a message, and it sets the row back to
        // END.
        messageCell.container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        layoutChildren();
    }

    /**
     * The sizes assume a 280 x 176 dp cell. With a 12dp margin the map is 256 x 152 dp, centred
     * horizontally, with 12dp above and below it.
     */
    protected void layoutChildren() {
        int margin = dpToPx(12);
        int height = dpToPx(176);
        int width = dpToPx(280);
        FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(width - 2 * margin, height - 2 * margin);
        mapParams.gravity = Gravity.CENTER_HORIZONTAL;
        mapParams.topMargin = margin;
        mapParams.bottomMargin = margin;

        if(useHuaweiMaps)
            huaweiMapView.setLayoutParams(mapParams);
        else
            googleMapView.setLayoutParams(mapParams);

        // The bubble wraps its content at the bottom-end corner, 19dp (7 + 12) from the bottom and
        // 24dp from the end. In a 280dp-wide cell the map is inset 12dp per side, so the bubble
        // sits 12dp inside the map's edge.
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.END | Gravity.BOTTOM; // Align to bottom of parent
        messageParams.bottomMargin = dpToPx(7) + margin;
        messageParams.setMarginEnd(2 * margin);
        messageCell.setLayoutParams(messageParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the view chosen by useHuaweiMaps was created, which is why each lifecycle method
        // branches on the flag.
        if(useHuaweiMaps) huaweiMapView.onDestroy();
        else googleMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(useHuaweiMaps) huaweiMapView.onPause();
        else googleMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(useHuaweiMaps) huaweiMapView.onResume();
        else googleMapView.onResume();
    }

    /**
     * Returning false without calling super keeps every touch from reaching the map or the bubble,
     * so the preview can't be panned or tapped. The event is reported to the parent as unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Nothing happens while location is null. getMapAsync registers a fresh callback on every
     * call. The callback stores the map and disables its controls and gestures; for a two-element
     * location it also replaces the marker and centres the camera at zoom 15. Coordinates go in as
     * LatLng(location[1], location[0]) because location holds longitude first, so {13.4, 52.5}
     * becomes latitude 52.5, longitude 13.4.
     */
    private void updateMapLocation() {
        if (location == null) return;
        if(useHuaweiMaps) {
            huaweiMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(HuaweiMap map) {
                    huaweiMap = map;
                    huaweiMap.getUiSettings().setZoomControlsEnabled(false);
                    huaweiMap.getUiSettings().setZoomGesturesEnabled(false);
                    huaweiMap.getUiSettings().setScrollGesturesEnabled(false);
                    huaweiMap.getUiSettings().setAllGesturesEnabled(false);

                    if (location != null && location.length == 2) {
                        com.huawei.hms.maps.model.LatLng latLng = new com.huawei.hms.maps.model.LatLng(location[1], location[0]);
                        // Removing the previous marker first keeps at most one marker on the map,
                        // even when both this callback and the direct update below run for the
                        // same call.
                        if (huaweiMarker != null) huaweiMarker.remove();
                        huaweiMarker = map.addMarker(new MarkerOptions().position(latLng));
                        map.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        huaweiMapView.onResume();
                    }

                    map.setOnMapClickListener(null);
                    // A marker click listener that returns true consumes the tap, so the map's
                    // default marker behaviour does not run.
                    map.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(com.huawei.hms.maps.model.Marker marker) {
                            return true;
                        }
                    });
                    map.setOnMarkerDragListener(null);
                    map.setOnCameraMoveListener(null);
                }
            });
            // If an earlier call already delivered the map, the marker moves now rather than
            // waiting for the new callback, which later repeats the same update.
            if (huaweiMap != null && location != null) {
                com.huawei.hms.maps.model.LatLng latLng = new com.huawei.hms.maps.model.LatLng(location[1], location[0]);
                if (huaweiMarker != null) huaweiMarker.remove();
                huaweiMarker = huaweiMap.addMarker(new MarkerOptions().position(latLng));
                huaweiMap.moveCamera(com.huawei.hms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
                huaweiMapView.onResume();
            }
        }
        else{
            // Same steps as the Huawei branch, using the Google Maps types and the googleMap and
            // googleMarker fields.
            googleMapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setZoomGesturesEnabled(false);
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    if (location != null && location.length == 2) {
                        com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(location[1], location[0]);
                        if (googleMarker != null) googleMarker.remove();
                        googleMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng));
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        googleMapView.onResume();

                    }

                    map.setOnMapClickListener(null); // disable click
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            return true; // consume event
                        }
                    });
                    map.setOnMarkerDragListener(null);
                    map.setOnCameraMoveListener(null); // disable camera movement listener
                }
            });
            if (googleMap != null && location != null) {
                com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(location[1], location[0]);
                if (googleMarker != null) googleMarker.remove();
                googleMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng));
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15));
                googleMapView.onResume();
            }
        }
    }

    /**
     * The bubble is refreshed on every call, even for the same instance. The map is left alone
     * when the identical Message object is passed again, which avoids another getMapAsync round.
     */
    public void setLocation(Message message) {
        if (message == null) return;
        messageCell.setMessage(message);

        if (this.message == message) return;
        // Stored before parsing, so a message whose body has no location object is still recorded
        // and later calls with it return early. In that case the previous coordinates stay on the
        // map.
        this.message = message;
        JSONObject json = MessageBodyHelper.parseBody(message);
        JSONObject locMsg = null;
        if(json != null) {
            locMsg = json.optJSONObject("location");
        }
        if (locMsg != null) {
            // optDouble yields NaN for a missing coordinate; the array keeps the longitude-first
            // order that updateMapLocation expects.
            location = new double[]{locMsg.optDouble("longitude"), locMsg.optDouble("latitude")};
            updateMapLocation();
        }
    }

    /**
     * Reflects only the Message overload; setLocation(AMessage) does not change it.
     */
    public Message getMessage() {
        return message;
    }

    /**
     * Anything but a LocationMessage, null included, is ignored. Unlike the Message overload there
     * is no same-message check, so every call updates the map, rebinds the bubble and reruns
     * layoutChildren.
     */
    public void setLocation(AMessage message) {
        if(!(message instanceof LocationMessage)) return;
        LocationMessage locationMessage = (LocationMessage) message;
        location = new double[]{locationMessage.getLongitude(), locationMessage.getLatitude()};
        updateMapLocation();

        if(message == null) return;
        messageCell.setMessage(message);
        layoutChildren();
    }

    public MapLocationCell(@NonNull Context context) {
        super(context);
    }
}
