/*
 * Error side of the saved-contacts fetch; its only action is to clear router.walletRequest through
 * the callback chain, since FetchServicesRunnable has already hidden the loader.
 */
package com.ixnenex.octochat.views.ewallet;

import app.ewallet.DataValidator;

class ServicesErrorCallback implements DataValidator.ErrorListener {
    final FetchServicesRunnable fetchServicesRunnable;

    ServicesErrorCallback(FetchServicesRunnable fetchServicesRunnable) {
        this.fetchServicesRunnable = fetchServicesRunnable;
    }

    @Override
    public void onError(int code, String message) {
        fetchServicesRunnable.contactListCallback.providersCallback.router.walletRequest = null;
    }
}
