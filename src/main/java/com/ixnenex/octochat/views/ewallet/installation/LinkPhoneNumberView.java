/*
 * Provides a phone-number entry screen for linking an e-wallet, built on the signup account
 * screen, with the country fixed to AE and the calling code fixed to 971. initContext fills in the
 * country name and texts; viewWillAppear can trigger fetchPhoneNumber, which shows a loader, runs
 * a wallet registration check and prefills the national number from the current MSISDN. On submit,
 * the number is validated, the UI is blocked, and submitOtp checks registration through
 * PaymentViewsRouter. submitOtp stores the linked devices and the full number in fields, and
 * requestRegistration then pushes a VerifyEWalletPinView in LINK mode carrying those values and
 * walletSession.
 */
package com.ixnenex.octochat.views.ewallet.installation;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.listener.PayloadListener;
import app.util.CommonUtils;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.EWalletTermsView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.signup.AccountScreenView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.CountryCallingCodes;

public class LinkPhoneNumberView extends AccountScreenView {

    public EWalletPinActionTextListener walletSession;

    /**
     * Filled from the registration payload in submitOtp and read by requestRegistration; null if
     * the payload has no linkedDevices array.
     */
    protected JSONArray linkedDevices;
    /**
     * Calling code plus national number with no plus sign, for example "971" + "501234567" gives
     * "971501234567"; the inherited phoneNumber holds the same digits with a leading "+".
     */
    protected String fullPhoneNumber;
    /**
     * Holds the in-flight registration check so that the loader timeout or cancelLoading can
     * cancel it; null when nothing is pending.
     */
    protected RequestHandle pendingRequest;

    public LinkPhoneNumberView(@NonNull Context context) {
        super(context);
    }

    /**
     * The views come from the base class and are null-checked before styling, with label sizes 24,
     * 14 and 12.
     */
    private void setColors() {
        if (descriptionView != null) {
            applyFontWithSPSizeUnit(descriptionView.getLabel(), 5, 24, getColor("navigation_title"));
        }
        if (countryCodeView != null) {
            applyFontWithSPSizeUnit(countryCodeView.getLabel(), 0, 14, getColor("about_color"));
        }
        if (termsView != null) {
            applyFontWithSPSizeUnit(termsView.getLabel(), 0, 12, getColor("about_color"));
        }
    }

    @Override
    protected void updateLayoutParams() {
        super.updateLayoutParams();

        int marginH = dpToPx(16);
        int marginV = dpToPx(12) / 2;
        int allMargin = dpToPx(12);
        int buttonHeight = 44;

        // descriptionView — margins: top=6, bottom=0, left=16, right=16
        LinearLayout.LayoutParams descLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLP.setMargins(marginH, marginV, marginH, 0);
        if (descriptionView != null) descriptionView.setLayoutParams(descLP);

        // countryCodeView — margins: top=18, bottom=0, left=16, right=16
        LinearLayout.LayoutParams ccLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin = dpToPx(18);
        ccLP.setMargins(marginH, bottomMargin, marginH, 0);
        if (countryCodeView != null) countryCodeView.setLayoutParams(ccLP);

        // countryView — margins: start=16, top=12*3=36, bottom=0
        LinearLayout.LayoutParams countryLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(buttonHeight));
        countryLP.setMarginStart(marginH);
        countryLP.topMargin = allMargin * 3;
        countryLP.gravity = Gravity.START;
        if (countryView != null) countryView.setLayoutParams(countryLP);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Country picker is disabled — locked to UAE with +971 code.
        // Do not open the country picker on tap.
        countryView.setOnTapListener(null);

        // Pre-set UAE as the default country for the display label
        String uaeCountryName = CountryCallingCodes.getCountryName("AE");
        // An entry for AE in the app's countries JSON overrides the name from CountryCallingCodes,
        // using Arabic in RTL layouts and English otherwise; if the entry or its name object is
        // missing, the fallback name is kept.
        JSONObject countryJson = App.instance.getCountriesJson().optJSONObject("AE");
        if (countryJson != null) {
            JSONObject nameObj = countryJson.optJSONObject("name");
            if (nameObj != null) {
                uaeCountryName = isRtlLayout() ? nameObj.optString("ar") : nameObj.optString("en");
            }
        }
        countryView.setText(uaeCountryName);
        countryView.setEnabled(false);

        // Force UAE country code
        phoneInput.setCountryCode("971");
        descriptionView.setText(localize("link_ewallet"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            descriptionView.getLabel().setLineHeight(spToPx(28));
        }
        descriptionView.getLabel().setLineSpacing(spToPx(4), 1.0f);


        countryCodeView.setText(localize("link_ewallet_mobile_number_desc"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            countryCodeView.getLabel().setLineHeight(spToPx(20));
        }
        countryCodeView.getLabel().setLetterSpacing(-0.02f);
        countryCodeView.getLabel().setLineSpacing(spToPx(6), 1.0f);
        setColors();
        // With FOCUS_AFTER_DESCENDANTS, this container takes focus only when no descendant wants
        // it, so the phone input can claim focus first.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

    }

    @Override
    protected void openTerms() {
        EWalletTermsView ewalletTerms = new EWalletTermsView(mContext);
        setNavigationViewItemState(ewalletTerms, true);
    }

    @Override
    protected void submitPhoneNumber() {
        // Only an empty or missing code or number is logged as an invalid-number event; numbers
        // that fail the format check below just show the toast.
        if (phoneInput.getCountryCode() == null || phoneInput.getCountryCode().isEmpty()
                || phoneInput.getPhoneNumber() == null || phoneInput.getPhoneNumber().isEmpty()) {
            ChatActionController.getInstance().showToast(localize("non_valid_number"));
            EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_INVALID");
            return;
        }
        // The "+" form is stored for the base class, while isPhoneLike is checked against the
        // digits-only concatenation.
        phoneNumber = "+" + phoneInput.getCountryCode() + phoneInput.getPhoneNumber();
        if (AccountScreenView.isValidNumber(phoneNumber, phoneInput.getCountryCode())
                && CommonUtils.isPhoneLike(phoneInput.getCountryCode() + phoneInput.getPhoneNumber())) {
            resetUi();
            // The UI is blocked before the asynchronous check starts; in the skip path shown
            // below, it is unblocked again through postHideBlockUi.
            ChatActionController.getInstance().onNotification("BLOCK_UI", null);
            submitOtp(phoneInput.getCountryCode(), phoneInput.getPhoneNumber());
        } else {
            ChatActionController.getInstance().showToast(localize("non_valid_number"));
        }
    }

    /**
     * Left empty so the inherited settings action does nothing on this screen.
     */
    @Override
    protected void openSettings() {
    }

    protected void fetchPhoneNumber() {
        // If the loader times out, it hides itself and cancels the pending check, so a late
        // response cannot arrive for this request.
        LoaderPopupView.getInstance().showOnMainThread(new LoaderPopupView.DismissCallback() {
            @Override
            public void onTimeout() {
                LoaderPopupView.getInstance().hide();
                if (pendingRequest != null) {
                    pendingRequest.cancel();
                    pendingRequest = null;
                }
            }
        });
        pendingRequest = ServiceManager.getInstance().messageManager.checkWalletRegistration(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                // Cleared first so that a later cancel does not act on a request that has already
                // finished.
                pendingRequest = null;
                // The field update touches views, so it is posted to the main thread.
                postToMainThread(() -> fillPhoneFromMsisdn());
            }

            private void fillPhoneFromMsisdn() {
                LoaderPopupView.getInstance().hide();
                // The response object is ignored; prefill depends only on the registration state
                // held by the message manager, and runs only when the national number is
                // non-empty.
                if (ServiceManager.getInstance().messageManager.isWalletRegistered()) {
                    String msisdn = Core.INSTANCE.getCurrentMSIDN();
                    String nationalNumber = CommonUtils.getNationalNumber(msisdn);
                    if (nationalNumber != null && !nationalNumber.isEmpty()) {
                        phoneInput.setPhoneNumber(nationalNumber);
                    }
                }
            }
        });
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Hides the shared loader so it does not stay on screen after this view is left.
        LoaderPopupView.getInstance().hide();
        return super.onBackPressed();
    }

    @Override
    public void onThemeChanged(String oppositionTheme) {
        super.onThemeChanged(oppositionTheme);
        setColors();
    }

    @Override
    public void viewWillAppear(Boolean willAppear) {
        super.viewWillAppear(willAppear);
        mNavigationView.setTitleWithFlag(localize("link_account"), true);
        phoneInput.focusPhoneInput();
        if (!mNavigationView.replacing) {
            ChatActionController.getInstance().notifyHostClosed(getContext());
        }
        // The number lookup runs only when the flag passed in is false.
        if (!willAppear)
            fetchPhoneNumber();
    }

    @Override
    public void viewWillDisappear(Boolean willDisappear) {
        super.viewWillDisappear(willDisappear);
    }

    @Override
    protected void submitOtp(String countryCode, String phoneNumber) {
        fullPhoneNumber = countryCode + phoneNumber;
        // On payload, the linked devices are stored before requestRegistration is called with a
        // null verification id.
        PaymentViewsRouter.getInstance().checkWalletRegistration(fullPhoneNumber, new PayloadListener() {
            @Override
            public void onPayload(JSONObject payloadJson) {
                linkedDevices = payloadJson.optJSONArray("linkedDevices");
                requestRegistration(countryCode,phoneNumber,null);
            }
            @Override
            public void onSkip() {
                postHideBlockUi();
            }
        });
    }

    @Override
    protected void requestRegistration(String countryCode, String phoneNumber, String verificationId) {
        // The arguments are ignored; the values come from fields that submitOtp set, so this must
        // run after submitOtp.
        VerifyEWalletPinView verifyEWalletPinView = new VerifyEWalletPinView(getContext());
        verifyEWalletPinView.setActionType(VerifyEWalletPinView.ActionType.LINK);
        verifyEWalletPinView.listener = walletSession;
        verifyEWalletPinView.linkedDevices = linkedDevices;
        verifyEWalletPinView.phoneNumber = fullPhoneNumber;
        setNavigationViewItemState(verifyEWalletPinView, true);
    }
}
