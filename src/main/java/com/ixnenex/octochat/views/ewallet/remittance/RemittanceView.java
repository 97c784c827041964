/*
 * Builds and runs the amount step of an outgoing money transfer. The sender types an amount in
 * AED, the view asks the backend for a quote for the chosen receive agent, currency and country,
 * and then shows the receive amount, fee, VAT and total before moving on to the beneficiary step.
 * setData seeds a TransferDetails object from the destination JSON and fires the first quote.
 * requestQuote sends each quote, and RequestCallback with its nested QuoteResponseCallback and
 * ErrorCallback parses the reply on the main thread into transferFee, vatAmount, receiveRate and
 * quoteReady. The two amount fields convert into each other through receiveRate, and
 * submitTransfer checks the amount range before pushing BeneficiaryDetailsView with the shared
 * transferParams and data.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cells.AmountInputCell;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.form.CellListView;
import app.form.FeeSummaryView;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.payment.TransferDetails;
import app.util.Logger2;

import com.blongho.country_data.Country;
import com.blongho.country_data.World;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all quote state in protected fields that the nested callback classes write directly
 * through their remittanceView reference. It also registers itself as the focus listener of both
 * amount inputs.
 */
public class RemittanceView extends NavBarMenuView implements View.OnFocusChangeListener {

    /**
     * Log tag, also read by the nested callbacks as RemittanceView.TAG.
     */
    static final String TAG = RemittanceView.class.getSimpleName();

    /**
     * Public PIN listener slot; the PIN retry in showErrorPopup sets the listener on pinView, not
     * on this field.
     */
    public EWalletPinActionTextListener listener;

    // Layout views
    protected ScrollView scrollView;
    /**
     * Vertical column inside scrollView holding the cells top to bottom: from cell, send amount,
     * total row, fee breakdown, to cell, receive amount, rate info and the rate source label.
     */
    protected LinearLayout contentLayout;

    // Sender section
    protected TwoLineCell fromCell;
    protected AmountInputCell amountInput;

    // Total to pay + fee breakdown
    protected IconLabelView2 totalRow;
    protected FeeSummaryView feeBreakdown;

    // Receiver section
    protected TwoLineCell toCell;
    protected AmountInputCell receiveInput;
    /**
     * Dropdown of receivable currencies. It is added to this frame rather than to contentLayout so
     * it can float over the cells at the position computed in toggleCurrencyPicker.
     */
    protected CellListView currencyPicker;

    // Rate row
    protected LabelView rateInfo;
    protected LabelView moneygramRateLabel;

    // Bottom button
    protected PrimaryButton continueButton;

    /**
     * Created on the first wrong-PIN popup and reused afterwards; the quote callbacks hide its
     * blocking overlay once a PIN retry has been answered.
     */
    protected VerifyEWalletPinView pinView;

    // Quote data
    protected JSONObject quoteResponse;
    /**
     * Handle of the quote call in flight. requestQuote cancels it before starting another, and
     * RequestCallback clears it when a reply arrives.
     */
    protected RequestHandle pendingRequest;
    /**
     * Fee taken from the first quote's fee.amount; it starts at 0.0 and is added to the send
     * amount in updateTotalToPay.
     */
    protected double transferFee;
    /**
     * VAT from the CUSTOM_VAT tax entry; it starts at 0.0 and becomes NaN when that entry has no
     * numeric amount, a value updateTotalToPay leaves out.
     */
    protected double vatAmount;
    /**
     * Rate text from the AdditionalInfo entry receiveAmounts_receiveAmount, read as receive units
     * per one sender unit: receive = send × rate and send = receive ÷ rate.
     */
    protected String receiveRate;
    /**
     * Field bag built in setData and filled further by quote parsing, currency choice and
     * submitTransfer; the same instance is passed to BeneficiaryDetailsView.
     */
    protected TransferDetails transferParams;
    /**
     * Currency JSON with currencyCode and currencyName. setData defaults it to the first listed
     * currency only while it is still null, so a choice made in the picker survives a later
     * setData.
     */
    protected JSONObject selectedCurrency;
    /**
     * Optional earlier receiver; its receiverID is sent with each quote request and stored in
     * transferParams as savedReceiverID.
     */
    protected JSONObject savedBeneficiary;

    // Validation
    protected boolean quoteReady;

    /**
     * Registered on both amount fields; the body is empty, so focus changes cause no work here.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    public void setSavedBeneficiary(JSONObject savedBeneficiary) {
        this.savedBeneficiary = savedBeneficiary;
    }

    /**
     * Hook for send-amount edits; it recomputes with isAmountValue false, so the total row appears
     * only once a quote is ready.
     */
    protected void onSendAmountChanged() {
        this.refreshReceiveAmount(false);
    }

    /**
     * Builds the whole view tree and wires every listener. Children are added in display order,
     * and colours and layout params are applied last because both touch every child.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Country data is loaded up front; setData later uses World to resolve the destination
        // name and flag.
        App.instance.loadCountryData();

        this.scrollView = new ScrollView(context);
        // The form scrolls, while the continue button and the currency picker are separate
        // children of this frame, so the button stays fixed below the scrolling content.
        this.addView(this.scrollView);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);

        // From cell
        this.fromCell = new TwoLineCell(context);
        this.fromCell.setTitle(this.localize("from"));
        // The sender country is fixed text, in line with the AED send currency hard-coded in
        // setData and updateTotalToPay.
        this.fromCell.setSubtitle("United Arab Emirates");
        this.fromCell.hideSeparator();
        this.fromCell.enableSmallIcon();
        this.fromCell.getIconHolder().setBorderWidth(1);
        this.fromCell.getFirstText().setLetterSpacing(0.02f);
        this.fromCell.getSecondText().setLetterSpacing(-0.02f);
        super.setLineHeight(this.fromCell.getFirstText(), 20);
        super.setLineHeight(this.fromCell.getSecondText(), 22);
        this.contentLayout.addView(this.fromCell);

        // Amount input
        this.amountInput = new AmountInputCell(context);
        this.contentLayout.addView(this.amountInput);
        this.amountInput.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // On done or next in the send field, a parseable number recomputes the receive
                // side, moves focus to the receive input, scrolls to the bottom and consumes the
                // action. Otherwise a toast is shown and returning false lets the keyboard handle
                // the action normally.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (JsonUtils.isDouble(RemittanceView.this.amountInput.getText())) {
                        RemittanceView.this.onSendAmountChanged();
                        // Focus jumps to the receive input.
                        RemittanceView.this.receiveInput.requestFocus();
                        RemittanceView.this.scrollView.fullScroll(View.FOCUS_DOWN);
                        return true;
                    } else {
                        String msg = RemittanceView.this.localize("please_enter_a_valid_number");
                        ChatActionController.getInstance().showToast(msg);
                    }
                }
                return false;
            }
        });
        this.amountInput.getInputField().setOnFocusChangeListener(this);
        this.amountInput.getInputField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the focused field drives conversion. When onSendAmountChanged writes into
                // the receive field, that field's watcher sees the send field focused and does
                // nothing, so the two watchers never feed each other in a loop.
                if (!RemittanceView.this.receiveInput.getInputField().isFocused()) {
                    if (RemittanceView.this.amountInput.getInputField().isFocused()) {
                        RemittanceView.this.onSendAmountChanged();
                    }
                }
            }
        });

        // Total to pay row (hidden initially)
        this.totalRow = new IconLabelView2(context);
        this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_down"));
        this.totalRow.getLabel().setLetterSpacing(-0.02f);
        this.contentLayout.addView(this.totalRow);
        // Stays hidden until refreshReceiveAmount sees a non-empty amount together with a ready
        // quote or a forced show.
        this.totalRow.hide();
        // Tapping either the total row or the breakdown toggles the breakdown and flips the row's
        // arrow between down and up; both listeners do the same work so either part can be tapped.
        this.totalRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RemittanceView.this.feeBreakdown.isHidden()) {
                    RemittanceView.this.feeBreakdown.show();
                    RemittanceView.this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_up"));
                } else {
                    RemittanceView.this.feeBreakdown.hide();
                    RemittanceView.this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_down"));
                }
            }
        });

        // Fee breakdown (hidden initially)
        this.feeBreakdown = new FeeSummaryView(context);
        this.feeBreakdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RemittanceView.this.feeBreakdown.isHidden()) {
                    RemittanceView.this.feeBreakdown.show();
                    RemittanceView.this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_up"));
                } else {
                    RemittanceView.this.feeBreakdown.hide();
                    RemittanceView.this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_down"));
                }
            }
        });
        this.contentLayout.addView(this.feeBreakdown);
        this.feeBreakdown.hide();

        // To cell
        this.toCell = new TwoLineCell(context);
        this.toCell.setTitle(this.localize("to"));
        this.toCell.hideSeparator();
        this.toCell.enableSmallIcon();
        this.toCell.getIconHolder().setBorderWidth(1);
        this.toCell.getFirstText().setLetterSpacing(0.02f);
        this.toCell.getSecondText().setLetterSpacing(-0.02f);
        super.setLineHeight(this.toCell.getFirstText(), 20);
        super.setLineHeight(this.toCell.getSecondText(), 22);
        this.contentLayout.addView(this.toCell);

        // Receive input
        this.receiveInput = new AmountInputCell(context);
        this.receiveInput.getInputField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Mirror of the send-field watcher, running only while the receive field holds
                // focus. Example: rate "0.38" and receive 38 give send 38 ÷ 0.38 = 100, written
                // back formatted. A missing, unparseable or zero rate leaves the send field
                // unchanged.
                if (!RemittanceView.this.amountInput.getInputField().isFocused()) {
                    if (RemittanceView.this.receiveInput.getInputField().isFocused()) {
                        if (RemittanceView.this.receiveRate != null &&
                            !RemittanceView.this.receiveRate.isEmpty() &&
                            JsonUtils.isDouble(RemittanceView.this.receiveRate)) {
                            double rate = Double.parseDouble(RemittanceView.this.receiveRate);
                            double receiveAmt = RemittanceView.this.receiveInput.getAmount();
                            if (rate > 0) {
                                double sendAmt = receiveAmt / rate;
                                String send = ServiceManager.getInstance().messageManager.formatAmount(sendAmt);
                                RemittanceView.this.amountInput.setText(send);
                                // The total is refreshed here because the send field's own watcher
                                // ignores this write while that field lacks focus.
                                RemittanceView.this.updateTotalToPay();
                            }
                        }
                    }
                }
            }
        });

        this.contentLayout.addView(this.receiveInput);
        this.receiveInput.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done or next on the receive field submits only once a quote is ready, but any
                // valid number consumes the action; an invalid one shows a toast and returns
                // false.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (JsonUtils.isDouble(RemittanceView.this.receiveInput.getText())) {
                        if (RemittanceView.this.quoteReady) {
                            RemittanceView.this.submitTransfer();
                        }
                        return true;
                    } else {
                        String msg = RemittanceView.this.localize("please_enter_a_valid_number");
                        ChatActionController.getInstance().showToast(msg);
                    }
                }
                return false;
            }
        });
        this.receiveInput.getInputField().setOnFocusChangeListener(this);

        // Arrow-down button: toggles the obtainable currencies list.
        this.receiveInput.getArrowDownBtn().show();
        // The arrow button and the currency label both open or close the same picker.
        this.receiveInput.getArrowDownBtn().setOnTapListener((BaseView b) -> { this.onReceiveArrowTapped(b); });
        this.receiveInput.getCurrencyLabel().setOnClickListener((View v) -> { this.onCurrencyLabelClicked(v); });

        this.currencyPicker = new CellListView(context);
        // Picking a currency closes the list, stores the choice, blanks the receive amount,
        // disables continue and records code and name in transferParams. It then requests a new
        // quote with the first agent's ID, the data's id as delivery option and the first agent's
        // country. A null item only closes the list.
        this.currencyPicker.setDelegate(new CellListView.ItemSelectionListener() {
            @Override
            public void onItemSelected(JSONObject item) {
                RemittanceView.this.hideCurrencyPicker();
                if (item != null) {
                    // Save the selected object currency information.
                    RemittanceView.this.selectedCurrency = item;
                    // Clear the rate / amount text fields and disable the
                    // continue button while a new quote is fetched.
                    RemittanceView.this.quoteReady = false;
                    RemittanceView.this.continueButton.setEnabledState(false);

                    String newCurrency = RemittanceView.this.getReceivingCurrency();
                    RemittanceView.this.receiveInput.setCurrency(newCurrency);
                    RemittanceView.this.receiveInput.setText("");
                    // optString gives an empty string for a missing key, so a currency object
                    // without a name still updates transferParams.
                    String currencyCode = RemittanceView.this.selectedCurrency.optString("currencyCode");
                    String currencyName = RemittanceView.this.selectedCurrency.optString("currencyName");
                    RemittanceView.this.transferParams.addField("receiveCurrency", currencyCode);
                    RemittanceView.this.transferParams.addField("currencyNameDesc", currencyName);
                    // Request quote on this new currency
                    String agentID = RemittanceView.this.getReceivingAgentId();
                    String deliveryOption = RemittanceView.this.getDeliveryOption();
                    String countryCode = RemittanceView.this.getCountryCode();
                    RemittanceView.this.fetchQuote(agentID, currencyCode, deliveryOption, countryCode);
                }
            }
        });
        this.addView(this.currencyPicker);
        this.currencyPicker.hide();

        // Rate info (hidden until quote is ready)
        this.rateInfo = new LabelView(context);
        // Initial text only; QuoteResponseCallback replaces it with the localized rate and makes
        // the label visible.
        this.rateInfo.setText("AED 1 = AUD 0.38");
        super.setLineHeight(this.rateInfo.getLabel(), 20);
        this.rateInfo.hide();
        this.contentLayout.addView(this.rateInfo);

        // Moneygram rate label
        this.moneygramRateLabel = new LabelView(context);
        this.moneygramRateLabel.setText(this.localize("exchange_rate_by_moneygram"));
        super.setLineHeight(this.moneygramRateLabel.getLabel(), 16);
        this.contentLayout.addView(this.moneygramRateLabel);

        // Continue button
        this.getColor("gochat_blue");
        this.continueButton = new PrimaryButton(context);
        this.continueButton.setText(this.localize("continue"));
        this.continueButton.setOnTapListener((BaseView b) -> { this.onContinueTapped(b); });
        this.continueButton.getLabel().setLetterSpacing(0.01f);
        // Continue starts disabled and is enabled again only through updateTotalToPay once
        // quoteReady is true.
        this.quoteReady = false;
        this.continueButton.setEnabledState(false);
        super.setLineHeight(this.continueButton.getLabel(), 20);
        super.applyFont(this.continueButton.getLabel(), 1, 16, this.getColor("white"));
        // Added to the frame rather than to contentLayout so applyLayoutParams can keep it at the
        // bottom edge.
        this.addView(this.continueButton);

        this.applyColors();
        this.applyLayoutParams();
    }

    private void onContinueTapped(BaseView sender) {
        this.submitTransfer();
    }

    private void onReceiveArrowTapped(BaseView sender) {
        this.toggleCurrencyPicker();
    }

    private void onCurrencyLabelClicked(View view) {
        this.toggleCurrencyPicker();
    }

    /**
     * Recomputes the screen from the send amount. An empty field hides the total row and the
     * breakdown; otherwise a hidden total row is shown when a quote is ready or isAmountValue is
     * true, with its arrow reset to down. Totals are then refreshed, and when receiveRate parses
     * as a number the receive field is set to rate × amount, e.g. 100 × 0.38 = 38.
     */
    protected void refreshReceiveAmount(boolean isAmountValue) {
        String amountStr = this.amountInput.getText();

        if (amountStr == null || amountStr.isEmpty()) {
            this.totalRow.hide();
            this.feeBreakdown.hide();
        } else {
            if (this.totalRow.isHidden()) {
                if (this.quoteReady || isAmountValue) {
                    this.totalRow.show();
                }
                this.totalRow.setImageDrawable(ThemeHelper.getThemedIcon("arrow_down"));
            }
        }

        double amount = this.amountInput.getAmount();

        // Populate header amount / fee breakdown
        this.updateTotalToPay();

        // Calculate receive amount if rate available
        if (this.receiveRate != null && !this.receiveRate.isEmpty() && JsonUtils.isDouble(this.receiveRate)) {
            double rate = Double.parseDouble(receiveRate);
            double receiveAmount = rate * amount;
            String value = ServiceManager.getInstance().messageManager.formatAmount(receiveAmount);
            this.receiveInput.setText(value);
        }
    }

    /**
     * Total = send amount + fee + VAT, with VAT left out when it is NaN. Example: amount 100, fee
     * 10 and VAT 0.5 give "110.50", which replaces $amount in the total_to_pay_amount template
     * while AED replaces $cur. The breakdown gets the bare amount, and the continue button is
     * synced to quoteReady on every call.
     */
    protected void updateTotalToPay() {
        double amt = this.amountInput.getAmount();
        double fee = this.transferFee;
        double vat = this.vatAmount;
        double total = amt + fee;
        if (!Double.isNaN(vat)) {
            total += vat;
        }
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        String totalStr = String.format(Locale.ENGLISH, "%.2f", total);
        String amountStr = String.format(Locale.ENGLISH, "%.2f", this.amountInput.getAmount());

        String template = this.localize("total_to_pay_amount");
        // The send currency is fixed to AED, the same value setData puts into sendCurrency.
        String senderCurrency = "AED";

        String totalText = template.replace("$cur", senderCurrency).replace("$amount", totalStr);
        this.totalRow.setText(totalText);
        this.feeBreakdown.setAmountValue(amountStr);
        this.continueButton.setEnabledState(this.quoteReady);
    }

    /**
     * Positions every child, with sizes given in dp and converted to pixels. The scroll area
     * starts 48 + 8 = 56 dp below the top and ends 8 + 50 + 16 = 74 dp above the bottom. That is
     * exactly the 50 dp button plus its 8 dp top and 16 dp bottom margins, so the last cell is
     * never covered by the button.
     */
    protected void applyLayoutParams() {
        int margin16 = this.dpToPx(16);
        int margin24 = this.dpToPx(24);
        int heightPx;

        // ScrollView fills area above button
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        heightPx = this.dpToPx(48 + 8);
        scrollParams.topMargin = heightPx;
        heightPx = this.dpToPx(50);
        scrollParams.bottomMargin = margin16 / 2 + heightPx + margin16;
        this.scrollView.setLayoutParams(scrollParams);

        // Content layout
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        this.contentLayout.setLayoutParams(contentParams);

        // From cell
        LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        fromParams.topMargin = margin24;
        fromParams.gravity = Gravity.START;
        this.fromCell.setLayoutParams(fromParams);

        // Amount input
        LinearLayout.LayoutParams amtParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            this.dpToPx(63)
        );
        // margin16 / 4 leaves 4 dp between the from cell and its amount field; the receive field
        // below uses the same spacing.
        amtParams.topMargin = margin16 / 4;
        amtParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        this.amountInput.setLayoutParams(amtParams);

        // Total to pay row
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            this.dpToPx(44)
        );
        totalParams.topMargin = margin16;
        this.totalRow.setLayoutParams(totalParams);
        this.totalRow.layoutIconOnly(this.dpToPx(13), margin16, margin16);

        // Fee breakdown
        LinearLayout.LayoutParams feeParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        feeParams.setMargins(margin16, margin16 / 2, margin16, 0);
        this.feeBreakdown.setLayoutParams(feeParams);

        // To cell
        LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // 24 + 16 = 40 dp separates the receive group from the sender group.
        toParams.topMargin = margin24 + margin16;
        toParams.gravity = Gravity.START;
        this.toCell.setLayoutParams(toParams);

        // Receive input
        LinearLayout.LayoutParams receiveParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            this.dpToPx(63)
        );
        receiveParams.topMargin = margin16 / 4;
        receiveParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        this.receiveInput.setLayoutParams(receiveParams);

        // Rate info
        LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rateParams.setMargins(margin16, margin16, margin16, 0);
        this.rateInfo.setLayoutParams(rateParams);
        this.rateInfo.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        // Moneygram rate
        LinearLayout.LayoutParams mgParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mgParams.setMargins(margin16, margin16 / 2, margin16, 0);
        this.moneygramRateLabel.setLayoutParams(mgParams);
        this.moneygramRateLabel.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        // Continue button
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            this.dpToPx(50)
        );
        btnParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnParams.setMargins(margin24, margin16 / 2, margin24, margin16);
        this.continueButton.setLayoutParams(btnParams);
    }

    /**
     * Reads theme colours and applies fonts, backgrounds and flag borders. It runs from
     * initContext and again from onThemeChanged, so a theme switch repaints every label.
     */
    private void applyColors() {
        int bgColor = this.getColor("background_color");

        int primaryText = this.getColor("navigation_title");
        int secondaryText = this.getColor("about_color");
        int cellBg = this.getColor("app_bg");

        // Header cells apply standard themed font
        super.applyFontWithSPSizeUnit(this.fromCell.getSecondText(), 1, 17, primaryText);
        this.amountInput.setBackgroundColor(cellBg);
        this.receiveInput.setBackgroundColor(cellBg);

        // Border on flag circle
        this.fromCell.getIconHolder().setBorderColor(this.getColor("flag_border_color"));
        // The sender flag is fixed here; the receiver flag is set in setData from the destination
        // country code.
        this.fromCell.getIconHolder().setImageResource(ThemeHelper.getThemedIcon("uae_flag"));

        // From cell first line
        super.applyFontWithSPSizeUnit(this.fromCell.getFirstText(), Typeface.NORMAL, 14, secondaryText);

        // To cell flag border
        this.toCell.getIconHolder().setBorderColor(this.getColor("flag_border_color"));

        // Total to pay row
        super.applyFont(this.totalRow.getLabel(), 12, 15, primaryText);

        // To cell
        super.applyFontWithSPSizeUnit(this.toCell.getFirstText(), Typeface.NORMAL, 14, secondaryText);
        super.applyFontWithSPSizeUnit(this.toCell.getSecondText(), 1, 17, primaryText);

        // Rate info
        super.applyFontWithSPSizeUnit(this.rateInfo.getLabel(), 1, 15, primaryText);

        // Moneygram rate label
        super.applyFontWithSPSizeUnit(this.moneygramRateLabel.getLabel(), 0, 12, secondaryText);

        this.setBackgroundColor(bgColor);
    }

    /**
     * Forwards the theme to the children that take it, then reapplies colours. Each child is
     * null-checked, so any child not yet built is simply skipped.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (this.amountInput != null) {
            this.amountInput.onThemeChanged(theme);
        }
        if (this.receiveInput != null) {
            this.receiveInput.onThemeChanged(theme);
        }
        if (this.feeBreakdown != null) {
            this.feeBreakdown.onThemeChanged(theme);
        }
        if (this.currencyPicker != null) {
            this.currencyPicker.onThemeChanged(theme);
        }
        if (this.continueButton != null) {
            this.continueButton.onThemeChanged(theme);
        }

        this.applyColors();
    }

    /**
     * Seeds the transfer from destination JSON. Top-level fields fill receiverCountry,
     * destinationCountry and the country name. The first agent, when present, supplies
     * receiveAgentID, the delivery name, the receive currency, the picker's currency list and the
     * country code used for the flag. A selected currency overrides the receive currency, and the
     * call ends with a quote request. Null data returns before transferParams is created.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data == null) {
            return;
        }

        // Initialize transfer params with sender info
        this.transferParams = new TransferDetails();
        this.transferParams.addField("sendCurrency", "AED");

        // The data's id is passed to the quote as the delivery option, the same value
        // getDeliveryOption returns later.
        String agentId = data.optString("id");
        JSONArray agents = data.optJSONArray("agents");
        String countryCode = data.optString("countryCode");
        String countryName = data.optString("countryName");
        String receiveCurrency = data.optString("baseReceiveCurrency");

        this.transferParams.addField("receiverCountry", countryCode);
        this.transferParams.addField("countryNameDesc", countryName);
        this.transferParams.addField("destinationCountry", countryCode);

        this.feeBreakdown.showIndicativeRate(data);

        // Parse agents for additional details
        String agentIDlocal = "";

        if (agents != null && agents.length() > 0) {
            // Only the first agent is read, as in getFirstAgent, so the initial quote and later
            // requests use the same agent and country.
            JSONObject firstAgent = agents.optJSONObject(0);

            if (firstAgent != null) {
                agentIDlocal = firstAgent.optString("receiveAgentID");
                // Update values with first agent
                countryCode = firstAgent.optString("countryCode");
                receiveCurrency = firstAgent.optString("receiveCurrency");
                String deliveryName = firstAgent.optString("deliveryOptionName");

                this.transferParams.addField("deliveryOptionNameDesc", deliveryName);
                this.transferParams.addField("receiveAgentID", agentIDlocal);

                this.receiveInput.setCurrency(receiveCurrency);

                // Currencies nest as CurrencyList[0].Currency[], an array of objects carrying
                // currencyCode and currencyName.
                JSONArray currencyList = firstAgent.optJSONArray("CurrencyList");

                if (currencyList != null && currencyList.length() > 0) {
                    JSONObject currencyObj = currencyList.optJSONObject(0);

                    if (currencyObj != null && currencyObj.has("Currency")) {
                        JSONArray currencies = currencyObj.optJSONArray("Currency");
                        if (currencies != null && currencies.length() > 0) {
                            if (this.selectedCurrency == null) {
                                JSONObject currency = currencies.optJSONObject(0);
                                this.selectedCurrency = currency;
                            }
                            this.currencyPicker.setDataSource(currencies);
                        }
                    }
                }

                // When the JSON gives no country name, World resolves one from the agent's country
                // code; an unknown code leaves the subtitle empty.
                if (countryName.isEmpty()) {
                    Country c = World.getCountryFrom(countryCode);

                    if (c != null && c.getName() != null) {
                        countryName = c.getName();
                    }
                }
                this.toCell.setSubtitle(countryName);

                // The flag lookup uses the lower-case form of the country code.
                int flag = World.getFlagOf(countryCode.toLowerCase());
                this.toCell.setImage(flag);
            }
        }
        // A selected currency wins over the agent's receiveCurrency, both in transferParams and in
        // the quote request below.
        if (selectedCurrency != null && !selectedCurrency.optString("currencyCode").isEmpty()) {
            // Update selected currency
            receiveCurrency = this.selectedCurrency.optString("currencyCode");
            String currencyName = this.selectedCurrency.optString("currencyName");
            this.transferParams.addField("receiveCurrency", receiveCurrency);
            this.transferParams.addField("currencyNameDesc", currencyName);
        }
        // Fetch quote
        this.fetchQuote(agentIDlocal, receiveCurrency, agentId, countryCode);
    }

    /**
     * Quote request without a PIN; the wrong-PIN retry calls requestQuote directly with the
     * entered text.
     */
    protected void fetchQuote(final String agentID, final String receiveCurrency, final String deliveryOption,
        final String countryCode) {
        this.requestQuote(agentID, receiveCurrency, deliveryOption, countryCode, null);
    }

    /**
     * Sends one quote request, and the order of steps matters. The previous request is cancelled
     * first and the saved receiver ID is added. A failed network check then returns before any
     * loader is shown. Otherwise the loader is queued with a 30 000 ms limit, and the error
     * strings are localized now so the callback can use them later. The returned handle is kept in
     * pendingRequest.
     */
    protected void requestQuote(final String agentID, final String receiveCurrency, final String deliveryOption,
        final String countryCode, final String pin) {
        String beneficiaryId = "";

        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }

        if (this.savedBeneficiary != null) {
            beneficiaryId = this.savedBeneficiary.optString("receiverID");
            // Add savedReceiverID to parameters.
            if (this.transferParams != null) {
                this.transferParams.addField("savedReceiverID", beneficiaryId);
            }
        }

        DataValidator validator = DataValidator.getInstance();

        if (!validator.checkNetworkForAction(null)) {
            return;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30 * 1000);

        // Get error messages for localization
        String serverErrorMsg = this.localize("server_error_internal");
        String incompleteMsg = this.localize("incomplete_transaction");

        this.pendingRequest = ServiceManager.getInstance().messageManager.initialQuotation(agentID, receiveCurrency,
            deliveryOption, countryCode, beneficiaryId, pin,
            new RequestCallback(this, serverErrorMsg, incompleteMsg, pin, receiveCurrency));
    }

    /**
     * Only delegates to the base constructor; every child view is created in initContext.
     */
    public RemittanceView(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns the data's id, or an empty string while no data is set.
     */
    protected String getDeliveryOption() {
        String deliveryOption = "";

        if (this.data != null) {
            deliveryOption = this.data.optString("id");
        }

        return deliveryOption;
    }

    /**
     * Returns agents[0] of the current data, or null when the data or the agents array is missing
     * or the array is empty.
     */
    protected JSONObject getFirstAgent() {
        if (this.data == null) {
            return null;
        } else {
            JSONArray agents = this.data.optJSONArray("agents");

            if (agents == null || agents.length() == 0) {
                return null;
            } else {
                return agents.optJSONObject(0);
            }
        }
    }
    protected String getReceivingAgentId() {
        String agentID = "";

        if (this.data == null) {
            return agentID;
        }

        JSONObject firstAgent = this.getFirstAgent();

        if (firstAgent != null) {
            agentID = firstAgent.optString("receiveAgentID");
        }

        return agentID;
    }

    /**
     * Gives an empty string when no currency is selected or its code is empty; the picker delegate
     * sets that value as the field's currency as is.
     */
    protected String getReceivingCurrency() {
        String currency = "";

        if (this.selectedCurrency != null && !this.selectedCurrency.optString("currencyCode").isEmpty()) {
            currency = this.selectedCurrency.optString("currencyCode");
        }
        return currency;
    }

    protected String getCountryCode() {
        String countryCode = "";

        JSONObject firstAgent = this.getFirstAgent();

        if (firstAgent != null) {
            countryCode = firstAgent.optString("countryCode");
        }

        return countryCode;
    }

    /**
     * Opens the list only when it holds more than one currency; otherwise a closed picker stays
     * closed. When opening, it flips the arrow up, raises the picker by 5 dp and sets its top
     * margin to the receive field's window y plus 39 dp. An open picker is closed instead.
     */
    protected void toggleCurrencyPicker() {
        if (this.currencyPicker.isHidden()) {
            // Show the list only when there is more than one currency
            JSONArray dataSource = this.currencyPicker.dataSource;

            if (dataSource != null && dataSource.length() > 1) {
                this.receiveInput.getArrowDownBtn().setImageDrawable(
                    ThemeHelper.getThemedIcon("arrow_up"));
                this.currencyPicker.show();
                this.currencyPicker.setElevation(this.dpToPx(5));
                int[] loc = new int[2];
                this.receiveInput.getLocationInWindow(loc);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = loc[1] + this.dpToPx(39);
                this.currencyPicker.setLayoutParams(params);
            }
        } else {
            this.hideCurrencyPicker();
        }
    }

    /**
     * Flips the arrow back to down together with the hide, so the icon matches the list state.
     */
    protected void hideCurrencyPicker() {
        this.receiveInput.getArrowDownBtn().setImageDrawable(
            ThemeHelper.getThemedIcon("arrow_down"));
        this.currencyPicker.hide();
    }

    /**
     * Each appearance resets the navigation bar to a back button and the select_amount title with
     * a flag.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("select_amount"), true);
    }

    /**
     * Validates the send amount and opens the beneficiary details.
     */
    protected void submitTransfer() {
        // Get selected currency text for transferParams
        if (this.selectedCurrency != null) {
            // Copies the selected currency into transferParams again, so the next step sees the
            // current choice even when no quote followed it.
            String currencyCode = this.selectedCurrency.optString("currencyCode");
            String currencyName = this.selectedCurrency.optString("currencyName");

            if (this.transferParams != null) {
                this.transferParams.addField("receiveCurrency", currencyCode);
                this.transferParams.addField("currencyNameDesc", currencyName);
            }
        }

        // validations
        if (this.data == null || !this.data.has("id")) {
            // Without data or its id, nothing is submitted and no message is shown.
            return;
        }

        this.data.optString("id");

        double sendAmount = this.amountInput.getAmount();
        // Both bounds are inclusive: 1 and 25000 pass, while 0.99 or 25000.01 show the range toast
        // and stop.
        if (sendAmount < 1 || sendAmount > 25000) {
            String message = DataValidator.getInstance().formatAmountRange(1.0, 25000.0);
            ChatActionController.getInstance().showToast(message);
            return;
        }

        // put the amount into data
        JsonUtils.putObject(this.data, "sendAmount", sendAmount);

        // proceed with transfer
        BeneficiaryDetailsView view = new BeneficiaryDetailsView(this.getContext());
        // BeneficiaryDetailsView receives the same transferParams instance and the data, which now
        // carries sendAmount.
        view.setSavedBeneficiary(savedBeneficiary);
        view.setQuotationModel(this.transferParams);
        view.setData(this.data);
        this.setNavigationViewItemState(view, true);
    }

    protected void showError(String message) {
        // Generic errors go through showErrorPopup with -10452, which matches no branch there, so
        // closing the popup only re-enables navigation.
        this.showErrorPopup(message, -10452);
    }

    /**
     * Shows a popup with one close button. For code 106 with transfer params present, the first
     * positive tap creates a PIN view in inquiry mode, pushes it and returns without restoring
     * navigation. Its listener blocks the PIN UI and repeats the quote with the entered text as
     * PIN. Every other path, including 106 once pinView exists, calls setNavigationFlag(true).
     */
    protected void showErrorPopup(String message, final int errorCode) {
        ChatActionController.getInstance().showPopupWithButtons(message,
            this.localize("close").toUpperCase(), null,
            new PopupFactory.PopupListener2() {
                @Override
                public void onPositive(PopupFactory.PopupItem item) {
                    if (errorCode == 106 && RemittanceView.this.transferParams != null) {
                        if (RemittanceView.this.pinView == null) {
                            RemittanceView.this.pinView = new VerifyEWalletPinView(RemittanceView.this.getContext());
                            RemittanceView.this.pinView.setActionType(VerifyEWalletPinView.ActionType.INQUIRY);
                            RemittanceView.this.pinView.listener = new EWalletPinActionTextListener() {
                                @Override
                                public void handleActionText(VerifyEWalletPinView.ActionType actionType, String text) {
                                    RemittanceView.this.pinView.showBlockUi();
                                    RemittanceView.this.setNavigationFlag(false);
                                    RemittanceView.this.requestQuote(RemittanceView.this.getReceivingAgentId(),
                                        RemittanceView.this.transferParams.getReceiveCurrency(),
                                        RemittanceView.this.getDeliveryOption(),
                                        RemittanceView.this.getCountryCode(), text);
                                }
                            };
                            ChatActionController.getInstance().pushView(RemittanceView.this.pinView, true);
                            return;
                        }
                    }
                    RemittanceView.this.setNavigationFlag(true);
                }

                @Override
                public void onNegative(PopupFactory.PopupItem item) {
                    RemittanceView.this.setNavigationFlag(true);
                }
            });
    }

    /**
     * Receives the raw quote reply. It keeps the PIN and receive currency the request was made
     * with, so the success handler labels the rate with the currency that was actually quoted.
     */
    class RequestCallback implements JsonObjectListener {
        final RemittanceView remittanceView;
        final String serverErrorMessage;
        final String incompleteMessage;
        final String pin;
        final String receiveCurrency;

        /**
         * Runs on the main thread. It hides the loader and the PIN overlay, then shows the server
         * error for a null reply or hands the reply to DataValidator together with
         * QuoteResponseCallback and ErrorCallback.
         */
        private void continueAfterPin(JSONObject response, String serverErrorMsg,
            String incompleteMsg, String pin, String receiveCurrency) {
            LoaderPopupView.getInstance().hide();

            if (this.remittanceView.pinView != null) {
                this.remittanceView.pinView.hideBlockUi();
            }

            if (response == null) {
                this.remittanceView.showError(serverErrorMsg);
            } else {
                QuoteResponseCallback callback = new QuoteResponseCallback(this, pin, receiveCurrency);
                ErrorCallback errorCallback = new ErrorCallback(this, incompleteMsg);
                DataValidator validator = DataValidator.getInstance();
                validator.processResponseWithPinFlags(response, serverErrorMsg, incompleteMsg,
                    callback, errorCallback, true, true);
            }
        }

        @Override
        public void onJsonObject(JSONObject response) {
            // The finished request no longer needs cancelling. The UI work is posted because view
            // changes must happen on the main thread.
            this.remittanceView.pendingRequest = null;
            // Handle the response on the main thread
            this.remittanceView.postToMainThread(() -> {
                this.continueAfterPin(response, serverErrorMessage, incompleteMessage, pin, receiveCurrency);
            });
        }

        RequestCallback(RemittanceView remittanceView, String serverErrorMessage, String incompleteMessage,
            String pin, String receiveCurrency) {
            this.remittanceView = remittanceView;
            this.serverErrorMessage = serverErrorMessage;
            this.incompleteMessage = incompleteMessage;
            this.pin = pin;
            this.receiveCurrency = receiveCurrency;
        }

        // Handle the API response
        class QuoteResponseCallback implements JsonObjectListener {
            final RequestCallback requestCallback;
            final String pin;
            final String receiveCurrency;

            /**
             * Parses a successful quote: fee and VAT come from the first entry of quoutelist, and
             * the rate and transactionID come from AdditionalInfo. It then shows the rate, sets
             * quoteReady and recomputes the screen. A non-empty PIN used for this request is
             * stored through Core. A null reply is only recorded in quoteResponse.
             */
            @Override
            public void onJsonObject(JSONObject response) {
                this.requestCallback.remittanceView.quoteResponse = response;
                if (response != null) {
                    if (this.pin != null && !this.pin.isEmpty()) {
                        // Previous PIN was successful. Store it for next time.
                        Core.INSTANCE.storePIN(this.pin);
                    }
                    String baseFeeFri = response.optString("defaultFri");

                    Logger2.error(RemittanceView.TAG, "null");

                    // Look for additional info (rate).
                    JSONArray additionalInfo = response.optJSONArray("AdditionalInfo");

                    // Look for quote fee and details
                    JSONArray quoteList = response.optJSONArray("quoutelist");

                    // Fee (only the first quote is used)
                    if (quoteList != null && quoteList.length() > 0) {
                        int quoteSize = quoteList.length();

                        JSONObject quote = quoteList.optJSONObject(0);
                        if (quote != null) {
                            JSONObject fee = quote.optJSONObject("fee");
                            // The fee is taken only when fee.amount reads as a number;
                            // transferParams then gets the reply's defaultFri as bank code and the
                            // fee text as eWalletTransactionFee.
                            if (fee != null && fee.has("amount") && JsonUtils.isDouble(fee.optString("amount"))) {
                                this.requestCallback.remittanceView.transferFee = fee.optDouble("amount");
                                if (this.requestCallback.remittanceView.transferParams != null) {
                                    this.requestCallback.remittanceView.transferParams.setBankCode(baseFeeFri);
                                    this.requestCallback.remittanceView.transferParams.addField("eWalletTransactionFee", String.valueOf(this.requestCallback.remittanceView.transferFee));
                                }
                            }
                            // feeData collects the fee and, when numeric, the VAT for the
                            // breakdown view, which receives it once the tax scan is done.
                            JSONObject feeData = new JSONObject();
                            JsonUtils.putJsonObject(feeData, "fee", fee);

                            // VAT from the tax details
                            JSONObject taxDetails = quote.optJSONObject("taxdetails");
                            if (taxDetails != null) {
                                JSONArray taxDetail = taxDetails.optJSONArray("taxdetail");

                                if (taxDetail != null && taxDetail.length() > 0) {
                                    int taxLen = taxDetail.length();

                                    for (int j = 0; j < taxLen; ++j) {
                                        JSONObject taxDet = taxDetail.optJSONObject(j);

                                        // Names match case-insensitively and the loop does not
                                        // stop at a match, so with several CUSTOM_VAT entries the
                                        // last one decides vatAmount and eWalletVAT.
                                        if (taxDet != null && taxDet.optString("name").equalsIgnoreCase("CUSTOM_VAT")) {
                                            // Get VAT
                                            JSONObject vat = taxDet.optJSONObject("amount");
                                            if (vat != null) {
                                                String vatStr = vat.optString("amount");
                                                // optDouble yields NaN for a missing or non-numeric
                                                // amount. The VAT is then left out of feeData and
                                                // out of the total, while eWalletVAT still gets the
                                                // raw text.
                                                this.requestCallback.remittanceView.vatAmount = vat.optDouble("amount");
                                                if (!Double.isNaN(this.requestCallback.remittanceView.vatAmount)) {
                                                    JsonUtils.putObject(feeData, "vat", this.requestCallback.remittanceView.vatAmount);
                                                }
                                                if (this.requestCallback.remittanceView.transferParams != null) {
                                                    this.requestCallback.remittanceView.transferParams.addField("eWalletVAT", vatStr);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Update fee breakdown with parsed data
                            this.requestCallback.remittanceView.feeBreakdown.setData(feeData);
                        }
                    }

                    // Additional Info (parse the additionalInfo array)
                    if (additionalInfo != null && additionalInfo.length() > 0) {
                        int addInfoLen = additionalInfo.length();

                        // Entries are Name/Value pairs; a null element is skipped so the scan goes
                        // on to the rest.
                        for (int i = 0; i < addInfoLen; i++) {
                            JSONObject addInfo = additionalInfo.optJSONObject(i);
                            if (addInfo == null) {
                                continue;
                            }
                            String name = addInfo.optString("Name");
                            String value = addInfo.optString("Value");

                            if (name.equalsIgnoreCase("receiveAmounts_receiveAmount")) {
                                this.requestCallback.remittanceView.receiveRate = value;
                            }
                            // transactionID is copied only when transferParams exists, which
                            // requires setData to have run with data.
                            if (name.equalsIgnoreCase("transactionID") && this.requestCallback.remittanceView.transferParams != null) {
                                this.requestCallback.remittanceView.transferParams.addField("transactionID", value);
                            }
                        }
                    }

                    // Show the rate (receiveAmounts_receiveAmount)
                    if (this.requestCallback.remittanceView.receiveRate != null && !this.requestCallback.remittanceView.receiveRate.isEmpty()) {
                        String rateFormat;
                        String rateText;

                        // Display rate: "AED 1 = XXX 0.65"
                        rateFormat = this.requestCallback.remittanceView.localize("aed_to_currency");
                        if (this.receiveCurrency != null) {
                            rateText = rateFormat.replace("$receiveCurrency", this.receiveCurrency + " " + this.requestCallback.remittanceView.receiveRate);
                            this.requestCallback.remittanceView.rateInfo.setText(rateText);
                            this.requestCallback.remittanceView.rateInfo.show();

                            // Enable continue button
                            this.requestCallback.remittanceView.quoteReady = true;
                        }
                    }
                    // Recalculate
                    this.requestCallback.remittanceView.refreshReceiveAmount(true);
                }
            }

            QuoteResponseCallback(RequestCallback requestCallback, String pin, String receiveCurrency) {
                this.requestCallback = requestCallback;
                this.pin = pin;
                this.receiveCurrency = receiveCurrency;
            }
        }

        /**
         * Maps DataValidator error codes to localized popup text and always ends in showErrorPopup
         * with the same code, so 106 from here opens the PIN retry. Codes 112 to 114 keep the
         * server's own message. Code 100, code 115 and unknown codes fall back to the
         * incomplete-transaction text.
         */
        class ErrorCallback implements DataValidator.ErrorListener {
            final RequestCallback requestCallback;
            final String incompleteMessage;
            @Override
            public void onError(int errorCode, String errorMessage) {
                switch (errorCode) {
                    // Besides the popup below, this starts a balance lookup with the linked
                    // account; BalanceCallback later shows a credit popup of its own.
                    case 100: {
                        // Look up the balance; its popup is shown by the balance callback.
                        LoaderPopupView.getInstance().showOnMainThread(null);

                        // The PIN comes from Core, the same store a successful quote writes to.
                        String pin = Core.INSTANCE.getPIN();
                        ServiceManager.getInstance().messageManager.getBalance(ChatContactManager.getInstance().getLinkedAccountNumber(), pin, new BalanceCallback(this));
                        errorMessage = this.incompleteMessage;
                        break;
                    }
                    case 106: {
                        errorMessage = this.requestCallback.remittanceView.localize("wrong_ewallet_pin");
                        break;
                    }
                    case 107: {
                        // Invalid sender account number.
                        errorMessage = this.requestCallback.remittanceView.localize("invalid_account_number");
                        break;
                    }
                    case 108: {
                        errorMessage = this.requestCallback.remittanceView.localize("payment_reached_maximum");
                        break;
                    }
                    case 109: {
                        errorMessage = this.requestCallback.remittanceView.localize("transaction_reached_maximum");
                        break;
                    }
                    case 110: {
                        errorMessage = this.requestCallback.remittanceView.localize("ceased_number");
                        break;
                    }
                    case 111: {
                        errorMessage = this.requestCallback.remittanceView.localize("account_is_suspended_msg");
                        break;
                    }
                    case 112: {
                        break;
                    }
                    case 113: {
                        break;
                    }
                    case 114: {
                        break;
                    }
                    case 115: {
                        // Only logged; the user sees the generic incomplete message.
                        Logger2.error(TAG, "Receive Agent ID and delivery option don't match.");
                        errorMessage = this.incompleteMessage;
                        break;
                    }
                    case 119: {
                        errorMessage = this.requestCallback.remittanceView.localize("system_error");
                        break;
                    }
                    default: {
                        errorMessage = this.incompleteMessage;
                    }
                }
                this.requestCallback.remittanceView.showErrorPopup(errorMessage, errorCode);
            }

            ErrorCallback(RequestCallback requestCallback, String incompleteMsg) {
                this.requestCallback = requestCallback;
                this.incompleteMessage = incompleteMsg;
            }

            /**
             * Answers the balance lookup from case 100 by posting to the main thread, where
             * processBalance hides the loader and shows a not-enough-credit popup.
             */
            class BalanceCallback implements JsonObjectListener {
                final ErrorCallback errorCallback;

                /**
                 * Walks response.data.ResponseData.balance. When amount exists it is shown; when
                 * any level is missing, the localized message without a balance is shown instead.
                 * Navigation is disabled before each popup, and the listener's buttons do nothing.
                 * A null reply only hides the loader.
                 */
                private void processBalance(JSONObject balanceResponse) {
                    LoaderPopupView.getInstance().hide();

                    PopupFactory.PopupListener2 listener = new PopupFactory.PopupListener2() {
                        @Override
                        public void onPositive(PopupFactory.PopupItem item) {

                        }

                        @Override
                        public void onNegative(PopupFactory.PopupItem item) {

                        }
                    };

                    if (balanceResponse != null) {
                        JSONObject response = balanceResponse.optJSONObject("response");
                        if (response != null) {
                            JSONObject data = response.optJSONObject("data");

                            if (data != null) {
                                JSONObject responseData = data.optJSONObject("ResponseData");

                                if (responseData != null) {
                                    JSONObject balance = responseData.optJSONObject("balance");

                                    if (balance != null && balance.has("amount")) {
                                        errorCallback.requestCallback.remittanceView.setNavigationFlag(false);
                                        // The balance is passed on as the raw amount text from the
                                        // reply.
                                        ChatActionController.getInstance().showNotEnoughCredit(balance.optString("amount"), null, listener);
                                    } else {
                                        // No balance available: show the not-enough-credit message
                                        errorCallback.requestCallback.remittanceView.setNavigationFlag(false);
                                        String noCredit = errorCallback.requestCallback.remittanceView.localize("not_enough_credit_exclude_balance");
                                        ChatActionController.getInstance().showNotEnoughCredit("", noCredit, listener);
                                    }
                                } else {
                                    errorCallback.requestCallback.remittanceView.setNavigationFlag(false);
                                    String noCredit = errorCallback.requestCallback.remittanceView.localize("not_enough_credit_exclude_balance");
                                    ChatActionController.getInstance().showNotEnoughCredit("", noCredit, listener);
                                }
                            } else {
                                errorCallback.requestCallback.remittanceView.setNavigationFlag(false);
                                String noCredit = errorCallback.requestCallback.remittanceView.localize("not_enough_credit_exclude_balance");
                                ChatActionController.getInstance().showNotEnoughCredit("", noCredit, listener);
                            }
                        } else {
                            errorCallback.requestCallback.remittanceView.setNavigationFlag(false);
                            String noCredit = errorCallback.requestCallback.remittanceView.localize("not_enough_credit_exclude_balance");
                            // At this level the two-argument call is used, without the empty
                            // listener.
                            ChatActionController.getInstance().showNotEnoughCredit("", noCredit);
                        }
                    }
                }

                BalanceCallback(ErrorCallback errorCallback) {
                    this.errorCallback = errorCallback;
                }

                @Override
                public void onJsonObject(JSONObject balanceResponse) {
                    this.errorCallback.requestCallback.remittanceView.postToMainThread(() -> {
                        this.processBalance(balanceResponse);
                    });
                }
            }
        }
    }
}
