/*
 * Shows a single points transaction in the wallet transaction detail layout: rows it does not use
 * are hidden, and item and quantity rows are added. onViewsCreated creates the two rows, and
 * applyBackgroundColors, called from initContext and on theme changes, colours them, so both rows
 * must exist by then. setData reads the transaction through TransactionItem and fills every row,
 * changing the wording when the type is an earning.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.transactions;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import app.config.ThemeHelper;

import app.smiles.TransactionItem;

import app.payments.EWalletTransactionDetailView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VoucherTransactionView — Transaction detail screen for voucher purchase.
 */
public class VoucherTransactionView extends EWalletTransactionDetailView {

    /**
     * Shows the partner activity description; created in onViewsCreated.
     */
    private SettingsTextRowView itemField;
    /**
     * Shows the number of voucher codes; hidden for earning transactions.
     */
    private SettingsTextRowView quantityField;

    /**
     * Hides the base screen's recipient, paid-to, fee and transfer amount rows and its balance and
     * help buttons.
     */
    private void hideUnusedViews(){
        recipientHeader.setVisibility(GONE);
        paidToRow.setVisibility(GONE);
        checkBalanceButton.setVisibility(GONE);
        getHelpButton.setVisibility(GONE);
        feeRow.setVisibility(GONE);
        transferAmountRow.setVisibility(GONE);

    }

    public VoucherTransactionView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);


        hideUnusedViews();

        // Transaction ID and Confirmation Number
        transactionIdRow.setTitle(localize("confirmation"));

        methodRow.setTitle(localize("card_number"));
        methodRow.hide();

        applyBackgroundColors();


    }




    /**
     * Both rows are added to contentLayout after whatever it already holds, item first and then
     * quantity.
     */
    @Override
    protected void onViewsCreated() {


        // Item name row
        itemField = new SettingsTextRowView(getContext());
        itemField.setTitle(localize("item"));

        contentLayout.addView(itemField);


        // Quantity row
        quantityField = new SettingsTextRowView(getContext());
        quantityField.setTitle(localize("quantity"));

        contentLayout.addView(quantityField);



    }


    /**
     * Layout params for voucher-specific cells.
     */
    @Override
    protected void applyLayoutParams() {

        // Both rows share one 48dp-high params object, and the total paid row gets a 33dp bottom
        // margin; at density 2 that is 96px and 66px.
        super.applyLayoutParams();

        int fullWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        int cellHeight = dpToPx(48);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(fullWidth, cellHeight);

        itemField.setLayoutParams(rowParams);
        quantityField.setLayoutParams(rowParams);


        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(fullWidth, cellHeight);
        totalParams.bottomMargin = dpToPx(33);
        totalPaidRow.setLayoutParams(totalParams);

    }

    /**
     * Colours are read from the current theme, so this runs again on every theme change.
     */
    protected void applyBackgroundColors() {

        summaryHeader.setImage(ThemeHelper.getThemedIcon("gochat_voucher_icon"));
        itemField.setBackgroundColor(getColor("app_bg"));
        quantityField.setBackgroundColor(getColor("app_bg"));

    }


    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        applyBackgroundColors();


        if (itemField != null) {
            itemField.onThemeChanged(newTheme);
        }
        if (quantityField != null) {
            quantityField.onThemeChanged(newTheme);
        }


    }

    /**
     * Quantity is the length of the voucherCode array and falls back to 1 when the array is
     * missing or empty. The payment method sets the source text, and the account number shows only
     * for deductFromBalance and addToBill. When there is no method, the source says not
     * applicable, and when the method is present but isZeroPoints is true, the source row is
     * hidden.
     */
    @Override
    public void setData(JSONObject item) {

        this.data = item;

        if (item != null) {

            // Use TransactionItem model for data extraction
            TransactionItem trx = new TransactionItem();
            trx.transaction = item;

            String transactionDate = trx.getTransactionDate();
            String transactionId = trx.getTransactionReference();


            JSONArray voucherCodeList = data.optJSONArray("voucherCode");

            int quantity =1;
            if (voucherCodeList != null && voucherCodeList.length() > 0) {
                quantity =  voucherCodeList.length();
            }

            String itemPrice = trx.getSignedAmount();

            // Payment info; the linked account number is shown for balance and bill payments
            boolean showAccountNumber = false;

            JSONObject paymentTypeObj = data.optJSONObject("transactionPaymentMethod");
            String sourceValue = localize("not_applicable");

            // Unknown payment values keep the not-applicable text and hide the account number.
            if (paymentTypeObj != null && (!trx.isZeroPoints())) {
                String paymentValue = paymentTypeObj.optString("value");
                showAccountNumber = true;

                switch (paymentValue) {
                    case "fullPoints":
                        sourceValue = localize("smiles_points");
                        showAccountNumber = false;
                        break;
                    case "deductFromBalance":
                        sourceValue = localize("deduct_from_etisalat_balance");
                        break;
                    case "addToBill":
                        sourceValue = localize("added_to_etisalat_bill");
                        break;
                    case "fullCreditCard":
                        sourceValue = localize("card");
                        showAccountNumber = false;
                        break;
                    default:
                        showAccountNumber = false;
                        break;
                }
            }else {
                if (paymentTypeObj !=null)
                    sourceRow.hide();

            }

            summaryHeader.setTitleAndLink( itemPrice , localize("voucher_purchase"),"");


            transactionIdRow.setHint(transactionId);


            itemField.setHint(trx.getPartnerActivityDescription());


            quantityField.setHint(String.valueOf(quantity));

            this.dateRow.setHint(transactionDate);

            methodRow.setVisibility(GONE);

            // The account row is hidden first so that a view showing earlier data does not keep it
            // open; it is shown again only when the flag is set.
            accountNumberRow.hide();

            sourceRow.setHint(sourceValue);
            if (showAccountNumber) {
                accountNumberRow.show();

                ChatContactManager chatContactManager = ChatContactManager.getInstance();
                String linkedAccountNumber = chatContactManager.getLinkedAccountNumber();
                accountNumberRow.setHint(linkedAccountNumber);

            }


            // Total Paid
            this.totalPaidRow.setHint( itemPrice);
            if (data.has("transactionType")) {
                JSONObject transactionType = data.optJSONObject("transactionType");
                // If the key holds a value other than an object, optJSONObject gives null and the
                // purchase wording stays.
                if (transactionType != null && transactionType.has("value")) {
                    String type = transactionType.optString("value");
                    // Earning types are compared case-sensitively here, and a match rewords the
                    // header and total label and hides the quantity.
                    if (type.equals("earning") || type.equals("accrual")) {
                        quantityField.setVisibility(GONE);
                        summaryHeader.setTitleAndLink( itemPrice ,localize("invite_friend_reward"),"");
                        totalPaidRow.setText( localize("total_earned"));
                    }
                }
            }


        }

    }

    /**
     * All bars are hidden and only the back button is shown; the title is the purchase wording for
     * every transaction type.
     */
    @Override
    public void viewWillAppear(Boolean isMoved){
        super.viewWillAppear(isMoved);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        String transactionTitle = localize("purchase");
        mNavigationView.setTitleWithFlag(transactionTitle,true);

    }

}
