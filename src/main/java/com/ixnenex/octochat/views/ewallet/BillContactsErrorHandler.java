/*
 * Handles a failed bill-contacts fetch by hiding the loader, logging the code, and then either
 * pushing an inquiry PIN screen for a retry or reporting the failure to the caller's callback.
 * Whether a new PIN prompt is shown depends on responseHandler.router.pageIndex, so only a code
 * 106 at pageIndex 0 prompts again. BillContactsPinHandler later reads this object's context,
 * billerMap, services and callback to repeat the fetch.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONArray;
import org.json.JSONObject;

class BillContactsErrorHandler implements DataValidator.ErrorListener {
         final BillContactsResponseHandler responseHandler;
         final Context context;
         final JSONObject billerMap;
         final JSONArray services;
         final JsonObjectListener callback;

         @Override
         public void onError(int errorCode, String errorMessage) {
                 LoaderPopupView.getInstance().hide();
                 Logger2.error(PaymentViewsRouter.TAG, "getServicesBM: errorCoe=" + errorCode +
                         " errorMessage=" + errorMessage);
                 // On the first wrong PIN, ask for the PIN again and retry
                 if (errorCode == 106 && responseHandler.router.pageIndex == 0) {
                         responseHandler.router.pinView = new VerifyEWalletPinView(context);
                         responseHandler.router.pinView.actionType =
                                 VerifyEWalletPinView.ActionType.INQUIRY;
                         // The PIN handler keeps a reference to this error handler, so the retry
                         // reuses the same biller map, services array and callback as the failed
                         // fetch.
                         responseHandler.router.pinView.listener = new BillContactsPinHandler(this);
                         // Raising pageIndex sends a repeated 106 to the else branch. Example: the
                         // first 106 at pageIndex 0 pushes the PIN view and sets pageIndex to 1,
                         // and a second 106 then reports the error payload.
                         responseHandler.router.pageIndex++;
                         ChatActionController.getInstance().pushView(responseHandler.router.pinView, true);
                 } else {
                         // Codes other than 106 reach the callback as null. Only a 106 that is not
                         // retried carries an object whose error key holds the wrong_ewallet_pin
                         // text.
                         JSONObject errorPayload = null;
                         if (errorCode == 106) {
                                 errorPayload = new JSONObject();
                                 JsonUtils.putString(errorPayload, "error", ThemeHelper.getString("wrong_ewallet_pin"));
                         }
                         if (callback != null) {
                                 callback.onJsonObject(errorPayload);
                         }
                 }
         }

         BillContactsErrorHandler(BillContactsResponseHandler responseHandler, Context context,
                                  JSONObject billerMap, JSONArray services, JsonObjectListener callback) {
                 this.responseHandler = responseHandler;
                 this.context = context;
                 this.billerMap = billerMap;
                 this.services = services;
                 this.callback = callback;
         }
}
