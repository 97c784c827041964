package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.biometric.BiometricHelper;
import app.util.PrefsStore;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;

/**
 * App lock screen: one switch that stores ENTER_WITH_FINGER_PRINT, which MainActivity checks to
 * show the lock. Turning it on first asks for the fingerprint or device credential, and the switch
 * only stays on when that succeeds.
 */
public class AppPasscodeView extends NavBarMenuView implements SettingsSwitchRowView.SwitchToggleListener {

    protected SettingsSwitchRowView lockRow;

    public AppPasscodeView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        lockRow = new SettingsSwitchRowView(context);
        lockRow.setTitle(localize("enable_ask_for_finger_print"));
        lockRow.hideDescription();
        addView(lockRow);
        lockRow.setSwitchValue(PrefsStore.getBoolean("ENTER_WITH_FINGER_PRINT"));
        lockRow.switchListener = this;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
        params.topMargin = dpToPx(56 + 24);
        lockRow.setLayoutParams(params);
    }

    @Override
    public void onSwitchToggled(boolean isOn) {
        if (!isOn) {
            PrefsStore.putBoolean("ENTER_WITH_FINGER_PRINT", false);
            return;
        }
        if (PrefsStore.getBoolean("ENTER_WITH_FINGER_PRINT")) return;
        confirmIdentity();
    }

    /**
     * The prompt also accepts the device PIN, pattern or password; any error or cancel turns the
     * switch back off.
     */
    protected void confirmIdentity() {
        BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) getContext(), ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        PrefsStore.putBoolean("ENTER_WITH_FINGER_PRINT", true);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        lockRow.setSwitchValue(false);
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                && errorCode != BiometricPrompt.ERROR_CANCELED) {
                            App.instance.showAlertPopup(errString.toString());
                        }
                    }
                });
        prompt.authenticate(BiometricHelper.createPromptInfo());
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("app_passcode"), true);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        lockRow.onThemeChanged(theme);
        if (mNavigationView != null) mNavigationView.showBackButton();
    }
}
