/*
 * Retries the bill-services fetch with a newly entered PIN. It reuses the context, biller map,
 * services and callback held by the BillContactsErrorHandler that pushed the PIN view.
 */
package com.ixnenex.octochat.views.ewallet;

import app.listener.EWalletPinActionTextListener;

class BillContactsPinHandler implements EWalletPinActionTextListener {
         final BillContactsErrorHandler errorHandler;

         @Override
         public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                 // The PIN view's UI is blocked while the retry runs. A null pinView skips the
                 // block, but the fetch still starts.
                 if (errorHandler.responseHandler.router.pinView != null) {
                         errorHandler.responseHandler.router.pinView.showBlockUi();
                 }
                 errorHandler.responseHandler.router.fetchPaymentServices(
                         errorHandler.context,
                         pin,
                         errorHandler.billerMap,
                         errorHandler.services,
                         errorHandler.callback);
         }

         BillContactsPinHandler(BillContactsErrorHandler errorHandler) {
                 this.errorHandler = errorHandler;
         }
}
