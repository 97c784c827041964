/*
 * Receives the reply to the voucher-by-code lookup that AccountScreenView starts for a single
 * code. It moves the handling onto the main thread and hides the loader that the screen showed. If
 * the reply contains a result object, it makes the chat view the navigation item and pushes a
 * voucher detail view with OpenVoucherCallback as its delegate.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;

import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;
import app.voucher.SmilesVoucherView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

 class VoucherLookupCallback implements JsonObjectListener {

     final AccountScreenView accountScreenView;
     final BaseView baseView;
     final Context context;

        @Override
        public void onJsonObject(JSONObject jsonObject) {
            // The reply is handled through postToMainThread because the handling hides a popup and
            // pushes a view.
            accountScreenView.postToMainThread(() -> showVoucherDetails(jsonObject, baseView, context));
        }

        /**
         * Creates a VoucherLookupCallback with the AccountScreenView that initiated the lookup
         * and the ChatBaseView/Context used to show the result.
         */
        VoucherLookupCallback(AccountScreenView accountScreenView, BaseView baseView, Context context) {
            this.accountScreenView = accountScreenView;
            this.baseView = baseView;
            this.context = context;
        }

        private void showVoucherDetails(JSONObject response, BaseView baseView, Context context) {
            // The loader is hidden before the result check, so it goes away even when the reply
            // has no result.
            LoaderPopupView.getInstance().hide();
            SmilesResponseModel smilesResponseModel = new SmilesResponseModel();
            smilesResponseModel.response = response;
            JSONObject result = smilesResponseModel.getResult();
            // With no result nothing is pushed, and the account screen stays in place.
            if (result != null) {
                accountScreenView.setNavigationViewItem(baseView, false);
                SmilesVoucherView voucherView = new SmilesVoucherView(context);
                voucherView.setData(result);
                voucherView.setDelegate(new OpenVoucherCallback(this));
                // The detail view is pushed only after the navigation item has changed, so it
                // opens over the chat view.
                ChatActionController.getInstance().pushView(voucherView, false);
            }
        }
    }
