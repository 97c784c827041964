/*
 * Calls the CompletionCallback's onSuccess after a validated response, but only when that response
 * is non-null and a callback was given. In every other case nothing is reported.
 */
package com.ixnenex.octochat.views.ewallet;

import app.callback.CompletionCallback;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class ResultSuccessHandler implements JsonObjectListener {
         final DeleteBeneficiaryListener deleteListener;
         final CompletionCallback callback;

         ResultSuccessHandler(DeleteBeneficiaryListener deleteListener,
                                                  CompletionCallback callback) {
                 this.deleteListener = deleteListener;
                 this.callback = callback;
         }

         @Override
         public void onJsonObject(JSONObject response) {
                 if (response != null && callback != null) {
                         callback.onSuccess();
                 }
         }
}
