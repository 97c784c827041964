/*
 * Reuses the signup profile-setup screen as a settings screen. It hides the next button and about
 * field, and adds a mobile info block inside the parent's about layout. The profile is taken from
 * the cached user_info JSON before the parent's own loading is tried. The nav bar is transparent
 * while the view is shown and is restored to app_bg when it disappears.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;

public class ProfileSetupView extends com.ixnenex.octochat.views.signup.ProfileSetupView {

    public ProfileSetupView(@NonNull Context context) {
        super(context);
    }

    /**
     * Fills the parent's extra-view fields: the phone text starts empty and the header shows a
     * fixed "Mobile".
     */
    @Override
    protected void onExtraViewsCreated() {
        placeholderView = new View(context);
        placeholderView.setBackgroundColor(getColor("gochat_separator"));

        infoLayout = new LinearLayout(context);
        aboutLayout.addView(infoLayout);

        phoneText = new TextView(context);
        applyFont(phoneText, 0, 17, getColor("text_color"));

        headerText = new TextView(context);
        applyFont(headerText, 0, 13, getColor("about_color"));

        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.addView(phoneText);
        infoLayout.addView(headerText);

        phoneText.setText("");
        headerText.setText("Mobile");
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The fallback image is hidden only if the parent's setup already produced a profile.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        nextButton.setVisibility(View.GONE);
        aboutField.setVisibility(View.GONE);
        if (profile != null) {
            fallbackImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void trackStatusCreated() {
        App.instance.logMissedCallEvent("Update_Status");
    }

    /**
     * Runs only while no profile is held. Cached JSON is parsed with Gson; if that yields a
     * profile, the profile popup and loader are dismissed and the parent's loading is skipped. If
     * the JSON is missing or parses to null, super.getUserProfile runs instead.
     */
    @Override
    protected void getUserProfile() {
        if (profile == null) {
            String userInfo = AppPreferences.instance.getJsonString("user_info");
            if (userInfo != null) {
                Gson gson = new Gson();
                profile = gson.fromJson(userInfo, Profile.class);
                if (profile != null) {
                    if (profilePopup != null) {
                        PopupOverlay.getInstance().removePopup(profilePopup);
                    }
                    LoaderPopupView.getInstance().hide();
                    return;
                }
            }
            super.getUserProfile();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Layout is redone on every configuration change. The profile image is redrawn only when
        // the orientation actually differs from lastOrientation.
        layoutViews();

        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            displayProfileImage(profile);
        }
    }
    
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("setup_profile"), true);
        mNavigationView.navBar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Restores the nav bar color that viewWillAppear made transparent.
        mNavigationView.navBar.setBackgroundColor(getColor("app_bg"));
    }
}
