/*
 * Ignores every error from the bill-contacts load started by BillContactsLoader, so a failed load
 * triggers no handling in this class.
 */
package com.ixnenex.octochat.views.ewallet;

import app.ewallet.DataValidator;

class NoOpErrorHandler implements DataValidator.ErrorListener {
         final BillContactsLoader loader;

         NoOpErrorHandler(BillContactsLoader loader) {
                 this.loader = loader;
         }

         @Override
         public void onError(int errorCode, String description) {
         }
}
