/*
 * Shows a start screen: a background ImageView behind a centered column holding a logo and one
 * get-started button. Tapping the button first stops on rooted devices. Otherwise it sets up the
 * local database when the file is missing, records analytics events, clears the current profile
 * and navigates to AccountScreenView. While visible, the view is registered with NotificationHub
 * for CHANGE_THEME; it registers in viewWillAppear and unregisters in viewWillDisappear. Theme
 * changes swap the logo and pass the new theme to the button.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.util.AleatoriaInit;
import app.util.DeviceUtils;
import app.util.Logger2;

import analytics.EventTracker;

import app.config.ThemeHelper;

import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.io.File;
import java.util.Date;

public class GetStartedView extends NavBarMenuView {
    protected ImageView logo;

    protected LinearLayout buttonContainer;

    protected PrimaryButton getStartedButton;

    private ImageView background;

    public GetStartedView(@NonNull Context context) {
        super(context);
    }

    /**
     * On a rooted device this dispatches DELETE_ACCOUNT with ROOTED_DEVICE, shows an alert and
     * returns before any setup, tracking or navigation.
     */
    private void onGetStarted(Context context, BaseView view) {
        if (DeviceUtils.isRooted()) {
            NotificationHub.dispatch("DELETE_ACCOUNT", "ROOTED_DEVICE");
            App.instance.showAlertPopup(localize("device_is_rooted"));
            return;
        }
        Core core = Core.INSTANCE;
        String dbPath = core.getDBPath();
        // Setup runs only when a path is known and the file does not yet exist, so an existing
        // database skips it; the time taken is logged.
        if (dbPath != null) {
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                Date start = new Date();
                AleatoriaInit.initialize(App.instance, true);
                core.initDao(App.instance);
                Logger2.logTiming(start, "AsyncTask:startView");
            }
        }

        EventTracker.trackAdjustEvent("YOUR_EVENT_TOKEN");
        EventTracker.getInstance().trackEvent("GET_STARTED");

        // The current profile is cleared before navigation, so AccountScreenView opens with none
        // set.
        core.setCurrentProfile(null);
        AccountScreenView vc = new AccountScreenView(context);
        setNavigationViewItemState(vc, true);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The background is added before buttonContainer, so the container is drawn over it.
        addView(background);

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        addView(buttonContainer);

        logo = new ImageView(context);
        buttonContainer.addView(logo);

        getStartedButton = new PrimaryButton(context);
        getStartedButton.setText(localize("get_started"));
        getStartedButton.setOnTapListener(view -> onGetStarted(context, view));
        buttonContainer.addView(getStartedButton);
        // Sets the logo for the theme current at creation; later changes arrive through
        // onThemeChanged.
        applyLogo(ThemeHelper.theme);

        applyLayoutParams();
    }

    protected void applyLayoutParams() {
        int buttonWidth = dpToPx(200);
        int buttonHeight = dpToPx(50);
        int buttonsMargin = dpToPx(50);
        int logoSize = dpToPx(200);
        // The container wraps its contents and is centered. The 200 dp logo sits above the 200x50
        // dp button, with a 50 dp gap between them.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.CENTER;
        buttonContainer.setLayoutParams(bp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoSize, logoSize);
        logo.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        lp2.setMargins(0, buttonsMargin, 0, 0);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        getStartedButton.setLayoutParams(lp2);
    }

    protected void applyLogo(String newTheme) {
        // Only "dark" and "light" set an image, both from the themed start_view_logo icon; any
        // other theme name leaves the logo as it was.
        switch (newTheme) {
            case "dark": {
                logo.setImageResource(ThemeHelper.getThemedIcon("start_view_logo"));
                break;
            }
            case "light": {
                logo.setImageResource(ThemeHelper.getThemedIcon("start_view_logo"));
                break;
            }
        }
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);

        applyLogo(newTheme);
        getStartedButton.onThemeChanged(newTheme);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Each time the view appears it hides any leftover loader, hides all nav bars and resets
        // the chat session.
        LoaderPopupView.getInstance().hide();
        mNavigationView.hideAllBars();
        NotificationHub.addListener("CHANGE_THEME", this);
        ChatActionController.getInstance().resetSession();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        NotificationHub.removeListener(this);
    }

    @Override
    public void onNotification(String msg, Object arg) {
        super.onNotification(msg, arg);
    }

}
