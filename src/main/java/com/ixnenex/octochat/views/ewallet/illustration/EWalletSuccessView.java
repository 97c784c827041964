/*
 * Shows a full-screen success screen after an e-wallet action. The screen has an illustration with
 * a title and description and an OK button. In detail mode, amount, balance and transaction-id
 * rows and an optional service label are stacked above the button. setActionType chooses texts,
 * illustration size and analytics, and stores the wallet-linked flag for link and unlink. setData
 * formats amounts into the rows and reapplies the action type so its texts pick up the data. The
 * button and nav bar tags 1 and 13 confirm: they record analytics, then hand the action type and
 * PIN to actionListener or navigate. layoutViews positions everything by bottom margins.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class EWalletSuccessView extends NavBarMenuView {

    protected SettingsTextRowView amountRow;
    protected SettingsTextRowView balanceRow;
    protected SettingsTextRowView transactionIdRow;
    protected com.ixnenex.octochat.views.common.ContactsPermissionView illustrationView;
    protected PrimaryButton okButton;
    /**
     * PIN given to actionListener when the user confirms.
     */
    protected String authenticationPIN;
    protected PaymentViewsRouter.SourceView sourceView;
    /**
     * When set, confirmation is passed to it and navigateAfterAction is not called.
     */
    public EWalletPinActionTextListener actionListener;
    /**
     * Chooses texts, analytics events, navigation and the nav bar close button; it stays null
     * until setActionType.
     */
    protected VerifyEWalletPinView.ActionType actionType;
    /**
     * Exists only when setupDetails found a service key in data; its measured height changes the
     * layoutViews arithmetic.
     */
    protected LabelView serviceRow;

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        int imageWidth = dpToPx(247);
        illustrationView = new ContactsPermissionView(context);
        illustrationView.setTitleTopMargin(dpToPx(32));
        illustrationView.setIllustrationSize(imageWidth, imageWidth);
        illustrationView.getDescriptionLabel().setLetterSpacing(0.02F);
        // The illustration's own button is hidden; okButton below replaces it.
        illustrationView.button.hide();
        addView(illustrationView);

        okButton = new PrimaryButton(context);
        okButton.setText(localize("okay"));
        okButton.setOnTapListener(this::onContinueTapped);
        addView(okButton);

        // The detail rows do not exist yet, so layoutViews takes its short path here. setupDetails
        // runs it again after adding the rows.
        layoutViews();
        setColors();
    }

    public EWalletSuccessView(@NonNull Context context) {
        super(context);
    }

    private void onContinueTapped(BaseView view) {
        onActionConfirmed();
    }

    private void onActionConfirmed(){
        // Only SEND and LINK log an event here.
        if (actionType == VerifyEWalletPinView.ActionType.SEND){
            EventTracker.getInstance().trackEvent("Click_payments_linkewallet_sucess_proceedtopaybutton");
        } else if(actionType == VerifyEWalletPinView.ActionType.LINK){
            EventTracker.getInstance().trackEvent("Click_linkewallet_success_okaybutton");
        }
        if(actionListener != null){
            actionListener.handleActionText(this.actionType, authenticationPIN);
        } else {
            navigateAfterAction();
        }
    }

    /**
     * LINK hides the chat and opens the wallet home screen. Every other action type, including
     * null, shows the chat again.
     */
    protected void navigateAfterAction(){
        if(actionType == VerifyEWalletPinView.ActionType.LINK) {
            ChatActionController.getInstance().toggleChatView(false);
            ChatActionController.getInstance().pushView(new EWalletHomeView(getContext()), true);
        }else{
            ChatActionController.getInstance().toggleChatView(true);
        }
    }

    /**
     * Stacks everything from the bottom, in dp. With no detail rows, the illustration ends 50 +
     * 2×16 = 82 above the bottom. With rows but no service label, hintsStartMargin = 50 + 16 + 49
     * = 115. The transaction-id, balance and amount rows then sit at 115, 159 and 203, and the
     * illustration ends at 50 + 16 + 3×44 + 49 = 247.
     */
    protected void layoutViews() {
        int btnHeight = dpToPx(50), idRowHeight = dpToPx(44);
        int serviceLabelHeight = dpToPx(49), margin = dpToPx(16);
        int hintsMargin = btnHeight + (margin * 2);

        if(amountRow != null){
            hintsMargin = btnHeight + margin + (idRowHeight * 3) + serviceLabelHeight;
            if(serviceRow != null) {
                // measure(0, 0) uses an unspecified spec, which gives the label's natural height
                // before any layout pass.
                serviceRow.measure(0, 0);
                serviceLabelHeight = serviceRow.getMeasuredHeight();
                hintsMargin = btnHeight + (margin * 2) + (idRowHeight * 3) + serviceLabelHeight + margin;
                // From here on, serviceLabelHeight is the whole band around the label: 16 + h +
                // 16. For a 40dp label, hintsStartMargin is 50 + 16 + 72 = 138.
                serviceLabelHeight = margin + serviceLabelHeight + margin;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.START;
                // Puts the label directly above the button and its two margins, 82dp up.
                params.bottomMargin = btnHeight + (margin * 2);
                serviceRow.setLayoutParams(params);
                serviceRow.setGravityAndMargin(Gravity.TOP | Gravity.START, margin);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, idRowHeight);
            params.gravity = Gravity.BOTTOM;
            int hintsStartMargin = btnHeight + margin + serviceLabelHeight;
            params.bottomMargin = hintsStartMargin + (idRowHeight*2);
            amountRow.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, idRowHeight);
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = hintsStartMargin + idRowHeight;
            balanceRow.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, idRowHeight);
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = hintsStartMargin;
            transactionIdRow.setLayoutParams(params);
        }

        // The illustration fills the space above the rows or the button, because its bottom margin
        // is the height of everything below it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.bottomMargin = hintsMargin;
        illustrationView.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        params.setMargins(dpToPx(24),0,dpToPx(24), margin);
        okButton.setLayoutParams(params);

    }

    /**
     * Colors and fonts for detail mode; setupDetails calls it. Theme changes run setColors
     * instead.
     */
    protected void applyColors() {
        int dullColor = getColor("about_color");
        int sepColor = getColor("app_bg");
        if(serviceRow != null){
            applyFontWithSPSizeUnit(serviceRow.getLabel(), Typeface.NORMAL, 14, dullColor);
        }

        if(illustrationView != null){
            illustrationView.setIllustrationResource(ThemeHelper.getThemedIcon("successful_transfer_illustration"));
            applyFontWithSPSizeUnit(illustrationView.getTitleLabel(), 5, 24, getColor("navigation_title"));
              applyFontWithSPSizeUnit(illustrationView.getDescriptionLabel(), 6, 14, dullColor);
        }
        if(amountRow != null){
            amountRow.setBackgroundColor(sepColor);
        }
        if(balanceRow != null){
            balanceRow.setBackgroundColor(sepColor);
        }
        if(transactionIdRow != null){
            transactionIdRow.setBackgroundColor(sepColor);
        }

        setBackgroundColor(getColor("verify_ewallet_pin_bg"));
    }


    public String getAuthenticationPIN() {
        return authenticationPIN;
    }
    public void setAuthenticationPIN(String pin) {
        authenticationPIN = pin;
    }
    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    /**
     * Adds the three detail rows and, if data has a service key, the service label. It then
     * re-applies colors and layout so the new views get styles and positions. okButton and
     * illustrationView must already exist. When data is still null, the row hints are filled later
     * by setData.
     */
    public void setupDetails() {
        amountRow = new SettingsTextRowView(getContext());
        amountRow.setTitle(localize("amount_payed"));
        addView(amountRow);
        balanceRow = new SettingsTextRowView(getContext());
        balanceRow.setTitle(localize("ewallet_balance"));
        addView(balanceRow);
        transactionIdRow = new SettingsTextRowView(getContext());
        transactionIdRow.setTitle(localize("transaction_id"));
        addView(transactionIdRow);
        if(data != null){
            applyDetailHints(data);
        }
        okButton.setText(localize("close"));

        if(data != null && data.has("service")){
            serviceRow = new LabelView(getContext());
            // The $service placeholder in the send_via text is replaced with the service value.
            serviceRow.setText(localize("send_via").replace("$service", data.optString("service")));
            // TextView.setLineHeight exists only from API 28 (P).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                serviceRow.getLabel().setLineHeight(spToPx(20));
            }
            serviceRow.getLabel().setLetterSpacing(0.02F);
            addView(serviceRow);
        }

        String receivingNumber = null, recepientName = null, nickName = null;
        if(data != null){
            nickName = data.optString("nickName");
            recepientName = StringUtils.isNullOrEmpty(nickName) ? data.optString("name") : nickName;
            receivingNumber = data.optString("mobileNumber");
            if(StringUtils.isNullOrEmpty(recepientName))
                receivingNumber = data.optString("phoneNumber");
        }

        illustrationView.setTitleTopMargin(dpToPx(32));
        illustrationView.getDescriptionLabel().setLetterSpacing(0.02F);
        // In right-to-left layouts, the description's text direction is forced to RTL.
        if(isRtlLayout()) {
            illustrationView.getDescriptionLabel().setTextDirection(android.view.View.TEXT_DIRECTION_ANY_RTL);
        }
        applyColors();
        layoutViews();
    }

    @Override
    public void onNavBarClick(int tag, JSONObject contents) {
        super.onNavBarClick(tag, contents);
        if (tag == 1){
            onActionConfirmed();
        } else if (tag == 13){
            onActionConfirmed();
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (amountRow != null) {
            amountRow.onThemeChanged(theme);
        }
        if(balanceRow != null){
            balanceRow.onThemeChanged(theme);
        }
        if(transactionIdRow != null){
            transactionIdRow.onThemeChanged(theme);
        }
        if(illustrationView != null){
            illustrationView.onThemeChanged(theme);
        }
        if(okButton != null){
            okButton.onThemeChanged(theme);
        }
        // Rebuilds the nav bar for the current action type after the theme change.
        if (mNavigationView != null) {
            mNavigationView.hideAllBars();
            applyNavigationStyle();
        }
        setColors();
    }


    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            applyDetailHints(data);
            if(actionType != null){
                setActionType(actionType);
            }
        }
    }

    /**
     * Sets texts, analytics and illustration size for the action. The size is 247dp by default and
     * 138dp for LINK, E_AND_MONEY_LINK and UNLINK. paidTo and receivingNumber come from data and
     * are empty strings without it. For PAY_BILLS, they replace $user and $number in the
     * description. SEND keeps the existing texts.
     */
    public void setActionType(VerifyEWalletPinView.ActionType actionType) {
        int imageWidth = dpToPx(247);
        String paidTo = "";
        String receivingNumber = "";
        if(data != null){
            paidTo = data.optString("paidTo");
            receivingNumber = data.optString("receivingNumber");
        }
        this.actionType = actionType;
        switch (actionType) {
            case LINK:
            case E_AND_MONEY_LINK:
                imageWidth = dpToPx(138);
                // Setting this action type also stores the wallet as linked; UNLINK stores false.
                Core.INSTANCE.storeIsEwalletLinked(true);
                this.illustrationView.setTitleDescription(localize("ewallet_linked"), localize("ewallet_linked_msg"));
                EventTracker.getInstance().trackEvent("Capturescreen_linkewallet_success_okaybutton");
                break;
            case UNLINK:
                imageWidth = dpToPx(138);
                Core.INSTANCE.storeIsEwalletLinked(false);
                this.illustrationView.setTitleDescription(localize("ewallet_unlinked"), localize("ewallet_unlinked_msg"));
                break;
            case SEND:
                EventTracker.getInstance().trackEvent("Capturescreen_payments_linkewallet_sucess_proceedtopaybutton");
                break;
            case PAY_MERCHANT: {
                String description = localize("payment_successful_msg").replace("$user", paidTo);
                this.illustrationView.setTitleDescription(localize("payment_successful"), description);
                EventTracker.getInstance().trackEvent("Capturescreen_merchantpay_paymentsuccessful");
                break;
            }
            case PAY_BILLS: {
                String description = localize("pay_bills_successful_msg").replace("$user", paidTo).replace("$number", receivingNumber);
                this.illustrationView.setTitleDescription(localize("payment_successful"), description);
                EventTracker.getInstance().trackEvent("Capturescreen_Paybill_paymentsuccessful");
                break;
            }
            case TOP_UP_RECHARGE:{
                String description = localize("top_up_successful_msg").replace("$user", paidTo).replace("$number", receivingNumber);
                this.illustrationView.setTitleDescription(localize("top_up_successful"), description);
                EventTracker.getInstance().trackEvent("Capturescreen_TopUp_paymentsuccessful");
                break;
            }
            default: break;
        }
        // The illustration is square: width and height are both imageWidth.
        this.illustrationView.setIllustrationSize(imageWidth, imageWidth);
    }

    /**
     * Base colors applied at setup and on every theme change: the okButton font, the account
     * illustration and the bottom sheet background.
     */
    private void setColors(){
        if(okButton != null){
            applyFontWithSPSizeUnit(okButton.getLabel(), Typeface.BOLD, 16, getColor("white"));
        }
        if(illustrationView != null){
            illustrationView.setIllustrationResource(ThemeHelper.getThemedIcon("ewallet_account_icon"));
        }
        setBackgroundColor(getColor("bottom_sheet_bg"));

    }

    /** Shows the amounts and transaction id of data on the detail rows that exist. */
    private void applyDetailHints(JSONObject data){
        String amountPaid = data.optString("amountPaid");
        if(JsonUtils.isDouble(amountPaid)){
            double aDouble = Double.parseDouble(amountPaid);
            amountPaid = String.format(Locale.ENGLISH, "%.2f", aDouble);
        }
        String balanceAfter = data.optString("balanceAfter");
        if(JsonUtils.isDouble(balanceAfter)){
            double aDouble = Double.parseDouble(balanceAfter);
            balanceAfter = String.format(Locale.ENGLISH, "%.2f", aDouble);
        }
        String transactionId = data.optString("transactionID");
        String aedPattern = getAEDAmountPattern();
        if(amountRow != null){
            amountRow.setHint(aedPattern.replace("$amount", amountPaid));
        }
        if(balanceRow != null){
            balanceRow.setHint(aedPattern.replace("$amount", balanceAfter));
        }
        if(transactionIdRow != null){
            transactionIdRow.setHint(transactionId);
        }
    }

    /**
     * Currency pattern for amount hints; subclasses may override it.
     */
    protected String getAEDAmountPattern(){
        return localize("aed_amount");
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        applyNavigationStyle();
        ChatActionController.getInstance().closeHost(getContext());
    }

    private void applyNavigationStyle(){
        // Only bill, top-up and merchant payments show a close icon in the nav bar.
        if(actionType == VerifyEWalletPinView.ActionType.PAY_BILLS
                || actionType == VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE
                || actionType == VerifyEWalletPinView.ActionType.PAY_MERCHANT) {
            mNavigationView.showSettingsButtonAt(dpToPx(16), ThemeHelper.getThemedIcon("gochat_close_icon"));
            int navBarColor = getColor("navigation_title");
            mNavigationView.setSettingsButtonTint(navBarColor);
            mNavigationView.navBar.titleView.setIconMargins(dpToPx(14), dpToPx(14), Gravity.CENTER, false);
        }
    }



}
