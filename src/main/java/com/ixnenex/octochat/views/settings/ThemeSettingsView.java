/*
 * Shows theme settings: a row that opens the skin picker, and night-mode and auto-night-mode
 * switches that are created but hidden after setup. Each time the view appears, it posts
 * isConversationSoundEnabled queries over BusSingleton for both night-mode keys. The replies come
 * back as HANDLE_CORE_RESPONSE notifications, move to the main thread and set the switches.
 * Toggling a switch posts setConversationSound for its key and tracks an enable or disable event.
 * CHANGE_THEME refreshes the theme row hint.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import analytics.EventTracker;
import app.config.ThemeHelper;
import app.event.TextState;
import app.events2.NotificationHub;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.SettingsRow;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

public class ThemeSettingsView
        extends NavBarMenuView {

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;

    protected SettingsTextRowView themeRow;
    protected SettingsSwitchRowView nightModeRow;
    protected SettingsSwitchRowView autoNightModeRow;

    public ThemeSettingsView(@NonNull Context context) {
        super(context);
    }
    
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(getColor("background_color"));
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        scrollView.addView(contentLayout);

        themeRow = new SettingsTextRowView(context);
        nightModeRow = new SettingsSwitchRowView(context);
        autoNightModeRow = new SettingsSwitchRowView(context);

        contentLayout.addView(themeRow);
        contentLayout.addView(nightModeRow);
        contentLayout.addView(autoNightModeRow);
        contentLayout.setBackgroundColor(Color.WHITE);

        themeRow.setTitle(localize("app_theme"));
        // The hint key is the current theme name plus "_skin", for example theme "dark" gives
        // "dark_skin".
        themeRow.setHint(localize(ThemeHelper.theme + "_skin"));
        nightModeRow.setTitle(localize("night_mode"));
        nightModeRow.hideDescription();
        nightModeRow.showSeparator();
        autoNightModeRow.setTitle(localize("auto_night_mode"));
        autoNightModeRow.setSubTitle(localize("auto_night_mode_subtitle"));

        // Tapping the theme row pushes a new skin picker view.
        themeRow.setOnClickListener(this::openSkinPicker);
        nightModeRow.switchListener = (nightModeEnabled) -> {
            postNightModeChange(nightModeEnabled);
        };
        autoNightModeRow.switchListener = (autoNightModeEnabled) -> {
            postAutoNightModeChange(autoNightModeEnabled);
        };

        // Layout runs before listeners are registered. Both switches are then hidden, so only the
        // theme row shows, although core replies still set their values.
        layoutViews();
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
        NotificationHub.addListener("CHANGE_THEME", this);
        nightModeRow.hide();
        autoNightModeRow.hide();
    }

    /**
     * Places the scroll view below the 56dp nav bar and gives each row a height of
     * SettingsRow.rowHeight in dp with a 15dp start margin.
     */
    protected void layoutViews() {
        int navHeight = dpToPx(56);

        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        containerLayoutParams.setMargins(0, navHeight, 0, 0);
        scrollView.setLayoutParams(containerLayoutParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(SettingsRow.rowHeight)
        );
        rowLayoutParams.setMarginStart(dpToPx(15));

        // One params object is shared by all three rows, so they always get the same size and
        // margin.
        themeRow.setLayoutParams(rowLayoutParams);
        nightModeRow.setLayoutParams(rowLayoutParams);
        autoNightModeRow.setLayoutParams(rowLayoutParams);
    }

    @Override
    public void onNotification(String eventType, Object object) {
        super.onNotification(eventType, object);
        // Dispatch is posted to the main thread so that row updates run there.
        postToMainThread(() -> {
            dispatchNotification(eventType, object);
        });        
    }
    
    private void dispatchNotification(String eventType, Object object) {
        switch (eventType) {
            case "HANDLE_CORE_RESPONSE":
                handleCoreResponse((ServiceEnvelope) object);
                break;
            case "CHANGE_THEME":
                // The theme name is read when the notification is handled, so the hint shows
                // whatever theme is current at that moment.
                themeRow.setHint(localize(ThemeHelper.theme + "_skin"));
                break;
        }
    }    

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        App.instance.logMissedCallEvent("ViewNotificationSettings");
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("skins"), true);
        // The stored flags are queried on every appearance, so the switches match the saved values
        // when shown again.
        BusSingleton busSingleton = BusSingleton.INSTANCE;
        busSingleton.postAction(ServiceMessages.isConversationSoundEnabled("AUTO_NIGHT_MODE_ENABLED"));
        busSingleton.postAction(ServiceMessages.isConversationSoundEnabled("IS_NIGHT_MODE"));
    }

    private void openSkinPicker(View view) {
        ThemeSettingsView self = ThemeSettingsView.this;
        self.setNavigationViewItemState(new SkinSettingsView(self.context), true);
    }

    /**
     * Only isConversationSoundEnabled replies are handled. A TextState payload carries the queried
     * key and its flag, and the flag goes to the matching switch; unknown keys are ignored.
     */
    public void handleCoreResponse(ServiceEnvelope response) {
        String requestType = response.request.action;

        switch (requestType) {
            case "isConversationSoundEnabled":
                if (response.event instanceof TextState) {
                    TextState textState = (TextState) response.event;
                    String key = textState.getText();
                    boolean enabled = textState.isFlagged();
                    if (key.equals("IS_NIGHT_MODE")) {
                        nightModeRow.setSwitchValue(enabled);
                    } else if (key.equals("AUTO_NIGHT_MODE_ENABLED")) {
                        autoNightModeRow.setSwitchValue(enabled);
                    }
                } else {
                    nightModeRow.setSwitchValue(false);
                    autoNightModeRow.setSwitchValue(false);
                    BusSingleton busSingleton = BusSingleton.INSTANCE;
                    busSingleton.postAction(ServiceMessages.setConversationSound("AUTO_NIGHT_MODE_ENABLED", false));
                    busSingleton.postAction(ServiceMessages.setConversationSound("IS_NIGHT_MODE", false));
                }
                break;
        }
    }

    /**
     * Static because it touches no view state: it stores the flag through the bus and tracks the
     * matching enable or disable event.
     */
    private static void postAutoNightModeChange(boolean enabled) {
        BusSingleton busSingleton = BusSingleton.INSTANCE;
        busSingleton.postAction(ServiceMessages.setConversationSound("AUTO_NIGHT_MODE_ENABLED", enabled));
        if (enabled) {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_THEME_ENABLE_AUTO_NIGHT_MODE");
        } else {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_THEME_DISABLE_AUTO_NIGHT_MODE");
        }
    }

    /**
     * Same pattern as postAutoNightModeChange, but for the IS_NIGHT_MODE key and the night-mode
     * events.
     */
    private static void postNightModeChange(boolean enabled) {
        BusSingleton busSingleton = BusSingleton.INSTANCE;
        busSingleton.postAction(ServiceMessages.setConversationSound("IS_NIGHT_MODE", enabled));
        if (enabled) {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_THEME_ENABLE_NIGHT_MODE");
        } else {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_THEME_DISABLE_NIGHT_MODE");
        }
    }

}
