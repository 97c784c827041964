/*
 * Takes a successful field-list response, keeps its productFieldInfo array on the view and
 * rebuilds the form from it.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class ProductFieldInfoCallback implements JsonObjectListener {
    final FieldInfoCallback callback;

    ProductFieldInfoCallback(FieldInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onJsonObject(JSONObject jsonObject) {
        // A null response, or a missing or empty list, changes nothing, so the previous form and
        // fieldViews stay in place.
        if (jsonObject == null) {
            return;
        }

        JSONArray fieldsArray = jsonObject.optJSONArray("productFieldInfo");
        if (fieldsArray != null && fieldsArray.length() > 0) {
            callback.view.productFieldInfo = fieldsArray;
            callback.view.buildFieldViews(fieldsArray);
        }
    }
}
