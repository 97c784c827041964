/*
 * Drives a bill payment and top-up form. setData reads the service, provider, saved beneficiary,
 * payment values and inquiry info from one JSON object, then fills the summary header, the SMS
 * notice and balance labels, and sets the amount limits, the multiples rule and the preset amount
 * menu. updateTotals and the amount menu keep the label and input in step while the user types.
 * submitPayment2 checks the amount against those limits and may first show a description screen;
 * submitPayment3 then completes the PaymentRequest and passes it with the data to the router's PIN
 * screen. While the wallet banner shows, submitting and picking a wallet both start the e-wallet
 * installation flow instead, and state is refreshed in its callback.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import app.payments.PaymentFormView;
import app.ewallet.DataValidator;
import app.ewallet.EWalletService;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.payment.PaymentRequest;
import app.util.DecimalInputFilter;
import app.util.CommonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentServiceInquiryView extends PaymentFormView {
    protected String spUsername;
    protected JSONObject serviceData;
    protected JSONObject savedBeneficiary;
    protected JSONObject chosenProvider;
    protected JSONArray fieldsData;
    protected String providerId;
    protected JSONArray paymentValues;
    /**
     * Built in setData for the itunes and xbox providers, or passed in through setPaymentInquiry;
     * it may stay null, and submitPayment3 then passes null on to the router.
     */
    protected PaymentRequest paymentInquiry;
    /**
     * Only stored here and forwarded to the router's PIN screen in submitPayment3.
     */
    protected PaymentViewsRouter.SourceView sourceView;
    /**
     * Set in setData only when the matched service provider username contains nol, from the
     * English text or, in right-to-left layouts, the Arabic text; when non-empty, submitPayment2
     * shows it on an info screen before continuing.
     */
    protected String description;
    /**
     * -1 means unset; submitPayment2 checks the range only when both are above zero, so a payment
     * entry with only min or only max applies no range check.
     */
    protected long minAmount = -1, maxAmount = -1;
    /**
     * -1 means no multiples rule; setData changes it only when the matched payment entry has a
     * multiples key, otherwise the previous value stays.
     */
    protected long multiples = -1;
    protected ArrayList<JSONObject> fieldItems;
    /**
     * False when the matched payment entry has neither min nor max, the case in which setData also
     * hides the amount input.
     */
    protected boolean fieldsEnabled;

    public PaymentServiceInquiryView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void updateTotals() {
        super.updateTotals();
        // Only the bonds.sp provider gets extra handling: each numeric amount is shown as a bond
        // count in the fee row, and clearing the amount hides that row again.
        if (this.data != null && this.data.optString("providerUsername").equalsIgnoreCase("bonds.sp")) {
            String amount = amountInput.getText();
            if (amount != null && !amount.isEmpty()) {
                if (JsonUtils.isDouble(amount)) {
                    // Records whether the row was hidden before this call, so the relayout below
                    // runs only when the row first appears rather than on every keystroke.
                    boolean show = (feeRow != null && feeRow.getVisibility() == View.VISIBLE)? false:true;

                    showBillAmount();
                    feeRow.setVisibility(View.VISIBLE);

                    // One bond per ten units, truncated by the int cast: an amount of 255 gives
                    // 25.5, and the label shows 25.
                    double bondAmount = Double.parseDouble(amount) / 10D;
                    String localizedString = this.localize("bond_amount").replace("$value", String.valueOf((int)bondAmount));

                    amountLabel.setText(localizedString);

                    if (show) {
                        this.layoutViews();
                    }
                }
            }
            else {
                // An emptied amount hides the row and relays out, but only if the row was visible.
                if (feeRow != null && feeRow.getVisibility() == View.VISIBLE) {
                    feeRow.setVisibility(View.GONE);
                    this.layoutViews();
                }
            }
        }
    }

    @Override
    protected void openWalletPicker() {
        // Runs when the installation flow reports back: it rebuilds the SMS notice, makes this
        // form the navigation item again, fills the request's sender account from the now-linked
        // wallet, relays out and reloads the wallet list.
        EWalletPinActionTextListener listener = new EWalletPinActionTextListener() {
            @Override
            public void handleActionText(VerifyEWalletPinView.ActionType actionType, String text) {
                refreshSmsNotice();
                setNavigationViewItem(PaymentServiceInquiryView.this, true);

                if (paymentInquiry != null) {
                    paymentInquiry.setSenderAccount(ChatContactManager.getInstance().getLinkedAccountNumber());
                }
                layoutViews();

                PaymentViewsRouter.getInstance().requestWalletsList();
            }
        };
        ChatActionController.getInstance().showEwalletInstallation(listener);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        int maxCurrencyAmount = 10000; // maximum currency amount
        int decimalDigits = 2;

        amountInput.setAmountFilters(new DecimalInputFilter(maxCurrencyAmount, decimalDigits, true));
    }

    @Override
    protected void showBillAmount() {
        // The label is created and put into the fee row only once; later calls return at once and
        // keep its current text, so callers set their own text after calling this.
        if (amountLabel != null) {
            return;
        }
        if (amountLabel == null)
            amountLabel = new LabelView(getContext());

        this.applyFontWithSPSizeUnit(amountLabel.getLabel(), Typeface.NORMAL, 15,
                this.getColor("more_text_color"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setLineHeight exists only from Android P (API 28), so older devices keep the default
            // line spacing.
            amountLabel.getLabel().setLineHeight(spToPx(16));// in pixels
        }

        amountLabel.getLabel().setSingleLine(false);

        // Android's addView throws if the child already has a parent, hence the detach before
        // adding to the fee row.
        amountLabel.removeFromParent();
        feeRow.addView(amountLabel);
        feeRow.setVisibility(View.VISIBLE);

        if (isRtlLayout()) {
            amountLabel.getLabel().setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            amountLabel.getLabel().setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        String localized = localize("sms_will_be_sent");
        // The number in this first notice is the same fixed masked string that setData uses when
        // the user has no wallet.
        amountLabel.setText(localized.replace("$number", "XXXXXXXXXXX"));

        layoutViews();
    }

    @Override
    protected void showTopUpMenu() {
        amountMenu = new CategoryMenuView(getContext());
        contentLayout.addView(amountMenu);

        amountMenu.selectionListener = new CategoryMenuView.MenuSelectionListener() {
            @Override
            public void onSelected(JSONObject menuItem) {
                // Each menu item's id is the preset amount text built in setData, so picking one
                // fills the amount field and puts the cursor at its end.
                amountInput.setText(menuItem.optString("id"));
                amountInput.getInputField().setSelection(amountInput.getText().length());
            }
        };

        amountMenu.singleSelect = true;
        amountMenu.setBackgroundColor(getColor("verify_ewallet_pin_bg"));

        layoutViews();
    }

    @Override
    protected void submitPayment2() {
        // The callback below hides the banner once a wallet exists; while the banner still shows,
        // submit starts the installation flow instead of validating.
        if (walletBanner.isHidden()) {
            // 1 - validate amount
            String amountValue = this.amountInput.getText();

            // Any text that JsonUtils does not accept as a double stops here with an invalid
            // amount message.
            if (JsonUtils.isDouble(amountValue) == false) {
                ChatActionController.getInstance().showInfoMessage(this.localize("invalid_amount"));
                return;
            }

            double value = Double.parseDouble(amountValue);

            // Example: with min 10 and max 500, amounts 5 and 600 are rejected while 10 and 500
            // pass; with either bound left at -1 no range check runs.
            if (this.minAmount > 0 && this.maxAmount > 0) {
                double min = (double) this.minAmount;
                double max = (double) this.maxAmount;

                if (!Double.isNaN(min) && !Double.isNaN(max)) {
                    if (value < min || value > max) {
                        String errorString = DataValidator.getInstance().formatAmountRange(min, max);
                        ChatActionController.getInstance().showInfoMessage(errorString);
                        return;
                    }
                }
            }

            if (this.multiples > 0) {
                // Example: multiples 5 and value 12 leave 2, which fails; with multiples 1 any
                // fractional part, such as 12.5, fails and the message says decimals are not
                // allowed instead.
                double division = value % this.multiples;
                if (division != 0) {
                    String errorString = this.localize("amount_should_be_multiples_of");
                    errorString = errorString.replace("$multiples", String.valueOf((int)this.multiples));

                    if (this.multiples == 1) {
                        errorString = this.localize("amount_should_not_be_decimal");
                    }

                    if (value == 5 && "nol.sp".equalsIgnoreCase(this.spUsername)) {
                        // a NOL amount of 5 passes regardless of the multiples rule
                    }
                    else {
                        ChatActionController.getInstance().showInfoMessage(errorString);
                        return;
                    }
                }
            }

            // The checked text is written into data so the PIN screen reached through
            // submitPayment3 receives it.
            JsonUtils.putString(data, "amountValue", amountValue);

            if (this.description != null && this.description.isEmpty() == false) {
                PaymentServiceInfoView infoView = new PaymentServiceInfoView(this.getContext());
                infoView.setText(this.description);

                LabeledButton.ButtonTapListener buttonTapListener = new LabeledButton.ButtonTapListener() {
                    @Override
                    public void onTap(BaseView button) {
                        // Pressing continue on the info screen goes on to submitPayment3 with the
                        // same data and request.
                        setNavigationFlag(false);
                        submitPayment3();
                    }
                };

                infoView.continueButton.setOnTapListener(buttonTapListener);

                setNavigationViewItemState(infoView, true);
            }
            else {
                this.submitPayment3();
            }
        }
        else {
            EWalletPinActionTextListener listener = new EWalletPinActionTextListener() {
                @Override
                public void handleActionText(VerifyEWalletPinView.ActionType actionType, String text) {
                    // Returns to this form first, then reflects whether the flow left the user
                    // with a wallet: if so the banner hides, the button row gets a 5dp shadow, and
                    // the SMS notice and wallet list are refreshed; if not the button row stays
                    // flat.
                    ChatActionController.getInstance().getNavigation().popToViewQuietly(PaymentServiceInquiryView.this, true);

                    if (ChatContactManager.getInstance().hasEwallet()) {
                        walletBanner.hide();
                        buttonRow.setElevation(dpToPx(5));

                        refreshSmsNotice();
                        layoutViews();

                        PaymentViewsRouter.getInstance().requestWalletsList();
                    } else {
                        buttonRow.setElevation(0);
                    }
                }
            };
            ChatActionController.getInstance().showEwalletInstallation(listener);
        }
    }

    @Override
    public void onThemeChanged(String themeString) {
        super.onThemeChanged(themeString);
        // The amount menu exists only after showTopUpMenu ran, hence the null check; its
        // background is taken again from the new theme.
        if (amountMenu != null) {
            amountMenu.onThemeChanged(themeString);
            amountMenu.setBackgroundColor(this.getColor("verify_ewallet_pin_bg"));
        }
    }

    @Override
    public void setData(JSONObject data) {
        // Every derived step below reads from this one object; a missing key falls back to the
        // org.json opt default (null, empty string or NaN) and skips or empties the matching step.
        this.data = data;

        if (this.data != null) {
            this.fieldsData = data.optJSONArray("fieldsData");
            this.serviceData = data.optJSONObject("serviceData");
            this.paymentValues = data.optJSONArray("paymentValues");
            this.savedBeneficiary = data.optJSONObject("savedBeneficiary");
            this.chosenProvider = data.optJSONObject("chosenProvider");
            JSONObject inquiryInfoResponse = data.optJSONObject("inquiryInfo");

            fieldItems = new ArrayList<>();

            if (this.serviceData != null) {
                this.providerId = this.serviceData.optString("providerId");
                boolean itunes = this.providerId.equalsIgnoreCase("itunes");
                boolean xbox = this.providerId.equalsIgnoreCase("xbox");

                // For iTunes and Xbox a PaymentRequest is built here from the first provider
                // entry's command and service ids; other providers rely on setPaymentInquiry.
                if (itunes || xbox) {
                    JSONArray jsonArray = this.serviceData.optJSONArray(this.providerId);
                    // only the first provider entry is used
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject providerData = jsonArray.optJSONObject(0);

                        if (providerData != null) {
                            String commandId = providerData.optString("commandId");
                            String commandActionId = providerData.optString("commandActionId");
                            String commandPaymentActionId = providerData.optString("commandPaymentActionId");
                            String serviceId = providerData.optString("serviceId");
                            String spUsername = providerData.optString("spUsername");
                            String providerName = providerData.optString("providerName");

                            String senderAccountNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
                            // The EAN stays empty for Xbox; for iTunes it comes from the first
                            // fieldsData entry.
                            String ean = "";
                            // take ean
                            if (this.fieldsData != null && this.fieldsData.length() > 0 && itunes) {
                                JSONObject firstField = this.fieldsData.optJSONObject(0);

                                if (firstField != null) {
                                    ean = firstField.optString("ean");
                                }
                            }

                            // The provider entry is written back into data as chosenProvider for
                            // later screens, and its commandPaymentActionId is set to the command
                            // action id; the chosenProvider field keeps the object read above.
                            JsonUtils.putJsonObject(data, "chosenProvider", providerData);
                            JsonUtils.putString(providerData, "commandPaymentActionId", commandActionId);

                            this.paymentInquiry = new PaymentRequest(senderAccountNumber, ean, spUsername, providerName, serviceId,
                                    providerName, commandId, commandActionId);
                            this.paymentInquiry.setEan(ean);
                            this.paymentInquiry.setCommandActionId(commandActionId);
                        }
                    }
                }

                // Title precedence: the provider id, replaced by the chosen provider's name, then
                // by the saved beneficiary's contact name if non-empty; recipientName is used only
                // when there is no saved beneficiary.
                String providerName = this.providerId;
                String paymentUsername = data.optString("providerUsername");

                if (this.chosenProvider != null) {
                    providerName = this.chosenProvider.optString("providerName");
                }
                summaryView.setData(serviceData);

                if (this.savedBeneficiary != null) {
                    String tempName = DataValidator.getInstance().getContactName(this.savedBeneficiary).first;

                    if (tempName != null && tempName.isEmpty() == false) {
                        providerName = tempName;
                    }

                } else if (this.recipientName != null && !this.recipientName.isEmpty()) {
                    providerName = this.recipientName;
                }

                summaryView.setTitle(providerName);

                boolean hideAmountInput = false;
                String localDataType = "";

                if (this.savedBeneficiary != null) {
                    boolean isDonation = this.savedBeneficiary.optBoolean("isDonation");
                    localDataType = this.savedBeneficiary.optString("localDataType");

                    // A donation beneficiary with a fieldValue fixes the amount: the field shows
                    // it with two decimals and can't be focused by touch, and the label shows the
                    // total to be deducted with the amount highlighted.
                    if (isDonation) {
                        String labelId = this.savedBeneficiary.optString("labelId");
                        String fieldLabel = this.savedBeneficiary.optString("fieldLabel");
                        String fieldLabel_ar = this.savedBeneficiary.optString("fieldLabel_ar");
                        double fieldValue = this.savedBeneficiary.optDouble("fieldValue");
                        String fieldDescription = this.savedBeneficiary.optString("fieldDescription");

                        // optDouble gives NaN when fieldValue is missing or not numeric, in which
                        // case the amount stays editable.
                        if (!Double.isNaN(fieldValue)) {
                            hideAmountInput = true;
                            // Locale.ENGLISH keeps a dot as decimal separator whatever the device
                            // language, so 50 becomes 50.00.
                            amountInput.setText(String.format(Locale.ENGLISH, "%.2f", fieldValue));
                            amountInput.getInputField().setFocusableInTouchMode(false);

                            String aed = DataValidator.getInstance().formatAedTwoDecimals(fieldValue);
                            String localizedString = localize("total_to_be_deducted") + " " + aed;

                            this.showBillAmount();
                            amountLabel.setText(localizedString);

                            this.highlightText(amountLabel.getLabel(), aed, localizedString, this.getColor("navigation_title"));
                        } else {
                            amountInput.getInputField().setFocusableInTouchMode(true);
                        }

                        summaryView.setSubtitle(fieldLabel);
                    } else {
                        // Other beneficiaries show their bill customer reference as subtitle, when
                        // one exists.
                        String localizedString = DataValidator.getInstance().getBillCustomerReference(this.savedBeneficiary, false);

                        if (localizedString != null && localizedString.isEmpty() == false) {
                            summaryView.setSubtitle(localizedString);
                        }
                    }
                }

                summaryView.refreshSummary();

                // Without a wallet the SMS notice shows this fixed mask instead of a formatted
                // number.
                String accountNumber = "XXXXXXXXXXX";

                if (ChatContactManager.getInstance().hasEwallet()) {
                    accountNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
                    accountNumber = CommonUtils.formatPhoneNumber(accountNumber);
                }

                String localizedString = this.localize("sms_will_be_sent");
                localizedString = localizedString.replace("$provider", providerName);
                localizedString = localizedString.replace("$number", accountNumber);

                // iTunes always gets the notice label, created here if missing; for other
                // providers the text is set only if an earlier step created the label.
                if (this.providerId.equalsIgnoreCase("itunes") && amountLabel == null) {
                    this.showBillAmount();
                    amountLabel.show();
                }

                // A fixed donation amount keeps its total-to-deduct text instead of the SMS
                // notice.
                if (amountLabel != null && hideAmountInput == false) {
                    amountLabel.setText(localizedString);
                }

                if (this.paymentValues != null && this.paymentValues.length() > 0) {
                    JSONObject singleObject = null;
                    int billerPaymentValuesLen = this.paymentValues.length();

                    // Picks the first entry whose spUsername matches providerUsername ignoring
                    // case and, when the beneficiary has a localDataType, whose type matches it
                    // too; with an empty localDataType the first username match wins.
                    for (int index = 0; index < billerPaymentValuesLen; index++) {
                        JSONObject paymentItem = this.paymentValues.optJSONObject(index);

                        if (paymentItem != null) {
                            String spUsername = paymentItem.optString("spUsername");
                            if (spUsername.equalsIgnoreCase(paymentUsername)) {

                                if (localDataType.isEmpty() || localDataType.equalsIgnoreCase(paymentItem.optString("type"))) {
                                    singleObject = paymentItem;
                                    break;
                                }
                            }
                        }
                    }

                    if (singleObject != null) {
                        long min = -1;
                        long max = -1;
                        // A missing min or max stays -1, which turns the range check in
                        // submitPayment2 off.
                        if (singleObject.has("min")) {
                            min = singleObject.optLong("min");
                        }

                        if (singleObject.has("max")) {
                            max = singleObject.optLong("max");
                        }

                        if (singleObject.has("multiples")) {
                            this.multiples = singleObject.optLong("multiples");
                        }

                        this.spUsername = singleObject.optString("spUsername");

                        if (this.spUsername.contains("nol")) {
                            this.description = singleObject.optString("description_en");

                            if (this.isRtlLayout()) {
                                this.description = singleObject.optString("description_ar");
                            }
                        }

                        if (singleObject.has("min") == false && singleObject.has("max") == false) {
                            this.fieldsEnabled = false;
                            this.amountInput.hide();
                        }
                        else {
                            this.fieldsEnabled = true;
                            this.amountInput.show();
                        }

                        String type = singleObject.optString("type").toLowerCase();

                        // The entry's lower-cased type fills an empty localDataType on the
                        // beneficiary, which submitPayment3 later sends as the product detail.
                        if (type.isEmpty() == false) {
                            if (this.savedBeneficiary != null && this.savedBeneficiary.optString("localDataType").isEmpty()) {
                                JsonUtils.putString(this.savedBeneficiary, "localDataType", type);
                            }
                        }

                        String displayBalance = singleObject.optString("displayBalance");
                        String spUsername = singleObject.optString("spUsername");

                        // A displayBalance of 1 shows the inquiry balance, except for
                        // du.prepaid.sp and nol.sp usernames; showBillAmount runs first because
                        // updateBalanceLabel writes to amountLabel.
                        if (displayBalance.equalsIgnoreCase("1") && spUsername.contains("du.prepaid.sp") == false &&
                                !spUsername.equalsIgnoreCase("nol.sp")) {
                            this.showBillAmount();
                            feeRow.setVisibility(View.VISIBLE);
                            this.updateBalanceLabel(inquiryInfoResponse);
                        }

                        // options holds semicolon-separated amounts: 50;100;abc gives menu items
                        // 50 and 100 and drops abc. Without a fixed donation amount the menu is
                        // created once and then filled.
                        String optionsString = singleObject.optString("options");

                        if (optionsString.length() > 0) {
                            this.menuItems = new JSONArray();

                            String[] parts = optionsString.split(";");
                            for (String option : parts) {
                                if (JsonUtils.isDouble(option) || JsonUtils.isInt(option)) {
                                    JSONObject amountOption = new JSONObject();
                                    JsonUtils.putString(amountOption, "title", this.localize("amount_aed").replace("$amount", option));
                                    JsonUtils.putString(amountOption, "id", option);
                                    JsonUtils.putObject(amountOption, "isSelected", false);
                                    this.menuItems.put(amountOption);
                                }
                            }

                            if (hideAmountInput == false && this.amountMenu == null) {
                                this.showTopUpMenu();
                            }

                            if (hideAmountInput == false && this.amountMenu != null) {
                                this.amountMenu.setMenuArray(this.menuItems);
                                this.amountMenu.show();
                            }
                        }

                        this.minAmount = min;
                        this.maxAmount = max;
                    }
                }
            }

            layoutViews();
        }
    }

    /**
     * Last step before the PIN screen: it fills a missing sender account from the linked wallet
     * and sets the product detail from the beneficiary's localDataType; a null request is passed
     * on as it is.
     */
    protected void submitPayment3() {
        if (this.paymentInquiry != null) {
            if (this.paymentInquiry.getSenderAccount() == null || this.paymentInquiry.getSenderAccount().isEmpty()) {
                this.paymentInquiry.setSenderAccount(ChatContactManager.getInstance().getLinkedAccountNumber());
            }
        }

        if (this.paymentInquiry != null) {
            if (this.savedBeneficiary != null) {
                this.paymentInquiry.setProductDetail(this.savedBeneficiary.optString("localDataType"));
            }
        }

        PaymentViewsRouter.getInstance().openPayBillPin(this.getContext(), this.data, this.paymentInquiry, this.sourceView);
    }

    /**
     * Chooses one value to show: amountDue first, then balance (flagged as Salik for salik.sp),
     * then outstandingAmount, each only if it parses as a double. For example, amountDue 120.5
     * with balance 30 shows 120.5 as the bill amount. amountLabel must already exist.
     */
    protected void updateBalanceLabel(JSONObject inquiryInfo) {
        if (inquiryInfo != null) {
            String balance = inquiryInfo.optString("balance");
            String currentBalance = inquiryInfo.optString("currentBalance");
            String amountDue = inquiryInfo.optString("AmountDue");
            String availableBonds = inquiryInfo.optString("availableBonds");
            String outstandingAmount = inquiryInfo.optString("outstandingAmount");

            String amountToLocalize = this.localize("aed_amount");


            EWalletService ewalletService = ServiceManager.getInstance().messageManager;
            boolean isBillProvider = (this.chosenProvider != null && this.chosenProvider.optString("providerType").equalsIgnoreCase("billProvider"))? true: false;
            boolean isSalik = false;

            if (!amountDue.isEmpty() && JsonUtils.isDouble(amountDue)) {
                balance = amountDue;
            } else if (!balance.isEmpty() && JsonUtils.isDouble(balance)) {
                isSalik = (this.spUsername != null && this.spUsername.equalsIgnoreCase("salik.sp"))? true:false;
            }
            else if (!outstandingAmount.isEmpty() && JsonUtils.isDouble(outstandingAmount)) {
                balance = outstandingAmount;
            }
            else {
                balance = "";
            }

            String localizedString = "";

            // Salik shows the value as available balance and other providers as bill amount; for a
            // bill provider the amount field is also prefilled with it.
            if (balance.isEmpty() == false && JsonUtils.isDouble(balance)) {
                double amount = Double.parseDouble(balance);
                localizedString = this.localize("bill_amount_value");
                localizedString = ((isSalik)? this.localize("available_balance"):localizedString).replace("$value", amountToLocalize.replace("$amount", ewalletService.formatAmount(amount)));

                if (isBillProvider) {
                    amountInput.setText(ServiceManager.getInstance().messageManager.formatAmount(amount));
                }
            } else if (availableBonds.isEmpty() == false && JsonUtils.isDouble(availableBonds)) {
                double amount = Double.parseDouble(availableBonds);

                if (amount < 0) {
                    if (this.chosenProvider != null && this.chosenProvider.optString("providerType").equalsIgnoreCase("billProvider")) {
                    }
                }

                localizedString = this.localize("bond_amount").replace("$value",
                        amountToLocalize.replace("$amount", ewalletService.formatAmount(amount)));
            } else {
                localizedString = this.localize("available_balance").replace("$value",
                        amountToLocalize.replace("$amount", ewalletService.formatAmount(0)));
            }

            amountLabel.setText(localizedString);
        }
    }

    /**
     * Rebuilds the SMS notice for Xbox and iTunes only, with the same text setData builds, so
     * after the wallet flow the masked number is replaced by the linked account.
     */
    protected void refreshSmsNotice() {
        if (this.providerId != null && (this.providerId.equalsIgnoreCase("xbox") || this.providerId.equalsIgnoreCase("itunes"))) {
            // The localized provider id serves as the name unless a chosen provider supplies one.
            String localizedString = this.localize(this.providerId);
            String providerCode = this.providerId;
            String providerName = localizedString;

            if (this.chosenProvider != null) {
                providerName = this.chosenProvider.optString("providerName");
            }

            String accountNumber = "XXXXXXXXXXX";

            if (ChatContactManager.getInstance().hasEwallet()) {
                accountNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
                accountNumber = CommonUtils.formatPhoneNumber(accountNumber);
            }

            localizedString = this.localize("sms_will_be_sent");
            localizedString = localizedString.replace("$provider", providerName);
            localizedString = localizedString.replace("$number", accountNumber);

            if (providerCode.equalsIgnoreCase("itunes") && amountLabel == null) {
                this.showBillAmount();
                amountLabel.show();
            }

            if (amountLabel != null) {
                amountLabel.setText(localizedString);
            }
        }
    }

    /**
     * setData replaces this request for iTunes and Xbox when their provider entry is found, so for
     * those providers a request set before setData is lost.
     */
    public void setPaymentInquiry(PaymentRequest paymentInquiry) {
        this.paymentInquiry = paymentInquiry;
    }

    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }
}
