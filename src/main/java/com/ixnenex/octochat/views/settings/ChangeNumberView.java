/*
 * Settings screen for switching the account's phone number. Next, or Done on the new-number field,
 * validates the new number and blocks the flow while an e-wallet is linked. Otherwise it asks the
 * user to confirm the SMS, then opens NotifyContactsView, whose choice is kept in requestData, and
 * checks both entered numbers against the current MSISDN. It then requests a change token, asks
 * the server for an OTP and pushes OtpView. The entered OTP goes to replaceMsisdn with a
 * NumberChangeCallback. On success, NumberChangeTask updates the stored state and calls
 * onChangeNumberSuccess, which navigates back and sends number-changed notices to the chosen
 * contacts and to group chats.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import analytics.EventTracker;

import app.events2.NotificationHub;

import app.call2.RegistrationManager;

import app.callback.CompletionCallback;
import app.callback.MessageCallback;

import app.chat.send.ChatController;

import app.config.ThemeHelper;

import app.contacts3.DatabaseHub;

import app.error.DebugLog;

import app.json.JsonUtils;

import app.listener.EWalletPinActionTextListener;

import app.service.message.ResultCodes;

import app.util.CommonUtils;
import app.util.Logger2;

import app.ui.notify.NotifyContactsView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.BadgeComponent;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.settings.components.CountryPhoneInput;
import com.ixnenex.octochat.views.signup.OtpView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.utils.ChatHelper;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.QueueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registered as the OtpView's callback in showOtpScreen, so OTP entry and resend requests come
 * back to this view.
 */
public class ChangeNumberView extends NavBarMenuView implements OtpView.OtpCallback {
    protected ScrollView scrollView;
    protected LinearLayout formLayout;
    protected BadgeComponent firstInfoView, secondInfoView;
    protected LinearLayout contentLayout;
    protected TextView titleView;
    /**
     * Stays null until showOtpScreen runs. onChangeNumberSuccess and NumberChangeCallback.onError
     * call into it, so they depend on the OTP screen having been shown first.
     */
    OtpView otpView;
    protected CountryPhoneInput oldNumberField;
    protected CountryPhoneInput newNumberField;
    protected PrimaryButton nextButton;
    public static String TAG = ChangeNumberView.class.getSimpleName();
    /**
     * Holds the option chosen in NotifyContactsView. It is passed to OtpView as pending data, and
     * sendToContacts reads its "id" ("chat_contacts", "all_contacts" or "custom" with a "contacts"
     * list). While it is null or has no "id", no number-changed message is sent at all, not even
     * to groups.
     */
    private JSONObject requestData;


    public ChangeNumberView(@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.scrollView = new ScrollView(context);
        this.addView(scrollView);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(contentLayout);
        this.formLayout = new LinearLayout(context);
        this.formLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(formLayout);
        this.titleView = new TextView(context);
        applyFont(titleView, Typeface.BOLD, 16, getColor("navigation_title"));
        titleView.setText(localize("after_switch_number"));
        this.formLayout.addView(titleView);

        this.firstInfoView = new BadgeComponent(context);
        firstInfoView.getLabel().setSingleLine(false);
        firstInfoView.getLabel().setMaxLines(4);
        firstInfoView.applyLabelFont(Typeface.NORMAL, 14, getColor("about_color"));
        firstInfoView.setText(localize("change_number_info_1"));
        firstInfoView.getLabel().setLineSpacing(spToPx(6), 1f);
        this.formLayout.addView(firstInfoView);
        this.secondInfoView = new BadgeComponent(context);
        secondInfoView.getLabel().setSingleLine(false);
        secondInfoView.getLabel().setMaxLines(3);
        secondInfoView.applyLabelFont(Typeface.NORMAL, 14, getColor("about_color"));
        secondInfoView.setText(localize("change_number_info_2"));
        secondInfoView.getLabel().setLineSpacing(spToPx(6), 1f);
        this.formLayout.addView(secondInfoView);
        this.oldNumberField = new CountryPhoneInput(context);
        oldNumberField.setTitle(ThemeHelper.getString("mobile_number_description").toUpperCase());
        oldNumberField.applyTitleFont(Typeface.NORMAL, 12, getColor("about_color"));
        this.contentLayout.addView(oldNumberField);
        // Done on the old-number field scrolls to the bottom and moves focus to the new-number
        // field instead of submitting.
        oldNumberField.phoneInput.phoneInput.setOnEditorActionListener((v, actionId, event) -> onOldNumberEditorAction(v, actionId, event));
        this.newNumberField = new CountryPhoneInput(context);
        newNumberField.setTitle(ThemeHelper.getString("new_mobile_number_description").toUpperCase());
        newNumberField.applyTitleFont(Typeface.NORMAL, 12, getColor("about_color"));
        this.contentLayout.addView(newNumberField);
        newNumberField.phoneInput.phoneInput.setOnEditorActionListener((v, actionId, event) -> onNewNumberEditorAction(v, actionId, event));
        this.nextButton = new PrimaryButton(context);
        nextButton.setText(localize("next"));
        nextButton.setOnTapListener(view -> onNextTap(view));
        this.addView(nextButton);
        setBackgroundColor(getColor("background_color"));
        layoutViews();
    }


    /**
     * The scroll view's bottom margin is nextButtonHeight + bottomMargin + formMargin/2, so its
     * content ends above the pinned button. On a phone that is 50 + 24 + 10 = 84dp, on a tablet 50
     * + 24 + 25 = 99dp. The button is the screen width minus 2 × 24dp, which centres it with 24dp
     * on each side.
     */
    protected void layoutViews() {
        int navBarHeight = dpToPx(56);
        int nextButtonHeight = dpToPx(50);
        int bottomMargin = dpToPx(24);
        int nextButtonWidth = getScreenWidth() - 2 * bottomMargin;
        int formMargin = dpToPx(20);
        int padding = dpToPx(16);
        // formMargin affects only the scroll view's bottom margin in this method.
        if (isTablet()) {
            formMargin = dpToPx(50);
        }
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        scrollParams.setMargins(0, navBarHeight, 0,
                (nextButtonHeight + bottomMargin) + formMargin / 2);
        scrollView.setLayoutParams(scrollParams);
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.contentLayout.setLayoutParams(linearLayoutParams);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each form child gets its own params instance, because a LayoutParams object should not
        // be shared between views.
        descriptionParams.topMargin = dpToPx(12);
        descriptionParams.setMarginStart(padding);
        descriptionParams.setMarginEnd(padding);
        firstInfoView.setLayoutParams(descriptionParams);

        LinearLayout.LayoutParams descriptionParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams2.topMargin = dpToPx(24);
        descriptionParams2.setMarginStart(padding);
        descriptionParams2.setMarginEnd(padding);
        secondInfoView.setLayoutParams(descriptionParams2);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(24);
        titleParams.setMarginStart(padding);
        titleParams.setMarginEnd(padding);
        titleView.setLayoutParams(titleParams);

        LinearLayout.LayoutParams oldNumberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        oldNumberParams.topMargin = dpToPx(24);
        oldNumberField.setLayoutParams(oldNumberParams);

        LinearLayout.LayoutParams newNumberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        newNumberParams.topMargin = dpToPx(24);
        newNumberField.setLayoutParams(newNumberParams);
        FrameLayout.LayoutParams nextButtonParams = new FrameLayout.LayoutParams(nextButtonWidth,
                nextButtonHeight);
        nextButtonParams.bottomMargin = bottomMargin;
        nextButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        nextButton.setLayoutParams(nextButtonParams);

        // Elevation on the form and the button keeps them drawn above other content in the same
        // frame.
        formLayout.setElevation(dpToPx(5));
        nextButton.setElevation(dpToPx(5));
    }

    /**
     * Same path as pressing Done on the new-number field.
     */
    private void onNextTap(BaseView view) {
        onNextClicked();
    }


    // This function is used to hide the block UI
    private void hideBlockUi() {
        // Called only through hideBlockUiAsync. It broadcasts HIDE_BLOCK_UI and stops the button
        // spinner, undoing showBlockUi.
        NotificationHub.notifyEvent("HIDE_BLOCK_UI");
        this.nextButton.hideSpinner();
    }

    // This function is used to show the block UI
    private void showBlockUi() {
        // Called only through showBlockUiAsync.
        NotificationHub.notifyEvent("BLOCK_UI");
        this.nextButton.showSpinner();
    }

    // This function is used to check if the phone number is valid
    protected boolean isValidPhoneNumber(String phone, String code) {
        // Any NumberParseException is printed and the method returns false, so unparseable input
        // counts as invalid. Callers pass a number that starts with '+', so the country comes from
        // the number itself and the region argument matters only for input without that prefix.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumber phoneNumber;
        boolean isValidPhone = false;
        try {
            phoneNumber = phoneUtil.parse(phone, code);
            isValidPhone = phoneUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return isValidPhone;
    }


    /**
     * Expects sec to be the countdown length reported by the server in confirmOtp's onItemUpdated.
     * For example, sec = 60 starts a 60-second countdown for the new number built from
     * newNumberField. Callback mode with otpCallback = this routes the entered code to
     * onOtpEntered instead of OtpView's own handling.
     */
    protected void showOtpScreen(int sec) {
        otpView = new OtpView(getContext());
        otpView.callbackMode = true;
        otpView.pendingData = requestData;
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "countryCode", this.newNumberField.getCountryCode());
        JsonUtils.putString(data, "phoneNumber", this.newNumberField.getPhoneNumber());
        JsonUtils.putInt(data, "seconds", sec);
        otpView.setData(data);
        otpView.startCountdown();
        otpView.otpCallback = this;
        setNavigationViewItemState(otpView, true);
    }


    /**
     * Checks run in priority order: a non-empty server text is shown as is; then no network or one
     * of the listed connection-failure codes shows "unable_to_connect_to_server"; then the switch
     * maps known codes. For example, code 16 with null text while online shows "expired_otp" and
     * tracks OTP_CODE_EXPIRED.
     */
    protected void showOtpError(int errorCode, String messageText) {
        if (messageText != null && !messageText.isEmpty()) {
            ChatActionController.getInstance().showToast(messageText);
            return;
        }
        if (!ChatActionController.getInstance().isNetworkAvailable() || errorCode == ResultCodes.zero || errorCode == -3
                || errorCode == ResultCodes.negSeven || errorCode == ResultCodes.negTwo) {
            ChatActionController.getInstance().showToast(localize("unable_to_connect_to_server"));
            return;
        }
        // Fallback text for any code that the switch below does not list.
        String text = localize("error_code");
        switch (errorCode) {
            case -900:
            case 15:
                text = localize("wrong_otp");
                EventTracker.getInstance().trackEvent("OTP_CODE_WRONG");
                break;
            case -901:
            case 16: {
                text = localize("expired_otp");
                EventTracker.getInstance().trackEvent("OTP_CODE_EXPIRED");
                break;
            }
            case 11: {
                text = localize("less_than_minute_otp");
                EventTracker.getInstance().trackEvent("OTP_LESS_THAN_MINUTE");
                break;
            }
            case 13: {
                text = localize("unable_to_connect_to_server");
                EventTracker.getInstance().trackEvent("OTP_XMPP_NOT_CONNECTED");
                break;
            }
            case 12: {
                text = localize("wrong_captcha");
                break;
            }
        }
        ChatActionController.getInstance().showToast(text);
    }

    /**
     * Returning false leaves the default editor-action handling in place after the focus change.
     */
    private boolean onOldNumberEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            this.newNumberField.phoneInput.phoneInput.requestFocus();
        }
        return false;
    }

    /**
     * Done on the new-number field behaves like tapping Next.
     */
    private boolean onNewNumberEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onNextClicked();
        }
        return false;
    }

    /**
     * Clears the block UI and the loader, then pushes NotifyContactsView. Nothing else happens
     * until the user picks an option. Reached from the SMS confirmation popup and from
     * onResendRequested.
     */
    protected void sendOtpToOldNumber(String countryCode, String phoneNumber) {
        hideBlockUiAsync();
        LoaderPopupView.getInstance().hide();

        NotifyContactsView verifyView = new NotifyContactsView(getContext());
        verifyView.listener = new NotifyContactsView.OptionListener() {
            @Override
            public void onOptionSelected(JSONObject verifyResult) {
                // Stored before the checks below, so a rejected attempt still replaces the earlier
                // choice.
                requestData = verifyResult;
                Logger2.debug(TAG, "sendOTP");
                // Both numbers are plain concatenations of country code and phone number, with no
                // '+'. The comparisons below rely on getCurrentMSIDN using that same form.
                String newMsisdn = countryCode + phoneNumber;
                String oldMsidn = oldNumberField.getCountryCode() + oldNumberField.getPhoneNumber();
                String currentMsisdn = Core.INSTANCE.getCurrentMSIDN();
                // An empty old-number field skips this check. A non-empty one must equal the
                // current MSISDN, ignoring case, or the flow stops with "wrong_old_msidn".
                if (!oldMsidn.isEmpty() && !oldMsidn.equalsIgnoreCase(currentMsisdn)) {
                    ChatActionController.getInstance().showToast(localize("wrong_old_msidn"));
                    LoaderPopupView.getInstance().hide();
                    hideBlockUiAsync();
                    return;
                }
                // Rejects switching to the number already in use.
                if (!newMsisdn.isEmpty() && newMsisdn.equalsIgnoreCase(currentMsisdn)) {
                    ChatActionController.getInstance().showToast(localize("same_msidns"));
                    LoaderPopupView.getInstance().hide();
                    hideBlockUiAsync();
                    return;
                }
                // The block UI stays up until requestChangeToken or confirmOtp hides it.
                showBlockUiAsync();
                requestChangeToken(countryCode + phoneNumber);
            }
        };

        setNavigationViewItemState(verifyView, true);
    }

    /**
     * Checks run in this order: null or empty parts, then libphonenumber validity, then the
     * e-wallet gate. Only when all pass is the SMS confirmation shown.
     */
    protected void onNextClicked() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        boolean isValid = true;
        String countryCode = this.newNumberField.getCountryCode();
        String phoneNumber = this.newNumberField.getPhoneNumber();
        if (countryCode == null || countryCode.isEmpty() || phoneNumber == null || phoneNumber.isEmpty()) {
            isValid = false;
        } else if (!this.isValidPhoneNumber("+" + countryCode + phoneNumber, countryCode)) {
            isValid = false;
        }
        if (!isValid) {
            App.popupHost.showAlertPopup(localize("non_valid_number"));
            EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_INVALID");
            return;
        }
        // A linked e-wallet stops the flow here. The second popup action opens the PIN view to
        // unlink, and the first does nothing. After a successful unlink, setNavigationFlag(true)
        // is called, but the SMS step is not started from this listener.
        if (ChatContactManager.getInstance().hasEwallet()) {
            ChatActionController.getInstance().showContinuePopup(localize("unlink_ewallet_account"), localize("unlink_before_switch_number"), new PopupFactory.PopupListener2() {
                @Override
                public void onFirstAction(PopupFactory.PopupItem popupItem) {

                }

                @Override
                public void onSecondAction(PopupFactory.PopupItem popupItem) {
                    VerifyEWalletPinView verifyTopupView = new VerifyEWalletPinView(getContext());
                    verifyTopupView.setActionType(VerifyEWalletPinView.ActionType.UNLINK);
                    verifyTopupView.listener = new EWalletPinActionTextListener() {
                        @Override
                        public void handleActionText(VerifyEWalletPinView.ActionType actionType, String text) {
                            if (actionType == VerifyEWalletPinView.ActionType.UNLINK) {
                                if (!ChatContactManager.getInstance().hasEwallet()) {
                                    setNavigationFlag(true);
                                }
                            }
                        }
                    };
                    setNavigationViewItemState(verifyTopupView, true);
                }
            });
            return;
        }
        this.showSmsConfirmation();
    }

    /**
     * Asks the user to confirm sending the verification SMS to the entered new number.
     * Confirming calls {@link #sendOtpToOldNumber(String, String)}.
     * Track related events with EventTracker
     */
    protected void showSmsConfirmation() {
        String eventTrackingVerifyPhoneNumber = "VERIFY_PHONE_NUMBER_NEXT";
        EventTracker.getInstance().trackEvent(eventTrackingVerifyPhoneNumber);
        // Get Entered Country Code and Phone number
        String countryC = this.newNumberField.getCountryCode() == null ? "" : this.newNumberField.getCountryCode();
        countryC = countryC.replace(" ", "");
        String phoneNo = this.newNumberField.getPhoneNumber() == null ? "" : this.newNumberField.getPhoneNumber();
        phoneNo = phoneNo.replace(" ", "");
        // Spaces are stripped from both parts before they are joined. The result is formatted only
        // when non-empty, and it replaces "$number" in both popup texts.
        String msisdn = countryC + phoneNo;
        if (!msisdn.isEmpty())
            msisdn = CommonUtils.formatPhoneNumber(msisdn);
        // Alert pop-up

        String headerTitle = ThemeHelper.getString("code_by_sms").replace("$number", msisdn);
        String contentTitle = ThemeHelper.getString("send_sms_confirmation").replace("$number", msisdn);
        String primaryBtnTitle = ThemeHelper.getString("send_sms");
        String secondaryBtnTitle = ThemeHelper.getString("edit_number");
        // In right-to-left layouts the popup text is aligned to the right; otherwise it is aligned
        // to the start edge.
        int textAlignment = isRtlLayout() ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.START | Gravity.CENTER_VERTICAL;

        PopupFactory.PopupItem confirmPopup = PopupFactory.create(this.getContext())
                .setTexts(headerTitle, contentTitle, primaryBtnTitle, secondaryBtnTitle)
                .setSizing(1, 24, 2, textAlignment)
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onFirstAction(PopupFactory.PopupItem popupItem) {
                        // showBlockUiAsync posts a show, and sendOtpToOldNumber immediately posts
                        // a hide. Both run in posting order on the main thread, so the block UI
                        // ends up hidden while the contact-choice view is open.
                        showBlockUiAsync();
                        sendOtpToOldNumber(newNumberField.getCountryCode(), newNumberField.getPhoneNumber());
                        ChatActionController.getInstance().dismissPopups();
                        EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_POPUP_SEND_SMS");
                    }

                    @Override
                    public void onSecondAction(PopupFactory.PopupItem popupItem) {
                        ChatActionController.getInstance().dismissPopups();
                        // Only the phone part is cleared; the selected country stays.
                        newNumberField.clearPhoneNumber();
                        EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_POPUP_EDIT_NUMBER");
                    }
                });

        ChatActionController.getInstance().showPopupItem(confirmPopup, this);
    }


    /**
     * Must run after showOtpScreen, because it calls into otpView. Navigation goes back to the
     * root when the view has a navigation view; otherwise the global navigation is refreshed. The
     * notification messages then go out on a background executor.
     */
    final void onChangeNumberSuccess(String newNumber, String oldNumber) {
        hideBlockUiAsync();
        otpView.postHideBlockUi();
        LoaderPopupView.getInstance().hide();
        if (this.mNavigationView != null) {
            this.mNavigationView.popToRoot(false);
        } else {
            ChatActionController.getInstance().refreshNavigation(false);
        }
        ChatActionController.getInstance().showToast(localize("change_msidn_success"));
        sendNumberChangedMessages(newNumber, oldNumber);
        EventTracker.getInstance().refreshMsisdn();
        SmilesViewsRouter.getInstance().checkSmilesStatus();
    }

    @Override
    public void onOtpEntered(String otp) {
        // The new number is read again from the field rather than from state saved earlier. The
        // same-number check is repeated against the current MSISDN before the server call.
        String newNumber = this.newNumberField.getCountryCode() + this.newNumberField.getPhoneNumber();
        Core core = Core.INSTANCE;
        String username = core.getUsername();
        String oldNumber = core.getCurrentMSIDN();
        if (!newNumber.isEmpty() && newNumber.equalsIgnoreCase(oldNumber)) {
            ChatActionController.getInstance().showToast(localize("same_msidns"));
            LoaderPopupView.getInstance().hide();
            otpView.postHideBlockUi();
            return;
        }
        // The callback captures both numbers now, so later edits to the fields do not change what
        // NumberChangeTask stores or announces.
        otpView.resetUi();
        RegistrationManager.getInstance().replaceMsisdn(otp, newNumber, oldNumber, username,
                new NumberChangeCallback(this, newNumber, oldNumber));
    }


    /**
     * Success needs error_code to be the string "0" and a token to be present. In that case
     * confirmOtp is called directly on the thread that delivers the callback. Any other result
     * hides the block UI on the main thread, and an alert appears only when no JSON arrived at
     * all. A non-null error reply just stops the spinner.
     */
    protected void requestChangeToken(String newNumber) {
        RegistrationManager.getInstance().initRegistration(newNumber, "chng-msisdn", new ContactManager.JsonCallback() {
            private void handleFailure(JSONObject data) {
                hideBlockUiAsync();
                if (data == null) {
                    App.popupHost.showAlertPopup(localize("server_error_internal"));
                }
            }

            @Override
            public void onJsonResult(JSONObject data) {
                if (data != null && data.optString("error_code").equals("0") && data.has("token")) {
                    confirmOtp(newNumber, data.optString("token"));
                } else {
                    postToMainThread(() -> handleFailure(data));
                }
            }
        });
    }


    /**
     * Outcomes of changeMsisdn: onEntryAdded reports an error with optional server text;
     * onItemUpdated means the OTP was sent and carries the countdown; onError carries only a code.
     * onJsonReceived is ignored. Each handled outcome first hides the block UI and loader on the
     * main thread.
     */
    protected void confirmOtp(String newNumber, String token) {
        RegistrationManager.getInstance().changeMsisdn(newNumber, token, new MessageCallback() {
            @Override
            public void onEntryAdded(int errorCode, String text, int sec) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBlockUiAsync();
                        LoaderPopupView.getInstance().hide();
                        showOtpError(errorCode, text);
                    }
                });
            }

            @Override
            public void onItemUpdated(String puid, int sec) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBlockUiAsync();
                        LoaderPopupView.getInstance().hide();
                        showOtpScreen(sec);
                    }
                });
            }

            @Override
            public void onJsonReceived(JSONObject data) {
            }

            @Override
            public void onError(int errorCode) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBlockUiAsync();
                        LoaderPopupView.getInstance().hide();
                        handleOtpError(errorCode);
                    }
                });
            }
        });
    }

    /**
     * Entry point that NumberChangeCallback uses for replaceMsisdn failures. It always passes null
     * text, so only the code decides the toast.
     */
    protected void handleOtpError(int errorCode) {
        showOtpError(errorCode, null);
    }


    @Override
    public boolean onBackPressed() {
        if (this.newNumberField.countryPicker != null && this.newNumberField.countryPicker.getParent() != null) {
            PopupOverlay.getInstance().removePopup(this.newNumberField.countryPicker);
            return true;
        }
        return false;
    }

    @Override
    public void onThemeChanged(String themeCode) {
        super.onThemeChanged(themeCode);
        titleView.setTextColor(getColor("navigation_title"));
        int color = getColor("about_color");
        firstInfoView.setTextColor(color);
        secondInfoView.setTextColor(color);
        oldNumberField.onThemeChanged(themeCode);
        newNumberField.onThemeChanged(themeCode);
        setBackgroundColor(getColor("background_color"));
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("switch_number"), true);
    }

    /**
     * These wrappers let callbacks on other threads touch the block UI. The actual work always
     * runs through postToMainThread.
     */
    public void hideBlockUiAsync() {
        postToMainThread(() -> hideBlockUi());
    }

    public void showBlockUiAsync() {
        postToMainThread(() -> showBlockUi());
    }


    @Override
    public void onResendRequested() {
        if (this.mNavigationView != null) {
            this.mNavigationView.popView(true);
        }
        sendOtpToOldNumber(this.newNumberField.getCountryCode(), this.newNumberField.getPhoneNumber());
    }


    /**
     * Runs on chatQueue. One "chat" notification goes to each contact JSON with a non-empty "id";
     * entries without an id are skipped.
     */
    private void sendToAllContacts(String oldNumber, String newNumber, String message) {
        ArrayList<JSONObject> chatsJson = DatabaseHub.goChatContactRepository.getAllContactsJson();
        if (chatsJson != null && chatsJson.size() > 0) {
            int size = chatsJson.size();
            for (int j = 0; j < size; j++) {
                JSONObject jsonObject = chatsJson.get(j);
                if (jsonObject != null && !jsonObject.optString("id").isEmpty()) {
                    sendMessage(jsonObject.optString("id"), oldNumber, newNumber, message, "chat", false);
                }
            }
        }
    }

    /**
     * Builds two texts: the one-to-one message uses "you" and formatted numbers, and the group
     * text uses the display name and raw numbers. Nothing is sent when either number is null or
     * empty. Each call creates a new single-thread executor.
     */
    private void sendNumberChangedMessages(String newNumber, String oldNumber) {
        if (newNumber != null && oldNumber != null && !newNumber.isEmpty() && !oldNumber.isEmpty()) {
            String message = localize("my_number_changed").replace("$user", localize("you")).replace("$oldNumber", CommonUtils.formatPhoneNumber(oldNumber)).replace("$newNumber", CommonUtils.formatPhoneNumber(newNumber));
            String notificationTextOld = localize("contact_changed_number").replace("$user", Core.INSTANCE.getDisplayName()).replace("$oldNumber", oldNumber).replace("$newNumber", newNumber);
            Executors.newSingleThreadExecutor().execute(() -> sendToContacts(oldNumber, newNumber, message, notificationTextOld));
        }
    }

    private void sendToContacts(String oldNumber, String newNumber, String message, String notificationTextOld) {
        // An unrecognised "id" sends nothing to contacts, but group chats still receive the notice
        // below.
        if (this.requestData != null && this.requestData.has("id")) {
            String contactsId = this.requestData.optString("id");
            switch (contactsId) {
                case "chat_contacts":
                    ChatManager.getInstance().loadChats(data -> {
                        sendToChatList(message, oldNumber, newNumber, data);
                    });
                    break;
                case "all_contacts":
                    QueueRegistry.chatQueue.post(() -> {
                        sendToAllContacts(oldNumber, newNumber, message);
                    });
                    break;
                case "custom":
                    if (this.requestData.opt("contacts") != null) {
                        try {
                            // The cast is unchecked, and any exception while iterating is caught
                            // and logged. Group contacts are skipped, so the isGroup argument
                            // passed is always false.
                            List<Contact> contacts = (List<Contact>) this.requestData.opt("contacts");
                            if (contacts.size() > 0) {
                                for (Contact contact : contacts) {
                                    if (contact != null && contact.getId() != null && !contact.isIsGroupContact()) {
                                        sendMessage(contact.getId(), oldNumber, newNumber, message, "chat", contact.isIsGroupContact());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    }
                    break;
            }
            sendToGroupChats(oldNumber, newNumber, notificationTextOld);
        }
    }

    /**
     * Iterates over a copy of the loaded list. Group, broadcast and channel chats are skipped, so
     * only one-to-one chats get the message, with isGroup false.
     */
    private void sendToChatList(String message, String oldNumber, String newNumber, List<AChat> data) {
        List<AChat> aChats = null;
        if (data != null) {
            aChats = new ArrayList<>(data);
        }
        if (aChats != null && aChats.size() > 0) {
            for (AChat chat : aChats) {
                boolean isGroup = (chat instanceof GroupChat);
                boolean isBroadcast = (chat instanceof BroadcastChat);
                boolean isNewsChannel = (chat instanceof ChannelChat);
                if (!isGroup && !isBroadcast && !isNewsChannel) {
                    sendMessage(chat.getId(), oldNumber, newNumber, message, "chat", isGroup);
                }
            }
        }
    }

    @Nullable
    private Message sendMessage(String receiverId, String oldNumber, String newNumber, String body, String chatType, boolean isGroup) {
        if (receiverId == null || oldNumber == null || newNumber == null || body == null)
            return null;
        Message message = MessageFactory.notificationMessage(receiverId, oldNumber, newNumber, body, isGroup);
        message.setGroupChatSender(Core.INSTANCE.getJID());
        message.setChatType(chatType);
        ChatHelper.saveMessage(message, chatType);
        ChatController.getInstance().insertStatuses(message, chatType, true);
        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        ChatController.getInstance().sendMessageToAll(message, new CompletionCallback() {
            @Override
            public void onError(int i) {

            }

            @Override
            public void onSuccess() {

            }
        }, ChatActionController.getInstance().isNetworkAvailable());
        return message;
    }

    /**
     * Only entries that resolve to a GroupChat get the "groupchat" notice; other chat types and
     * missing chats are skipped.
     */
    private void sendToGroupChats(String oldNumber, String newNumber, String notificationTextOld) {
        List<GroupUser> userGroups = DatabaseHub.groupUserManager.listGroupsOfUser(Core.INSTANCE.getJID());
        if (userGroups != null && userGroups.size() > 0) {
            for (GroupUser user : userGroups) {
                AItem chat = ChatManager.getInstance().getChat(user.getJid());
                if (chat instanceof GroupChat) {
                    sendMessage(chat.getId(), oldNumber, newNumber, notificationTextOld, "groupchat", true);
                }
            }
        }
    }

}
