/*
 * Reports a successful beneficiary deletion to the CompletionCallback, but only when the validated
 * response is non-null and a callback was given. Otherwise nothing happens, and the callback
 * receives neither success nor error.
 */
package com.ixnenex.octochat.views.ewallet;

import app.callback.CompletionCallback;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class DeleteBeneficiarySuccessHandler implements JsonObjectListener {
         final DeleteBeneficiaryResponseHandler responseHandler;
         final CompletionCallback callback;

         DeleteBeneficiarySuccessHandler(DeleteBeneficiaryResponseHandler responseHandler,
                                                                         CompletionCallback callback) {
                 this.responseHandler = responseHandler;
                 this.callback = callback;
         }

         @Override
         public void onJsonObject(JSONObject response) {
                 if (response != null && callback != null) {
                         callback.onSuccess();
                 }
         }
}
