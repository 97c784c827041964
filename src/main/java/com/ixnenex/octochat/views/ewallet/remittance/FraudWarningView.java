/*
 * Runs the fraud-warning step of a remittance: it loads an HTML warning page into a WebView and
 * pins a terms checkbox and a pay button to the bottom, with the checkbox enabling the button. Pay
 * pushes a PIN screen, but only once data, remittanceData and quotationModel are all non-null, so
 * setQuotationModel and setRemittanceData must be called first. The entered PIN sends imtTransfer.
 * On success the code looks up a reference number and its status, then pushes TransferSuccessView.
 * On error it rewinds to RemittanceView and shows a message chosen by error code. pendingRequest
 * is shared by the transfer, balance and status calls, and while any of them is outstanding a new
 * transfer is not sent.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.illustration.TransferSuccessView;

import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.payment.TransferDetails;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

public class FraudWarningView extends NavBarMenuView {

    /**
     * Receives layout params in updateLayout but is never added as a child here, so
     * fraudWarningText inside it does not reach the screen through this class.
     */
    protected ScrollView scrollView;
    protected WebView webView;
    protected TextView fraudWarningText;
    protected CheckBoxView agreeCheckBox;
    protected PrimaryButton payButton;
    protected LoaderPopupView loadingView;
    /**
     * Passed on unchanged as the success view's action listener in showIllustration.
     */
    public EWalletPinActionTextListener pinListener;


    /**
     * Holds whichever transfer, balance or status request is in flight; while it is non-null, a
     * PIN entry does not send another transfer.
     */
    protected RequestHandle pendingRequest;
    /**
     * The payment-terms fetch, cancelled by onBackPressed or by a repeated getTermsData call so
     * that only one result is applied.
     */
    protected RequestHandle termsRequest;
    /**
     * The "data" object of the payment-terms response, stored by getTermsData and given to
     * RemittanceTermsView by openTerms; it stays null until a fetch succeeds.
     */
    protected JSONObject termsData;
    protected JSONObject remittanceData;
    protected TransferDetails quotationModel;

    /**
     * Reserves a fixed band at the bottom for the controls: button band 24+50 = 74dp plus checkbox
     * band 16+44+16 = 76dp, so content areas end 150dp above the bottom and start 56dp below the
     * top.
     */
    public void updateLayout() {
        int dp24 = dpToPx(24);
        int dp16 = dpToPx(16);
        int dp50 = dpToPx(50);
        int dp44 = dpToPx(44);
        int payButtonHeight = dp24 + dp50;
        int checkboxHeight = dp16 + dp44 + dp16;
        int scrollBottomPadding = payButtonHeight + checkboxHeight;

        // ScrollView and WebView share the same frame
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        scrollLp.setMargins(0, dpToPx(56), 0, scrollBottomPadding);
        scrollView.setLayoutParams(scrollLp);
        // Both views get the same params object, so they occupy exactly the same rectangle.
        webView.setLayoutParams(scrollLp);

        // Fraud warning text
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textLp.setMarginStart(dp16);
        textLp.setMarginEnd(dp16);
        fraudWarningText.setLayoutParams(textLp);
        fraudWarningText.setPaddingRelative(0, dp16, 0, dp16);

        // Checkbox above pay button
        FrameLayout.LayoutParams checkboxLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dp44
        );
        checkboxLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // 24+50+16 = 90dp from the bottom, which puts the checkbox 16dp above the pay button's top
        // edge at 74dp.
        checkboxLp.bottomMargin = dp24 + dp50 + dp16;
        agreeCheckBox.setLayoutParams(checkboxLp);

        // Pay button fixed at bottom
        FrameLayout.LayoutParams buttonLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp50
        );
        // The button spans the width minus 24dp on each side, with its bottom edge 24dp above the
        // parent's bottom.
        buttonLp.gravity = Gravity.START | Gravity.BOTTOM;
        buttonLp.setMarginStart(dp24);
        buttonLp.setMarginEnd(dp24);
        buttonLp.bottomMargin = dp24;
        payButton.setLayoutParams(buttonLp);

        FrameLayout.LayoutParams loaderLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        loaderLp.topMargin = dpToPx(56);
        // The loader covers only the content area, so the checkbox and pay button stay visible
        // while it shows.
        loaderLp.bottomMargin = scrollBottomPadding; // same as webView
        loadingView.setLayoutParams(loaderLp);
    }

    /**
     * Appends the page name directly to the discover base URL without checking for a separator, so
     * a base URL that ends in a slash yields a double slash.
     */
    protected void loadFraudWarningPage() {
        String baseUrl = Core.INSTANCE.getDiscoverUrl();

        // Construct final URL
        String finalUrl = baseUrl + "/fraud_warning.html";

        // Load in WebView
        webView.loadUrl(finalUrl);
    }

    public FraudWarningView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Children are created and added before updateLayout runs, because updateLayout
        // dereferences every view field and would throw on any that is still null.
        super.initContext(context);

        scrollView = new ScrollView(context);
        loadingView = new LoaderPopupView(context);
        addView(loadingView);

        fraudWarningText = new TextView(context);
        fraudWarningText.setSingleLine(false);
        fraudWarningText.setText(localize("fraud_warning_letter"));
        applyFontWithSPSizeUnit(fraudWarningText, Typeface.NORMAL, 14, getColor("about_color"));
        // Sets the line height to 20 and adds slight letter spacing, so the default fallback
        // letter wraps as multi-line text.
        setLineHeight(fraudWarningText,20);
        fraudWarningText.setLetterSpacing(0.02f);
        scrollView.addView(fraudWarningText);

        agreeCheckBox = new CheckBoxView(context);
        agreeCheckBox.setCheckBoxSkin(Color.BLACK);
        agreeCheckBox.setText(localize("i_have_read_and_agree_to_terms_and_conditions"));
        addView(agreeCheckBox);
        // Starts unchecked to match the pay button, which starts disabled.
        agreeCheckBox.setChecked(false);
        // Each tap re-reads the checked state, so unchecking disables pay again.
        agreeCheckBox.setOnTapListener(this::onTermsTapped);

        // Makes only the localized terms phrase inside the checkbox label tappable; it opens the
        // terms view rather than toggling the box.
        setClickableHighLightedText(
            agreeCheckBox.getLabel(),
            localize("terms_and_conditions"),
            getColor("gochat_blue"),
            new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTerms();
                }
            });

        payButton = new PrimaryButton(context);
        payButton.setText(localize("pay"));
        payButton.setOnTapListener(this::onPayTapped);
        applyFont(payButton.getLabel(), 2, 17, getColor("white"));
        addView(payButton);
        // Pay stays disabled until onTermsTapped sees the box checked.
        payButton.setEnabledState(false);

        webView = new WebView(context);
        // ✅ Set zoom so fraud text is smaller
        WebSettings settings = webView.getSettings();
        if (settings != null) {
            // 45 shrinks page text to 45 percent of the default of 100, while pinch zoom stays
            // available without on-screen controls.
            settings.setTextZoom(45); // default is 100
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        addView(webView);
        
        // Load the fraud warning page from discover base URL
        loadFraudWarningPage();

        updateLayout();
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * Passes termsData as is, so the terms view receives null when getTermsData never succeeded.
     */
    private void openTerms() {
        RemittanceTermsView termsView = new RemittanceTermsView(getContext());
        termsView.setData(termsData);
        setNavigationViewItemState(termsView, true);
    }

    /**
     * Cancels any earlier fetch and shows the loader with a 15000 ms limit; the response is
     * handled on the main thread.
     */
    protected void getTermsData() {
        if (termsRequest != null) {
            termsRequest.cancel();
            termsRequest = null;
        }

        loadingView.showTimed(null, 15000)
;
        termsRequest = ServiceManager.getInstance().messageManager.getPaymentTerms(new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject data) {
                handleRequestResult(this, data);
            }
            private void handleRequestResult(JsonObjectListener listener, JSONObject data) {
                // The handle is cleared before posting, so a later back press does not cancel a
                // request that has already finished.
                termsRequest = null;
                postToMainThread(()->{
                    loadingView.hide();
                    if (data != null) {
                        JSONObject json = data.optJSONObject("data");
                        // A null response or one without a "data" object leaves termsData and the
                        // warning text unchanged, although the loader is still hidden.
                        if (json == null) {
                            return;
                        }
                        String terms = json.optString("terms");
                        String fraudWarningLetter = json.optString("fraud");

                        // Stores the terms object for openTerms and replaces the default warning
                        // letter with the server's "fraud" string, then reapplies the layout.
                        termsData = json;
                        fraudWarningText.setText(fraudWarningLetter);
                        fraudWarningText.measure(0, 0);
                        if(fraudWarningText.getMeasuredHeight() > 0) {
                            Logger2.error("hey", "testttt");
                        }

                        updateLayout();

                    }
                });
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Cancels only the terms fetch; a transfer, balance or status request in pendingRequest
        // keeps running after the view is popped.
        if (termsRequest != null) {
            termsRequest.cancel();
            termsRequest = null;
        }
        loadingView.hide();
        return super.onBackPressed();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Hides the bars before showing the back button and title, so only those two remain.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(this.localize("fraud_warning"), true);

        if (animated) {
        }
    }

    private void onPayTapped(BaseView target) {
        showPinVerification();
    }
    private void onTermsTapped(BaseView target) {
        // Mirrors the checkbox state onto the pay button after each tap.
        payButton.setEnabledState(agreeCheckBox.getChecked());
    }

    public void setQuotationModel(TransferDetails quotationModel) {
        this.quotationModel = quotationModel;
    }

    public void setRemittanceData(JSONObject remittanceData) {
        this.remittanceData = remittanceData;
    }


    protected void showPinVerification() {



        // If any of the three inputs is missing, the method returns without pushing the PIN screen
        // and gives no feedback.
        if (data == null || remittanceData == null || quotationModel == null) {
            return;
        }

        VerifyEWalletPinView view = new VerifyEWalletPinView(getContext());
        view.setActionType(VerifyEWalletPinView.ActionType.INTERNATIONAL_REMITTANCE);
        view.listener = new EWalletPinActionTextListener() {
            @Override
            public void handleActionText(VerifyEWalletPinView.ActionType type, String pin) {
                // The PIN screen host is closed before the network check, so a failed check leaves
                // the user on this view.
                ChatActionController.getInstance().closeHost(getContext());
                if (!DataValidator.getInstance().checkNetworkForAction(type)) {
                    return;
                }

                String quoteId = data.optString("quoteId");
                String receivingFri = data.optString("receivingFri");
                String emiratesID = data.optString("emiratesID");
                // optDouble yields NaN for a missing or non-numeric key, so these amounts can be
                // NaN.
                double totalAmount = data.optDouble("totalAmount");
                double feeAmount = data.optDouble("feeAmount");
                double vatAmount = data.optDouble("vatAmount");

                // Extract sendAmount from data (it's a JSONObject with an amount)
                JSONObject sendAmountObj = data.optJSONObject("sendAmount");
                // A missing sendAmount object gives 0.0, but an object without "amount" gives NaN;
                // this is the amount that imtTransfer sends.
                double sendAmount = sendAmountObj != null ? sendAmountObj.optDouble("amount") : 0.0;

                double amountToReceive = data.optDouble("amountToReceive");
                String transactionID = data.optString("transactionID");
                String receiverID = quotationModel.getSavedReceiverId();

                // A second PIN entry while a request is in flight is ignored after the host has
                // closed.
                if (pendingRequest == null) {
                    // Shows the shared loader with a 20000 ms limit; later branches hide it or
                    // leave it for the next screen.
                    LoaderPopupView.getInstance().showInPopupQueue(null, 20000);

                    // Get additionalInfo from quotationModel (with unmask=true to get unmasked values)
                    JSONArray additionalInfo = quotationModel.getAllFields(true);

                    pendingRequest = ServiceManager.getInstance().messageManager.imtTransfer(
                        quoteId, pin, quotationModel.getBankCode(), sendAmount, additionalInfo, new JsonObjectListener() {
                            @Override
                            public void onJsonObject(JSONObject jsonObj) {
                                handleSubmitResult(jsonObj, pin);
                            }

                            private void handleSubmitResult(JSONObject jsonObj, String pin) {
                                // Cleared on the callback thread before posting, so pendingRequest
                                // may already be null when the main-thread work runs.
                                pendingRequest = null;
                                postToMainThread(() -> {
                                    setNavigationFlag(false);

                                    final String serverErrorMessage = localize("server_error_internal");
                                    final String failurePopupTitle = localize("incomplete_transaction");

                                    // Hands the raw response to DataValidator with localized
                                    // server-error and incomplete-transaction strings; the first
                                    // listener receives a payload, the second an error code and
                                    // message.
                                    DataValidator.getInstance().processResponseWithError(jsonObj, serverErrorMessage, failurePopupTitle, new JsonObjectListener() {
                                        @Override
                                        public void onJsonObject(JSONObject data) {
                                            // Non-null data continues to the illustration view
                                            if (data != null) {
                                                // Lookup reference number if available for illustration
                                                lookupReference(data);
                                            } else {
                                                // A null payload hides the loader and leaves the
                                                // user on the current screen without navigating.
                                                LoaderPopupView.getInstance().hide();
                                            }
                                        }
                                    }, new DataValidator.ErrorListener() {
                                        @Override
                                        public void onError(int errorCode, String errorMessage) {
                                            // On any error the loader is hidden and navigation
                                            // rewinds to RemittanceView when it is on the stack,
                                            // before the code-specific message.
                                            LoaderPopupView.getInstance().hide();
                                            NavigationView nav = mNavigationView;
                                            if (nav != null) {
                                                BaseView ebv = nav.findViewByClass(RemittanceView.class);
                                                if (ebv != null) {
                                                    nav.setNavigationViewItem(ebv, true);
                                                }
                                            }
                                            // Code 100 fetches the linked account's balance with
                                            // the same PIN; the request reuses pendingRequest,
                                            // which blocks new transfers until it answers.
                                            if (errorCode == 100) {
                                                // Fetch the balance of the linked account
                                                String accountNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
                                                pendingRequest = ServiceManager.getInstance().messageManager.getBalance(accountNumber, pin, new JsonObjectListener() {
                                                    @Override
                                                    public void onJsonObject(final JSONObject data) {
                                                        pendingRequest = null;
                                                        postToMainThread(() -> {
                                                            handleBalance(data);
                                                        });
                                                    }

                                                    // Walks response.data.ResponseData.balance. If
                                                    // "amount" is present, that amount is shown in the
                                                    // credit message; if any level is missing, an empty
                                                    // amount with the localized exclude-balance text is
                                                    // shown instead; a null payload shows nothing.
                                                    private void handleBalance(JSONObject data) {
                                                        if (data != null) {
                                                            JSONObject jsonResponse = data.optJSONObject("response");

                                                            if (jsonResponse != null) {
                                                                JSONObject jsonResponseData = jsonResponse.optJSONObject("data");

                                                                if (jsonResponseData != null) {
                                                                    JSONObject jsonBalanceObject = jsonResponseData.optJSONObject("ResponseData");

                                                                    if (jsonBalanceObject != null) {
                                                                        JSONObject jsonBalance = jsonBalanceObject.optJSONObject("balance");

                                                                        if (jsonBalance != null && jsonBalance.has("amount")) {
                                                                            ChatActionController.getInstance().showNotEnoughCredit(jsonBalance.optString("amount"), null);
                                                                        } else {
                                                                            ChatActionController.getInstance().showNotEnoughCredit("", FraudWarningView.this.localize("not_enough_credit_exclude_balance"));
                                                                        }
                                                                    } else {
                                                                        ChatActionController.getInstance().showNotEnoughCredit("", FraudWarningView.this.localize("not_enough_credit_exclude_balance"));
                                                                    }
                                                                } else {
                                                                    ChatActionController.getInstance().showNotEnoughCredit("", FraudWarningView.this.localize("not_enough_credit_exclude_balance"));
                                                                }
                                                            } else {
                                                                ChatActionController.getInstance().showNotEnoughCredit("", FraudWarningView.this.localize("not_enough_credit_exclude_balance"));
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Codes 101 and 108 to 118 each map to a localized
                                                // message, and any other code shows nothing beyond
                                                // the rewind.
                                                if (errorCode == 101) {
                                                    ChatActionController.getInstance().showConfirmMessage(
                                                        localize("transfer_failed"),
                                                        localize("unauthorized_device")
                                                    );
                                                } else if (errorCode == 109) {
                                                    ChatActionController.getInstance().showToast(localize("transaction_reached_maximum"));
                                                } else if (errorCode == 108) {
                                                    ChatActionController.getInstance().showToast(localize("payment_reached_maximum"));
                                                } else if (errorCode == 110) {
                                                    ChatActionController.getInstance().showToast(localize("ceased_number"));
                                                } else if (errorCode == 111) {
                                                    ChatActionController.getInstance().showToast(localize("your_account_is_suspended_msg"));
                                                } else if (errorCode == 118) {
                                                    ChatActionController.getInstance().showToast(localize("session_time_out"));
                                                }
                                            }
                                        }
                                    });
                                });
                            }
                        });
                }
            }
        };
        setNavigationViewItemState(view, true);
    }

    /**
     * Takes the first AdditionalInfo entry whose Name equals "referenceNumber" ignoring case; for
     * example, an entry with Name "ReferenceNumber" and Value "R1" gives "R1". An empty Value
     * counts as no reference.
     */
    protected void lookupReference(JSONObject data) {
        // Lookup reference if we have AdditionalInfo with referenceNumber
        String referenceNumber = null;
        if (data != null) {
            JSONArray additionalInfo = data.optJSONArray("AdditionalInfo");
            if (additionalInfo != null && additionalInfo.length() > 0) {
                // Find referenceNumber in AdditionalInfo
                for (int i = 0; i < additionalInfo.length(); i++) {
                    JSONObject item = additionalInfo.optJSONObject(i);
                    if (item != null) {
                        String name = item.optString("Name");
                        String value = item.optString("Value");
                        if ("referenceNumber".equalsIgnoreCase(name)) {
                            referenceNumber = value;
                            break;
                        }
                    }
                }
            }
        }

        if (referenceNumber != null && !referenceNumber.isEmpty()) {
            // Call remittance reference service
            pendingRequest = ServiceManager.getInstance().messageManager.getRemittanceStatus(null, referenceNumber, new JsonObjectListener() {
                @Override
                public void onJsonObject(final JSONObject jsonObj) {
                    postToMainThread(() -> {
                        pendingRequest = null;
                        LoaderPopupView.getInstance().hide();
                        // Remains null when any of response, data or ResponseData is missing; the
                        // success view is still shown, just without status details.
                        JSONObject responseDataObj = null;
                        if (jsonObj != null) {
                            JSONObject response = jsonObj.optJSONObject("response");
                            if (response != null) {
                                JSONObject responseData = response.optJSONObject("data");
                                if (responseData != null) {
                                    responseDataObj = responseData.optJSONObject("ResponseData");
                                }
                            }
                        }
                        showIllustration(data, responseDataObj);
                    });
                }
            });
        } else {
            // No reference number, navigate directly with what we have
            showIllustration(data, null);
        }
    }

    /**
     * Pushes the success view with the status object (possibly null), the stored remittance and
     * quotation inputs and the transfer payload, passing pinListener through as its action
     * listener.
     */
    protected void showIllustration(JSONObject data, JSONObject responseData) {
        // Navigate to illustration view
        TransferSuccessView illustrationView = new TransferSuccessView(getContext());
        illustrationView.actionListener = pinListener;
        illustrationView.setStatusData(responseData);
        illustrationView.setRemittanceData(remittanceData);
        illustrationView.setQuotationModel(quotationModel);
        illustrationView.setData(data);
        setNavigationViewItemState(illustrationView, true);
    }
}
