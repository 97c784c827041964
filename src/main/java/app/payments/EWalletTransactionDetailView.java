/*
 * Shows the details of one e-wallet transaction as a scrolling column: a summary header with icon,
 * amount and status line, three titled sections of title/value rows, and two action buttons.
 * initContext builds every view once, in on-screen order. One of four entry points then fills row
 * values, relabels rows and hides the ones that do not apply: setData for a JSON transaction
 * record, which hands IMT records to setImtTransactionDetail, and the two setPaymentMessage
 * overloads for chat payment messages. Each entry point ends with applyLayoutParams, which gives
 * hidden rows zero height and adjusts a separator and a button margin from the current visibility.
 * Theme changes re-apply colours, and the buttons open the balance flow or the FAQ screen.
 */
package app.payments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.cells.IconTextCell;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.ewallet.DataValidator;
import app.faq.FaqView;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PaymentMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.ewallet.BalanceHistoryView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.utils.ApiUrls;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fields are protected so subclasses can restyle or refill rows. Each population method writes
 * over the same rows, so a reused instance keeps any title, hint or visibility the current call
 * does not set again.
 */
public class EWalletTransactionDetailView extends NavBarMenuView {

    /**
     * ScrollView accepts a single direct child, so every section goes into contentLayout and only
     * that layout is added here.
     */
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;

    // Header section
    protected IconTextCell summaryHeader;

    // Section header labels
    protected LabelView transactionDetailsHeader;
    /**
     * Section headers are LabelViews that share one LayoutParams object in applyLayoutParams.
     */
    protected LabelView amountDetailsHeader;
    protected LabelView recipientHeader;

    // Transaction Details rows
    protected SettingsTextRowView transactionIdRow;
    protected SettingsTextRowView dateRow;
    protected SettingsTextRowView sourceRow;
    protected SettingsTextRowView methodRow;

    // Amount Details section
    protected SettingsTextRowView amountReceivedRow;
    /**
     * Its title is switched between total paid, total received and total requested depending on
     * direction and payment type.
     */
    protected SettingsTextRowView totalPaidRow;
    /**
     * Hidden for received payments and for requests; shown again for outgoing payments.
     */
    protected SettingsTextRowView transferAmountRow;
    protected SettingsTextRowView feeRow;

    // Recipient/Sender Details section
    protected SettingsTextRowView paidToRow;
    /**
     * Hidden at the start of setData and both setPaymentMessage overloads; only setData shows it,
     * and only when the destination domain matches a known biller.
     */
    protected SettingsTextRowView accountNumberRow;

    // Check Balance Button
    protected LabeledButton checkBalanceButton;

    // Get Help Button
    protected LabeledButton getHelpButton;

    /**
     * The constructor only forwards the context; the child views and fields are built in
     * initContext.
     */
    public EWalletTransactionDetailView(@NonNull Context context) {
        super(context);
    }

    /**
     * Formats a party name/phone for display.
     * Returns contact name if available, otherwise returns formatted phone number.
     */
    private String formatPartyName(String identifier) {
        // Null or empty input returns an empty string, so callers can pass the result straight to
        // setHint.
        if (identifier == null || identifier.isEmpty()) {
            return "";
        }
        // The identifier is first resolved to a username. If that works, the contact display name
        // is used; otherwise the number formatted by CommonUtils is returned. The formatted number
        // is computed in both cases but returned only in the fallback.
        String cleanId = Core.INSTANCE.getUsernameWithPhoneNumber(identifier);
        String phoneNumber = CommonUtils.formatPhoneNumber(identifier);

        // Try to get display name from contacts
        if (cleanId != null && !cleanId.isEmpty()) {
            // The raw identifier and the resolved username are both passed, so the contact manager
            // can match on either.
            return ChatContactManager.getInstance().getDisplayName(identifier, cleanId);
        }
        // Fall back to formatted phone number
        return phoneNumber;
    }

    /**
     * Views are added to a vertical LinearLayout, so the order of addView calls below is the order
     * on screen. Changing it moves sections and can break the rule in applyLayoutParams that the
     * last row of each section has no separator.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // ScrollView to hold all content
        scrollView = new ScrollView(context);
        // scrollView gets FrameLayout parameters with a 56dp top margin later, in
        // applyLayoutParams, not here.
        addView(scrollView);

        // Main content layout
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // Summary Header
        summaryHeader = new IconTextCell(context);
        summaryHeader.setImage(ThemeHelper.getThemedIcon("e_wallet_details"));
        // Sets the header icon to a 52dp square with zero margins.
        summaryHeader.getIconView().setSizeAndMargins(dpToPx(52), dpToPx(52),0, 0,0);
        summaryHeader.applyHighlightStyle();
        summaryHeader.hideSeparator();
        contentLayout.addView(summaryHeader);

        // Transaction Details Header
        transactionDetailsHeader = new LabelView(context);
        transactionDetailsHeader.setText(localize("transaction_details"));
        // All three section headers share this style: regular weight at 16sp in the about_color
        // colour, letter spacing 0.01, start-aligned and vertically centred with a 20dp margin.
        applyFontWithSPSizeUnit(transactionDetailsHeader.getLabel(), 0, 16, getColor("about_color"));
        // TextView.setLineHeight exists only from API 28, so older devices keep the default line
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            transactionDetailsHeader.getLabel().setLineHeight(spToPx(22));
        }
        transactionDetailsHeader.getLabel().setLetterSpacing(0.01f);
        // Only this header also gets 6sp of extra line spacing; the other two headers do not.
        transactionDetailsHeader.getLabel().setLineSpacing(spToPx(6), 1.0f);
        transactionDetailsHeader.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(20));
        contentLayout.addView(transactionDetailsHeader);

        // ID (Transaction ID)
        transactionIdRow = new SettingsTextRowView(context);
        transactionIdRow.setTitle(localize("id"));
        contentLayout.addView(transactionIdRow);
        // Runs once the summary header, the first section header and transactionIdRow exist, but
        // before the date, source and method rows and every later field are created. An override
        // that touches those later fields would see null.
        onViewsCreated(); // Hook for subclasses once the ID row exists

        // Date
        dateRow = new SettingsTextRowView(context);
        dateRow.setTitle(localize("date"));
        contentLayout.addView(dateRow);

        // Source
        sourceRow = new SettingsTextRowView(context);
        sourceRow.setTitle(localize("source"));
        contentLayout.addView(sourceRow);

        // Method
        methodRow = new SettingsTextRowView(context);
        methodRow.setTitle(localize("method"));
        contentLayout.addView(methodRow);

        // Amount Details Header
        amountDetailsHeader = new LabelView(context);
        amountDetailsHeader.setText(localize("amount_details"));
        applyFontWithSPSizeUnit(amountDetailsHeader.getLabel(), 0, 16, getColor("about_color"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            amountDetailsHeader.getLabel().setLineHeight(spToPx(22));
        }
        amountDetailsHeader.getLabel().setLetterSpacing(0.01f);
        amountDetailsHeader.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(20));
        contentLayout.addView(amountDetailsHeader);

        // Amount Received (initially hidden)
        amountReceivedRow = new SettingsTextRowView(context);
        amountReceivedRow.setTitle(localize("amount_received"));
        // Starts hidden. applyLayoutParams gives it zero height for as long as isHidden() is true,
        // so showing it also needs a later applyLayoutParams call.
        amountReceivedRow.hide();
        contentLayout.addView(amountReceivedRow);

        // Total Paid
        totalPaidRow = new SettingsTextRowView(context);
        totalPaidRow.setTitle(localize("total_paid"));
        contentLayout.addView(totalPaidRow);

        // Transfer Amount
        transferAmountRow = new SettingsTextRowView(context);
        transferAmountRow.setTitle(localize("transfer_amount"));
        contentLayout.addView(transferAmountRow);

        // Fee
        feeRow = new SettingsTextRowView(context);
        feeRow.setTitle(localize("fee"));
        contentLayout.addView(feeRow);

        // Recipient Details Header
        recipientHeader = new LabelView(context);
        recipientHeader.setText(localize("recipient_details"));
        applyFontWithSPSizeUnit(recipientHeader.getLabel(), 0, 16, getColor("about_color"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            recipientHeader.getLabel().setLineHeight(spToPx(22));
        }
        recipientHeader.getLabel().setLetterSpacing(0.01f);
        recipientHeader.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(20));
        contentLayout.addView(recipientHeader);

        // Paid To / Received From
        paidToRow = new SettingsTextRowView(context);
        paidToRow.setTitle(localize("paid_to"));
        contentLayout.addView(paidToRow);

        // Account Number
        accountNumberRow = new SettingsTextRowView(context);
        accountNumberRow.setTitle(localize("account_number"));
        contentLayout.addView(accountNumberRow);

        // Check Balance Button
        checkBalanceButton = new LabeledButton(context);
        checkBalanceButton.setText(localize("check_eWallet_balance"));
        applyFont(checkBalanceButton.getLabel(), Typeface.BOLD, 16, getColor("secondary_button"));
        // Taps go to onCheckBalanceTap, which calls openEWalletBalance.
        checkBalanceButton.setOnTapListener(this::onCheckBalanceTap);
        contentLayout.addView(checkBalanceButton);
        checkBalanceButton.getLabel().setLetterSpacing(0.01f);
        checkBalanceButton.getLabel().setLineSpacing(spToPx(4), 1.0f);
        // Draws a thin line under the balance button, separating it from the help button that
        // follows.
        checkBalanceButton.addBottomLine(dpToPx(1), dpToPx(16), getColor("separator_bottom"));

        // Get Help Button
        getHelpButton = new LabeledButton(context);
        getHelpButton.setText(localize("get_help"));
        getHelpButton.getLabel().setLetterSpacing(0.01f);
        getHelpButton.getLabel().setLineSpacing(spToPx(4), 1.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The balance button's line height is set here, after the help button exists, so both
            // buttons get the 20sp line height in one API-level check.
            checkBalanceButton.getLabel().setLineHeight(spToPx(20));
            getHelpButton.getLabel().setLineHeight(spToPx(20));
        }
        applyFont(getHelpButton.getLabel(), Typeface.BOLD, 16, getColor("secondary_button"));
        getHelpButton.setOnTapListener(this::onGetHelpTap);
        contentLayout.addView(getHelpButton);
        getHelpButton.getLabel().setLetterSpacing(0.01f);

        // Hide separators for certain rows
        methodRow.hideSeparator();
        feeRow.hideSeparator();
        paidToRow.hideSeparator();
        accountNumberRow.hideSeparator();

        // Colours are applied before layout. At this point amountReceivedRow is the one row this
        // method has hidden, so it is created collapsed.
        applyBackgroundColors();
        applyLayoutParams();
    }

  /**
     * Opens the e-wallet balance screen, asking for the PIN when needed
     */
    protected void openEWalletBalance() {
        // With no navigation view nothing happens, since all three outcomes navigate through it.
        if (mNavigationView != null) {
            // A BalanceHistoryView already in the navigation stack is reused, so reopening the
            // balance does not ask for the PIN again.
            final BaseView balanceHistoryView = mNavigationView.findViewByClass(BalanceHistoryView.class);
            if (balanceHistoryView != null) {
                // E wallet view controller exist - show it
                mNavigationView.setNavigationViewItem(balanceHistoryView, true);
            } else if (Core.INSTANCE.isEwalletLinked()) {
                // E-wallet is linked - show PIN verification
                VerifyEWalletPinView pinView = new VerifyEWalletPinView(getContext());
                // The PIN screen is created only when no balance view exists and the wallet is
                // linked; an unlinked wallet goes to the installation flow, called with a null
                // argument.
                pinView.setActionType(VerifyEWalletPinView.ActionType.EWALLET_BALANCE);
                setNavigationViewItemState(pinView, true);
            } else {
                // not linked
                ChatActionController.getInstance().showEwalletInstallation(null);
            }
        }
    }

    /**
     * Empty by default. initContext calls it once transactionIdRow has been added; see the call
     * site for which fields exist by then.
     */
    protected void onViewsCreated() {

    }

    /**
     * Row heights depend on isHidden() at the moment of the call, so this must run after any hide
     * or show change. Every population method calls it last. With the 24dp margin, rowHeight is
     * 48dp: a visible fee row is 48dp tall and a hidden one is 0.
     */
    protected void applyLayoutParams() {
        int verticalMargin = dpToPx(24);
        int horizontalMargin = dpToPx(16);
        int rowHeight = verticalMargin * 2;

        // ScrollView layout params
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The 56dp top margin offsets the scrolling content from the top edge of this view.
        scrollParams.setMargins(0, dpToPx(56), 0, 0);
        scrollView.setLayoutParams(scrollParams);

        // Content layout params
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content height lets the inner column grow past the screen so the ScrollView can
        // scroll it.
        contentLayout.setLayoutParams(contentParams);

        // Summary header
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(84));
        // The summary header is a fixed 84dp tall with a 24dp gap above it.
        summaryParams.topMargin = verticalMargin;
        summaryHeader.setLayoutParams(summaryParams);

        // Section headers
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(54));
        // One params object is shared by all three headers, each 54dp tall with a 24dp top margin;
        // changing headerParams changes all of them.
        headerParams.topMargin = verticalMargin;
        transactionDetailsHeader.setLayoutParams(headerParams);
        amountDetailsHeader.setLayoutParams(headerParams);
        recipientHeader.setLayoutParams(headerParams);

        // Transaction Details rows
        LinearLayout.LayoutParams transactionIdParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // A hidden ID row is collapsed to zero height; otherwise it keeps the 48dp row height.
        if (transactionIdRow.isHidden()) {
            transactionIdParams.height = 0;
        }
        transactionIdRow.setLayoutParams(transactionIdParams);

        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        dateRow.setLayoutParams(dateParams);

        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        sourceRow.setLayoutParams(sourceParams);

        LinearLayout.LayoutParams methodParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        methodRow.setLayoutParams(methodParams);

        // Amount Details rows
        LinearLayout.LayoutParams amountReceivedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // Same collapse rule as the ID row.
        if (amountReceivedRow.isHidden()) {
            amountReceivedParams.height = 0;
        }
        amountReceivedRow.setLayoutParams(amountReceivedParams);

        LinearLayout.LayoutParams totalPaidParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        totalPaidRow.setLayoutParams(totalPaidParams);

        LinearLayout.LayoutParams transferParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // The transfer and fee rows are hidden for received payments and for requests, so both
        // collapse in those cases.
        if (transferAmountRow.isHidden()) {
            transferParams.height = 0;
        }
        transferAmountRow.setLayoutParams(transferParams);

        LinearLayout.LayoutParams feeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        if (feeRow.isHidden()) {
            feeParams.height = 0;
        }
        feeRow.setLayoutParams(feeParams);

        // Recipient/Sender rows
        LinearLayout.LayoutParams paidToParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // paidToRow collapses when hidden, keeping the recipient section from leaving an empty
        // 48dp gap.
        if (paidToRow.isHidden()) {
            paidToParams.height = 0;
        }
        paidToRow.setLayoutParams(paidToParams);

        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // When the account number row is hidden, paidToRow is the last visible row of its section
        // and loses its separator. When the account row is shown, paidToRow gets a separator
        // between the two. This overrides any earlier showSeparator or hideSeparator call on
        // paidToRow.
        if (accountNumberRow.isHidden()) {
            accountParams.height = 0;
            paidToRow.hideSeparator();
        } else {
            paidToRow.showSeparator();
        }
        accountNumberRow.setLayoutParams(accountParams);

        // Check Balance Button
        LinearLayout.LayoutParams checkBalanceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);

        // With both recipient rows hidden the balance button sits directly under the amounts with
        // no gap; otherwise it gets the 24dp top margin.
        if (accountNumberRow.isHidden() && paidToRow.isHidden()) {
            checkBalanceParams.topMargin  = 0;
        }
        else {
            checkBalanceParams.topMargin = verticalMargin;
        }
        checkBalanceButton.setLayoutParams(checkBalanceParams);
        // Button labels are start-aligned and vertically centred with a 16dp start margin.
        checkBalanceButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);

        // Get Help Button
        LinearLayout.LayoutParams getHelpParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // The 24dp bottom margin leaves space after the last button at the end of the scroll
        // content.
        getHelpParams.bottomMargin = verticalMargin;
        getHelpButton.setLayoutParams(getHelpParams);
        getHelpButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);
    }

    /**
     * A null or empty ID hides the row; a non-empty one sets it as the value and shows the row
     * again. applyLayoutParams must still run for the height to follow.
     */
    protected void updateTransactionIdRow(String transactionId) {
        if (transactionId != null && !transactionId.isEmpty()) {
            transactionIdRow.setHint(transactionId);
            transactionIdRow.show();
        } else {
            transactionIdRow.hide();
        }
    }


    /**
     * applyBackgroundColors dereferences every row and button without a null check, so this path
     * expects initContext to have run. Only the value rows are told about the theme here; headers
     * and buttons are recoloured through applyBackgroundColors.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyBackgroundColors();
        if (transactionIdRow != null) {
            transactionIdRow.onThemeChanged(theme);
        }
        if (dateRow != null) {
            dateRow.onThemeChanged(theme);
        }
        if (sourceRow != null) {
            sourceRow.onThemeChanged(theme);
        }
        if (methodRow != null) {
            methodRow.onThemeChanged(theme);
        }
        if (amountReceivedRow != null) {
            amountReceivedRow.onThemeChanged(theme);
        }
        if (totalPaidRow != null) {
            totalPaidRow.onThemeChanged(theme);
        }
        if (transferAmountRow != null) {
            transferAmountRow.onThemeChanged(theme);
        }
        if (feeRow != null) {
            feeRow.onThemeChanged(theme);
        }
        if (paidToRow != null) {
            paidToRow.onThemeChanged(theme);
        }
        if (accountNumberRow != null) {
            accountNumberRow.onThemeChanged(theme);
        }
    }
    /**
     * Turns the source row into a "type" row holding the given value and hides the method row.
     * Both setPaymentMessage overloads reset the source title at their start, but setData does
     * not.
     */
    protected void showTypeRow(String hint) {
        methodRow.hide();
        sourceRow.setTitle(localize("type"));
        sourceRow.setHint(hint);
    }

    /**
     * Rows, headers and buttons get app_bg, while this view itself gets background_color, which
     * shows through the margins between sections. Button labels are recoloured here as well, so a
     * theme change updates their text colour too.
     */
    void applyBackgroundColors() {
        int bgColor = getColor("app_bg");
        int buttonColor = getColor("secondary_button");

        transactionIdRow.setBackgroundColor(bgColor);
        dateRow.setBackgroundColor(bgColor);
        sourceRow.setBackgroundColor(bgColor);
        methodRow.setBackgroundColor(bgColor);
        totalPaidRow.setBackgroundColor(bgColor);
        transferAmountRow.setBackgroundColor(bgColor);
        feeRow.setBackgroundColor(bgColor);
        paidToRow.setBackgroundColor(bgColor);
        accountNumberRow.setBackgroundColor(bgColor);
        summaryHeader.setBackgroundColor(bgColor);
        transactionDetailsHeader.setBackgroundColor(bgColor);
        amountDetailsHeader.setBackgroundColor(bgColor);
        amountReceivedRow.setBackgroundColor(bgColor);
        recipientHeader.setBackgroundColor(bgColor);
        checkBalanceButton.setBackgroundColor(bgColor);
        getHelpButton.setBackgroundColor(bgColor);
        getHelpButton.getLabel().setTextColor(buttonColor);
        checkBalanceButton.getLabel().setTextColor(buttonColor);
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * A null record stops after the superclass call, leaving every row as it was. IMT records take
     * a separate path that reads different keys and return early. All other records go through
     * name resolution, direction, amounts, labels and status, in that order.
     */
    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);

        if (jsonObject == null) {
            return;
        }

        super.setData(jsonObject);

        // JSONObject.optString returns an empty string for a missing key, so the equalsIgnoreCase
        // and isEmpty checks below never see null from these reads.
        String transactionType = jsonObject.optString("transactionType");
        String transferType = jsonObject.optString("transfertype");

        // The default icon is set again on every call, so a reused view does not keep the icon
        // from a previous transaction.
        summaryHeader.setImage(ThemeHelper.getThemedIcon("e_wallet_details"));

        // IMT records use camel-case keys such as transactionID and totalAmount, so they are
        // handled by setImtTransactionDetail instead.
        if (transactionType.equalsIgnoreCase("imt")) {

            summaryHeader.setImage(ThemeHelper.getThemedIcon("imt_transaction"));

            setImtTransactionDetail(jsonObject);
            return;
        }

        // Interop transfers share the IMT icon but continue through the normal path below.
        if (transferType.equalsIgnoreCase("INTEROP_TRANSFER")) {

            summaryHeader.setImage(ThemeHelper.getThemedIcon("imt_transaction"));
        }

        String transactionStatus = jsonObject.optString("transactionstatus");
        String startDate = jsonObject.optString("startdate");
        String commitDate = jsonObject.optString("commitdate");
        String fromAmount = jsonObject.optString("fromamount");
        String toAmount = jsonObject.optString("toamount");
        String to = jsonObject.optString("to");
        String toAccountHolder = jsonObject.optString("toaccountholder");
        String from = jsonObject.optString("from");

        String transactionId =  jsonObject.optString("financialtransactionid");

        String fromlastName = jsonObject.optString("fromlastname");
        String fromHandlerlastName = jsonObject.optString("fromhandlerlastname");
        String fromfirstName = jsonObject.optString("fromfirstname");
        String tolastName = jsonObject.optString("tolastname");
        String toHandlerlastName = jsonObject.optString("tohandlerlastname");
        String tofirstName = jsonObject.optString("tofirstname");

        // Strips the "id:", "ID:" and "/MSISDN" markers from both account-holder values; for
        // example "ID:12345/MSISDN" becomes "12345". The replacements are case-sensitive, so other
        // casings are left in place.
        String toAccountHolderNumber = jsonObject.optString("toaccountholder");
        toAccountHolderNumber = toAccountHolderNumber.replace("id:", "").replace("ID:", "").replace("/MSISDN", "");
        String fromAccountHolderNumber = jsonObject.optString("fromaccountholder");
        fromAccountHolderNumber = fromAccountHolderNumber.replace("id:", "").replace("ID:", "").replace("/MSISDN", "");


        // Order of precedence for the recipient name: for payments, the handler last name first;
        // otherwise last name, then handler last name, then first name. Empty strings are skipped.
        String participantName = "";
        // For payments the handler name takes precedence
        if (transferType.equalsIgnoreCase("payment") && !toHandlerlastName.isEmpty()) {
            participantName = toHandlerlastName;
        } else if (!tolastName.isEmpty()) {
            participantName = tolastName;
        } else if (!toHandlerlastName.isEmpty()) {
            participantName = toHandlerlastName;
        } else if (!tofirstName.isEmpty()) {
            participantName = tofirstName;
        }

        // For non-payment transfers, use the to-account-holder number
        if (!toAccountHolderNumber.isEmpty() && !transferType.equalsIgnoreCase("payment")) {
            if (CommonUtils.isValidPhoneNumber(toAccountHolderNumber)) {
                participantName = formatPartyName(toAccountHolderNumber);
            }
            else {
                participantName = toAccountHolderNumber.replace("ID:", "").replace("/USER","");
            }

        }

        // Check participant Name for Known Validations
        boolean donation = false;
        boolean isBiller = false;

        // Map known telecom, biller and charity names
        String etisalatStringId = "etisalat";
        // Names are mapped in this order: a lower-cased name containing the telecom string gets a
        // localized name; an exact key in billerNames gets the mapped biller name and sets
        // isBiller; otherwise a charity match replaces the name and sets donation. Only one branch
        // applies.
        if (participantName != null && participantName.toLowerCase().contains(etisalatStringId)) {
            participantName = localize("etisalat_tr");

        } else if(DataValidator.billerNames.containsKey(participantName)) {
            participantName = DataValidator.billerNames.get(participantName);
            isBiller = true;

        } else {
            donation = DataValidator.isCharityPayment(participantName, null);
            if (donation) {
                participantName = DataValidator.charityNames.get(participantName);
            }
        }
        // This value can still be replaced later: by the biller name from the destination domain,
        // or by the sender name when the transaction turns out to be received.
        paidToRow.setHint(participantName);

        // Donations get their own icon, and the method row is hidden.
        if (donation) {
            summaryHeader.setImage(ThemeHelper.getThemedIcon("donation_transaction"));
            methodRow.hide();
        }

        // Populate data

        updateTransactionIdRow(transactionId);

        // Format date
        Date date = DateUtils2.parseDate(startDate);
        if (date != null) {
            String formattedDate = DateUtils2.formatWithPattern(date, "dd/MM/yyyy, hh:mm aa");
            dateRow.setHint(formattedDate);
        }

        // Determine if sent or received
        // For donations the linked account is not compared
        boolean isReceived = false;
        if (!to.isEmpty()) {
            String loggedInNumber = Core.INSTANCE.getLinkedAccount();
            if (!donation && loggedInNumber != null && !loggedInNumber.isEmpty()) {
                isReceived = to.contains(loggedInNumber) || toAccountHolder.contains(loggedInNumber);
            }
        }

        String toPhoneNumber = "";

        // Always hide account number row by default, only show for known billers
        accountNumberRow.hide();

        // Extract phone number from 'to' field (format: phoneNumber@domain)
        if (!to.isEmpty()) {
            // Splits an address such as "0501234567@domain" into the number and the domain.
            // String.split drops trailing empty strings, so a `to` made only of '@' characters
            // gives an empty array, which the length check skips.
            String[] parts = to.split("@");
            if (parts.length > 0) {
                toPhoneNumber = parts[0];
                boolean isBillerDomain = false;

                // Check if second part is a biller prefix
                if (parts.length > 1) {
                    String domainPart = parts[1];
                    // Check if this domain is a known biller
                    String billerNamePart = DataValidator.getInstance().findBillerPrefix(domainPart);
                    // A domain that findBillerPrefix recognises looks up the biller name under
                    // that prefix. It replaces the paid-to value only if the participant name was
                    // not already mapped to a biller. Either way it marks the record as a biller,
                    // which hides the method row and picks the biller label later.
                    if (billerNamePart != null && !billerNamePart.isEmpty()) {
                        if (!isBiller) {
                            String billerName = DataValidator.billerNames.get(billerNamePart);
                            paidToRow.setHint(billerName);
                        }
                        isBillerDomain = true;
                        isBiller = true;
                    }
                }

                // The test runs on the whole lower-cased `to`, so either operator string anywhere
                // in the address or domain triggers it. For example, "0501234567" loses its
                // leading zero and becomes "971501234567" before formatting.
                if(to.toLowerCase().contains("du") || to.toLowerCase().contains("etisalat")) {
                    if(toPhoneNumber.startsWith("0")){
                       toPhoneNumber = toPhoneNumber.replaceFirst("0", "");
                    }
                    toPhoneNumber = CommonUtils.formatPhoneNumber("971" + toPhoneNumber);
                }

                // Check if fri:
                if (toPhoneNumber.toLowerCase().startsWith("fri:")) {
                    toPhoneNumber = toPhoneNumber.replaceFirst("FRI:","").replaceFirst("fri:","");
                }

                // Format phone number if it's a valid phone number
                if (CommonUtils.isValidPhoneNumber(toPhoneNumber)) {
                    toPhoneNumber = CommonUtils.formatPhoneNumber(toPhoneNumber);
                }

                // Only show account number row if this is a known biller
                if (isBillerDomain) {
                    // The cleaned number is shown as the account number only for biller domains.
                    accountNumberRow.setHint(toPhoneNumber);
                    accountNumberRow.show();
                }
            }
        }

        // Fill amounts
        String toFees = jsonObject.optString("fromfee");
        String toVat= jsonObject.optString("fromvat");
        double fee = 0;
        double vat = 0;
        if (!toFees.isEmpty() && JsonUtils.isDouble(toFees)) {
            fee = Double.parseDouble(toFees);
        }
        if (!toVat.isEmpty() && JsonUtils.isDouble(toVat)) {
            vat = Double.parseDouble(toVat);
        }

        // Total paid is toamount plus fee plus VAT, and VAT is shown as a percentage of the fee.
        // For example, toamount "100", fee 2 and VAT 0.1 give a total of 102.10, a fee value of
        // "2.10" and a percentage of 5. A non-numeric toamount leaves the total at 0, and a zero
        // fee leaves the percentage at 0.
        double totalPaid = 0;
        double vatFeePercentage = 0;
        if (!toAmount.isEmpty() && JsonUtils.isDouble(toAmount)) {
            totalPaid = Double.parseDouble(toAmount) + fee+vat;
            if (fee > 0) {
                vatFeePercentage = (vat / fee) * 100;
            }
        }
        long vatPercentage = Math.round(vatFeePercentage);

        sourceRow.setHint("e& money");
        methodRow.setHint(localize("deducted_from_eWallet"));
        // The transfer amount shows the raw toamount string, while the total and the fee are
        // formatted to two decimals with Locale.ENGLISH, so they always use a '.' decimal point.
        transferAmountRow.setHint(localize("aed_amount").replace("$amount", toAmount));
        totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", totalPaid)));
        feeRow.setHint(localize("fee_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", fee+vat)).replace("$value",String.valueOf(vatPercentage)));

        // Determine transaction type and set labels
        String transactionTypeText = localize("sent_money");

        // For received records the sender name follows the same fallback order as the recipient
        // name, but a valid phone number in fromaccountholder takes priority. The rows are
        // relabelled, the transfer and fee rows are hidden, and the source row becomes a type row.
        if (isReceived) {
            transactionTypeText = localize("received_money");
            String names = "";
            if(!fromlastName.isEmpty()) {
                names = fromlastName;
            }else if(!fromHandlerlastName.isEmpty()) {
                names = fromHandlerlastName;
            }else if(!fromfirstName.isEmpty()) {
                names = fromfirstName;
            }
            String fromDisplay = "";
            if (!fromAccountHolderNumber.isEmpty() && CommonUtils.isValidPhoneNumber(fromAccountHolderNumber)) {
                fromDisplay = formatPartyName(fromAccountHolderNumber);
            }else {
                fromDisplay = names;
            }
            totalPaidRow.setText(localize("total_received"));
            paidToRow.setText(localize("received_from"));
            transferAmountRow.hide();
            feeRow.hide();
            paidToRow.setHint(fromDisplay);
            showTypeRow(localize("received_payment"));
        } else {
            // The transfer type picks the label for sent records. Unknown types keep "sent_money".
            // External payments choose between biller, donation and generic labels using the flags
            // set above.
            if (!transferType.isEmpty()) {
                switch (transferType.toLowerCase()) {
                    case "payment":
                        transactionTypeText = localize("merchant_payment");
                        summaryHeader.setImage(ThemeHelper.getThemedIcon("merchant_transaction"));
                        break;
                    case "transfer":
                    case "transfer_to_invitation":
                        transactionTypeText = localize("transfer");
                        break;
                    case "interop_transfer":
                        transactionTypeText = localize("international_remittance");
                        break;
                    case "external_payment":
                        if (isBiller) {
                            transactionTypeText = localize("transaction_payment");
                        } else if (donation) {
                            transactionTypeText = localize("donation");
                        } else {
                            transactionTypeText = localize("external_payment");
                        }
                        break;
                    default:
                        break;
                }
            }
            // An account holder containing "airtime.telecom.sp" or the telecom service id
            // overrides the label from the transfer type and switches to the voucher icon. The
            // lower-cased comparison catches the all-lower-case form of the id.
            if(toAccountHolder != null && !toAccountHolder.isEmpty()) {

                if( toAccountHolder.contains("airtime.telecom.sp")) {
                    transactionTypeText = localize("top_up");
                    summaryHeader.setImage(ThemeHelper.getThemedIcon("gochat_voucher_icon"));
                }else if( toAccountHolder.contains("Etisalat.telecom.sp") || toAccountHolder.contains("Etisalat.telecom.sp".toLowerCase())) {
                    transactionTypeText = localize("bill_payment");
                    summaryHeader.setImage(ThemeHelper.getThemedIcon("gochat_voucher_icon"));
                }
            }
            // Restores the sent labels and shows the rows again, since a reused view may still
            // hold the received layout.
            totalPaidRow.setText(localize("total_paid"));
            paidToRow.setText(localize("paid_to"));
            transferAmountRow.show();
            feeRow.show();
        }

        // SUCCESSFUL is matched in any case, while PENDING and FAILED must be upper case. Any
        // other status leaves the status text empty.
        String paymentStatus = "";
        if (transactionStatus.equalsIgnoreCase("SUCCESSFUL")) {
            paymentStatus = isReceived ? localize("received") : localize("transferred");
        } else if (!transactionStatus.isEmpty()) {
            if (transactionStatus.equals("PENDING")) {
                paymentStatus = localize("pending");
            } else if (transactionStatus.equals("FAILED")) {
                paymentStatus = localize("failed");
            }
        }

        // Invitation transfers always show the invited status, whatever transactionstatus says.
        if (transferType.toLowerCase().equals("transfer_to_invitation")) {
            paymentStatus = localize("invited");
        }

        // The localized template has $action and $status placeholders, replaced with the type
        // label and the status text.
        String subtitle = localize("sent_money_status")
                .replace("$action", transactionTypeText)
                .replace("$status", paymentStatus);

        // The title shows the raw toamount string, not the computed total. The status text is
        // passed as the third argument.
        summaryHeader.setTitleAndLink(localize("aed_amount").replace("$amount", toAmount), subtitle, paymentStatus);

        // Billers hide the method row here, after every earlier branch, so a later show cannot
        // bring it back.
        if (isBiller) {
            methodRow.hide();
        }

        // Must run last so every row hidden above collapses to zero height.
        applyLayoutParams();
    }

    /**
     * Fills the screen from an IMT record with its own keys. It sets the account number and method
     * rows hidden, relabels the ID row, and formats amounts with the send currency instead of the
     * fixed amount template.
     */
    public void setImtTransactionDetail(JSONObject jsonObject) {
        if (jsonObject == null) return;

        // Always hide account number row by default, only show for known billers (not applicable for IMT)
        accountNumberRow.hide();

        summaryHeader.setImage(ThemeHelper.getThemedIcon("imt_transaction"));

        // Extract data directly from API response
        String transactionID = jsonObject.optString("transactionID");
        String providerReferenceNumber = jsonObject.optString("providerReferenceNumber");
        String providerTransactionStatus = jsonObject.optString("providerTransactionStatus");
        String transactionType = jsonObject.optString("transactionType");
        String transactionDateTimeSent = jsonObject.optString("transactionDateTimeSent");
        String receiverID = jsonObject.optString("receiverID");
        String customerID = jsonObject.optString("customerID");
        String amountExcludingFee = jsonObject.optString("amountExcludingFee");
        String transactionFees = jsonObject.optString("transactionFees");
        String transactionVat = jsonObject.optString("transactionVat");
        String totalAmount = jsonObject.optString("totalAmount");
        String deliveryOption = jsonObject.optString("deliveryOption");
        String deliveryOptionName = jsonObject.optString("deliveryOptionName");
        String receiveCurrency = jsonObject.optString("receiveCurrency");
        String sendCurrency = jsonObject.optString("sendCurrency");
        String receiverFirstName = jsonObject.optString("receiverFirstName");
        String receiverLastName = jsonObject.optString("receiverLastName");
        String receiverCountry = jsonObject.optString("receiverCountry");

        // Format status for display (convert to capitalized format)
        String formattedStatus = "";
        // Capitalizes the provider status; for example "COMPLETED" becomes "Completed". Statuses
        // of one character or fewer leave it empty.
        if (!providerTransactionStatus.isEmpty() && providerTransactionStatus.length() > 1) {
            formattedStatus = providerTransactionStatus.substring(0, 1).toUpperCase() +
                            providerTransactionStatus.substring(1).toLowerCase();
        }

        // Build subtitle with international remittance status
        String transactionTypeText = localize("international_remittance");
        String subtitle = localize("sent_money_status")
                .replace("$action", transactionTypeText)
                .replace("$status", formattedStatus);

        // Participant name
        String participantName = DataValidator.getInstance().concatWithSpace(receiverFirstName, receiverLastName);
        ThemeHelper.getString("transfer");

        // applyLayoutParams, called at the end, decides this separator again from
        // accountNumberRow, which is hidden above.
        paidToRow.showSeparator();
        paidToRow.setHint(participantName);

        // Provider reference number
        transactionIdRow.setText(localize("moneygram_transaction_no"));
        transactionIdRow.setHint(providerReferenceNumber);

        // Format amount with currency; the IMT status drives the link
        String formattedAmount = DataValidator.getInstance().formatSignedAmount(totalAmount, sendCurrency, true);
        summaryHeader.setTitleAndLink(formattedAmount, subtitle, formattedStatus);

        // set Date
        Date date = DateUtils2.parseDate(transactionDateTimeSent);
        if (date == null) {
            if (DateUtils2.parseDateOnly(transactionDateTimeSent) != null) {
                transactionDateTimeSent = transactionDateTimeSent.replace("-", "/");
            }
        }
        else {
            transactionDateTimeSent = DateUtils2.formatWithPattern(date, "dd/MM/yyyy, hh:mm aa");
        }

        dateRow.setHint(transactionDateTimeSent);

        // set total paid
        totalPaidRow.setHint(sendCurrency + " " + totalAmount);

        // set transfer amount
        transferAmountRow.setHint(sendCurrency + " " + amountExcludingFee);

        // set fee
        double fee = 0;
        double vat = 0;
        if (JsonUtils.isDouble(transactionFees)) {
            fee = Double.parseDouble(transactionFees);
        }
        if (JsonUtils.isDouble(transactionVat)) {
            vat = Double.parseDouble(transactionVat);
        }

        double totalPaid = 0;
        double vatFeePercentage = 0;
        if (JsonUtils.isDouble(totalAmount)) {
            totalPaid = Double.parseDouble(totalAmount);
        }
        // The fee shown is fee plus VAT printed with String.valueOf, not to two decimals; fee 10
        // and VAT 0.5 show "10.5". The ratio 0.05 is multiplied by 100 and rounded to 5 for the
        // percentage. The NaN check keeps a NaN ratio from reaching Math.round.
        double calculatedFeeAmount = fee + vat;
        if (fee > 0) {
            vatFeePercentage = (vat / fee) ;
        }
        long vatPercentage = 0;
        if(!Double.isNaN(vatFeePercentage)) {
        vatPercentage = Math.round(vatFeePercentage * 100);
        }
        feeRow.setHint(localize("fee_amount").replace("$amount", String.valueOf(calculatedFeeAmount)).replace("$value",String.valueOf(vatPercentage)));
        sourceRow.setHint(localize("transaction_source"));

        // IMT records have no method row, so it is hidden before the layout pass.
        methodRow.hide();
        applyLayoutParams();
    }

    /**
     * Fills the screen from a chat Message whose payment data is a JSON body. The direction comes
     * from the resolved sender, and the row layout from the payment type.
     */
    public void setPaymentMessage(Message message) {
        if (message == null) return;

        JSONObject paymentJson = MessageBodyHelper.getPaymentMessage(message);
        String paymentType = paymentJson.optString("payment_type");
        String paymentID = paymentJson.optString("payment_id");
        // optDouble returns NaN for a missing key, and String.format prints NaN as "NaN" in the
        // amount rows.
        double amount = paymentJson.optDouble("payment_amount");
        String paidToJson = paymentJson.optString("paid_to");
        String paidFromJson = paymentJson.optString("paid_from");

        // amount details population
        updateTransactionIdRow(paymentID);
        sourceRow.setTitle(localize("source"));
        sourceRow.setHint("e& money");
        methodRow.setHint(localize("deducted_from_eWallet"));

        // Format date
        long epochMillis = Long.parseLong(message.getMsgTime());
        Date messDate = new Date(epochMillis / 1000);
        dateRow.setHint(DateUtils2.formatDateLocalized(messDate,"dd/MM/yyyy, HH:mm a"));
        transferAmountRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", amount)));
        accountNumberRow.hide();

        // Fee
        double vatToAmount = ApiUrls.getDefaultAmount();
        String feeAmount = "";
        if (!Double.isNaN(vatToAmount)) {
            feeAmount = String.valueOf(vatToAmount);
            try {
                BigDecimal bd = new BigDecimal(feeAmount);
                bd = bd.setScale(2, RoundingMode.UP);
                if(bd!=null){
                    feeAmount = bd.toString();
                }
            }catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        feeRow.setHint(localize("fee_amount").replace("$amount", feeAmount).replace("$value","0"));

        // Chat user of the message
        String chatuser = message.getChatUser();
        // A chat user counts as valid only when non-empty and not containing "mix". Only valid
        // users are resolved to names in the request branches.
        boolean isChatuserValid = chatuser == null || chatuser.isEmpty() || chatuser.contains("mix") ? false : true;

        Contact contactSender = MessageBodyHelper.resolveSender(message);

        // A null sender counts as sent.
        boolean isReceived = contactSender != null && !ChatContactManager.getInstance().isCurrentUser(contactSender);

        if (isReceived) {
            // A received request fills its rows only for a valid chat user; otherwise the rows
            // keep their earlier values. When the chat user resolves to a phone number, the
            // requested party is shown as "you".
            if (paymentType != null && paymentType.equalsIgnoreCase("REQUEST_MONEY")) {
                //Requests
                if(isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);
                    String fromName = "";
                    if (phone != null && !phone.isEmpty()) {
                        fromName = localize("you");
                    }
                    paidToRow.setHint(fromName);
                    paidToRow.setText(localize("requested_from"));
                    totalPaidRow.setText(localize("total_requested"));
                    totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", amount)));
                    transactionIdRow.hide();
                    showTypeRow(localize("requested_payment"));
                }

            }
            else {
                // A received payment shows the sender from paid_from through formatPartyName,
                // which turns an empty value into an empty hint.
                paidToRow.setText(localize("received_from"));
                // Sender from the payment data
                if (paidFromJson != null) {
                    paidToRow.setHint(formatPartyName(paidFromJson));
                }
                totalPaidRow.setText(localize("total_received"));
                totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", amount)));
            }
            // Received payments and received requests both hide the transfer and fee rows.
            transferAmountRow.hide();
            feeRow.hide();
        } else {
            // A sent request shows the contact's display name when the chat user resolves to a
            // phone number, and an empty value otherwise. It hides the transfer, fee and ID rows.
            if(paymentType != null && paymentType.equalsIgnoreCase("REQUEST_MONEY")) {
                // Request sent: look up the requested contact
                if (isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);
                    String toName = "";
                    if (phone != null && !phone.isEmpty()) {
                        // Use contact display name
                        toName = ChatContactManager.getInstance().getDisplayName(phone, chatuser);

                    }
                    paidToRow.setHint(toName);
                    paidToRow.setText(localize("requested_from"));
                    totalPaidRow.setText(localize("total_requested"));
                    totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", amount)));
                    transferAmountRow.hide();
                    feeRow.hide();
                    transactionIdRow.hide();
                    showTypeRow(localize("requested_payment"));
                }
            }
            else {

                // Use the paid-to value if available, otherwise fall back to phone number lookup
                String toName = "";
                // A non-empty paid_to value wins. The chat user's contact name is used only when
                // paid_to is empty.
                if (paidToJson != null && !paidToJson.isEmpty()) {
                    // Use contact display name
                    toName = formatPartyName(paidToJson);

                }
                else if (isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);
                    if (phone != null && !phone.isEmpty()) {
                        toName = ChatContactManager.getInstance().getDisplayName(phone, chatuser);
                    }
                }
                paidToRow.setHint(toName);
                totalPaidRow.setText(localize("total_paid"));
                // The total adds the default fee to the amount; an amount of 100 with a fee of
                // 1.05 shows "101.05". A NaN fee makes the total NaN.
                totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", amount+vatToAmount)));
                transferAmountRow.show();
                feeRow.show();
            }
        }

        // Get payment status message
        ChatMessageManager msgmgr = ChatMessageManager.getInstance();
        // The status text comes from ChatMessageManager for this message and payment type.
        String paymentStatus = msgmgr.getMessagePaymentText(message, paymentType);

        // Determine transaction type and set labels
        String transactionTypeText = paymentType != null ? paymentType : "";

        if (paymentType != null) {
            if (paymentType.equalsIgnoreCase("SEND_MONEY")) {
                transactionTypeText = localize("sent_money");
                String msgPaymentStatus = message.getPaymentStatus();
                if (msgPaymentStatus != null && msgPaymentStatus.equalsIgnoreCase("WAITING")) {
                    transactionTypeText = localize("transfer");
                }
                if(contactSender!=null && !ChatContactManager.getInstance().isCurrentUser(contactSender)) {
                    transactionTypeText = localize("received_money");
                    showTypeRow(localize("received_payment"));
                }
            } else if (paymentType.equalsIgnoreCase("REQUEST_MONEY")) {

                transactionTypeText = localize("requested_money");
                showTypeRow(localize("requested_payment"));

            }
        }

        // Build subtitle with payment status
        String subtitle = localize("sent_money_status")
                .replace("$action", transactionTypeText)
                .replace("$status", paymentStatus);

        // Update title and link
        summaryHeader.setTitleAndLink(localize("aed_amount").replace("$amount", String.valueOf(amount)), subtitle, paymentStatus);

        applyLayoutParams();
    }

    /**
     * mNavigationView is used here without a null check, so the view must already be attached to a
     * navigation view when it appears.
     */
    @Override
    public void viewWillAppear(Boolean isBackNavigation) {
        super.viewWillAppear(isBackNavigation);
        // Configure navigation bar with transaction detail title
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("transaction_detail"), true);
    }


    /**
     * Same row logic as the Message overload, but reads typed getters. The direction comes from
     * the message owner, the date from getDate, the fee from getFee, and the outgoing total from
     * getTotalPaid instead of amount plus fee.
     */
    public void setPaymentMessage(PaymentMessage message) {
        if (message == null) return;
        String paymentType = message.getPaymentType();

        updateTransactionIdRow(message.getPaymentID());
        sourceRow.setTitle(localize("source"));
        sourceRow.setHint("e& money");
        methodRow.setHint(localize("deducted_from_eWallet"));

        // Format date
        dateRow.setHint(DateUtils2.formatDateLocalized(message.getDate(),"dd/MM/yyyy, HH:mm a"));
        transferAmountRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", message.getAmount())));
        accountNumberRow.hide();

        // Fee
        double vatToAmount = message.getFee();
        String feeAmount = "";
        if (!Double.isNaN(vatToAmount)) {
            feeAmount = String.valueOf(vatToAmount);
            try {
                BigDecimal bd = new BigDecimal(feeAmount);
                bd = bd.setScale(2, RoundingMode.UP);
                if(bd!=null){
                    feeAmount = bd.toString();
                }
            }catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        feeRow.setHint(localize("fee_amount").replace("$amount", feeAmount).replace("$value","0"));

        // Chat user and payment parties
        String chatuser = message.getChatUser();
        String paidTo = message.getPaidTo();
        String paidFrom = message.getPaidFrom();
        boolean isChatuserValid = chatuser == null || chatuser.isEmpty() || chatuser.contains("mix") ? false : true;

        // A null owner counts as sent.
        boolean isReceived = message.getOwner()!=null && !ChatContactManager.getInstance().isCurrentUser(message.getOwner());

        if (isReceived) {
            if(paymentType!=null && paymentType.equalsIgnoreCase("REQUEST_MONEY")) {
                //Requests
                if(isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);
                    String fromName = "";
                    if (phone != null && !phone.isEmpty()) {
                        fromName = localize("you");
                    }
                    paidToRow.setHint(fromName);
                    paidToRow.setText(localize("requested_from"));
                    totalPaidRow.setText(localize("total_requested"));
                    totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", message.getAmount())));
                    transactionIdRow.hide();
                    showTypeRow(localize("requested_payment"));
                }

            }
            else {
                paidToRow.setText(localize("received_from"));
                // Sender from the payment message
                if (paidFrom != null) {
                    paidToRow.setHint(formatPartyName(paidFrom));
                }
                totalPaidRow.setText(localize("total_received"));
                totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", message.getAmount())));
            }
            transferAmountRow.hide();
            feeRow.hide();
        } else {
            if(paymentType!=null && paymentType.equalsIgnoreCase("REQUEST_MONEY")) {
                // Request sent: look up the requested contact
                if (isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);

                    String toName = "";
                    if (phone != null && !phone.isEmpty()) {
                        // Use contact display name
                        toName = ChatContactManager.getInstance().getDisplayName(phone, chatuser);

                    }
                    paidToRow.setHint(toName);
                    paidToRow.setText(localize("requested_from"));
                    totalPaidRow.setText(localize("total_requested"));
                    totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", message.getAmount())));
                    transferAmountRow.hide();
                    feeRow.hide();
                    transactionIdRow.hide();
                    showTypeRow(localize("requested_payment"));
                }
            }
            else {

                // Use the paid-to value if available, otherwise fall back to phone number lookup
                String toName = "";
                if (paidTo != null && !paidTo.isEmpty()) {
                    // Use contact display name
                    toName = formatPartyName(paidTo);
                }
                else if (isChatuserValid) {
                    String phone = Core.INSTANCE.getPhoneNumberWithUsername(chatuser);
                    if (phone != null && !phone.isEmpty()) {
                        toName = ChatContactManager.getInstance().getDisplayName(phone, chatuser);
                    }
                }
                paidToRow.setHint(toName);
                totalPaidRow.setText(localize("total_paid"));
                // The outgoing total is taken as given by the message, not recomputed here.
                totalPaidRow.setHint(localize("aed_amount").replace("$amount", String.format(Locale.ENGLISH, "%.2f", message.getTotalPaid())));
                transferAmountRow.show();
                feeRow.show();
            }
        }

        // Get payment status message
        String paymentStatus = ChatMessageManager.getInstance().getPaymentStatusText(message);

        // Determine transaction type and set labels
        String transactionTypeText = paymentType != null ? paymentType : "";

        if (paymentType!=null) {
            if(paymentType.equalsIgnoreCase("SEND_MONEY")) {
                transactionTypeText = localize("sent_money");
                String msgPaymentStatus = message.getPaymentStatus();
                if (msgPaymentStatus != null && msgPaymentStatus.equalsIgnoreCase("WAITING")) { // A waiting payment is shown as a transfer
                    transactionTypeText = localize("transfer");
                }

                if(message.getOwner()!=null && !ChatContactManager.getInstance().isCurrentUser(message.getOwner())) {
                    transactionTypeText = localize("received_money");
                    showTypeRow(localize("received_payment"));
                }
            } else if (paymentType.equalsIgnoreCase("REQUEST_MONEY")) {

                transactionTypeText = localize("requested_money");
                showTypeRow(localize("requested_payment"));

            }

        }

        // Build subtitle with payment status
        String subtitle = localize("sent_money_status")
                .replace("$action", transactionTypeText)
                .replace("$status", paymentStatus);

        // Update title and link
        summaryHeader.setTitleAndLink(localize("aed_amount").replace("$amount", String.valueOf(message.getAmount())), subtitle, paymentStatus);

        applyLayoutParams();
    }

    /**
     * Tap handler for the balance button.
     */
    private void onCheckBalanceTap(BaseView v) {
        openEWalletBalance();
    }

    /**
     * Pushes a new FAQ screen on each tap.
     */
    private void onGetHelpTap(BaseView v) {
        // Open FAQ View
        setNavigationViewItemState(new FaqView(getContext()), true);
    }
}
