/*
 * Lists the account settings options and, when one is chosen, pushes the matching screen onto the
 * navigation stack and records an analytics event for it.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import analytics.EventTracker;

public class AccountSettingsView extends SettingsDimens {

    /**
     * These strings are both what getOptionsArray returns and the case labels in onOptionSelected,
     * so renaming one means changing the other too.
     */
    protected static String[] OPTIONS = new String[] {
            "privacy",
            "switch_number",
            "delete_my_account"
    };

    public AccountSettingsView(@NonNull Context context) {
        super(context);
    }

    @Override
    public String[] getOptionsArray() {
        return OPTIONS;
    }

    @Override
    public void onOptionSelected(String option) {
        // An option not listed here falls to default and does nothing: no screen is pushed and no
        // event is tracked.
        switch (option) {
            case "privacy" : {
                PrivacySettingsView privacyView = new PrivacySettingsView(context);
                mNavigationView.pushView(privacyView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_PRIVACY");
                break;
            }

            case "switch_number" : {
                ChangeNumberView changeNumberView = new ChangeNumberView(context);
                mNavigationView.pushView(changeNumberView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_CHANGE_NUMBER");
                break;
            }

            case "delete_my_account": {
                DeleteAccountView deleteAccountView = new DeleteAccountView(context);
                mNavigationView.pushView(deleteAccountView, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT_DELETE_ACCOUNT");
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);

        // mNavigationView can be null at this point, so the back button is shown only once a
        // navigation view is attached.
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
    }

    @Override
    public String getTitle() {
        return localize("account");
    }
}
