/*
 * Hides the shared loader popup whenever the popup reports a timeout through its DismissCallback.
 */
package com.ixnenex.octochat.views.profile;

import com.ixnenex.octochat.views.common.LoaderPopupView;

/**
 * Callback that hides the loader popup.
 */
class LoaderDismissListener implements LoaderPopupView.DismissCallback {

    final ChatProfileView profileView;

    LoaderDismissListener(ChatProfileView profileView) {
        this.profileView = profileView;
    }

    @Override
    public void onTimeout() {
        LoaderPopupView.getInstance().hide();
    }
}
