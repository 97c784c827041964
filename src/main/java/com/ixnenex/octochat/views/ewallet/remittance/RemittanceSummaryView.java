/*
 * Shows a scrollable summary of an outgoing money transfer, covering amounts, exchange rate, fee,
 * VAT, country, recipient, service and bank rows, with a continue button fixed below the scroll
 * area. initContext builds every row once and applyLayoutParams sizes them. setData then parses a
 * quote response and fills the row hints, storing the amounts both in fields and in the inherited
 * data object. setQuotationModel and setRemittanceData should be called before setData, because
 * setData reads both of them. Tapping continue passes the stored amounts, data, quote model,
 * remittance data and transfer listener to a new FraudWarningView.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.cells.IconTextCell;
import app.listener.EWalletPinActionTextListener;
import app.payment.TransferDetails;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemittanceSummaryView extends NavBarMenuView {

    /**
     * Holds only contentLayout, so the rows scroll while continueButton, which is a sibling of
     * this view, stays in place.
     */
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected IconTextCell summaryHeader;
    protected SettingsTextRowView amountToDeductRow;
    protected SettingsTextRowView amountToReceiveRow;
    protected LabelView approximationText;
    protected SettingsTextRowView exchangeRateRow;
    protected SettingsTextRowView feeRow;
    protected SettingsTextRowView vatRow;
    protected SettingsTextRowView countryRow;
    protected SettingsTextRowView recipientRow;
    protected SettingsTextRowView serviceRow;
    protected SettingsTextRowView accountNumberRow;
    protected SettingsTextRowView bankNameRow;
    protected SettingsTextRowView swiftCodeRow;
    protected PrimaryButton continueButton;

    /**
     * Filled by setData and read by openConfirmation; all stay 0.0 if continue is tapped before
     * any setData call.
     */
    protected double totalAmount;
    protected double amountToSend;
    protected double feeAmount;
    protected double vatAmount;
    protected double amountToReceive;
    /**
     * Forwarded as pinListener to the FraudWarningView at the moment continue is tapped, so it
     * must be assigned before then to reach that view.
     */
    public EWalletPinActionTextListener transfer;

    /**
     * Read and written by setData (transaction type, bank, recipient, country and service) and
     * passed on unchanged by openConfirmation.
     */
    protected TransferDetails quotationModel;
    /**
     * Decides in setData whether the approximation note and account number row appear; with null,
     * neither branch runs.
     */
    protected JSONObject remittanceData;
    protected JSONObject savedBeneficiary;

    public RemittanceSummaryView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the view tree in display order, because LinearLayout stacks children in the order
     * they are added. The rows form three groups (amounts, rate and charges, recipient and bank).
     * Sizes come later from applyLayoutParams, which needs every field assigned first.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The scroll view and the continue button are the two direct children of this view; all
        // rows live inside contentLayout.
        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // The header's subtitle is left empty here and set to the formatted total by setData.
        summaryHeader = new IconTextCell(context);
        summaryHeader.setImage(ThemeHelper.getThemedIcon("e_wallet_details"));
        summaryHeader.applyDefaultStyle();
        summaryHeader.getIconView().setSizeAndMargins(dpToPx(52), dpToPx(52), 0,0,0);
        summaryHeader.setTitle(localize("total_to_be_deducted"));
        summaryHeader.setBackgroundColor(getColor("app_bg"));
        summaryHeader.updateLayout();
        contentLayout.addView(summaryHeader);

        // Every row starts with only a title; setData supplies the value through setHint.
        amountToDeductRow = new SettingsTextRowView(context);
        amountToDeductRow.setTitle(localize("amount_to_be_deducted"));
        contentLayout.addView(amountToDeductRow);

        amountToReceiveRow = new SettingsTextRowView(context);
        amountToReceiveRow.setTitle(localize("amount_to_be_received"));
        // The last row of each group hides its separator: amountToReceiveRow here, vatRow and
        // swiftCodeRow below. The group gap comes from the top margins in applyLayoutParams.
        amountToReceiveRow.hideSeparator();
        contentLayout.addView(amountToReceiveRow);

        // Single-line mode is turned off so the note can wrap under the amounts. Only setData can
        // make it visible, via show().
        approximationText = new LabelView(context);
        approximationText.getLabel().setSingleLine(false);
        approximationText.setText(localize("transfer_amount_shown_is_an_approximation"));
        applyFontWithSPSizeUnit(approximationText.getLabel(), 0, 14, getColor("about_color"));
        approximationText.getLabel().setLetterSpacing(0.02f);
        approximationText.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout.addView(approximationText);

        exchangeRateRow = new SettingsTextRowView(context);
        exchangeRateRow.setTitle(localize("exchange_rate"));
        contentLayout.addView(exchangeRateRow);

        feeRow = new SettingsTextRowView(context);
        feeRow.setTitle(localize("fee"));
        contentLayout.addView(feeRow);

        vatRow = new SettingsTextRowView(context);
        vatRow.setTitle(localize("vat"));
        vatRow.hideSeparator();
        contentLayout.addView(vatRow);

        // Third group: recipient and payout destination. Bank name, account number and SWIFT rows
        // are hidden or shown later by setData.
        countryRow = new SettingsTextRowView(context);
        countryRow.setTitle(localize("country"));
        contentLayout.addView(countryRow);

        recipientRow = new SettingsTextRowView(context);
        recipientRow.setTitle(localize("recipient"));
        contentLayout.addView(recipientRow);

        serviceRow = new SettingsTextRowView(context);
        serviceRow.setTitle(localize("service"));
        contentLayout.addView(serviceRow);

        accountNumberRow = new SettingsTextRowView(context);
        accountNumberRow.setTitle(localize("account_number_title"));
        contentLayout.addView(accountNumberRow);

        bankNameRow = new SettingsTextRowView(context);
        bankNameRow.setTitle(localize("bank_name"));
        contentLayout.addView(bankNameRow);

        swiftCodeRow = new SettingsTextRowView(context);
        swiftCodeRow.setTitle(localize("swift_code"));
        swiftCodeRow.hideSeparator();
        contentLayout.addView(swiftCodeRow);

        getColor("gochat_blue");
        getColor("background_color");

        // Added to this view rather than to contentLayout so it stays pinned at the bottom while
        // the rows scroll.
        continueButton = new PrimaryButton(context);
        continueButton.setText(localize("continue"));
        continueButton.setOnTapListener(this::onContinueTapped);
        applyFont(continueButton.getLabel(), 2, 17, getColor("white"));
        addView(continueButton);

        // Rows get the sheet colour while the view itself uses the background colour, so the gaps
        // between groups show as bands of the outer colour.
        amountToDeductRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        amountToReceiveRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        exchangeRateRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        feeRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        vatRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        countryRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        recipientRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        serviceRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        accountNumberRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        bankNameRow.setBackgroundColor(getColor("bottom_sheet_bg"));
        swiftCodeRow.setBackgroundColor(getColor("bottom_sheet_bg"));

        // Must run after every child above exists, since it calls setLayoutParams on each one.
        applyLayoutParams();
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * Tap handler bound in initContext; it ignores the tapped view and always opens the
     * confirmation.
     */
    private void onContinueTapped(BaseView baseView) {
        openConfirmation();
    }

    /**
     * Copies the four stored amounts into the inherited data object, overwriting any earlier
     * values under the same keys. It then hands that data, the quote model and the remittance data
     * to a new FraudWarningView and passes the view to setNavigationViewItemState. The values
     * reflect the most recent setData call.
     */
    protected void openConfirmation() {
        FraudWarningView fraudWarningView = new FraudWarningView(getContext());
        fraudWarningView.pinListener = transfer;

        JsonUtils.putObject(data, "totalAmount", totalAmount);
        JsonUtils.putObject(data, "feeAmount", feeAmount);
        JsonUtils.putObject(data, "vatAmount", vatAmount);
        JsonUtils.putObject(data, "amountToReceive", amountToReceive);

        fraudWarningView.setData(data);

        fraudWarningView.setQuotationModel(this.quotationModel);
        fraudWarningView.setRemittanceData(this.remittanceData);

        setNavigationViewItemState(fraudWarningView, true);
    }

    /**
     * Stores the reference only; nothing is redrawn until setData runs.
     */
    public void setQuotationModel(TransferDetails model) {
        this.quotationModel = model;
    }
    public void setRemittanceData(JSONObject remittanceData) {
        this.remittanceData = remittanceData;
    }

    public void setSavedBeneficiary(JSONObject savedBeneficiary) {
        this.savedBeneficiary = savedBeneficiary;
    }

    /**
     * Sets sizes and margins for every child built in initContext, using one base margin of 24dp.
     */
    protected void applyLayoutParams() {
        int margin = dpToPx(24);
        int padding16 = dpToPx(16);
        // 24dp times two gives 48dp for every detail row.
        int rowHeight = margin * 2;
        int buttonHeight = dpToPx(50);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // With a 50dp button and a 24dp margin, the scroll area stops 74dp above the bottom. The
        // button sits 16dp up and is 50dp tall, so its top is at 66dp, leaving an 8dp gap under
        // the scroll area. The 56dp top margin keeps the content below the top bar area.
        scrollParams.setMargins(0, dpToPx(56), 0, buttonHeight + margin);
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(contentLayoutParams);

        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(84));
        // The header is fixed at 84dp high and gets the group gap above it.
        summaryParams.topMargin = margin;
        summaryHeader.setLayoutParams(summaryParams);

        LinearLayout.LayoutParams amountToDeductRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        // A top margin on the first row of each group (amountToDeductRow, exchangeRateRow,
        // countryRow) creates the visual split between groups.
        amountToDeductRowParams.topMargin = margin;
        amountToDeductRow.setLayoutParams(amountToDeductRowParams);

        LinearLayout.LayoutParams amountToReceiveRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        amountToReceiveRow.setLayoutParams(amountToReceiveRowParams);

        LinearLayout.LayoutParams approximationParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Integer division of the pixel margin gives a third of 24dp, for example 72px / 3 = 24px
        // at density 3, so the note sits 8dp below the amounts.
        approximationParams.setMargins(padding16, margin / 3, padding16, 0);
        approximationText.setLayoutParams(approximationParams);

        LinearLayout.LayoutParams exchangeRateRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        exchangeRateRowParams.topMargin = margin;
        exchangeRateRow.setLayoutParams(exchangeRateRowParams);

        LinearLayout.LayoutParams feeRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        feeRow.setLayoutParams(feeRowParams);

        LinearLayout.LayoutParams vatRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        vatRow.setLayoutParams(vatRowParams);

        LinearLayout.LayoutParams countryRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        countryRowParams.topMargin = margin;
        countryRow.setLayoutParams(countryRowParams);

        LinearLayout.LayoutParams recipientRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        recipientRow.setLayoutParams(recipientRowParams);

        LinearLayout.LayoutParams serviceRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        serviceRow.setLayoutParams(serviceRowParams);

        LinearLayout.LayoutParams accountNumberRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        accountNumberRow.setLayoutParams(accountNumberRowParams);

        LinearLayout.LayoutParams bankNameRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        bankNameRow.setLayoutParams(bankNameRowParams);

        LinearLayout.LayoutParams swiftCodeRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        // The bottom margin keeps the last row clear of the scroll area's lower edge when fully
        // scrolled.
        swiftCodeRowParams.bottomMargin = margin;
        swiftCodeRow.setLayoutParams(swiftCodeRowParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                buttonHeight);
        // Anchored to the bottom with 24dp side insets and a 16dp bottom inset, which matches the
        // 74dp bottom margin reserved for the scroll view.
        buttonParams.gravity = Gravity.START | Gravity.BOTTOM;
        buttonParams.setMarginStart(margin);
        buttonParams.setMarginEnd(margin);
        buttonParams.bottomMargin = padding16;
        continueButton.setLayoutParams(buttonParams);
    }

    /**
     * Parses a quote response in three passes: the first quote in the quote list (send amount,
     * fee, VAT), the AdditionalInfo name/value pairs (receive amount, payout currency, rate,
     * transaction id), and then the quote model and remittance data for the recipient and bank
     * rows. Derived values are written both to fields and to the inherited data object. A null
     * argument stops after the superclass call.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data == null) return;

        super.setData(data);

        // Fallbacks used when the quote lacks a send amount, fee or VAT entry; the total is then
        // built from whatever parts were found.
        String currency = "AED";
        double amountToSend = 0;
        double fee = 0;
        double vat = 0;
        String feeStr = "";

        // Either array may be absent; optJSONArray returns null then, and each block below is
        // skipped.
        JSONArray additionalInfo = data.optJSONArray("AdditionalInfo");
        JSONArray quoteList = data.optJSONArray("quoutelist");
        // Only the first quote is read; any further entries are ignored.
        if(quoteList != null && quoteList.length() > 0) {
            JSONObject quotes = quoteList.optJSONObject(0);
            if(quotes != null) {
                String transactionType = quotes.optString("quoteid");
                // quotationModel is used without a null check here, so setQuotationModel must come
                // before setData whenever a non-empty quote list is present.
                quotationModel.setTransactionType(transactionType);

                // The quote id is stored under quoteId and the raw send amount object under
                // sendAmount, for the screens that receive this data.
                JsonUtils.putString(this.data, "quoteId", transactionType);
                JSONObject sendAmount = quotes.optJSONObject("sendamount");
                JsonUtils.putJsonObject(this.data, "sendAmount", sendAmount);

                if(sendAmount != null) {
                    // org.json's optDouble returns NaN when the key is missing or not numeric, and
                    // that NaN would carry into the total.
                    amountToSend = sendAmount.optDouble("amount");
                    currency = sendAmount.optString("currency");
                }


                JSONObject feeObject = quotes.optJSONObject("fee");
                if(feeObject != null) {
                    fee = feeObject.optDouble("amount");
                    // Built from the raw strings, for example currency "EUR" and amount "12.5"
                    // give "EUR 12.5". It is applied to feeRow after parsing.
                    feeStr = feeObject.optString("currency") + " " + feeObject.optString("amount");
                    feeRow.setHint("");
                }

                // VAT is taken only from the first tax detail, and only when its name matches
                // CUSTOM_VAT ignoring case. Otherwise vat stays 0 and vatRow keeps its previous
                // hint.
                JSONObject taxDetails = quotes.optJSONObject("taxdetails");
                if(taxDetails != null) {
                    JSONArray taxDetailArray = taxDetails.optJSONArray("taxdetail");
                    if(taxDetailArray != null) {
                        if(taxDetailArray.length() > 0) {
                            JSONObject taxDetailObject = taxDetailArray.optJSONObject(0);
                            if(taxDetailObject != null) {
                                String name = taxDetailObject.optString("name");
                                if(name.equalsIgnoreCase("CUSTOM_VAT")) {
                                    JSONObject taxAmount = taxDetailObject.optJSONObject("amount");
                                    if(taxAmount != null) {
                                        vat = taxAmount.optDouble("amount");
                                        String vatStr = taxAmount.optString("currency") + " " + taxAmount.optString("amount");
                                        vatRow.setHint(vatStr);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // These stay empty strings when AdditionalInfo lacks the matching names, and they are
        // shown as they are.
        String receiveAmountStr = "";
        String payoutCurrency = "";
        String validExchangeRate = "";

        if(additionalInfo != null) {
            if (additionalInfo.length() > 0) {
                int count = additionalInfo.length();
                // Names are compared ignoring case and each match overwrites the previous one, so
                // the last entry with a given name wins.
                for (int i = 0; i < count; i++) {
                    JSONObject additionalInfoItem = additionalInfo.optJSONObject(i);
                    if(additionalInfoItem != null) {
                        String name = additionalInfoItem.optString("Name");
                        String value = additionalInfoItem.optString("Value");

                        if(name.equalsIgnoreCase("receiveAmounts_totalReceiveAmount")) {
                            receiveAmountStr = value;
                        }

                        if(name.equalsIgnoreCase("receiveAmounts_payoutCurrency")) {
                            payoutCurrency = value;
                        }

                        if(name.equalsIgnoreCase("feeInfo_validExchangeRate")) {
                            validExchangeRate = value;
                        }

                        // Written straight into the data object instead of a local, so it reaches
                        // FraudWarningView through openConfirmation.
                        if(name.equalsIgnoreCase("transactionID")) {
                            JsonUtils.putString(this.data, "transactionID", value);
                        }
                    }
                }
            }
        }

        String bankName = "";
        String swiftCode = "";
        String accountNumber = "";

        // Without a quote model, the bank strings stay empty and the recipient-group hints are
        // left untouched.
        if(quotationModel != null) {
            bankName = quotationModel.getBankName();
            swiftCode = quotationModel.getBic();
            accountNumber = quotationModel.getAccountNumber();

            countryRow.setHint(quotationModel.getCountryName());
            recipientRow.setHint(quotationModel.getReceiverFullName());
            serviceRow.setHint(quotationModel.getDeliveryOptionDescription());
            bankNameRow.setHint(bankName);
            accountNumberRow.setHint(accountNumber);
            swiftCodeRow.setHint(swiftCode);
        }

        // All three bank rows start hidden. Only the remittance data branch below can show the
        // account number row again; bank name and SWIFT code always end up hidden.
        bankNameRow.hide();
        swiftCodeRow.hide();
        accountNumberRow.hide();

        // Example: sending 1000 with a fee of 15 and VAT of 0.75 gives a total of 1015.75, which
        // becomes the amount to deduct.
        double total = amountToSend + fee + vat;
        this.totalAmount = total;
        this.amountToSend = amountToSend;
        this.feeAmount = fee;
        this.vatAmount = vat;

        // amountToReceive changes only when the string parses as a double; otherwise it keeps its
        // earlier value, 0.0 on first use.
        if(JsonUtils.isDouble(receiveAmountStr)) {
            amountToReceive = Double.parseDouble(receiveAmountStr);
            JsonUtils.putObject(this.data, "amountToReceive", amountToReceive);
        }

        // The currency defaults to the literal above when no send amount was found. The header
        // subtitle and the first row show the same string.
        String totalAmountStr = currency + " " + ServiceManager.getInstance().messageManager.formatAmount(total);

        summaryHeader.setSubtitle(totalAmountStr);
        amountToDeductRow.setHint(totalAmountStr);
        amountToReceiveRow.setHint(payoutCurrency + " " + receiveAmountStr);
        exchangeRateRow.setHint(validExchangeRate);
        feeRow.setHint(feeStr);

        // Only the first agent's indicativeRateAvailable flag is checked, and it is only consulted
        // when the key is present. When true, the approximation note is shown; nothing here hides
        // it again.
        if(remittanceData != null) {
            JSONArray agents = remittanceData.optJSONArray("agents");
            if(agents != null) {
                if(agents.length() > 0) {
                    JSONObject agent = agents.optJSONObject(0);
                    if(agent != null) {
                        if(agent.has("indicativeRateAvailable")) {
                            boolean indicativeAvailable = agent.optBoolean("indicativeRateAvailable");
                            if(indicativeAvailable) {
                                approximationText.show();
                            }
                        }
                    }
                }
            }

            // optString yields an empty string when id is absent, which falls into the else branch
            // and keeps the bank rows hidden.
            String id = remittanceData.optString("id");

            if(id.equalsIgnoreCase("BANK_DEPOSIT")) {
                accountNumberRow.show();
            } else  {
                bankNameRow.hide();
                swiftCodeRow.hide();
                accountNumberRow.hide();
            }

            // Net effect: the account number row stays visible only when the id is BANK_DEPOSIT
            // (ignoring case) and the quote model gave a non-empty account number.
            bankNameRow.hide();
            swiftCodeRow.hide();
            if(accountNumber.isEmpty()) {
                accountNumberRow.hide();
            }
        }
    }

    /**
     * Runs on each appearance, after setup. It hides every navigation bar, then shows only the
     * back button, and sets the localized summary title with the flag set to true.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();


        mNavigationView.setTitleWithFlag(localize("summary"), true);
    }

}
