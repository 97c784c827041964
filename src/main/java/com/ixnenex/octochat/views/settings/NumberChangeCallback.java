/*
 * Completion callback for replaceMsisdn that carries the view and both numbers. Success posts a
 * NumberChangeTask to the main thread. Failure hides the block UI on the view and on its OTP view,
 * then hides the loader and shows the error through handleOtpError on the main thread.
 */
package com.ixnenex.octochat.views.settings;

import app.callback.CompletionCallback;

import com.ixnenex.octochat.views.common.LoaderPopupView;

class NumberChangeCallback implements CompletionCallback {
    final ChangeNumberView changeView;
    final String newNumber;
    final String oldNumber;

    NumberChangeCallback(ChangeNumberView view, String newNum, String oldNum) {
        this.changeView = view;
        this.newNumber = newNum;
        this.oldNumber = oldNum;
    }

    @Override
    public void onSuccess() {
        changeView.postToMainThread(new NumberChangeTask(this));
    }

    @Override
    public void onError(int errorCode) {
        changeView.hideBlockUiAsync();
        changeView.otpView.postHideBlockUi();
        setErrorAndHide(errorCode);
    }

    private void setErrorAndHide(int errorCode) {
        changeView.postToMainThread(() -> {
            LoaderPopupView.getInstance().hide();
            this.changeView.handleOtpError(errorCode);
        });
    }
}
