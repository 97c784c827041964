/*
 * Handles a successful inquiry reply. It copies selected entries of the reply's AdditionalInfo
 * name/value list into a new JSON object under fixed keys. It then either saves the beneficiary
 * first or opens the payment form directly. When saveBeneficiary is set, the object goes to
 * BeneficiarySaveCallback and the save request is stored in the router's payRequest, so the loader
 * stays visible. Otherwise the loader and PIN block are hidden and openPaymentForm receives the
 * object. A null reply only clears the loader and PIN block. The router is reached through two
 * outer hops.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.json.JsonUtils;
import app.payment.PaymentRequest;
import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class AdditionalInfoCallback implements JsonObjectListener {
    /**
     * Parent inquiry callback. Its outer field is the PaymentViewsRouter, whose payRequest,
     * pinView and openPaymentForm are used below.
     */
    final AccountInquiryCallback outer;

    /**
     * Captured inquiry values, forwarded unchanged either to the payment form or to the
     * beneficiary save.
     */
    final /* synthetic */ boolean saveBeneficiary;
    final /* synthetic */ JSONObject payload;
    final /* synthetic */ String pin;
    final /* synthetic */ boolean disableNavigation;
    final /* synthetic */ Context context;
    final /* synthetic */ JSONObject providerDetails;
    final /* synthetic */ String spUsername;
    final /* synthetic */ JSONObject fieldsData;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    AdditionalInfoCallback(AccountInquiryCallback outer, boolean saveBeneficiary, JSONObject payload, String pin, boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject fieldsData, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.outer = outer;
        this.saveBeneficiary = saveBeneficiary;
        this.payload = payload;
        this.pin = pin;
        this.disableNavigation = disableNavigation;
        this.context = context;
        this.providerDetails = providerDetails;
        this.spUsername = spUsername;
        this.fieldsData = fieldsData;
        this.request = request;
        this.view = view;
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        if (data != null) {
            // A fresh object is built for each reply, so only recognised names reach the form, and
            // only under the keys chosen below.
            JSONObject finalAdditionalInfo = new JSONObject();
            JSONArray array = data.optJSONArray("AdditionalInfo");
            // The length check skips the loop for an empty array, and a missing array is handled
            // the same way.
            if ((array != null) && (array.length() > 0)) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    // Entries that are not objects are skipped. optString gives an empty string
                    // for a missing Name or Value, so an entry without a Name stores nothing.
                    JSONObject additionalInfo = array.optJSONObject(i);
                    if (additionalInfo != null) {
                        String name = additionalInfo.optString("Name");
                        String value = additionalInfo.optString("Value");
                        // Names are matched without regard to case, but the stored key is fixed. A
                        // Name of "BALANCE" is stored as "balance", "CurrentBalance" as
                        // "currentBalance", and "TransactionID" as "inquiryTransactionId". The
                        // checks are independent ifs, so each entry is tested against every name.
                        if (!name.equalsIgnoreCase("balance")) {
                        } else {
                            JsonUtils.putString(finalAdditionalInfo, "balance", value);
                        }

                        if (name.equalsIgnoreCase("CurrentBalance")) {
                            JsonUtils.putString(finalAdditionalInfo, "currentBalance", value);
                        }

                        if (name.equalsIgnoreCase("MinimumAmount")) {
                            JsonUtils.putString(finalAdditionalInfo, "minimumAmount", value);
                        }

                        if (name.equalsIgnoreCase("MaximumAmount")) {
                            JsonUtils.putString(finalAdditionalInfo, "maximumAmount", value);
                        }

                        if (name.equalsIgnoreCase("billerTransactionId")) {
                            JsonUtils.putString(finalAdditionalInfo, "billerTransactionId", value);
                        }

                        if (name.equalsIgnoreCase("billerTopReference")) {
                            JsonUtils.putString(finalAdditionalInfo, "billerTopReference", value);
                        }

                        if (name.equalsIgnoreCase("providerOrderId")) {
                            JsonUtils.putString(finalAdditionalInfo, "providerOrderId", value);
                        }

                        if (name.equalsIgnoreCase("TransactionID")) {
                            JsonUtils.putString(finalAdditionalInfo, "inquiryTransactionId", value);
                        }

                        if (name.equalsIgnoreCase("providerRefId")) {
                            JsonUtils.putString(finalAdditionalInfo, "providerRefId", value);
                        }

                        if (name.equalsIgnoreCase("providerTransactionId")) {
                            JsonUtils.putString(finalAdditionalInfo, "providerTransactionId", value);
                        }

                        // AmountDue keeps its capitalised key, while the other amount keys start
                        // lower-case.
                        if (name.equalsIgnoreCase("AmountDue")) {
                            JsonUtils.putString(finalAdditionalInfo, "AmountDue", value);
                        }

                        if (name.equalsIgnoreCase("availableBonds")) {
                            JsonUtils.putString(finalAdditionalInfo, "availableBonds", value);
                        }

                        if (name.equalsIgnoreCase("lastName")) {
                            JsonUtils.putString(finalAdditionalInfo, "lastName", value);
                        }

                        if (name.equalsIgnoreCase("firstName")) {
                            JsonUtils.putString(finalAdditionalInfo, "firstName", value);
                        }

                        if (name.equalsIgnoreCase("outstandingAmount")) {
                            JsonUtils.putString(finalAdditionalInfo, "outstandingAmount", value);
                        }

                        if (name.equalsIgnoreCase("previousBalance")) {
                            JsonUtils.putString(finalAdditionalInfo, "previousBalance", value);
                        }

                        if (name.equalsIgnoreCase("")) {
                        }
                    }
                }
            }

            // A reply with no AdditionalInfo goes on with an empty object.
            if (saveBeneficiary) {
                // The pending save request is kept in payRequest. BeneficiarySaveCallback clears
                // it when the reply arrives, hides the loader, and later passes this same object
                // on to the form.
                outer.outer.payRequest = ServiceManager.getInstance().messageManager.addBillProviderContact(
                        payload, pin, new BeneficiarySaveCallback(this, finalAdditionalInfo));
            } else {
                LoaderPopupView.getInstance().hide();
                if (outer.outer.pinView != null) {
                    outer.outer.pinView.hideBlockUi();
                }

                // Navigation is turned off only when disableNavigation is set, and nothing here
                // turns it back on.
                if (disableNavigation) {
                    ChatActionController.getInstance().setNavigationEnabled(false);
                }
                // The form receives the extracted object together with the original payload and
                // field data.
                outer.outer.openPaymentForm(context, providerDetails, spUsername,
                        payload, fieldsData, finalAdditionalInfo, request, view);
            }
        } else {
            // A null reply opens no form and starts no save; only the busy indicators are cleared.
            LoaderPopupView.getInstance().hide();
            if (outer.outer.pinView != null) {
                outer.outer.pinView.hideBlockUi();
            }
        }
    }
}
