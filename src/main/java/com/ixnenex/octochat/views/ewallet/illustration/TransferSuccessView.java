/*
 * Success screen for an international transfer. setData fills the transaction id, post-transfer
 * balance and reference rows from the transfer response, and the main button shares these details
 * as text. requestStatus shares at once when statusData already holds a send date and a
 * transaction id. Otherwise it cancels any pending inquiry, shows a loader and queries the
 * remittance status; the reply returns through StatusInquiryCallback into shareDetails. The
 * referenceNumber that setData captures keys the inquiry and fills the message, so setData must
 * run before sharing.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.payment.TransferDetails;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.remittance.InternationalRemittanceView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferSuccessView extends EWalletSuccessView {
    /**
     * Handle of the in-flight status request; requestStatus cancels it before starting a new one.
     */
    protected RequestHandle statusInquiry;
    protected TransferDetails quotationModel;

    /**
     * Filled from AdditionalInfo in setData, then replaced by any non-empty financialTransactionId
     * from status data.
     */
    private String transactionId;
    /**
     * Assigned only in setData, from the AdditionalInfo entry named referenceNumber.
     */
    private String referenceNumber;
    /**
     * Its "id" selects the transfer type (DIRECT_TO_ACCT, BANK_DEPOSIT, WILL_CALL), which picks
     * the headings and the share message key.
     */
    protected JSONObject remittanceData;

    /**
     * Cached status; when it has both dateTimeSent and financialTransactionId, requestStatus
     * shares without a network call.
     */
    protected JSONObject statusData;
    public TransferSuccessView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Illustration view setup
        illustrationView.setTitleTopMargin(dpToPx(24));
        illustrationView.setIllustrationResource(ThemeHelper.getThemedIcon("successful_transfer_illustration"));
        applyFontWithSPSizeUnit(illustrationView.getTitleLabel(), 5, 24, getColor("navigation_title"));
        applyFontWithSPSizeUnit(illustrationView.getDescriptionLabel(), 6, 14, getColor("about_color"));
        illustrationView.getDescriptionLabel().setLetterSpacing(0.02f);
        // In RTL layouts the description may mix scripts, so direction follows the first strong
        // RTL character.
        if (isRtlLayout()) {
            illustrationView.getDescriptionLabel().setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        int rowBg = getColor("app_bg");

        // The row names do not match their content: amountRow shows the transaction id, balanceRow
        // the balance, and transactionIdRow the reference number, as setData fills them.
        amountRow = new SettingsTextRowView(getContext());
        amountRow.setTitle(localize("transaction_id"));
        amountRow.setBackgroundColor(rowBg);
        addView(amountRow);

        balanceRow = new SettingsTextRowView(getContext());
        balanceRow.setTitle(localize("ewallet_balance"));
        balanceRow.setBackgroundColor(rowBg);
        addView(balanceRow);

        transactionIdRow = new SettingsTextRowView(getContext());
        transactionIdRow.setTitle(localize("reference_number"));
        transactionIdRow.setBackgroundColor(rowBg);
        addView(transactionIdRow);

        // Service row
        serviceRow = new LabelView(getContext());
        applyFontWithSPSizeUnit(serviceRow.getLabel(), android.graphics.Typeface.NORMAL, 14, getColor("about_color"));
        setLineHeight(serviceRow.getLabel(), spToPx(20));
        serviceRow.getLabel().setLetterSpacing(0.02f);
        addView(serviceRow);

        // Ok button text
        okButton.setText(localize("share_details"));
        // Here the main button shares details instead of running the parent's continue action.
        okButton.setOnTapListener(this::onContinueTapped);
        setBackgroundColor(getColor("verify_ewallet_pin_bg"));

        // Runs after every row and label is added so they are all included in the layout.
        layoutViews();
    }

    private void onContinueTapped(BaseView view) {
        requestStatus();
    }

    // =============================================
    // navigateAfterAction  —  override parent hook
    // Returns to InternationalRemittanceView and
    // flags it for refresh
    // =============================================
    @Override
    protected void navigateAfterAction() {
        NavigationView navigation = ChatActionController.getInstance().getNavigation();
        // Without a navigation there is nothing to search, so the parent's behaviour applies.
        if (navigation == null) { super.navigateAfterAction(); return; }

        BaseView existing = navigation.findViewByClass(InternationalRemittanceView.class);
        // instanceof also rejects a null lookup; when no remittance screen is found, nothing is
        // shown.
        if (existing instanceof InternationalRemittanceView) {
            InternationalRemittanceView rv = (InternationalRemittanceView) existing;
            // The flag is set before showScreen, so it is already true when that screen is
            // displayed.
            rv.isRefreshing = true;

            ChatActionController.getInstance().showScreen(existing, false);
        }
    }

    public void setQuotationModel(TransferDetails quotationModel) {
        this.quotationModel = quotationModel;
    }

    public void setRemittanceData(JSONObject remittanceData) {
        this.remittanceData = remittanceData;
    }

    public void setStatusData(JSONObject statusData) {
        this.statusData = statusData;
    }

    public void requestStatus() {
        // if statusData already available just share and return
        if (statusData != null && !statusData.optString("dateTimeSent").isEmpty()
                && !statusData.optString("financialTransactionId").isEmpty()) {
            shareDetails(statusData);
            return;
        }

        // fetch fresh status from API
        if (statusInquiry != null) {
            // Cancelling first prevents two replies from each opening a share chooser.
            statusInquiry.cancel();
            statusInquiry = null;
        }

        // When the network check fails it returns before the loader is shown, so no popup is left
        // open.
        if(!DataValidator.getInstance().checkNetworkForAction(VerifyEWalletPinView.ActionType.STATUS_INQUIRY)) return;

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);

        // StatusInquiryCallback hides the loader and routes the reply to shareDetails.
        statusInquiry = ServiceManager.getInstance().messageManager.getRemittanceStatus(null, referenceNumber, new StatusInquiryCallback(this));
    }

    protected void shareDetails(JSONObject statusData) {
        if (statusData != null) {
            // An empty type is used when remittanceData is missing, which selects the general
            // reference message.
            String remittanceType = remittanceData != null ? remittanceData.optString("id") : "";
            String transactionDate = statusData.optString("dateTimeSent");
            String txnId = statusData.optString("financialTransactionId");

            // An empty id leaves the value from setData in place.
            if (!txnId.isEmpty())
                transactionId = txnId;

            // Parse Date
            String date = "";
            // An unparseable or empty dateTimeSent yields null, and the $date placeholder then
            // becomes an empty string.
            Date parsedDate = DateUtils2.parseDateLenient(transactionDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if (parsedDate != null)
                date = DateUtils2.formatWithPattern(parsedDate, "dd/MM/yyyy hh:mm");

            // Share Message
            String messageKey = remittanceType.equalsIgnoreCase("WILL_CALL")
                    ? "cash_pickup_ref_message" : "share_reference_message";
            // Placeholders are replaced literally; a missing transactionId becomes an empty
            // string, while a null referenceNumber would throw here.
            String shareMessage = localize(messageKey)
                    .replace("$transactionId", transactionId != null ? transactionId : "")
                    .replace("$referenceNumber", referenceNumber)
                    .replace("$date", date);

            // The app download text and link are appended after a blank line to every shared
            // message.
            String gochatMessage = ThemeHelper.getString("download_the_gochat_app") + System.lineSeparator() + ThemeHelper.gochatLinkUrl;

            shareMessage = String.format("%s\n\n%s", shareMessage, gochatMessage);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // Custom extras and the link title travel with the intent for receivers that read
            // them.
            shareIntent.putExtra("isGochatNews", true);
            shareIntent.putExtra("isIMTShare", true);
            shareIntent.putExtra(ThemeHelper.linkTitleKey, ThemeHelper.getString("gochat"));
            shareIntent.setType("text/plain");

            // A chooser is forced so the user picks the target app on every share.
            getContext().startActivity(Intent.createChooser(shareIntent, ThemeHelper.getString("share_details")));
        }
    }

    @Override
    public void setData(JSONObject data) {
        // Parent data handling runs first; the rows below then override their hints.
        super.setData(data);
        if (data != null) {
            String transferType = remittanceData != null ? remittanceData.optString("id") : "";
            String reference = "";
            String amount = "";

            // The balance amount stays empty if senderbalanceafter is missing, giving an
            // amount_aed text with an empty amount.
            JSONObject senderBalance = data.optJSONObject("senderbalanceafter");
            if (senderBalance != null)
                amount = senderBalance.optString("amount");

            JSONArray additionalInfo = data.optJSONArray("AdditionalInfo");
            if (additionalInfo != null && additionalInfo.length() > 0) {
                // Names are matched case-insensitively; if a name repeats, the last entry wins.
                for (int i = 0, count = additionalInfo.length(); i < count; i++) {
                    JSONObject info = additionalInfo.optJSONObject(i);
                    if (info == null) continue;

                    String name = info.optString("Name");
                    String value = info.optString("Value");

                    if (name.equalsIgnoreCase("referenceNumber")) {
                        referenceNumber = value;
                        reference = value;
                    }

                    if (name.equalsIgnoreCase("transactionID"))
                        transactionId = value;
                }
            }

            // Prefer the transaction id from the status data
            if (statusData != null) {
                String txnId = statusData.optString("financialTransactionId");
                if (txnId != null && !txnId.isEmpty())
                    transactionId = txnId;
            }

            // For example, AdditionalInfo with transactionID "T1" and status data with
            // financialTransactionId "F9" shows "F9" here.
            amountRow.setHint(transactionId);
            balanceRow.setHint(localize("amount_aed").replace("$amount", amount));
            transactionIdRow.setHint(reference);

            // Headings and service
            switch (transferType) {
                // Any other type, including an empty one, leaves the illustration title and
                // description unchanged.
                case "DIRECT_TO_ACCT":
                case "BANK_DEPOSIT":
                    illustrationView.setTitleDescription(localize("transfer_successful"),
                            localize("use_the_below_reference_number_to_track_or_inquire_about_your_transfer"));
                    break;
                case "WILL_CALL":
                    illustrationView.setTitleDescription(localize("transfer_successful"),
                            localize("share_the_below_reference_number_with_the_recipient_to_allow_them_to_collect_the_money"));
                    break;
            }

            // The service name is a fixed literal, so every transfer type shows the same service.
            serviceRow.setText(localize("send_via").replace("$service", "Moneygram"));
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Nav bar styling is reapplied on each appearance.
        mNavigationView.showSettingsButtonAt(dpToPx(16), ThemeHelper.getThemedIcon("gochat_close_icon"));
        mNavigationView.setSettingsButtonTint(getColor("navigation_title"));
        mNavigationView.navBar.titleView.setIconMargins(dpToPx(14), dpToPx(14), Gravity.CENTER, false);
    }
}
