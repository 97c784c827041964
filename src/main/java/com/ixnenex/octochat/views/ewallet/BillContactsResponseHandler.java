/*
 * Receives the bill-contacts response for a PIN-based fetch and processes it on the main thread.
 * It first unblocks any PIN view and, when that view is on top of the navigation stack, disables
 * navigation. DataValidator then checks the response, sending success to BillContactsGrouper and
 * errors to BillContactsErrorHandler. Both helpers reach router through this object and receive
 * the same pin, billerMap, services and callback this handler was built with.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;

class BillContactsResponseHandler implements JsonObjectListener {
     final PaymentViewsRouter router;
     final String pin;
     final JSONObject billerMap;
     final JSONArray services;
     final JsonObjectListener callback;
     final Context context;
     final boolean isSilent;

     /**
      * The parameters mirror this object's fields; onJsonObject passes them explicitly into the
      * main-thread task.
      */
     private void handleBillContactsResponse(JSONObject response, String pin,
                                             JSONObject billerMap, JSONArray services,
                                             JsonObjectListener callback, Context context,
                                             boolean isSilent) {
         if (router.pinView != null) {
             router.pinView.hideBlockUi();
             NavigationView nav = ChatActionController.getInstance().getNavigation();
             if (nav != null) {
                 // Navigation is disabled only when the PIN screen is the current view. With no
                 // PIN view, or with another view on top, navigation is left as it is.
                 if (nav.getCurrentView() instanceof VerifyEWalletPinView) {
                     ChatActionController.getInstance().setNavigationEnabled(false);
                 }
             }
         }
         String message = ThemeHelper.getString("bill_contacts_failure");
         // isSilent is forwarded as the last flag, while the flag before it is fixed at false.
         DataValidator.getInstance().processResponseWithPinFlags(
             response,
             message,
             message,
             new BillContactsGrouper(this, pin, billerMap, services, callback),
             new BillContactsErrorHandler(this, context, billerMap, services, callback),
             false,
             isSilent);
     }

     BillContactsResponseHandler(PaymentViewsRouter router, String pin, JSONObject billerMap,
                                 JSONArray services, JsonObjectListener callback, Context context,
                                 boolean isSilent) {
         this.router = router;
         this.pin = pin;
         this.billerMap = billerMap;
         this.services = services;
         this.callback = callback;
         this.context = context;
         this.isSilent = isSilent;
     }

     @Override
     public void onJsonObject(JSONObject response) {
         ChatActionController.getInstance().runOnMainThread(() ->
             handleBillContactsResponse(response, pin, billerMap, services, callback, context, isSilent));
     }
}
