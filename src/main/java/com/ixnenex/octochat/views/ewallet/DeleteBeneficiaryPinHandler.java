/*
 * Starts deleting a saved bill-provider contact once the user enters a PIN, sending the linked
 * account number, the contact's billprovidercontactid and the PIN to the message manager. The
 * pending request is kept on router.deleteRequest. DeleteBeneficiaryResponseHandler, which is
 * given this object, later clears that request and reports the outcome to callback.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;

import app.callback.CompletionCallback;
import app.listener.EWalletPinActionTextListener;

import org.json.JSONObject;

class DeleteBeneficiaryPinHandler implements EWalletPinActionTextListener {
         final PaymentViewsRouter router;
         final JSONObject beneficiary;
         final CompletionCallback callback;

         @Override
         public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                 // router.pinView must already be set when this runs, because it is used without a
                 // null check.
                 router.pinView.showBlockUi();
                 // optString gives an empty id when billprovidercontactid is absent, and that
                 // empty id is still sent.
                 String beneficiaryId = beneficiary.optString("billprovidercontactid");
                 router.deleteRequest =
                         ServiceManager.getInstance().messageManager.deleteBillProviderContact(
                                 ChatContactManager.getInstance().getLinkedAccountNumber(),
                                 beneficiaryId,
                                 pin,
                                 new DeleteBeneficiaryResponseHandler(this));
         }

         DeleteBeneficiaryPinHandler(PaymentViewsRouter router, JSONObject beneficiary,
                                     CompletionCallback callback) {
                 this.router = router;
                 this.beneficiary = beneficiary;
                 this.callback = callback;
         }
}
