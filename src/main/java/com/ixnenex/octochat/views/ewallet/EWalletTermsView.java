/*
 * Shows the wallet provider's terms and conditions page in the inherited web view, reusing the
 * terms screen with the connectivity check and fallback page turned into no-ops.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import androidx.annotation.NonNull;

import app.listener.PermissionCallback;

import com.ixnenex.octochat.views.settings.TermsPrivacyView;

public class EWalletTermsView extends TermsPrivacyView {

    public EWalletTermsView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void checkConnectivityAsync(PermissionCallback callback) {
    }

    @Override
    protected void loadTermsUrl() {
        webView.loadUrl("https://www.wallet-provider.example/en/aboutus/terms-and-conditions.html");
    }

    @Override
    protected void loadFallbackUrl() {
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }
}
