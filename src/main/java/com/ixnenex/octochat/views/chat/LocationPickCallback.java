/*
 * Takes a place picked in either the Huawei or the Google map picker and sends it as a location
 * message through the chat view. Both handlers behave the same way, and a null location sends
 * nothing.
 */
package com.ixnenex.octochat.views.chat;

import com.huawei.hms.maps.model.LatLng;
import com.ixnenex.octochat.views.common.LocationPickerView;

import org.json.JSONObject;

final class LocationPickCallback implements LocationPickerView.LocationSelectedListener {
    final ChatView chatView;

    LocationPickCallback(ChatView caller) {
        chatView = caller;
    }

    @Override
    public void onHuaweiLocationSelected(LatLng location, JSONObject placeObj) {
        // The label is the place's name and formatted address joined by " - ", or empty when there
        // is no place JSON. optString yields "" for a missing key, so a place with only an address
        // produces " - " followed by the address.
        String text = placeObj != null ? placeObj.optString("name") + " - "
                + placeObj.optString("formatted_address") : "";
        if (location != null) {
            chatView.sendLocation(location.latitude, location.longitude, text);
        }
    }

    @Override
    public void onGoogleLocationSelected(com.google.android.gms.maps.model.LatLng location, JSONObject placeObj) {
        String text = placeObj != null ? placeObj.optString("name") + " - "
                + placeObj.optString("formatted_address") : "";
        if (location != null) {
            chatView.sendLocation(location.latitude, location.longitude, text);
        }
    }
}
