/*
 * Base screen with an e-wallet banner under the navigation bar. The banner shows while the user
 * has no e-wallet, and tapping it starts the installation flow with a ServiceHeaderTapHandler that
 * brings this screen back afterwards. Each time the screen appears, the banner's visibility is
 * matched to the wallet state, and its layout is redone only when that visibility changed.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.cells.EWalletBannerCell;
import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;

public class ServiceHeaderView extends NavBarMenuView {
    protected EWalletBannerCell headerView;

    private void onHeaderClicked(View view) {
        EWalletPinActionTextListener listeners = new ServiceHeaderTapHandler(this);
        ChatActionController.getInstance().showEwalletInstallation(listeners);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        headerView = new EWalletBannerCell(context);
        headerView.setOnClickListener(view -> onHeaderClicked(view));

        this.addView(headerView);
    }

    protected int getHeaderHeight() {
        // 44dp when shown and 0 when hidden, so a hidden banner takes no height in the layout
        // built from this value.
        int height = this.dpToPx(44);
        return (headerView.isHidden())? 0:height;
    }

    protected void updateHeaderLayout() {
        int height = this.getHeaderHeight();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        // The banner is placed 56dp below the top of this view, with its height taken from
        // getHeaderHeight.
        layoutParams.topMargin = this.dpToPx(56);
        headerView.setLayoutParams(layoutParams);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // shouldUpdate becomes true only when the visibility actually flips, so repeated
        // appearances with an unchanged wallet state skip the relayout.
        boolean shouldUpdate = false;

        if (ChatContactManager.getInstance().hasEwallet()) {
            shouldUpdate = !headerView.isHidden();
            headerView.hide();
        }
        else {
            shouldUpdate = headerView.isHidden();
            headerView.show();
        }

        if (shouldUpdate) {
            this.updateHeaderLayout();
        }
    }

    public ServiceHeaderView(@NonNull Context context) {
        super(context);
    }
}
