/*
 * Shows the sign-up sheet where a one-time code is entered: setData fills in the number and wait
 * time, and the user types the code or an SMS notification fills it. onComplete either hands the
 * code to an OtpCallback or sends it with requestOtp. Replies come back through reportResult,
 * which, depending on their keys, finishes registration, opens a session, moves to profile setup,
 * restarts the countdown or opens a CaptchaView. A java.util.Timer running ResendTimerTask and
 * CountdownUpdater counts secondsLeft down once a second on the main thread and reveals the resend
 * button at zero. layoutViews must run after each visibility change of the timer or resend button,
 * because it sizes hidden ones to zero height.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codeinput.OtpInput;
import app.events2.NotificationHub;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.PeriodicRefresher;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.BlockManager;

import analytics.EventTracker;
import app.service.message.ServiceMessages;

import app.json.JsonUtils;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Acts both as the completion listener of the OTP input and as the countdown listener of
 * CaptchaView; SMS-filled codes arrive through onNotification.
 */
public class OtpView extends OtpSignupView implements OtpInput.OnCompleteListener2, CaptchaView.CountdownListener {

    protected TextView titleView;
    protected TextView descriptionView;
    protected TextView phoneNumberView;
    protected OtpInput otpInput;
    protected IconButton submitButton;
    protected LabeledButton resendButton;
    protected PrimaryButton changeNumberButton;

    protected LinearLayout bottomSheetLayout;
    protected TextView timerView;
    protected String otpCode2;
    protected String countryCode2;
    protected String phoneNumber2;
    /**
     * Seconds until resend is offered. CountdownUpdater decrements it on the main thread each tick
     * and stops when it reaches zero; setData, server replies and resendCode overwrite it.
     */
    protected int secondsLeft = 60;


    /**
     * Holds the single running countdown timer; startCountdown cancels any previous one before
     * creating a new one.
     */
    protected Timer resendTimer;
    /**
     * Recorded from a register reply and passed to ProfileSetupView in the success branch; they
     * stay false and null if no register reply carrying these keys came first.
     */
    protected boolean newUser = false;
    protected JSONObject refCodeRange = null;
    public JSONObject pendingData;

    /**
     * When true, entered codes and resend taps go to otpCallback instead of requestOtp and
     * requestRegistration, and change number only pops this screen.
     */
    public boolean callbackMode = false;

    public OtpView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        bottomSheetLayout = new LinearLayout(context);
        bottomSheetLayout.setElevation(dpToPx(15));
        bottomSheetLayout.setOrientation(LinearLayout.VERTICAL);
        bottomSheetLayout.setBackgroundColor(getColor("bottom_sheet_bg"));
        addView(bottomSheetLayout);

        titleView = new TextView(context);
        titleView.setText(localize("entry_code_received"));
        applyFont(titleView, 5, 24, getColor("text_color"));
        bottomSheetLayout.addView(titleView);

        descriptionView = new TextView(context);
        descriptionView.setText(localize("enter_code_received_via_sms"));
        applyFont(descriptionView, 0, 14, getColor("about_color"));
        bottomSheetLayout.addView(descriptionView);

        phoneNumberView = new TextView(context);
        // Phone numbers keep left-to-right digit order even in right-to-left locales; layoutViews
        // then aligns this view to the right.
        phoneNumberView.setTextDirection(TextView.TEXT_DIRECTION_LTR);
        applyFont(phoneNumberView, 0, 14, getColor("about_color"));
        bottomSheetLayout.addView(phoneNumberView);

        otpInput = new OtpInput(context);
        // self lets the anonymous submit listener route taps into this view's onComplete.
        OtpView self = this;
        otpInput.listener = this;
        bottomSheetLayout.addView(otpInput);

        submitButton = new IconButton(context);
        submitButton.setElevation(dpToPx(15));
        submitButton.setOnTapListener(new IconButton.OnTapListener() {

            @Override
            public void onTap(BaseView v) {
                // Submitting by tap takes the same path as filling every cell, including the
                // length check.
                self.onComplete(otpInput.getText());
            }
        });

        resendButton = new LabeledButton(context);
        resendButton.setTextGravity(Gravity.CENTER);
        resendButton.setText(localize("resend_otp"));
        applyFont(resendButton.getLabel(), 0, 16, getColor("gochat_orange"));
        resendButton.setOnTapListener(v -> onResendTapped(v));
        bottomSheetLayout.addView(resendButton);
        // Resend starts hidden; it reappears when the countdown reaches zero or a reply leaves no
        // time to wait.
        hideResendButton();

        timerView = new TextView(context);
        timerView.setText(localize("timer"));
        applyFont(timerView, 0, 12, getColor("about_color"));
        bottomSheetLayout.addView(timerView);

        changeNumberButton = new PrimaryButton(context);
        changeNumberButton.setText(localize("change_number_btn"));
        changeNumberButton.setOnTapListener(v -> onChangeNumberTapped(v));
        // Starts invisible; resetUi shows it with a spinner while a code is being verified, and
        // postHideBlockUi hides it again.
        changeNumberButton.setVisibility(INVISIBLE);
        applyFont(changeNumberButton.getLabel(), 2, 17, getColor("white"));
        bottomSheetLayout.addView(changeNumberButton);


        // Must run after every child exists, because it sets layout params on all of them.
        layoutViews();
        // Lets an SMS reader fill the code through onNotification.
        NotificationHub.addListener("FILL_OTP_FROM_SMS", this);

    }

    /**
     * Rebuilds all layout params from the current visibility, so callers invoke it after showing
     * or hiding the timer or the resend button.
     */
    protected void layoutViews() {
        int descriptionHeight = dpToPx(30);
        int otpInputHeight = dpToPx(50);
        int submitButtonSize = dpToPx(50);
        int verticalPadding = dpToPx(15);
        FrameLayout.LayoutParams pageContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        bottomSheetLayout.setGravity(Gravity.START);
        bottomSheetLayout.setElevation(dpToPx(15));
        bottomSheetLayout.setLayoutParams(pageContainerParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                descriptionHeight);
        titleParams.gravity = Gravity.START;
        titleParams.setMarginStart(verticalPadding);
        titleParams.topMargin = verticalPadding;
        titleView.setLayoutParams(titleParams);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.gravity = Gravity.START;
        descriptionParams.setMarginStart(verticalPadding);

        descriptionParams.topMargin = verticalPadding;
        descriptionView.setLayoutParams(descriptionParams);
        descriptionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams phoneNumberParams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumberParams0.setMarginStart(verticalPadding);
        phoneNumberParams0.gravity = Gravity.START;

        int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // In right-to-left layouts the number is pinned to the right edge, since its text
        // direction is forced left-to-right.
        if (isRtlLayout()) {
            phoneNumberParams0.gravity = Gravity.RIGHT;
            gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        phoneNumberView.setGravity(gravity);
        phoneNumberView.setLayoutParams(phoneNumberParams0);


        LinearLayout.LayoutParams otpInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                otpInputHeight);

        otpInputParams.setMargins(verticalPadding, verticalPadding, verticalPadding, 0);
        otpInput.setLayoutParams(otpInputParams);

        FrameLayout.LayoutParams submitButtonParams = new FrameLayout.LayoutParams(submitButtonSize, submitButtonSize);
        submitButtonParams.gravity = Gravity.START;
        // The half-size terms cancel, so the top margin is 30 + 50 + 2 × 15 = 110 dp, each part
        // converted to pixels separately.
        submitButtonParams.setMargins(0, (descriptionHeight + otpInputHeight + (submitButtonSize / 2) + (verticalPadding * 2)) - (submitButtonSize / 2), 0, 0);


        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = submitButtonParams.gravity;
        spinnerParams.topMargin = submitButtonParams.topMargin;
        blockUiView.setLoaderSize(dpToPx(50));

        LinearLayout.LayoutParams resendButtonParams;
        Logger2.debug(TAG, "mResendButtonHidden=" + resendButton.isHidden());
        // A hidden resend button gets zero height so it leaves no gap in the vertical sheet; when
        // shown it is 45 dp tall with top padding.
        if (!resendButton.isHidden()) {
            resendButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(45));
            resendButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            resendButtonParams.setMargins(0, verticalPadding, 0, 0);
            resendButton.setLayoutParams(resendButtonParams);
        } else {
            resendButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            resendButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
            resendButton.setLayoutParams(resendButtonParams);
        }

        LinearLayout.LayoutParams timerParams;
        // Same rule for the timer: any state other than VISIBLE, including INVISIBLE, collapses it
        // to zero height.
        if (timerView.getVisibility() != VISIBLE) {
            timerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            timerParams.gravity = Gravity.CENTER_HORIZONTAL;
            timerView.setLayoutParams(timerParams);
        } else {
            timerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
            timerParams.gravity = Gravity.CENTER_HORIZONTAL;
            timerParams.setMargins(0, verticalPadding, 0, 0);
            timerView.setGravity(Gravity.CENTER_HORIZONTAL);
            timerView.setLayoutParams(timerParams);
        }


        LinearLayout.LayoutParams changeNumberBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(45));
        changeNumberBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
        changeNumberBtnParams.setMargins(verticalPadding, verticalPadding, verticalPadding, 0);
        changeNumberButton.setLayoutParams(changeNumberBtnParams);


        FrameLayout.LayoutParams verifyNumberViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Offsets the whole view 56 dp from the top of its parent.
        verifyNumberViewParams.setMargins(0, dpToPx(56), 0, 0);
        setLayoutParams(verifyNumberViewParams);
    }

    @Override
    public void onCountdown(int timeTillRetry) {
        secondsLeft = timeTillRetry;
        otpInput.clearCells();
        startCountdown();
    }

    /**
     * Cancelling first means repeated calls never leave two tasks ticking the same counter. The
     * first tick runs immediately and decrements, so starting from 60 the label shows 00:59 and
     * reaches zero, with the resend button, on the 60th tick, 59 seconds after the start.
     */
    public void startCountdown() {
        if (null != resendTimer) {
            resendTimer.cancel();
            resendTimer = null;
        }
        timerView.setVisibility(VISIBLE);
        hideResendButton();
        layoutViews();
        resendTimer = new Timer();
        resendTimer.scheduleAtFixedRate(new ResendTimerTask(this, this), 0, 1000);
    }

    public void hideResendButton() {
        resendButton.setVisibility(INVISIBLE);
    }

    protected void showResendButton() {
        resendButton.setVisibility(VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        otpInput.focusFirstCell();
        otpInput.requestFocus();
        super.viewWillAppear(animated);
        otpInput.focusFirstCell();
        otpInput.requestFocus();
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("verify_number"), true);
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
        otpInput.focusFirstCell();

    }

    @Override
    public void onComplete(String content) {
        logOtpEvent("VERIFY_OTP_NEXT");
        if (callbackMode) {
            otpInput.clearCells();
            if (null != otpCallback) {
                otpCallback.onOtpEntered(content);
            }
            return;
        }
        if (content.length() == OtpInput.maxCodeLength) {
            resetUi();
            requestOtp(content, countryCode2, phoneNumber2);
            hideResendButton();
        } else {
            postHideBlockUi();
            // $len in the localized message becomes the required code length.
            String error = localize("pin_code_length_error").replace("$len", String.valueOf(OtpInput.maxCodeLength));
            App.instance.showAlertPopup(error);
            logOtpEvent("OTP_ERROR_LENGTH");
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        otpCallback = null;
    }

    private void onResendTapped(BaseView v) {
        resendCode();
    }

    private void onChangeNumberTapped(BaseView v) {
        openAlternateScreen();
    }

    /**
     * Does nothing without a navigation view. In callback mode it only pops this screen. Otherwise
     * the stack is reset and a fresh AccountScreenView gets the current data.
     */
    protected void openAlternateScreen() {


        if (null != mNavigationView) {
            if (callbackMode) {
                mNavigationView.popView(true);
                return;
            }
            // The stack returns to its root without animation, then a new AccountScreenView
            // receives the inherited data field.
            mNavigationView.popToRoot(false);
            AccountScreenView phoneVerifyView = new AccountScreenView(getContext());
            phoneVerifyView.setData(data);
            ChatActionController.getInstance().pushView(phoneVerifyView, true);
        }
    }

    protected void logOtpEvent(String event) {
        logEvent(event, false);
    }


    /**
     * onlyByName sends the bare event. Otherwise the superclass's countryCode, not countryCode2,
     * is stripped of phone symbols and sent as the only parameter, and nothing is tracked when it
     * is null.
     */
    protected void logEvent(String event, boolean onlyByName) {
        if (onlyByName) {
            EventTracker.getInstance().trackEvent(event);
            return;
        }
        String cc = countryCode;
        if (null != cc) {
            cc = CommonUtils.stripPhoneSymbols(cc);
            EventTracker.getInstance().trackEventWithParams(event, new String[]{cc});


        }
    }

    /**
     * Resets secondsLeft to 60 before asking again; in callback mode the caller handles the resend
     * and no loader is shown. Otherwise requestRegistration repeats the sign-up request for the
     * stored number, and the loader popup is shown with hideLoader passed to it.
     */
    protected void resendCode() {
        otpInput.clearCells();
        logOtpEvent("VERIFY_OTP_RESEND_CODE");
        hideResendButton();
        secondsLeft = 60;
        if (callbackMode) {
            if (null != otpCallback) {
                otpInput.clearCells();
                otpCallback.onResendRequested();
            }
            return;
        }
        requestRegistration(countryCode2, phoneNumber2, null);
        LoaderPopupView.getInstance().showOnMainThread(OtpView::hideLoader);
    }

    private static void hideLoader() {
        LoaderPopupView.getInstance().hide();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (null == data) {
            return;
        }
        otpCode2 = data.optString("otpCode");
        countryCode2 = data.optString("countryCode");

        phoneNumber2 = data.optString("phoneNumber");
        secondsLeft = data.optInt("seconds");
        String description = localize("enter_code_received_via_sms").replace("$mobileNumber", CommonUtils.formatPhoneNumber(countryCode2 + phoneNumber2));
        descriptionView.setText(description);
        Logger2.error(TAG, "");
        phoneNumberView.setText(CommonUtils.formatPhoneNumber(countryCode2 + phoneNumber2));
    }

    @Override
    protected void reportResult(JSONObject data) {
        super.reportResult(data);
        String dataStr = null == data ? "null" : data.toString();
        Logger2.debug(TAG, "data received=" + dataStr);

        if (null != data) {


            if (data.has("register") && data.optBoolean("register")) {
                if (data.has("isNewUser")) {
                    newUser = data.optBoolean("isNewUser");
                }
                if (data.has("refCodeRange")) {
                    refCodeRange = data.optJSONObject("refCodeRange");
                }
                // When the reply marks the number as already registered, a yes/no alert decides:
                // confirming finishes verification like a plain register reply, and cancelling
                // raises DELETE_ACCOUNT.
                if (data.has("alreadyRegistered") && data.optBoolean("alreadyRegistered")) {
                    PopupOverlay.getInstance().showPendingAttachment();
                    PopupOverlay.getInstance().showAttachment(PopupFactory.createAlert(context)
                            .setTexts(localize("alert"),
                                    localize("already_logged_question"), localize("yes"), localize("no"))
                            .setListener(new PopupFactory.PopupListener2() {

                                @Override
                                public void onConfirm(PopupFactory.PopupItem popupItem) {

                                    OtpView.this.onOtpVerified();
                                    logOtpEvent("PROCEED_AFTER_ALREADY_LOGGED_IN_POPUP");
                                    // Both handlers unlock dismissal and remove the pending popup,
                                    // undoing the lock set after the alert is shown.
                                    PopupOverlay.getInstance().setDismissLocked(false);
                                    PopupOverlay.getInstance().removePendingPopup();
                                }

                                @Override
                                public void onCancel(PopupFactory.PopupItem popupItem) {
                                    NotificationHub.notifyEvent("DELETE_ACCOUNT");
                                    logOtpEvent("CANCEL_AFTER_ALREADY_LOGGED_IN_POPUP");
                                    PopupOverlay.getInstance().setDismissLocked(false);
                                    PopupOverlay.getInstance().removePendingPopup();
                                }
                            }).build());
                    PopupOverlay.getInstance().setBackgroundDelegate(null);
                    PopupOverlay.getInstance().setDismissLocked(true);


                } else {

                    onOtpVerified();
                }
                return;
            } else if (data.has("login") && data.optBoolean("login")) {
                Logger2.debug(TAG, "data has login");
                // A login reply opens a session through the bus and leaves this screen's state
                // untouched.
                BusSingleton.INSTANCE.postAction(ServiceMessages.sessionOpen());
                return;
            } else if (data.has("success") && data.optBoolean("success")) {
                // Success ends the countdown and makes the profile setup screen the navigation
                // root, carrying newUser and refCodeRange from the earlier register reply.
                postHideBlockUi();
                stopCountdown();
                ProfileSetupView profileSetupView = new ProfileSetupView(context);
                profileSetupView.setReferralEnabled(newUser, refCodeRange);

                if (null != mNavigationView) {
                    mNavigationView.setRootView(profileSetupView);
                }
                PeriodicRefresher.getInstance().onTyping(CommonUtils.normalizeContact(BlockManager.instance.getJid()));
                EventTracker.getInstance().refreshMsisdn();
                logEvent("ACTIVE_SIGN_UP", true);
                return;
            } else if (data.has("errorMessage")) {
                Logger2.debug(TAG, "data has errorMessage=" + data.optString("errorMessage"));
                Logger2.debug(TAG, "data has seconds=" + data.optString("seconds"));

                postHideBlockUi();
                otpInput.clearCells();
                data.optInt("errorMessage");
                // A positive seconds value restarts the countdown from it; for example, 30 shows
                // 00:29 first. A missing or zero value leaves secondsLeft unchanged, and if that
                // is already 0 or less the timer collapses and resend is offered instead.
                int sec = data.optInt("seconds");
                if (sec > 0) {
                    secondsLeft = data.optInt("seconds");
                    startCountdown();
                }
                if (secondsLeft <= 0) {
                    timerView.setVisibility(INVISIBLE);
                    showResendButton();
                    changeNumberButton.hide();
                    layoutViews();
                }
                if (null != LoaderPopupView.getInstance()) {
                    LoaderPopupView.getInstance().hide();
                }


            } else if (data.has("otpSuccess")) {
                // seconds is optional; without it the countdown restarts from the current
                // secondsLeft.
                if (data.has("seconds")) {
                    secondsLeft = data.optInt("seconds");
                }
                startCountdown();
            } else if (data.has("captchaData")) {
                // A captcha reply ends the wait at once. The number is copied into the reply
                // before CaptchaView gets it, and this view becomes its countdown listener so
                // CaptchaView can restart the timer through onCountdown.
                secondsLeft = 0;
                showResendButton();

                CaptchaView captchaView = new CaptchaView(getContext());
                JsonUtils.putString(data, "countryCode", countryCode2);
                JsonUtils.putString(data, "phoneNumber", phoneNumber2);

                captchaView.setData(data);
                captchaView.countdownListener = this;
                setNavigationFlag(false);
                setNavigationViewItemState(captchaView, true);
            }
        } else {
            postHideBlockUi();
            App.instance.showAlertPopup(localize("unable_to_register"));
            logOtpEvent("UNABLE_TO_REGISTER");
        }

    }

    /**
     * Stops the timer and collapses the timer and resend button through layoutViews. It then logs
     * OTP_SUCCESS by name only and calls cancelRequest for the verified number.
     */
    protected void onOtpVerified() {
        stopCountdown();


        timerView.setVisibility(INVISIBLE);
        layoutViews();

        hideResendButton();

        logEvent("OTP_SUCCESS", true);
        cancelRequest(countryCode2, phoneNumber2);

    }

    @Override
    public void onNotification(String notificationId, Object data) {
        super.onNotification(notificationId, data);
        if ("FILL_OTP_FROM_SMS".equalsIgnoreCase(notificationId)) {
            if (data instanceof String) {
                otpInput.setText((String) data);
            }
        }


    }

    /**
     * Does nothing when no timer exists; otherwise the timer is cancelled so no further ticks are
     * scheduled, and cleared so startCountdown creates a fresh one.
     */
    protected void stopCountdown() {
        if (null != resendTimer) {
            resendTimer.cancel();
            resendTimer = null;
        }

    }


    @Override
    public void postHideBlockUi() {
        super.postHideBlockUi();
        postToMainThread(() -> OtpView.this.hideChangeNumberButton());
    }

    private void hideChangeNumberButton() {
        changeNumberButton.hideSpinner();
        changeNumberButton.hide();
    }

    @Override
    public void resetUi() {
        super.resetUi();
        postToMainThread(() -> OtpView.this.showChangeNumberButton());
    }

    private void showChangeNumberButton() {
        changeNumberButton.showSpinner();
        changeNumberButton.show();

    }

    /**
     * Used only together with callbackMode, and cleared whenever the view disappears.
     */
    public OtpCallback otpCallback = null;

    /**
     * Lets a caller take over verification: onOtpEntered receives the entered text, and
     * onResendRequested replaces the built-in resend request.
     */
    public interface OtpCallback {
        void onOtpEntered(String otpCode);

        void onResendRequested();
    }
}
