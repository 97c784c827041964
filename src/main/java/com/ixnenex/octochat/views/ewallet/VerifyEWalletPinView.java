/*
 * Collects an e-wallet PIN or a numeric code and checks its length. It turns the entry into an
 * authentication token and routes it by the configured ActionType. Linking, unlinking, balance
 * with history and merchant checks call the backend from here; other actions hand the token to
 * listener so the caller can finish them. Network replies are posted back to the main thread. Each
 * call keeps its request in pendingRequest so viewWillDisappear can cancel it, and showBlockUi and
 * hideBlockUi bracket the calls. setActionType should follow construction, because initContext
 * builds the views it writes to and defaults the action to LINK.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codeinput.OtpInput;
import app.contacts3.DatabaseHub;
import app.device.DeviceIdProvider;
import app.ewallet.DataValidator;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionJsonListener;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.payments.MerchantPaymentView;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;
import com.ixnenex.utils.AppPreferences;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own OtpInput completion listener, so filling the code cells calls onComplete and
 * then validatePin.
 */
public class VerifyEWalletPinView extends NavBarMenuView implements OtpInput.OnCompleteListener2 {

    private static final String LOG_TAG = VerifyEWalletPinView.class.getSimpleName();


    /**
     * Decides what dispatchPin does with the token, what text setActionType shows and which screen
     * proceedAfterAuth opens. REQUEST, INQUIRY, MERCHANT_ID and STATUS_INQUIRY get no special text
     * from setActionType.
     */
    public static enum ActionType {
        E_AND_MONEY_LINK,
        E_AND_MONEY_BALANCE,
        LINK,
        UNLINK,
        SEND,
        REQUEST,
        EWALLET_BALANCE,
        MERCHANT_ID,
        PAY_MERCHANT,
        INQUIRY,
        PAY_BILLS,
        TOP_UP_RECHARGE,
        INTERNATIONAL_REMITTANCE,
        BENEFICIARY_LIST,
        DELETE_BENEFICIARY,
        STATUS_INQUIRY,
    };


    /**
     * Receives the token, or the unlink confirmation, for actions this view does not finish
     * itself. Calls through it in dispatchPin and unlinkDevice are null-checked first.
     */
    public EWalletPinActionTextListener listener;
    /**
     * Receives the packed balance data for E_AND_MONEY_BALANCE in showBalanceScreen. It is not
     * null-checked there, so it must be set before that action runs.
     */
    public EWalletPinActionJsonListener walletHandler;
    public JSONArray transactionHistory;
    public JSONArray linkedDevices;
    public String phoneNumber;

    /**
     * The in-flight backend request. Response handlers clear it and viewWillDisappear cancels it;
     * fetchAccountHolderInfo never stores its request here.
     */
    protected RequestHandle pendingRequest;
    protected String navTitle;
    private ScrollView scrollView;
    private FrameLayout contentLayout;
    protected TextView titleText;
    protected TextView descriptionText;
    protected TextInputView pinInput;
    protected OtpInput otpInput;
    protected LabeledButton forgotPinButton;
    protected PrimaryButton nextButton;

    protected ActionType actionType;
    protected ChatModel chatModel;
    /**
     * Raised on every addAlias call and reset to 0 once a reply gets past the network check. It
     * stays raised when a null reply meets a failed network check.
     */
    protected int linkAttempts = 0;
    /**
     * Sets the number of code cells and the exact length validatePin demands while the OTP cells
     * are visible. It is 5 by default and OtpInput.maxCodeLength after switchToManualCode.
     */
    protected int pinLength;

    /**
     * Trimmed base64 token set by dispatchPin and passed on to the success and balance screens.
     */
    public String authenticationPIN;
    /**
     * The PIN as typed, kept by dispatchPin before encoding.
     */
    public String clearPIN;

    private Message paymentMessage;
    private Author receiver;

    public VerifyEWalletPinView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        // LINK is the default until setActionType is called. pinLength must be set before
        // buildCells uses it below.
        actionType = ActionType.LINK;
        App.instance.getDeviceManufacturer();
        pinLength = 5;

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        titleText = new TextView(context);
        titleText.setText(localize("enter_ewallet_pin"));
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        applyFont(titleText, 5, 24, getColor("text_color"));
        contentLayout.addView(titleText);

        descriptionText = new TextView(context);
        descriptionText.setSingleLine(false);
        descriptionText.setMaxLines(2);
        descriptionText.setLetterSpacing(0.02f);
        descriptionText.setLineSpacing(spToPx(6), 1);
        applyFont(descriptionText, 0, 14, getColor("about_color"));
        contentLayout.addView(descriptionText);

        // The OTP cells start hidden, so the single pinInput field is the active entry until
        // switchToManualCode swaps them. Both sit at the same spot in layoutViews.
        otpInput = new OtpInput(context);
        otpInput.buildCells(pinLength, dpToPx(40));
        otpInput.listener = this;
        contentLayout.addView(otpInput);
        otpInput.hide();

        pinInput = new TextInputView(context);
        pinInput.setPlaceHolder("");
        pinInput.setTextColor(getColor("navigation_title"));
        pinInput.getInputText().setGravity(Gravity.CENTER);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Next and Done actions both submit. Returning true marks the action as
                // handled; any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEnteredPin();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The numeric password type gives a digit keypad and masks the digits.
        pinInput.getInputText().setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        );

        contentLayout.addView(pinInput);

        forgotPinButton = new LabeledButton(context);
        forgotPinButton.setTextGravity(Gravity.CENTER);
        forgotPinButton.setText(localize("forgot_pin"));
        forgotPinButton.getLabel().setLetterSpacing(0.01f);
        applyFont(forgotPinButton.getLabel(), 0, 16, getColor("gochat_orange"));
        // Forgot PIN resets nothing here; it only opens the popup that points to the wallet app.
        forgotPinButton.setOnTapListener(view -> {
            onForgotPinTap(view);
        });
        contentLayout.addView(forgotPinButton);

        nextButton = new PrimaryButton(context);
        nextButton.setText(localize("next"));
        nextButton.getLabel().setLetterSpacing(0.01f);
        nextButton.setOnTapListener(view -> {
            onNextTap(view);
        });
        applyFont(nextButton.getLabel(), 2, 17, getColor("white"));
        contentLayout.addView(nextButton);

        // setLineHeight exists only from API 28, so older devices keep the default line height.
        // The title's line spacing below is applied on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleText.setLineHeight(spToPx(28));
            descriptionText.setLineHeight(spToPx(20));
        }
        titleText.setLineSpacing(spToPx(4), 1);

        // Runs after every child has been added, because it sets layout params on each of them.
        layoutViews();

        // Lets a code read from an SMS fill the OTP cells through onNotification.
        NotificationHub.addListener("FILL_OTP_FROM_SMS", this);
    }

    /**
     * Stacks the children in one FrameLayout with fixed top margins, adding to a running top
     * offset. With the default 28dp title, the description sits at 40 + 28 + 12 = 80dp. The inputs
     * sit at 80 + 46 + 24 = 150dp, the forgot button at 150 + 50 + 46 = 246dp and the next button
     * at 246 + 23 + 35 = 304dp. On tablets each of these is 10dp lower.
     */
    private void layoutViews() {
        int titleHeight = dpToPx(28);
        int titleMargin = dpToPx(16);
        int pinInputHeight = dpToPx(50);
        int spacing = dpToPx(40);
        int descHeight = dpToPx(46);
        int descMargin = dpToPx(16);
        int inputWidth = dpToPx(196);
        int horizontalMargin = dpToPx(24);
        int btnSpacing = dpToPx(35);

        // Layout Constraints
        var scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The scroll view starts 56dp down, and every offset below is measured inside it.
        scrollParams.topMargin = dpToPx(56);
        scrollView.setLayoutParams(scrollParams);

        var contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);

        var titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START;
        titleParams.setMarginStart(titleMargin);
        titleParams.setMarginEnd(titleMargin);
        titleParams.topMargin = dpToPx(34);
        titleText.setLayoutParams(titleParams);
        titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // measure(0, 0) asks for the unconstrained size. A title taller than 28dp raises
        // titleHeight to its measured height plus 10dp, which pushes every later view down.
        titleText.measure(0, 0);
        int measuredTitleHeight = titleText.getMeasuredHeight();
        if (titleHeight < measuredTitleHeight) {
            titleHeight = measuredTitleHeight + dpToPx(10);
        }
        // horizontalMargin is reused here as a vertical gap, halved to 12dp.
        int top = spacing + (titleHeight + horizontalMargin / 2);

        var descParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                descHeight);
        descParams.gravity = Gravity.START;
        descParams.setMarginStart(descMargin);
        descParams.setMarginEnd(descMargin);
        top += (!isTablet()) ? 0 : dpToPx(10);
        descParams.topMargin = top;
        descriptionText.setLayoutParams(descParams);
        descriptionText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        top += descHeight + horizontalMargin;
        var optParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                pinInputHeight);
        optParams.topMargin = top;
        otpInput.setLayoutParams(optParams);

        // pinInput shares the OTP row's top margin but is a centred 196dp box; only the visible
        // one of the two is seen.
        var inputParams = new FrameLayout.LayoutParams(inputWidth, pinInputHeight);
        inputParams.topMargin = top;
        inputParams.gravity = Gravity.CENTER_HORIZONTAL;
        pinInput.setLayoutParams(inputParams);

        top += pinInputHeight + descHeight;
        // The forgot button is half the description height, which makes it 23dp tall.
        var btnParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                descHeight / 2);
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnParams.topMargin = top;
        forgotPinButton.setLayoutParams(btnParams);

        var nextBtnParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                pinInputHeight);
        nextBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
        top += descHeight / 2;
        top += btnSpacing;
        // setMargins also gives the next button 24dp insets on both sides.
        nextBtnParams.setMargins(horizontalMargin, top, horizontalMargin, 0);
        nextButton.setLayoutParams(nextBtnParams);
    }

    private void onForgotPinTap(BaseView view) {
        showOpenAppPopup();
    }

    private void onNextTap(BaseView view) {
        this.submitEnteredPin();
    }

    /**
     * Reads whichever entry is visible, so Next works the same for the PIN field and the OTP
     * cells.
     */
    protected void submitEnteredPin() {
        if (!otpInput.isHidden()) {
            onComplete(otpInput.getText());
        } else {
            onComplete(pinInput.getText());
        }
    }

    /**
     * The OTP cells call this when they are filled, and the Next paths call it too; each path ends
     * in validatePin.
     */
    @Override
    public void onComplete(String pDta) {
        this.validatePin(pDta);
    }

    /**
     * A hook that runs before showPaymentScreen builds its view. It does nothing here, and a
     * subclass can override it.
     */
    protected void prepareForPush() {
    }

    /**
     * The network check comes before the block UI, so no block UI is shown when the check fails.
     * requestLink then does the work.
     */
    protected void linkDevice(String phone, String pin) {
        DataValidator validator = DataValidator.getInstance();
        if (!validator.checkNetworkForAction(ActionType.LINK)) {
            return;
        }

        showBlockUi();

        requestLink(phone, pin);
    }

    /**
     * Saves the device ID under LINKED_DEVICE_ID in both the encrypted preferences and the
     * settings store. It then asks whether the user already has a linked wallet, and the answer
     * decides whether linkAccount runs.
     */
    protected void requestLink(final String phone, final String pin) {
        final String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        AppPreferences.instance.putEncryptedString("LINKED_DEVICE_ID", deviceId);
        DatabaseHub.settingsManager.putSetting("LINKED_DEVICE_ID", deviceId);
        pendingRequest = ServiceManager.getInstance().messageManager.getLinkedWallet(Core.INSTANCE.getUsername(), new JsonObjectListener(){
            @Override
            public void onJsonObject(JSONObject json) {
                // Cleared on the callback thread before the reply is posted to the main thread,
                // where it touches views.
                pendingRequest = null;
                postToMainThread(() -> checkExistingLink(json, phone, deviceId, pin));
            }

            private void checkExistingLink(JSONObject json, String phone, String deviceId, String pin) {
                // A null reply ends here after hiding the block UI that linkDevice showed.
                if(json == null){
                    hideBlockUi();
                    return;
                }
                JSONObject linkedUser = json.optJSONObject("linkedUser");
                if(linkedUser == null){
                    linkAccount(phone, deviceId, pin);

                }else{
                    String walletNumberId = linkedUser.optString("walletNumber");
                    // Strips a trailing "/MSISDN" from the stored wallet number before comparing
                    // it with phone, so "555000/MSISDN" matches "555000" and linking continues. An
                    // empty number or a different number stops here with the already-linked
                    // message.
                    if(StringUtils.isNullOrEmpty(walletNumberId) || !phone.equals((walletNumberId == null || !walletNumberId.endsWith("/MSISDN")) ? walletNumberId : walletNumberId.replace("/MSISDN", ""))) {
                        hideBlockUi();
                        ChatActionController.getInstance().showInfoMessage(localize("already_linked_to_an_ewallet_account_for_new_ewallet_acc_unlink_the_current_acc"));
                    }else{
                        linkAccount(phone, deviceId, pin);
                    }
                }

            }
        });
    }

    /**
     * Registers the device and token with addAlias. On success it stores the linked identity and
     * PIN in Core, starts the account holder lookup and calls proceedAfterAuth.
     */
    protected void linkAccount(String phone, String deviceId, String pin) {
        linkAttempts++;
        pendingRequest = ServiceManager.getInstance().messageManager.addAlias(phone, pin, deviceId,
            new JsonObjectListener()
            {
                @Override
                public void onJsonObject(JSONObject json)
                {
                    postToMainThread(() -> handleLinkResponse(json, phone, pin));
                }

                private void handleLinkResponse(JSONObject json, String phone, String pin)
                {
                    pendingRequest = null;
                    hideBlockUi();
                    DataValidator validator = DataValidator.getInstance();
                    // A null reply is dropped only if the network check also fails. Otherwise it
                    // goes on to processResponse along with the fallback messages below.
                    if (json == null && !validator.checkNetworkForAction(ActionType.LINK)) {
                        return;
                    }

                    linkAttempts = 0;
                    final String failMessage = localize("failed_to_link_account");
                    final String errorMessage = localize("server_error_internal");
                    validator.processResponse(json, errorMessage, failMessage, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            String identity = phone;
                            // The server's identity is used when it is present and non-empty;
                            // otherwise phone is used.
                            if (json != null) {
                                identity = json.optString("identity");
                                if (identity.isEmpty()) identity = phone;
                            }

                            if (json != null) {
                                // Removing "/MSISDN" stores the bare number, so "555000/MSISDN" is
                                // saved as "555000". The value stored as PIN is the token that
                                // dispatchPin passed in.
                                identity = identity.replace("/MSISDN", "");
                                Core.INSTANCE.storeLinkedAccount(identity);
                                Core.INSTANCE.storePIN(pin);

                                // The account holder lookup is not awaited, so proceedAfterAuth
                                // runs straight after it starts.
                                fetchAccountHolderInfo(phone, pin);
                                VerifyEWalletPinView.this.proceedAfterAuth();
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * Starts a two-step chain: the balance, then the transaction history, then the balance screen.
     * On the success path the UI stays blocked across both calls. The network check uses the
     * actionType field, not the action argument.
     */
    protected void fetchBalance(String userId, String pin, ActionType action) {
        DataValidator validator = DataValidator.getInstance();
        if (!validator.checkNetworkForAction(this.actionType)) {
            return;
        }

        showBlockUi();

        pendingRequest = ServiceManager.getInstance().messageManager.getBalance(userId, pin,
            new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    postToMainThread(() -> handleBalanceResponse(json, userId, pin, action));
                }

                private void handleBalanceResponse(JSONObject json, String userId, String pin, ActionType action) {
                    pendingRequest = null;
                    // Unblocks only on a null or error reply. On success the UI stays blocked
                    // until handleHistoryResponse hides it.
                    if (json == null || json.optBoolean("error")) {
                        hideBlockUi();

                    }

                    DataValidator validator = DataValidator.getInstance();
                    if (json == null && !validator.checkNetworkForAction(actionType)) {
                        return;
                    }

                    final String errorMessage = localize("server_error_with").replace("$api", localize("fetching_your_balance"));
                    final String failMessage = localize("failed_to_get_balance");
                    DataValidator.getInstance().processResponseWithError(json, errorMessage, failMessage, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            if (json == null) {
                                hideBlockUi();
                                return;
                            }
                            // balance is null when the key is missing, and it is passed through
                            // unchanged to the balance screen.
                            JSONObject balance = json.optJSONObject("balance");
                            fetchTransactionHistory(userId, pin, balance, action);
                        }
                    }, new DataValidator.ErrorListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideBlockUi();
                            if (errorCode == 111) //account suspended
                            {
                                ChatActionController.getInstance().showInfoMessage(localize("your_account_is_suspended_msg"));
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * Requests history with the fixed arguments 0 and 10. Every reply unblocks the UI before it is
     * examined.
     */
    protected void fetchTransactionHistory(String userId, String pin, JSONObject balance, ActionType action) {
        pendingRequest = ServiceManager.getInstance().messageManager.getGoChatTransactionHistory(userId, pin, 0, 10,
            new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    postToMainThread(() -> handleHistoryResponse(json, balance, action));
                }

                private void handleHistoryResponse(JSONObject json, JSONObject balance, ActionType action) {
                    pendingRequest = null;
                    hideBlockUi();

                    DataValidator validator = DataValidator.getInstance();
                    if (json == null && !validator.checkNetworkForAction(actionType)) {
                        return;
                    }

                    final String errorMessage = localize("server_error_with").replace("$api", localize("fetching_your_transaction_history"));
                    final String failMessage = localize("failed_to_get_history");
                    validator.processResponseWithError(json, errorMessage, failMessage, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            if (json != null) {
                                // history is null when the reply has no TransactionHistory array;
                                // showBalanceScreen stores whatever it gets.
                                JSONArray history = json.optJSONArray("TransactionHistory");
                                showBalanceScreen(balance, history, action);
                            }
                        }
                    }, new DataValidator.ErrorListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideBlockUi();
                            if (errorCode == 111) //account suspended
                            {
                                ChatActionController.getInstance().showInfoMessage(localize("your_account_is_suspended_msg"));
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * A background lookup whose reply is handled on the callback thread. It walks response, data
     * and ResponseData and saves ResponseData as JSON under ACCOUNT_HOLDER_INFO only when it has
     * an eWalletID. Otherwise any earlier saved value stays as it was.
     */
    protected void fetchAccountHolderInfo(String userId, String pin)
    {
        ServiceManager.getInstance().messageManager.getAccountHolderInfo(userId, pin, new JsonObjectListener(){
            @Override
            public void onJsonObject(JSONObject json) {
                if(json != null)
                {
                    JSONObject response = json.optJSONObject("response");
                    if(response != null)
                    {
                        JSONObject data = response.optJSONObject("data");
                        if(data != null)
                        {
                            JSONObject responseData = data.optJSONObject("ResponseData");
                            if(responseData != null && responseData.has("eWalletID"))
                            {
                                AppPreferences.instance.putString("ACCOUNT_HOLDER_INFO", responseData.toString());
                            }
                        }
                    }
                }
            }
        }
        );
    }

    /**
     * Packs the balance, the history and the authentication PIN into one object. EWALLET_BALANCE
     * pushes a BalanceHistoryView and E_AND_MONEY_BALANCE hands the object to walletHandler. Any
     * other action only clears the navigation flag and closes the keyboard.
     */
    protected void showBalanceScreen(JSONObject balance, JSONArray transactionHistory, ActionType action) {
        setNavigationFlag(false);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        JSONObject data = new JSONObject();
        JsonUtils.putJsonObject(data, "balance", balance);
        JsonUtils.putObject(data, "transactionHistory", transactionHistory);
        JsonUtils.putString(data, "authPIN", authenticationPIN);
        if(action == ActionType.EWALLET_BALANCE){
            BalanceHistoryView historyView = new BalanceHistoryView(getContext());
            historyView.setData(data);
            ChatActionController.getInstance().pushView(historyView, true);
        }else if(action == ActionType.E_AND_MONEY_BALANCE){
                walletHandler.handleActionResult(action, data);
        }
    }

    /**
     * Unblocks the UI, then opens the next screen for the current actionType. An action with no
     * case here only unblocks.
     */
    protected void proceedAfterAuth() {
        hideBlockUi();

        switch (this.actionType) {
            case LINK:
            case E_AND_MONEY_LINK:
            case UNLINK: {
                EWalletSuccessView successView = new EWalletSuccessView(getContext());
                successView.setAuthenticationPIN(authenticationPIN);
                successView.setActionType(this.actionType);
                successView.actionListener = listener;
                setNavigationViewItemState(successView, true);
                break;
            }

            // Reached from verifyMerchant, which has put the merchant reply under merchantData in
            // the inherited data. The payment view is set to PAY_MERCHANT for the next step.
            case MERCHANT_ID: {
                MerchantPaymentView successView = new MerchantPaymentView(getContext());
                successView.pinCallback = listener;
                successView.setActionType(ActionType.PAY_MERCHANT);
                successView.setData(this.data);
                setNavigationViewItemState(successView, true);
                break;
            }

            case PAY_BILLS: {
                this.showPaymentScreen(ActionType.PAY_BILLS);
                break;
            }

            case PAY_MERCHANT: {
                this.showPaymentScreen(ActionType.PAY_MERCHANT);
                break;
            }

            case TOP_UP_RECHARGE: {
                this.showPaymentScreen(ActionType.TOP_UP_RECHARGE);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Shows a success view for the given payment type. Detail entries are written into the
     * inherited data object before setupDetails reads it.
     */
    protected void showPaymentScreen(ActionType paymentType) {
        this.prepareForPush();

        EWalletSuccessView successView = new EWalletSuccessView(getContext());
        successView.actionListener = this.listener;
        successView.setActionType(paymentType);
        JsonUtils.putString(this.data, "balance", this.localize("aed_amount").replace("$amount", "343.50"));
        JsonUtils.putString(this.data, "transaction_id", "A796446");
        if (paymentType == ActionType.PAY_BILLS) {
            JsonUtils.putString(this.data, "service", "Moneygram");
        }
        successView.setData(this.data);
        successView.setupDetails();
        setNavigationViewItemState(successView, true);
    }

    /**
     * Applies two gates. Every entry must be 4 to 8 characters, and while the OTP cells are the
     * active input it must also be exactly pinLength long. With pinLength 5, "123" fails the first
     * gate. "1234" passes the first but fails the second, and the message shows 5 in place of
     * $len. "12345" is dispatched.
     */
    protected void validatePin(String pin) {
        String errorMessage;

        if(!pinInput.isHidden() && pin == null || pin.isEmpty() || pin.length() < 4 || pin.length() > 8) {
            hideBlockUi();
            errorMessage = localize("pin_code_error");
            App.instance.showAlertPopup(errorMessage);
            return;
        }

        // The keyboard is closed only after the range check passes.
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        // In PIN-field mode the 4 to 8 range is the only length rule.
        if (!pinInput.isHidden()) {
            dispatchPin(pin);
            return;
        }

        if (!otpInput.isHidden() && pin.length() == pinLength){
            dispatchPin(pin);
            return;
        }

        hideBlockUi();

        errorMessage = localize("pin_code_length_error");
        errorMessage = errorMessage.replace("$len", String.valueOf(pinLength));
        App.instance.showAlertPopup(errorMessage);
    }

    /**
     * Keeps the raw PIN, builds the token from phoneNumber and the PIN, then routes by actionType.
     * If neither the field nor Core supplies a phone number, it logs and stops without encoding or
     * showing the user anything.
     */
    protected void dispatchPin(String pin) {
        clearPIN = pin;

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = Core.INSTANCE.getCurrentMSIDN();
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Logger2.error(LOG_TAG, "-->PhoneNumber is null!!!");
            return;
        }

        // The authentication PIN is the base64 form of "phone:pin"
        String encodedPin = Base64.encodeToString((phoneNumber + ":" + pin).getBytes(), Base64.DEFAULT);
        if (encodedPin == null) {
            return;
        }
        // Base64.DEFAULT ends its output with a newline, and trim removes it before the token is
        // stored and sent.
        String authPin = encodedPin.trim();
        authenticationPIN = authPin;

        if (actionType == null) {
            return;
        }

        switch (actionType) {
            case LINK:
            case E_AND_MONEY_LINK:
                linkDevice(phoneNumber, authPin);
                break;
            case UNLINK:
                unlinkDevice(phoneNumber, authPin);
                break;
            // These actions are finished by listener, which receives the token under the same
            // action.
            case SEND:
            case REQUEST:
            case INQUIRY:
                if (listener != null) {
                    listener.handleActionText(actionType, authPin);
                }
                break;
            case EWALLET_BALANCE:
                fetchBalance(phoneNumber, authPin, ActionType.EWALLET_BALANCE);
                break;
            case E_AND_MONEY_BALANCE:
                fetchBalance(phoneNumber, authPin, ActionType.E_AND_MONEY_BALANCE);
                break;
            // These four report INQUIRY to listener and leave the block UI showing; nothing in
            // this class hides it on this path.
            case DELETE_BENEFICIARY:
            case BENEFICIARY_LIST:
            case PAY_BILLS:
            case TOP_UP_RECHARGE:
                showBlockUi();
                if (listener != null) {
                    listener.handleActionText(ActionType.INQUIRY, authPin);
                }
                break;
            case INTERNATIONAL_REMITTANCE:
                if (listener != null) {
                    listener.handleActionText(ActionType.INTERNATIONAL_REMITTANCE, authPin);
                }
                break;
            case PAY_MERCHANT:
                if (listener != null) {
                    listener.handleActionText(ActionType.PAY_MERCHANT, authPin);
                }
                break;
            // In merchant mode the entered digits are a merchant ID, so the raw entry, not the
            // token, is sent for checking.
            case MERCHANT_ID:
                verifyMerchant(pin);
                break;
            default:
                break;
        }
    }

    /**
     * Checks a merchant ID with the CheckMerchantAgentRegStatus request. If IsWalleteRegistered is
     * YES in any letter case, the reply is stored under merchantData, creating the inherited data
     * object if needed. proceedAfterAuth then takes the MERCHANT_ID path; any other value shows
     * the not-registered alert.
     */
    protected void verifyMerchant(String merchantId) {
        showBlockUi();

        pendingRequest = ServiceManager.getInstance().messageManager.verifyNumber(merchantId, "CheckMerchantAgentRegStatus", true,
            new JsonObjectListener()
            {
                @Override
                public void onJsonObject(JSONObject json)
                {
                    postToMainThread(() -> handleMerchantResponse(json));
                }

                private void handleMerchantResponse(JSONObject json)
                {
                    hideBlockUi();

                    String api = localize("server_error_with").replace("$api", localize("verify_merchant_id"));
                    final String errorMessage = api;
                    final String err = localize("invalid_merchant_id");
                    DataValidator.getInstance().processResponse(json, errorMessage, err, new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject json) {
                            if(json != null)
                            {
                                if(json.optString("IsWalleteRegistered").equalsIgnoreCase("YES"))
                                {
                                    if(data == null)
                                    {
                                        data = new JSONObject();
                                    }
                                    JsonUtils.putJsonObject(data, "merchantData", json);
                                    proceedAfterAuth();
                                }else{
                                    App.instance.showAlertPopup(localize("not_registered_merchant"));
                                }
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * Removes this device's alias for phone using the token. It shows the shared loader popup
     * rather than the block UI. pendingRequest is cleared on the callback thread before the reply
     * moves to the main thread.
     */
    protected void unlinkDevice(String phone, String pin) {
        DataValidator validator = DataValidator.getInstance();

        if (!validator.checkNetworkForAction(ActionType.UNLINK)) {
            return;
        }

        LoaderPopupView.getInstance().showOnMainThread(null);

        String unlinking = DeviceIdProvider.getInstance().getPlainDeviceId();
        pendingRequest = ServiceManager.getInstance().messageManager.removeAlias(phone, unlinking, pin,
            new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    pendingRequest = null;
                    postToMainThread(() -> handleUnlinkResponse(json, pin));
                }

                private void handleUnlinkResponse(JSONObject json, String pin)
                {
                    LoaderPopupView.getInstance().hide();

                    DataValidator validator = DataValidator.getInstance();
                    if(json == null && !validator.checkNetworkForAction(ActionType.UNLINK)) return;

                    final String errorMessage = localize("unlink_account_failed");
                    final String failMessage = localize("unlink_account_failed");
                    validator.processResponseWithError(json, errorMessage, failMessage, new JsonObjectListener(){
                        @Override
                        public void onJsonObject(JSONObject json) {
                            // A successful unlink clears the linked account in Core, tells
                            // listener with UNLINK and the token, and drops the payment router's
                            // cached response.
                            if(json != null)
                            {
                                Core.INSTANCE.removeLinkedAccount();

                                if(listener != null)
                                {
                                    listener.handleActionText(ActionType.UNLINK, pin);
                                }

                                PaymentViewsRouter.getInstance().clearCachedResponse();
                            }
                        }
                    }, new DataValidator.ErrorListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // Error 105 also removes the linked account from Core and clears the
                            // navigation flag. 101 does nothing further, and 111 shows the unlink
                            // failure message.
                            if(errorCode == 105)
                            {
                                Core.INSTANCE.removeLinkedAccount();
                                VerifyEWalletPinView.this.setNavigationFlag(false);
                                VerifyEWalletPinView.this.setNavigationFlag(false);
                            }else if(errorCode == 101){
                            }else if(errorCode == 111){
                                ChatActionController.getInstance().showInfoMessage(localize("failed_to_unlink_account"));
                            }
                        }
                    });
                }
            }
        );
    }

    /**
     * Focuses the OTP cells for MERCHANT_ID and the PIN field otherwise. Titles are applied in
     * rising precedence: verify_number, then the action title, then navTitle when it is non-empty,
     * which setActionType fills in.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        if(actionType == ActionType.MERCHANT_ID)
            otpInput.requestFocus();
        else pinInput.requestFocus();


        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("verify_number"), true);
        if (actionType == ActionType.MERCHANT_ID) {
            mNavigationView.setTitleWithFlag(localize("enter_merchant_id"), true);
        } else if (actionType == ActionType.PAY_MERCHANT) {
            mNavigationView.setTitleWithFlag(localize("confirm_transaction"), true);
        }

        if (navTitle != null && !navTitle.isEmpty()) {
            mNavigationView.setTitleWithFlag(navTitle, true);
        }

        // notifyHostClosed runs only when the navigation view is not replacing this screen.
        if (!mNavigationView.replacing) {
            ChatActionController.getInstance().notifyHostClosed(getContext());
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Cancels the tracked request when the view leaves. The account holder lookup is never
        // tracked, so it is not cancelled.
        if(pendingRequest != null)
        {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    /**
     * Chooses open-app or get-app wording by whether the wallet app package is installed. Confirm
     * launches the app or opens its store listing, and cancel does nothing.
     */
    private void showOpenAppPopup() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        final String title;
        final String message;
        final String buttonTitle;

        title = localize("reset_pin_open_app_popup_title");
        message = localize("reset_pin_open_app_popup_message");
        buttonTitle = localize("open_app").toUpperCase();

        // installed is read once, so the confirm action follows the install state from when the
        // popup opened.
        final boolean installed = ChatActionController.getInstance().isPackageInstalled("com.etisalat.ewallet");
        String popupTitle = title;
        String popupMessage = message;
        String popupButtonTitle = buttonTitle;
        if (!installed) {
            popupTitle = localize("reset_pin_get_app_popup_title");
            popupMessage = localize("reset_pin_get_app_popup_message");
            popupButtonTitle = localize("get_app").toUpperCase();
        }

        PopupOverlay.getInstance().showAttachment(PopupFactory.with(getContext())
                .setContent(popupTitle,
                        popupMessage,
                        localize("cancel"),
                        popupButtonTitle
                )
                .setCancelButtonFont(Typeface.BOLD, 14, getColor("secondary_button"))
                .setConfirmButtonFont(Typeface.BOLD, 14, getColor("secondary_button"))
                .setButtonHeight(dpToPx(40))
                .setActionListener(new PopupFactory.PopupActionListener() {
                    @Override
                    public void onConfirm(PopupFactory.PopupButton button) {
                        if (installed) {
                            ChatActionController.getInstance().launchExternalApp("com.etisalat.ewallet");
                        } else {
                            ChatActionController.getInstance().openStoreListing("com.etisalat.ewallet");
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupButton button) {
                    }
                })
                .build());
    }

    @Override
    public void onNotification(String notificationName, Object notificationData) {
        super.onNotification(notificationName, notificationData);

        // The name match ignores case. A payload that is not a String leaves the cells untouched.
        if ("FILL_OTP_FROM_SMS".equalsIgnoreCase(notificationName)
            && notificationData instanceof String)
        {
            otpInput.setText((String)notificationData);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (nextButton != null) {
            nextButton.onThemeChanged(theme);
        }

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }

        applyTheme();
    }

    /**
     * Reapplies the color keys initContext uses, plus the view background, so a theme switch
     * recolors the texts and buttons.
     */
    void applyTheme() {
        titleText.setTextColor(getColor("text_color"));
        pinInput.setTextColor(getColor("navigation_title"));
        descriptionText.setTextColor(getColor("about_color"));
        forgotPinButton.setTextColor(getColor("gochat_orange"));
        applyFont(nextButton.getLabel(), 2, 17, getColor("white"));
        this.setBackgroundColor(getColor("verify_ewallet_pin_bg"));
    }

    private void unblockUi() {
        NotificationHub.notifyEvent("HIDE_BLOCK_UI");
        nextButton.hideSpinner();
    }

    public void hideBlockUi() {
        // Posting to the main thread lets network callbacks call this directly.
        postToMainThread(() -> unblockUi());
    }

    /**
     * Sends HIDE_BLOCK_UI before BLOCK_UI, so listeners see a hide ahead of each show, and puts a
     * spinner on the next button.
     */
    private void blockUi() {
        NotificationHub.notifyEvent("HIDE_BLOCK_UI");
        NotificationHub.notifyEvent("BLOCK_UI");
        nextButton.showSpinner();
    }

    public void showBlockUi() {
        postToMainThread(() -> blockUi());
    }

    /**
     * Swaps the PIN field for OTP cells sized to OtpInput.maxCodeLength, sets new title and
     * description text, hides the forgot button and moves the next button to the bottom. From then
     * on validatePin needs the code to be exactly maxCodeLength long as well as 4 to 8 characters.
     */
    public void switchToManualCode()
    {
        pinInput.hide();
        otpInput.show();
        // The replacement listener calls validatePin directly rather than going through this
        // view's onComplete.
        otpInput.listener = new OtpInput.OnCompleteListener2() {
            @Override
            public void onComplete(String code) {
                validatePin(code);
            }
        };

        pinLength = OtpInput.maxCodeLength;
        titleText.setText(localize("enter_code_manually"));
        descriptionText.setText(localize("find_the_numeric_code"));
        applyFont(descriptionText, 6, 15, getColor("grey_color"));
        forgotPinButton.hide();

        // The cells are rebuilt after pinLength changes, with -1 passed where initContext passed
        // 40dp.
        otpInput.buildCells(pinLength, -1);

        // Only the gravity and bottom margin change; the top and side margins set by layoutViews
        // stay in these params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nextButton.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = dpToPx(24);
        nextButton.setLayoutParams(layoutParams);
        nextButton.show();
        nextButton.setText(localize("next"));
        nextButton.setOnTapListener(view -> {
            onManualNextTap(view);
        });
    }

    private void onManualNextTap(BaseView view) {
        onComplete(otpInput.getText());
    }

    /**
     * Needs the views built by initContext. Every action starts with the verify_number title.
     * Transaction-like actions switch it to confirm_transaction and relabel the next button, and
     * only the link, unlink, SEND and balance actions change the description.
     */
    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
        navTitle = localize("verify_number");
        switch (this.actionType) {

            case LINK:
            case E_AND_MONEY_LINK:{
                descriptionText.setText(localize("enter_ewallet_pin_to_link"));
                break;
            }
            case UNLINK: {
                descriptionText.setText(localize("enter_ewallet_pin_to_unlink"));
                break;
            }
            case SEND:
            case EWALLET_BALANCE:
            case E_AND_MONEY_BALANCE:{
                navTitle = localize("confirm_transaction");
                descriptionText.setText(localize("enter_ewallet_pin_to_continue"));
                nextButton.setText(localize("confirm"));
                break;
            }
            case DELETE_BENEFICIARY:
            case BENEFICIARY_LIST:
            case INTERNATIONAL_REMITTANCE:
            case PAY_BILLS:
            case PAY_MERCHANT:
            case TOP_UP_RECHARGE: {
                navTitle = localize("confirm_transaction");
                nextButton.setText(localize("confirm"));
                break;
            }
        }
    }

    public void setChatModel(ChatModel chatModel) {
        // A null model is ignored. Otherwise the description names the chat contact by putting its
        // display name in place of $user.
        if (chatModel == null) return;

        this.chatModel = chatModel;
        String name = ChatContactManager.getInstance().getDisplayNameById(this.chatModel.getId());

        String description = localize("enter_ewallet_pin_desc");
        description = description.replace("$user", name);
        descriptionText.setText(description);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // When data has nickName, the description is rebuilt with it. This replaces text from
        // setChatModel or setActionType, so whichever runs last decides the description.
        if (data != null && data.has("nickName")) {
            String text = localize("enter_ewallet_pin_desc").replace("$user", data.optString("nickName"));
            descriptionText.setText(text);
        }
    }

    public String getAuthenticationPIN() {
        return authenticationPIN;
    }

    public String getClearPIN() {
        return clearPIN;
    }

    public void setPaymentMessage(Message pPaymentMessage) {
        this.paymentMessage = pPaymentMessage;
    }

    public void setReceiver(Author pReceiver) {
        this.receiver = pReceiver;
    }
}
