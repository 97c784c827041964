/*
 * Clears the view's verifying flag when DataValidator reports an error, so the next decoded id can
 * be verified; the error code and text are not used.
 */
package com.ixnenex.octochat.views.ewallet;

import app.ewallet.DataValidator;

class MerchantVerifyErrorCallback implements DataValidator.ErrorListener {

    final MerchantVerifyCallback callback;

    @Override
    public void onError(int errCode, String errDesc) {
        callback.view.verifying = false;
    }

    MerchantVerifyErrorCallback(MerchantVerifyCallback merchantVerifyCallback) {
        callback = merchantVerifyCallback;
    }

}
