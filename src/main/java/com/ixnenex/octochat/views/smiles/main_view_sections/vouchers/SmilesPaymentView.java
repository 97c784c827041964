/*
 * Shows the payment screen for a Smiles offer: it lists the payment options the offer allows
 * (points, credit or debit card, phone bill, prepaid balance, plus a stored default card) and
 * starts the matching backend flow when one is tapped. setData takes the offer JSON and fills the
 * rows from its paymentMethods, and viewWillAppear refreshes member details and saved cards. A
 * card payment runs registerTransaction, then the web portal, queryTransaction,
 * checkCardRulesLimit, a confirm popup, finalizeTransaction and payFullCreditCard; the failure
 * branches call verifyPayment, which runs reverseTransaction. The flows share the pendingRequest
 * handle, the inherited data offer object, memberDetails and one popup builder, and most response
 * handlers post back to the main thread before touching views. Rows start hidden, and a row shown
 * later keeps the zero height updateLayout gave it until updateLayout runs again.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;
import app.widgets.ActionRowView;
import app.widgets.CardSelectionList;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.octochat.views.smiles.components.cells.OrderTotalCell;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

//payment screen
public class SmilesPaymentView extends NavBarMenuView {

    /**
     * Vertical column that holds every row in display order: title, description, saved card,
     * change-card button, card, points, bill, balance, order total.
     */
    private LinearLayout contentLayout;
    private LabelView onlineTitle;
    private LabelView onlineDescription;
    /**
     * Shows the default saved card, found by loadSavedCards through the stored card token; it
     * stays hidden when no saved card matches.
     */
    private SavedCardRow savedCardRow;
    private LabeledButton changeCardRow;
    private ActionRowView creditCardRow;
    private ActionRowView pointsRow;
    private ActionRowView billRow;
    private ActionRowView balanceRow;
    /**
     * Wraps the order total cell so it can get its own background and a fixed 64dp height in
     * updateLayout.
     */
    private FrameLayout cellContainer;
    private OrderTotalCell cellView;

    /**
     * The "response" array from getCards, replaced on each loadSavedCards result;
     * onChangeCardTapped builds the card list from it.
     */
    protected JSONArray savedCards;
    /**
     * The offer's paymentMethods array; the paymentMethodId of each entry decides which payment
     * rows showAvailableMethods reveals.
     */
    protected JSONArray paymentMethods;

    /**
     * One popup builder reused by the card list and every confirm view; each flow swaps its
     * content with setContent before showing it through PopupOverlay.
     */
    PopupFactory.PopupBuilder popup;
    /**
     * Handle of the request in flight for member details or payments. payWithCreditCard and
     * payWithPoints return early while it is non-null, each response handler sets it back to null,
     * and loadSavedCards leaves the loader up while it is set.
     */
    protected RequestHandle pendingRequest;
    /**
     * Set while getCards is in flight; the member refresh in viewWillAppear hides the loader only
     * once this is null again, so the loader stays up until both requests have answered.
     */
    protected RequestHandle cardsRequest;
    /**
     * Member account JSON, first taken from SmilesCore in setData and replaced by the
     * getMemberDetails response in viewWillAppear; read for account status, total points and the
     * prepaid or postpaid checks.
     */
    protected JSONObject memberDetails;
    /**
     * Confirm popup most recently built by the points, balance, bill or card-rules flow; it is
     * kept so onThemeChanged can reach it.
     */
    protected PaymentConfirmView pointsPopup;
    /**
     * Card picker opened by the change-card button; its selection delegate and buttons are wired
     * in initContext and onChangeCardTapped.
     */
    protected ConfirmTransactionView cardList;

    public SmilesPaymentView(Context context) {
        super(context);
    }

    /**
     * Builds every view once. The payment rows and the saved card row start hidden, so nothing but
     * the title, description and order cell takes up space until setData or loadSavedCards shows a
     * row and calls updateLayout.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        onlineTitle = new LabelView(context);
        onlineTitle.setText(localize("online_payment"));
        onlineTitle.applyLabelFont(5, 24, getColor("navigation_title"));
        contentLayout.addView(onlineTitle);

        onlineDescription = new LabelView(context);
        onlineDescription.setText(localize("once_you_complete_the_first_payment"));
        // Lets the description wrap over several lines instead of being cut to one.
        onlineDescription.getLabel().setSingleLine(false);
        onlineDescription.applyLabelFont(0, 14, getColor("about_color"));
        contentLayout.addView(onlineDescription);

        //saved card
        savedCardRow = new SavedCardRow(context);
        // The saved card row keeps only its start label and icon; SavedCardRow.setData later swaps
        // in the card brand icon and card number text.
        savedCardRow.hideEndLabel();
        savedCardRow.setStartLabelText(localize("personal"));
        savedCardRow.hideSeparator();
        savedCardRow.showContent();
        savedCardRow.setOnTapListener(view -> onSavedCardTapped(view));
        contentLayout.addView(savedCardRow);
        // Hidden right after being added, so the first updateLayout gives it zero height until
        // loadSavedCards finds a default card.
        savedCardRow.hide();

        //change card button
        changeCardRow = new LabeledButton(context);
        changeCardRow.setText(localize("change_card"));
        applyFont(changeCardRow.getLabel(), Typeface.BOLD, 16, getColor("gochat_blue"));
        changeCardRow.setOnTapListener(view -> onChangeCardTapped(view));
        changeCardRow.getLabel().setLetterSpacing(0.01f);
        changeCardRow.setBackgroundColor(Color.YELLOW);
        contentLayout.addView(changeCardRow);
        changeCardRow.hide();

        //credit card
        creditCardRow = new ActionRowView(context);
        creditCardRow.hideEndLabel();
        creditCardRow.setStartButtonResource(ThemeHelper.getThemedIcon("credit_card"));
        creditCardRow.setStartLabelText(localize("credit_debit_card"));
        creditCardRow.setOnTapListener(view -> onCreditCardTapped(view));
        contentLayout.addView(creditCardRow);
        creditCardRow.hide();

        //points row
        pointsRow = new ActionRowView(context);
        pointsRow.showContent();
        pointsRow.setStartButtonResource(ThemeHelper.getThemedIcon("cup_icon"));
        pointsRow.setStartLabelText(localize("smiles_points"));
        pointsRow.setOnTapListener(view -> onPointsTapped(view));
        contentLayout.addView(pointsRow);
        pointsRow.hide();

        //add to bill
        billRow = new ActionRowView(context);
        billRow.hideEndLabel();
        billRow.setStartButtonResource(ThemeHelper.getThemedIcon("bill_icon"));
        billRow.setStartLabelText(localize("add_to_my_etisalat_bill"));
        billRow.setOnTapListener(view -> onBillTapped(view));
        contentLayout.addView(billRow);
        billRow.hide();

        //balance row
        balanceRow = new ActionRowView(context);
        balanceRow.hideEndLabel();
        balanceRow.setStartButtonResource(ThemeHelper.getThemedIcon("bill_icon"));
        balanceRow.setStartLabelText(localize("deduct_from_balance"));
        balanceRow.setOnTapListener(view -> onBalanceTapped(view));
        contentLayout.addView(balanceRow);
        balanceRow.hide();

        //cell
        cellContainer = new FrameLayout(context);
        contentLayout.addView(cellContainer);

        cellView = new OrderTotalCell(context);
        cellContainer.addView(cellView);

        //popup
        popup = PopupFactory.create(getContext());
        // The builder is set up once here and reused for every popup on this screen.
        popup.setup();

        //cards list
        cardList = new ConfirmTransactionView(context);
        //handle selection
        cardList.setSelectionDelegate(new CardSelectionList.OnCardSelectedListener() {
            // Only the appended "add another card" row reacts on selection: picking it closes the
            // popup and registers a card payment with a null transaction ID. A missing isLastRow
            // key reads as false, so ordinary cards take effect only through the OK button wired
            // in onChangeCardTapped.
            @Override
            public void onCardSelected(JSONObject cardData) {
                //check it it's last
                if (cardData != null) {
                    if (cardData.optBoolean("isLastRow")) {
                        //last
                        ChatActionController.getInstance().dismissPopup(popup);
                        payWithCreditCard(null);
                    }
                }
            }
        });

        // Sets the background colours, then gives the hidden rows their zero heights before any
        // data arrives.
        applyTheme();
        updateLayout();
    }

    /**
     * Pays with the default saved card unless the member account is cancelled, in which case only
     * a toast is shown.
     */
    private void onSavedCardTapped(BaseView row) {
        if (isAccountCancelled()) {
            ChatActionController.getInstance().showToast(localize("smiles_ceased_purchase"));
            return;
        }

        JSONObject card = savedCardRow.getData();
        if (card != null) {
            // optString returns an empty string when the card has no TransactionID, so
            // payWithCreditCard then receives "" rather than null.
            String txID = card.optString("TransactionID");
            payWithCreditCard(txID);
        }
    }

    /**
     * Opens the card picker: each saved card is listed with isSelected cleared, followed by an
     * "add another card" row. The flag is written onto the same objects that savedCards holds.
     * When there are no saved cards, neither the cards nor the extra row are added and the list
     * opens empty.
     */
    private void onChangeCardTapped(BaseView row) {
        // Closes any popup already on top so the picker does not stack over it.
        PopupOverlay.getInstance().dismissTopPopup();

        //select another card
        JSONArray cards = new JSONArray();
        // With two saved cards the list gets three entries: both cards, then the row flagged
        // isLastRow.
        if (savedCards != null && savedCards.length() > 0) {
            int count = savedCards.length();
            for (int i = 0; i < count; i++) {
                JSONObject card = savedCards.optJSONObject(i);
                JsonUtils.putObject(card, "isSelected", false);
                cards.put(card);
            }

            //add add another card row
            JSONObject addRow = new JSONObject();
            JsonUtils.putObject(addRow, "isLastRow", true);
            JsonUtils.putString(addRow, "name", localize("add_another_card"));
            cards.put(addRow);
        }

        //init state and show
        cardList.okButton.setEnabledState(false);
        // The OK button starts disabled each time the list opens, and the list data is replaced on
        // every open.
        cardList.setListData(cards);
        cardList.closeButton.setOnTapListener(view -> closePopupOnSelect(view));
        // OK closes the popup first. The last row then starts a new-card payment, a card with a
        // non-empty TransactionID pays with that ID, and a card without one only closes the popup.
        cardList.okButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {
                ChatActionController.getInstance().dismissPopup(popup);

                //check selected card: pay
                JSONObject selectedCard = cardList.getSelectedCard();
                if (selectedCard != null) {
                    if (selectedCard.optBoolean("isLastRow")) {
                        //last
                        payWithCreditCard(null);

                    } else if (!selectedCard.optString("TransactionID").isEmpty()) {
                        String txID = selectedCard.optString("TransactionID");
                        payWithCreditCard(txID);
                    }
                }
            }
        });

        // The picker becomes the shared popup's content and is shown as an attachment over the
        // screen.
        popup.setContent(cardList);
        PopupOverlay.getInstance().showAttachment(popup.getView());
    }

    private void closePopupOnSelect(BaseView button) {
        ChatActionController.getInstance().dismissPopup(popup);
    }

    /**
     * Starts a card payment with no stored transaction ID.
     */
    private void onCreditCardTapped(BaseView row) {
        payWithCreditCard(null);
    }

    /**
     * Opens the points confirm popup. The message and question are written into the shared offer
     * object, so these keys stay on it and reach later popups and payment requests that receive
     * data.
     */
    private void onPointsTapped(BaseView row) {
        PopupOverlay.getInstance().dismissTopPopup();

        //popup
        pointsPopup = new PaymentConfirmView(getContext());
        //close action
        pointsPopup.closeButton.setOnTapListener(view -> closePopupOnTap(view));

        //set data
        JsonUtils.putString(data, "message", localize("smiles_pay_by_points_message"));

        //points text
        String pointsText = localize("smiles_pay_by_points_question");
        // The question template gets the single-item pointsValue and cost, not the totals from
        // getCostPoints. For example, with pointsValue "250", "$points" becomes "250" and "$price"
        // becomes the AED formatting of cost.
        pointsText = pointsText.replace("$points", data.optString("pointsValue"));
        double usd = data.optDouble("cost");
        // optDouble yields NaN when cost is missing or not numeric, and the price then becomes an
        // empty string.
        String price = Double.isNaN(usd) ? "" : DataValidator.getInstance().formatAedTwoDecimals(usd);
        pointsText = pointsText.replace("$price", price);
        JsonUtils.putString(data, "question", pointsText);

        // chosenLocalPaymentType is written to data only after setData has handed the object to
        // the popup.
        pointsPopup.setData(data);

        //manually set points type & listener
        JsonUtils.putString(data, "chosenLocalPaymentType", "fullPoints");
        // Only a reported type of "fullPoints" (any letter case) goes on to payWithPoints; null or
        // any other type does nothing.
        pointsPopup.methodListener = new PaymentConfirmView.PaymentMethodListener() {
            @Override
            public void onPaymentTypeSelected(String paymentType) {
                //process
                if(paymentType != null) {
                    // The comparison ignores case, so "FullPoints" also starts the points payment.
                    if (paymentType.equalsIgnoreCase("fullPoints")) {
                        payWithPoints();
                    }
                }
            }
        };

        //show
        popup.setContent(pointsPopup);
        PopupOverlay.getInstance().showAttachment(popup.getView());
    }

    private void closePopupOnTap(BaseView button) {
        ChatActionController.getInstance().dismissPopup(popup);
    }

    /**
     * Closes any top popup before starting the bill flow, which shows its own confirm popup.
     */
    private void onBillTapped(BaseView row) {
        PopupOverlay.getInstance().dismissTopPopup();
        payWithBill();
    }

    /**
     * Unlike the bill row, this starts the balance flow without closing a popup on top first.
     */
    private void onBalanceTapped(BaseView row) {
        payWithBalance();
    }

    /**
     * Rebuilds the layout params of every row from its current hidden state. Hidden rows get
     * height 0 (and a zero top margin where set) instead of GONE, so they stay in the column but
     * take no space. Sizes come from dpToPx: 16dp padding, 24dp section gap, and a 56dp offset.
     */
    private void updateLayout() {
        int padding = dpToPx(16);
        int sectionMargin = dpToPx(24);
        int offset = dpToPx(56);

        //content
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);

        //title
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Title top margin is offset plus section gap, 56 + 24 = 80dp; the left margin is 16dp.
        rowParams.setMargins(padding, offset + sectionMargin, 0, 0);
        onlineTitle.setLayoutParams(rowParams);

        //description
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(padding, (padding / 2), padding, 0);
        onlineDescription.setLayoutParams(rowParams);

        //saved card
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A hidden saved card row gets zero height; a visible one gets a 24dp gap above it.
        if (savedCardRow.isHidden()) {
            rowParams.height = 0;
        } else {
            rowParams.topMargin = sectionMargin;
        }
        savedCardRow.setLayoutParams(rowParams);

        //change card button
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (sectionMargin * 2));
        // The change-card button is fixed at twice the section gap, 48dp high, or collapses to
        // zero when hidden.
        if (changeCardRow.isHidden()) {
            rowParams.height = 0;
            rowParams.topMargin = 0;
        } else {
            rowParams.topMargin = sectionMargin;
        }
        changeCardRow.setLayoutParams(rowParams);
        changeCardRow.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padding);

        //credit card row
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (creditCardRow.isHidden()) {
            rowParams.topMargin = 0;
            rowParams.height = 0;
        } else {
            rowParams.topMargin = sectionMargin;
        }
        creditCardRow.setLayoutParams(rowParams);

        //points
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The points, bill and balance rows get no top margin, so when visible they stack directly
        // under the card row.
        if (pointsRow.isHidden()) {
            rowParams.height = 0;
        }
        pointsRow.setLayoutParams(rowParams);

        //bill
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (billRow.isHidden()) {
            rowParams.height = 0;
        }
        billRow.setLayoutParams(rowParams);

        //balance
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (balanceRow.isHidden()) {
            rowParams.height = 0;
        }
        balanceRow.setLayoutParams(rowParams);

        //cell
        int cellHeight = dpToPx(64);
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
        // The container is checked through the standard View visibility, while the rows use
        // isHidden; this method never changes the container's visibility.
        if (cellContainer.getVisibility() != View.VISIBLE) {
            rowParams.topMargin = 0;
            rowParams.height = 0;
        } else {
            rowParams.topMargin = sectionMargin;
        }
        cellContainer.setLayoutParams(rowParams);

        //cell view
        FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The cell gets 16dp side margins when visible, or zero height inside its 64dp container
        // when hidden.
        if (cellView.isHidden()) {
            cellParams.height = 0;
        } else {
            cellParams.setMarginStart(padding);
            cellParams.setMarginEnd(padding);
        }
        cellView.setLayoutParams(cellParams);

        //cards popup
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Popup content spans the full width, is as tall as its content and sits at the bottom of
        // its parent.
        params.gravity = Gravity.BOTTOM;
        popup.setLayoutParams(params);
    }

    /**
     * Reveals the rows for the offer's payment methods and never hides one, so a repeat call after
     * memberDetails changes can add bill or balance rows but never removes any. Entries that are
     * not objects and unknown IDs are skipped; an integer 1 in the JSON reads as "1" through
     * optString.
     */
    protected void showAvailableMethods() {
        if (paymentMethods != null && paymentMethods.length() > 0) {
            int count = paymentMethods.length();
            for (int i = 0; i < count; i++) {
                JSONObject method = paymentMethods.optJSONObject(i);
                if (method != null) {
                    //payment method ID
                    String paymentMethodId = method.optString("paymentMethodId");
                    // 1 means full points, 2 full card, 3 add to bill and 4 deduct from balance,
                    // following the case comments below.
                    switch (paymentMethodId) {
                        case "1":
                            //full smiles Points
                            pointsRow.show();
                            break;

                        case "2":
                            //full credit card
                            creditCardRow.show();
                            break;

                        case "3":
                            //add to bill
                            if (SmilesCore.INSTANCE.isPostpaidNumber(memberDetails)) {
                                // The bill row also needs SmilesCore to report the member number
                                // as postpaid. Before the refresh in viewWillAppear returns,
                                // memberDetails may still be the copy taken from SmilesCore in
                                // setData.
                                billRow.show();
                            }
                            break;

                        case "4":
                            //balance
                            if (SmilesCore.INSTANCE.isPrepaidNumber(memberDetails)) {
                                // The balance row appears only for a number SmilesCore reports as
                                // prepaid.
                                balanceRow.show();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registers a card transaction and opens the payment web portal. transactionId is null for a
     * new card or a saved card's TransactionID. A cancelled account gets a toast, and a call while
     * another request is pending is ignored.
     */
    public void payWithCreditCard(String transactionId) {
        if (isAccountCancelled()) {
            ChatActionController.getInstance().showToast(localize("smiles_ceased_purchase"));
            return;
        }

        //prevent multiple requests
        if (pendingRequest != null) {
            return;
        }

        // The payment type is written to the offer object before it is sent with
        // registerTransaction.
        JsonUtils.putString(data, "chosenLocalPaymentType", "fullCreditCard");

        // The loader stays up until the registerTransaction response is handled.
        LoaderPopupView.getInstance().showOnMainThread(null);
        pendingRequest = ServiceManager.getInstance().dataManager.registerTransaction(data, transactionId, 1, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                postToMainThread(() -> handleInquiryResult(data));
            }

            // Inside this helper, data refers to the view's offer object, because the response
            // arrives as values.
            private void handleInquiryResult(JSONObject values) {
                pendingRequest = null;
                LoaderPopupView.getInstance().hide();

                // The raw response is wrapped in SmilesResponseModel so getTransaction and
                // getResponseCode can read it.
                SmilesResponseModel response = new SmilesResponseModel();
                if (values != null) {
                    response.response = values;
                    JSONObject responseData = response.getTransaction();

                    //if success: open web view
                    //PaymentPortal
                    if (responseData != null && !responseData.optString("PaymentPortal").isEmpty()) {
                        // A transaction with a non-empty PaymentPortal opens the web view with
                        // both the offer and the transaction. A portal success then verifies the
                        // payment through retryCardPayment, and a cancel reverses the transaction
                        // without showing an error popup.
                        PaymentWebView webView = new PaymentWebView(getContext());
                        webView.setOfferData(data);
                        webView.setData(responseData);
                        // The web view reports back with the transaction ID, and that ID drives
                        // the next request.
                        webView.setTransactionDelegate(new PaymentWebView.PaymentCallback() {
                            @Override
                            public void onPaymentSuccess(String txID) {
                                retryCardPayment(txID);
                            }

                            @Override
                            public void onPaymentCancel(String txID) {
                                // Cancelling in the portal goes through verifyPayment with
                                // showError false, so the transaction is reversed silently.
                                retryWithCard(txID, false);
                            }
                        });

                        ChatActionController.getInstance().pushView(webView, true);

                    } else {
                        // error: show popup
                        int errorCode = response.getResponseCode();

                        // Without a portal, response code 6002 keeps the "payment unsuccessful /
                        // technical failure" texts and any other code switches to "purchase
                        // declined"; for example 6002 shows technical_payment_failed, while 5000
                        // shows technical_payment_declined.
                        String title = localize("payment_unsuccessful");
                        String message = localize("technical_payment_failed");

                        if (errorCode != 6002) {
                            title = localize("purchase_declined");
                            message = localize("technical_payment_declined");
                        }

                        SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), title, message);
                    }
                } else {
                    //error: show popup
                    String title = localize("payment_unsuccessful");
                    // A null response, for example a network failure, always shows the technical
                    // failure popup.
                    String message = localize("technical_payment_failed");
                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), title, message);
                }
            }
        });
    }

    /**
     * Total points for the order: pointsValue times numberOfItems, with a missing or zero item
     * count treated as 1. For example 250 points × 3 items gives 750, and 250 with no item count
     * gives 250. A missing pointsValue or null data gives NaN.
     */
    public double getCostPoints() {
        if (data == null) {
            return Double.NaN;
        }

        double points = data.optDouble("pointsValue");
        if (!Double.isNaN(points)) {
            int items = data.optInt("numberOfItems");
            // optInt returns 0 for a missing key, so this also covers offers without
            // numberOfItems.
            if (items == 0) {
                items = 1;
            }
            points = (double) items * points;
        }
        return points;
    }

    /**
     * Total money cost: cost times numberOfItems, with the same rule that a missing or zero count
     * means 1. For example cost 5.0 with 2 items gives 10.0; missing cost or null data gives NaN.
     */
    public double getCostValue() {
        if (data == null) {
            return Double.NaN;
        }

        double cost = data.optDouble("cost");
        if (!Double.isNaN(cost)) {
            int items = data.optInt("numberOfItems");
            if (items == 0) {
                items = 1;
            }
            cost = (double) items * cost;
        }
        return cost;
    }

    /**
     * Writes the member's available points into the points row label and enables the row only when
     * the member can cover the order. Nothing changes when memberDetails has no active account.
     */
    public void updatePointsLabel() {
        String totalPoints = "";
        SmilesResponseModel response = new SmilesResponseModel();
        response.response = memberDetails;
        JSONObject account = response.getActiveAccount();
        if (account != null) {
            totalPoints = account.optString("totalPoints");
            String smilesNumber = DataValidator.getInstance().formatAmountWithGrouping(totalPoints);
            String pointsLabelText = localize("available_points");
            pointsLabelText = pointsLabelText.replace("$points", smilesNumber);
            pointsRow.setEndLabelText(pointsLabelText);

            //check user limit
            if (JsonUtils.isInt(smilesNumber)) {
                // The enabled check runs only when the grouped text still parses as an int;
                // otherwise the row keeps its current state.
                int limit = Integer.parseInt(smilesNumber);
                double points = getCostPoints();
                // Enabled only for a positive balance and a numeric cost within it: with 1000
                // points, a cost of 750 enables the row and 1200 disables it.
                pointsRow.setEnabledState(limit > 0 && !Double.isNaN(points) && points <= limit);
            }
        }
    }

    /**
     * True only when the active account's accountStatus equals "cancelled" in any letter case. It
     * returns false when there is no active account, so missing member details never block a
     * payment here.
     */
    public boolean isAccountCancelled() {
        SmilesResponseModel response = new SmilesResponseModel();
        response.response = memberDetails;
        JSONObject account = response.getActiveAccount();
        if (account != null) {
            String status = account.optString("accountStatus");
            return (status.equalsIgnoreCase("cancelled"));
        }

        return false;
    }

    /**
     * data must be non-null because optJSONArray is called on it directly. The order matters:
     * methods and points are set before updateLayout so the newly shown rows get real heights.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // Becomes null when the offer has no paymentMethods array, and showAvailableMethods then
        // shows nothing.
        paymentMethods = data.optJSONArray("paymentMethods");

        // The cached member details are used only when none are loaded yet; a later setData keeps
        // the ones already held.
        if (memberDetails == null) {
            memberDetails = SmilesCore.INSTANCE.getMemberDetails();
        }

        // Reveals rows, fills the points label and passes the offer to the order total cell before
        // the layout pass.
        showAvailableMethods();
        updatePointsLabel();

        cellView.setData(data);

        updateLayout();
    }

    /**
     * Sets up the navigation bar and points text each time the screen appears. When reload is
     * false it also refreshes member details and saved cards in parallel, and whichever of the two
     * answers last hides the loader.
     */
    @Override
    public void viewWillAppear(Boolean reload) {
        super.viewWillAppear(reload);
        mNavigationView.hideAllBars();
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("payments"), true);

        //update available points
        String total = SmilesCore.INSTANCE.getSmilesPoints(true);
        // Shows the grouped points total straight away; updatePointsLabel later replaces it with
        // the localized "available points" text.
        total = DataValidator.getInstance().formatAmountWithGrouping(total);
        pointsRow.setEndLabelText(total);

        // reload true skips both network refreshes and keeps the current state.
        if (!reload) {
            //refresh user info
            LoaderPopupView.getInstance().showOnMainThread(null);
            // This request takes pendingRequest, so a card or points payment started before it
            // answers is ignored.
            pendingRequest = ServiceManager.getInstance().dataManager.getMemberDetails(ChatContactManager.getInstance().getCurrentMsisdnNormalized(), new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject data) {
                    // Both fields are set before posting, so when refreshAfterLoad runs,
                    // memberDetails is already the fresh response.
                    pendingRequest = null;
                    memberDetails = data;
                    postToMainThread(() -> refreshAfterLoad());
                }

                private void refreshAfterLoad() {
                    // The loader is hidden here only when the cards request has finished;
                    // otherwise handleCards hides it.
                    if (cardsRequest == null) {
                        LoaderPopupView.getInstance().hide();
                    }

                    updatePointsLabel();
                    showAvailableMethods();
                    updateLayout();
                }
            });

            //load cards
            loadSavedCards(null);
        }
    }

    /**
     * Re-reads member details before paying with points, so the balance check uses fresh data. It
     * pays through openPaymentPortal only for an active account whose points cover getCostPoints,
     * and shows an insufficient-balance popup or a failure toast otherwise.
     */
    protected void payWithPoints() {
        //prevent multiple requests
        if (pendingRequest != null) {
            return;
        }

        //refresh user info
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The response is handled on the main thread; pendingRequest stays set until then.
        pendingRequest = ServiceManager.getInstance().dataManager.getMemberDetails(ChatContactManager.getInstance().getCurrentMsisdnNormalized(), new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                postToMainThread(() -> handleMemberResponse(data));
            }

            // A null response or an inactive account falls through to the failure toast below.
            private void handleMemberResponse(JSONObject memberData) {
                pendingRequest = null;

                SmilesResponseModel response = new SmilesResponseModel();
                response.response = memberData;
                if (response.isAccountActive() && memberData != null) {
                    // Stores the fresh member JSON under SMILES_USER_DETAILS, then reads the
                    // points total through SmilesCore.getSmilesPoints(true).
                    AppPreferences.instance.putString("SMILES_USER_DETAILS", memberData.toString());
                    String totalPoints = SmilesCore.INSTANCE.getSmilesPoints(true);
                    // A points total that does not parse as a double also ends in the failure
                    // toast.
                    if (JsonUtils.isDouble(totalPoints)) {
                        double points = Double.parseDouble(totalPoints);
                        double cost = getCostPoints();
                        // With 1000 points, a cost of 1200 is declined and a cost of 750 proceeds.
                        // The loader is left showing on the way to openPaymentPortal.
                        if (cost > points) {
                            LoaderPopupView.getInstance().hide();
                            SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_declined"), localize("smiles_insufficient_balance"));
                            return;
                        } else {
                            openPaymentPortal();
                            return;
                        }
                    }
                }

                //error
                LoaderPopupView.getInstance().hide();
                ChatActionController.getInstance().showToast(localize("smiles_payment_failure"));
            }
        });
    }

    /**
     * Pays from the prepaid balance: fetches account details, then shows a confirm popup when the
     * balance exceeds the cost. A cancelled account only gets a toast, and this flow does not
     * check pendingRequest.
     */
    public void payWithBalance() {
        //prevent cancelled payment
        if (isAccountCancelled()) {
            ChatActionController.getInstance().showToast(localize("smiles_ceased_purchase"));
            return;
        }

        // Uses the single-item cost, captured now, and 0 when there is no offer; NaN stays NaN
        // when cost is missing.
        double cost = data != null ? data.optDouble("cost") : 0;
        JsonUtils.putString(data, "chosenLocalPaymentType", "deductFromBalance");

        //fetch balance first
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The fetched balance is compared with the cost captured above, not with a value read
        // again later.
        pendingRequest = ServiceManager.getInstance().dataManager.getAccountDetails(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                postToMainThread(() -> handlePrepaidResult(data, cost));
            }

            // Closes the shared popup; used as the close button handler of the confirm view built
            // below.
            private void dismissPopup(BaseView button) {
                ChatActionController.getInstance().dismissPopup(popup);
            }

            // Inside this helper, data refers to the view's offer object, so the message and
            // question keys are written onto it.
            private void handlePrepaidResult(JSONObject values, double cost) {
                pendingRequest = null;
                LoaderPopupView.getInstance().hide();

                if (values != null) {
                    SmilesResponseModel response = new SmilesResponseModel();
                    response.response = values;
                    double balance = response.getAccountValue();
                    // The check is strict: a cost of 5 against a balance of 5 is declined, while a
                    // balance of 5.01 gets the confirm popup.
                    if (cost < balance) {
                        //popup
                        pointsPopup = new PaymentConfirmView(getContext());
                        //close action
                        pointsPopup.closeButton.setOnTapListener(button -> dismissPopup(button));

                        // The balance flow uses the same message key as the bill flow; only the
                        // question key differs.
                        JsonUtils.putString(data, "message", localize("smiles_pay_by_etbill_message"));

                        //text
                        String amountText = localize("smiles_prepaid_question");
                        // The question names the member's current normalized number in place of
                        // "$number".
                        amountText = amountText.replace("$number", ChatContactManager.getInstance().getCurrentMsisdnNormalized());
                        JsonUtils.putString(data, "question", amountText);

                        //listener
                        pointsPopup.resultListener = new PaymentConfirmView.PaymentResultListener() {
                            // The confirm view reports the purchase result here. Overall success
                            // opens the voucher details tagged deductFromBalance; anything else
                            // hides the loader and shows a deduction failure popup.
                            @Override
                            public void onPaymentResult(JSONObject result) {
                                //handle confirmation with result
                                SmilesResponseModel model = new SmilesResponseModel();
                                model.response = result;
                                // isOverallSuccess decides between the voucher screen and the
                                // failure popup.
                                if (model.isOverallSuccess()) {
                                    JSONObject responseData = model.getPurchaseResponse();

                                    SmilesViewsRouter.getInstance().showVoucherDetails(getContext(), data, responseData, "deductFromBalance");
                                } else {
                                    LoaderPopupView.getInstance().hide();
                                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_unsuccessful"), localize("failed_to_deduct_from_balance"));
                                }
                            }
                        };

                        //show
                        pointsPopup.setData(data);
                        // The offer with its new message and question becomes the shared popup's
                        // content.
                        popup.setContent(pointsPopup);
                        PopupOverlay.getInstance().showAttachment(popup.getView());
                    } else {
                        //error
                        LoaderPopupView.getInstance().hide();
                        SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_declined"), localize("smiles_insufficient_balance"));
                    }
                } else {
                    //error
                    LoaderPopupView.getInstance().hide();
                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_unsuccessful"), localize("technical_payment_failed"));
                }
            }
        });
    }

    /**
     * Adds the purchase to the phone bill: fetches the remaining cap limit, then shows a confirm
     * popup when the limit is unlimited or covers the cost. A cancelled account only gets a toast,
     * and this flow does not check pendingRequest.
     */
    public void payWithBill() {
        //prevent cancelled payment
        if (isAccountCancelled()) {
            ChatActionController.getInstance().showToast(localize("smiles_ceased_purchase"));
            return;
        }

        // Single-item cost captured before the request, and 0 when there is no offer.
        double cost = data != null ? data.optDouble("cost") : 0;
        JsonUtils.putString(data, "chosenLocalPaymentType", "addToBill");

        //fetch account limit
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The response is compared with the cost captured above once handlePostpaidResult runs on
        // the main thread.
        pendingRequest = ServiceManager.getInstance().dataManager.getCapLimit(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                postToMainThread(() -> handlePostpaidResult(data, cost));
            }

            private void dismissPopup(BaseView button) {
                ChatActionController.getInstance().dismissPopup(popup);
            }

            // Inside this helper, data refers to the view's offer object, so the message and
            // question keys are written onto it.
            private void handlePostpaidResult(JSONObject values, double cost) {
                pendingRequest = null;
                LoaderPopupView.getInstance().hide();

                if (values != null) {
                    SmilesResponseModel response = new SmilesResponseModel();
                    response.response = values;
                    // The remaining limit comes as text, either "unlimited" or a number.
                    String limit = response.getRemainingCapLimit();
                    // Passes for "unlimited" in any letter case, or for a numeric limit at least
                    // the cost: limit "100" with cost 5 passes, and limit "5" with cost 5 passes
                    // too (unlike the strict balance check).
                    if (limit != null && (limit.equalsIgnoreCase("unlimited") || (!Double.isNaN(cost) && JsonUtils.isDouble(limit) && cost <= Double.parseDouble(limit)))) {
                        //popup
                        pointsPopup = new PaymentConfirmView(getContext());
                        //close action
                        pointsPopup.closeButton.setOnTapListener(button -> dismissPopup(button));

                        // The same message key as the balance flow; the question below uses the
                        // postpaid text.
                        JsonUtils.putString(data, "message", localize("smiles_pay_by_etbill_message"));

                        //text
                        String amountText = localize("smiles_postpaid_question");
                        amountText = amountText.replace("$number", ChatContactManager.getInstance().getCurrentMsisdnNormalized());
                        JsonUtils.putString(data, "question", amountText);

                        //listener
                        pointsPopup.resultListener = new PaymentConfirmView.PaymentResultListener() {
                            @Override
                            public void onPaymentResult(JSONObject result) {
                                //handle confirmation with result
                                SmilesResponseModel model = new SmilesResponseModel();
                                model.response = result;
                                if (model.isOverallSuccess()) {
                                    JSONObject responseData = model.getPurchaseResponse();

                                    SmilesViewsRouter.getInstance().showVoucherDetails(getContext(), data, responseData, "addToBill");
                                } else {
                                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_unsuccessful"), localize("failed_to_add_to_bill"));
                                }
                            }
                        };

                        //show
                        pointsPopup.setData(data);
                        popup.setContent(pointsPopup);
                        PopupOverlay.getInstance().showAttachment(popup.getView());
                    } else if (!Double.isNaN(cost) && JsonUtils.isDouble(limit) && cost > Double.parseDouble(limit)) {
                        // A numeric limit below the cost, for example "3" against a cost of 5,
                        // gets the insufficient-balance popup.
                        SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_declined"), localize("smiles_insufficient_balance"));
                    } else {
                        //error
                        String errorMessage = response.getResponseErrorMessage("ewallet/capLimitInquiry");
                        SmilesViewsRouter.getInstance().showPopupMessage(getContext(), errorMessage);
                    }
                } else {
                    //error
                    localize("internal_server_error");
                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), localize("payment_unsuccessful"), localize("technical_payment_failed"));
                }
            }
        });
    }

    /**
     * Returns a newly built object with fixed date, number and price strings; it reads nothing
     * from the view's state.
     */
    public JSONObject getFakeData() {
        JSONObject cardInfo = new JSONObject();
        JsonUtils.putString(cardInfo, "date", "3456123");
        JsonUtils.putString(cardInfo, "number", "AED 5.00 or 250 Pts");
        JsonUtils.putString(cardInfo, "price", "5%VAT included");
        return cardInfo;
    }

    /**
     * Action row that shows one saved card: a brand logo when the brand is known, and the card's
     * CardNumber text as its label.
     */
    public class SavedCardRow extends ActionRowView {

        public SavedCardRow(Context context) {
            super(context);
        }

        /**
         * The icon is chosen from CardBrand: "visa" must match exactly (any letter case), while
         * "master" and "amex" only need to appear in the lowercased brand. For example
         * "MasterCard" gets the Mastercard logo. Any other brand leaves resourceId at -1 and the
         * icon hidden.
         */
        @Override
        public void setData(JSONObject row) {
            super.setData(row);

            if (row != null) {
                int resourceId = -1;
                // The label shows CardNumber exactly as the server sends it; missing keys become
                // empty strings.
                String last4digits = row.optString("CardNumber");
                String network = row.optString("CardBrand"); //brand
                startButton.hide();
                //credit card logos
                if (network.equalsIgnoreCase("visa")) {
                    // A brand such as "Visa Debit" does not match this exact comparison and falls
                    // through to the other checks.
                    resourceId = ThemeHelper.getThemedIcon("icon_payment_visa");
                } else if (network.toLowerCase().contains("master")) {
                    resourceId = ThemeHelper.getThemedIcon("icon_payment_mastercard");
                } else if (network.toLowerCase().contains("amex")) {
                    resourceId = ThemeHelper.getThemedIcon("icon_payment_amex");
                }

                //set
                startButton.setImageResource(resourceId);

                // The start button is hidden first and shown again only when a logo was found.
                if (resourceId != -1) {
                    startButton.show();
                }

                // The row label is the CardNumber text, shown without further formatting.
                startLabel.setText(last4digits);
            }
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);
        }
    }

    /**
     * Loads the saved cards, shows the change-card button when any exist, and shows as default the
     * card whose CardToken equals the stored SMILES_DEFAULT_UUID. The callback's onSuccess runs
     * whenever a response arrives, even a null or error one; onError is never called here.
     */
    protected void loadSavedCards(CompletionCallback callback) {
        // cardsRequest is set while the fetch is running, which lets the member refresh in
        // viewWillAppear know it should leave the loader up.
        cardsRequest = ServiceManager.getInstance().dataManager.getCards(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                // Cleared before posting, so by the time refreshAfterLoad runs it can see the
                // cards fetch has finished.
                cardsRequest = null;
                //savedCards
                postToMainThread(() -> handleCards(data, callback));
            }

            // Runs on the main thread; the loader is hidden only when no payment or member request
            // is still pending.
            private void handleCards(JSONObject values, CompletionCallback callback) {
                //if payment is on processing: don't hide loader
                if (pendingRequest == null) {
                    // When pendingRequest is non-null, the handler of that request hides the
                    // loader instead.
                    LoaderPopupView.getInstance().hide();
                }

                if (values != null) {
                    // A response without a "response" array sets savedCards to null, and the
                    // picker then opens empty.
                    savedCards = values.optJSONArray("response");

                    // Rows are only shown here, never hidden, so a later empty list leaves any
                    // earlier rows visible.
                    if (savedCards != null && savedCards.length() > 0) {
                        //show change card button
                        changeCardRow.show();

                        //find default card in saved cards
                        JSONObject defaultCard = null;
                        int count = savedCards.length();

                        //load default card
                        String suffix = AppPreferences.instance.getJsonString("SMILES_DEFAULT_UUID");

                        // The search stops at the first card whose non-empty token equals the
                        // stored default; with no match the saved card row stays as it was.
                        for (int i = 0; i < count; i++) {
                            JSONObject card = savedCards.optJSONObject(i);
                            if (card != null) {
                                String cardToken = card.optString("CardToken");
                                // Cards without a CardToken never match, even when the stored
                                // value is empty.
                                if (!cardToken.isEmpty() && (cardToken.equals(suffix))) {
                                    defaultCard = card;
                                    break;
                                }
                            }
                        }

                        //check matching, lastly show
                        if (defaultCard != null) {
                            //show
                            SmilesPaymentView.this.savedCardRow.show();
                            // show comes before setData, and updateLayout below gives the row its
                            // real height.
                            SmilesPaymentView.this.savedCardRow.setData(defaultCard);
                        }
                        // updateLayout runs only when at least one card was returned.
                        updateLayout();
                    }

                    //error
                    if (values.has("error")) {
                        JSONObject error = values.optJSONObject("error");
                        if (error != null) {
                            int errorCode = error.optInt("errorCode");
                        }
                    }
                }

                //callback upon success
                if (callback != null) {
                    // The callback also runs after a null response, so callers continue even when
                    // the cards could not be loaded.
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Pays the offer in full with points and hands the raw response to
     * SmilesViewsRouter.onPaymentCompleted with the offer.
     */
    protected void openPaymentPortal() {
        pendingRequest = ServiceManager.getInstance().dataManager.payFullPoints(data, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                pendingRequest = null;

                // The listener parameter named data hides the field, so the offer is reached
                // through SmilesPaymentView.this.data.
                SmilesViewsRouter.getInstance().onPaymentCompleted(getContext(), SmilesPaymentView.this.data, data);
            }
        });
    }

    /**
     * Moves the final card payment result onto the main thread before it is examined.
     */
    protected void continueCardPayment(String transactionID, JSONObject paymentResult) {
        //check model
        postToMainThread(() -> onPaymentResult(paymentResult, transactionID));
    }

    /**
     * Ends the card flow. Overall success hides the loader and opens the voucher details tagged
     * fullCreditCard. Any other result reverses the transaction and shows "purchase reversed" with
     * the server message read for smiles/payment.
     */
    private void onPaymentResult(JSONObject result, String transactionID) {
        pendingRequest = null;

        SmilesResponseModel model = new SmilesResponseModel();
        model.response = result;
        // Only isOverallSuccess decides whether the transaction is kept or reversed.
        if (model.isOverallSuccess()) {
            //close popups & show voucher popup
            LoaderPopupView.getInstance().hide();

            JSONObject responseData = model.getPurchaseResponse();

            SmilesViewsRouter.getInstance().showVoucherDetails(getContext(), data, responseData, "fullCreditCard");
        } else {
            // An empty server message is replaced with the default declined text inside
            // verifyPayment.
            String responseMessage = model.getResponseErrorMessage("smiles/payment");
            showDeclinedPayment(transactionID, localize("purchase_reversed"), responseMessage);
        }
    }

    /**
     * Checks a card transaction after the portal reports success. It queries its state, then runs
     * the card rules check against the total cost and, when that check passes, shows a confirm
     * popup. Cancelled or unknown states reverse the transaction; failure messages from the server
     * are shown without a reversal.
     */
    protected void retryCardPayment(String transactionId) {
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The loader stays up across queryTransaction and checkCardRulesLimit and is hidden in
        // handleChargeResponse or showMessage.
        pendingRequest = ServiceManager.getInstance().dataManager.queryTransaction(transactionId, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                postToMainThread(() -> handleCardResponse(data, transactionId));
            }

            // Shows a popup for a failed transaction without calling reverseTransaction; unlike
            // showTechnicalError, the transaction is left as it is.
            private void showMessage(String title, String message) {
                pendingRequest = null;
                LoaderPopupView.getInstance().hide();
                SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), title, message);
            }

            // The order of checks: a cancelled transaction, then server failure messages, then a
            // null last state; only a transaction past all three reaches the rules check.
            private void handleCardResponse(JSONObject values, String transactionId) {
                pendingRequest = null;
                SmilesResponseModel model = new SmilesResponseModel();
                if (values != null) {

                    // Everything read below comes from this queryTransaction response.
                    model.response = values;

                    //check state: if success: goto payWithOctoPay
                    String lastState = model.getTransactionLastState();
                    //check state
                    if (model.isCanceled() == true) {
                        //show message
                        showTechnicalError(transactionId);
                        // A cancelled transaction is reversed with the default declined texts and
                        // nothing else runs.
                        return;
                    }

                    //cart payment error
                    Pair<String, String> errors = model.getPaymentFailureMessages();
                    // getPaymentFailureMessages returns a title and message pair, and a non-empty
                    // message counts as a failure.
                    String title = errors.first;
                    String message = errors.second;

                    // A message with content stops the flow here, and the popup is queued through
                    // postToMainThread.
                    if (message != null && !message.isEmpty()) {
                        postToMainThread(() -> showMessage(title, message));
                        return;
                    }

                    // Without a last state the transaction is treated as failed and reversed.
                    if (lastState != null) {
                        //payWithOctoPay
                        String countryCode = model.getIssuerCountry();
                        String deviceId = model.getPayerCardToken();
                        double cost = getCostValue();
                        // The rules check receives the total from getCostValue (for example 10.0
                        // for 2 items at 5.0), the payer card token and the issuer country.
                        pendingRequest = ServiceManager.getInstance().dataManager.checkCardRulesLimit(cost, deviceId, countryCode, new JsonObjectListener() {
                            @Override
                            public void onJsonObject(JSONObject data) {
                                postToMainThread(() -> handleChargeResponse(data, transactionId, model));
                            }

                            // Inside this handler, data refers to the view's offer object, so the
                            // confirm view shows the offer with whatever message and question keys
                            // earlier flows wrote to it.
                            private void handleChargeResponse(JSONObject paymentValues, String transactionId, SmilesResponseModel model) {
                                pendingRequest = null;
                                LoaderPopupView.getInstance().hide();

                                // Only a response whose status is exactly 0 counts as passing; a
                                // missing status or any other value goes to the error branch.
                                if (paymentValues != null && paymentValues.has("status") && paymentValues.optInt("status") == 0) {
                                    //octopay ok
                                    pointsPopup = new PaymentConfirmView(getContext());
                                    //close action
                                    pointsPopup.closeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                                        @Override
                                        public void onTap(BaseView button) {
                                            ChatActionController.getInstance().dismissPopup(popup);

                                            // Closing the confirm popup reverses the transaction
                                            // without an error popup.
                                            retryWithCard(transactionId, false);
                                        }
                                    });

                                    //listener
                                    pointsPopup.methodListener = new PaymentConfirmView.PaymentMethodListener() {
                                        // Any confirmation, whatever type is reported, goes on to
                                        // finalize the transaction.
                                        @Override
                                        public void onPaymentTypeSelected(String paymentType) {
                                            //status
                                            checkTransactionStatus(transactionId);
                                        }
                                    };

                                    //show
                                    pointsPopup.setData(data);
                                    // The confirm view replaces whatever content the shared popup
                                    // held before.
                                    popup.setContent(pointsPopup);
                                    PopupOverlay.getInstance().showAttachment(popup.getView());
                                } else {
                                    //error
                                    Pair<String, Boolean> error = model.getErrorMessage(paymentValues);
                                    // The title is "purchase declined" unless the error pair's
                                    // flag is true, in which case it is "payment unsuccessful";
                                    // the transaction is then reversed and the message shown.
                                    String title = localize("purchase_declined");
                                    if (error.second) {
                                        title = localize("payment_unsuccessful");
                                    }

                                    // The error message comes from getErrorMessage on the rules
                                    // response and is shown after the reversal.
                                    verifyPayment(transactionId, title, error.first, true);
                                }
                            }
                        });
                    } else {
                        //show message
                        showTechnicalError(transactionId);
                    }
                } else { //network error
                    //show message
                    showTechnicalError(transactionId);
                }
            }
        });
    }

    /**
     * Finalizes a confirmed card transaction. When the response carries a card token, it stores
     * the token as the default card, pays with payFullCreditCard, reloads the saved cards and then
     * hands the result to continueCardPayment. Without a token, or on a null response, the
     * transaction is reversed with a popup.
     */
    protected void checkTransactionStatus(String transactionId) {
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The loader shown here stays up until the cards reload finishes, or until verifyPayment
        // hides it.
        pendingRequest = ServiceManager.getInstance().dataManager.finalizeTransaction(transactionId, 1, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                pendingRequest = null;
                postToMainThread(() -> handleSmilesResponse(data, transactionId));
            }

            // Inside this helper, data refers to the view's offer object, which is sent with
            // payFullCreditCard.
            private void handleSmilesResponse(JSONObject values, String transactionId) {
                if (values != null) {
                    SmilesResponseModel model = new SmilesResponseModel();
                    model.response = values;
                    JSONObject transaction = model.getTransaction();
                    // The token from the finalize response becomes the default card that
                    // loadSavedCards matches by CardToken.
                    String token = model.getCardToken();
                    // Storing the token before paying means the card just used becomes the saved
                    // card row on the next loadSavedCards.
                    if (token != null && !token.isEmpty()) {
                        //save card token
                        AppPreferences.instance.putString("SMILES_DEFAULT_UUID", token);

                        // pendingRequest stays set through the payment and is cleared only in
                        // onPaymentResult.
                        pendingRequest = ServiceManager.getInstance().dataManager.payFullCreditCard(transaction, transactionId, data, new JsonObjectListener() {
                            @Override
                            public void onJsonObject(JSONObject data) {
                                handleRetryResult(data, transactionId);
                            }

                            // Cards are reloaded before the result is handled, so the saved card
                            // row already reflects the new default when the voucher or error
                            // appears.
                            private void handleRetryResult(JSONObject paymentResult, String transactionId) {
                                //load cards and continue
                                loadSavedCards(new CompletionCallback() {
                                    // loadSavedCards calls onSuccess even when the card fetch
                                    // fails, so the payment result is always processed.
                                    @Override
                                    public void onSuccess() {
                                        //hide loader
                                        LoaderPopupView.getInstance().hide();
                                        //continue
                                        continueCardPayment(transactionId, paymentResult);
                                    }

                                    @Override
                                    public void onError(int code) {
                                    }
                                });
                            }
                        });
                    } else {
                        //card error
                        Pair<String, String> errors = model.getPaymentFailureMessages();
                        // A missing token counts as a card error: the server's title and message
                        // are shown and the transaction is reversed.
                        String title = errors.first;
                        String message = errors.second;
                        showDeclinedPayment(transactionId, title, message);
                    }
                } else { //network error
                    //show message
                    showTechnicalError(transactionId);
                }
            }
        });
    }

    /**
     * Re-applies background and text colours and passes the new theme to each row and cell and to
     * the popups that have been created.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        applyTheme();
        onlineTitle.setTextColor(getColor("navigation_title"));
        onlineDescription.setTextColor(getColor("about_color"));
        // The points, bill, balance and card rows and the total cell always exist after
        // initContext; the popup views are null-checked.
        pointsRow.onThemeChanged(themeName);
        billRow.onThemeChanged(themeName);
        balanceRow.onThemeChanged(themeName);
        creditCardRow.onThemeChanged(themeName);
        cellView.onThemeChanged(themeName);
        if (pointsPopup != null) {
            pointsPopup.onThemeChanged(themeName);
        }
        if (savedCardRow != null) {
            savedCardRow.onThemeChanged(themeName);
        }
        if (cardList != null) {
            cardList.onThemeChanged(themeName);
        }
    }

    /**
     * Sets the screen and cell container backgrounds; called by initContext and again on every
     * theme change.
     */
    protected void applyTheme() {
        contentLayout.setBackgroundColor(getColor("settings_title_bg"));
        cellContainer.setBackgroundColor(getColor("app_bg"));
    }

    /**
     * Reverses the transaction and shows the default declined texts.
     */
    protected void showTechnicalError(String transactionId) {
        verifyPayment(transactionId, null, null, true);
    }

    /**
     * Reverses the transaction and shows the given texts, falling back to the defaults for null or
     * empty ones.
     */
    protected void showDeclinedPayment(String transactionId, String title, String message) {
        verifyPayment(transactionId, title, message, true);
    }

    /**
     * Reverses the transaction; with showError false the loader is hidden and no popup appears.
     */
    protected void retryWithCard(String txID, boolean showError) {
        verifyPayment(txID, null, null, showError);
    }

    /**
     * Every failure path of the card flow ends here: it calls reverseTransaction for the ID and,
     * once any response arrives, clears pendingRequest, hides the loader and shows the popup when
     * showError is true.
     */
    protected void verifyPayment(String txID, String title, String message, boolean showError) {
        LoaderPopupView.getInstance().showOnMainThread(null);
        // The popup does not depend on the reversal response; its content is never read.
        pendingRequest = ServiceManager.getInstance().dataManager.reverseTransaction(txID, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject data) {
                // The handler gets only the texts and the flag captured at call time.
                postToMainThread(()-> handleVerifyResult(title, message, showError));
            }

            private void handleVerifyResult(String title, String message, boolean showError) {
                pendingRequest = null;
                LoaderPopupView.getInstance().hide();

                // A null or empty title becomes "purchase declined" and a null or empty message
                // becomes the technical declined text, so the popup always has both.
                if (title == null || title.isEmpty()) {
                    title = localize("purchase_declined");
                }
                if (message == null || message.isEmpty()) {
                    message = localize("technical_payment_declined");
                }
                // With showError false the reversal happens silently, as for a portal cancel or a
                // closed confirm popup.
                if (showError) {
                    SmilesViewsRouter.getInstance().showSmilesPopup(getContext(), title, message);
                }
            }
        });
    }
}
