/*
 * Shows the remittance home screen inside a scroll view. From top to bottom it holds a
 * new-transfer button, a saved-beneficiaries section with a view-all link, a list of recent
 * transactions and a view-history button. setData reads the receiverList and transactionList
 * sections of a customer summary, fills the two lists, hides any section that has nothing to show
 * and lays the screen out again. refreshData cancels any request still running, shows a loader and
 * fetches the summary through RefreshRequestCallback. That callback clears pendingRequest and
 * isRefreshing, and its success path feeds the response back into setData. viewWillAppear calls
 * refreshData only while isRefreshing is set.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.beneficiaries.BeneficiariesView;
import app.beneficiaries.SavedBeneficiariesScreen;
import app.beneficiaries.SavedRecipientsView;
import app.config.ThemeHelper;
import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.components.TransactionList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternationalRemittanceView extends NavBarMenuView {
    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    protected IconButton newTransferButton;
    /**
     * Passed to every NewTransferView opened from the country picker as its actionListener.
     */
    public EWalletPinActionTextListener refreshListener;
    /**
     * When true, the next visible viewWillAppear calls refreshData; RefreshRequestCallback sets it
     * back to false when the response arrives.
     */
    public boolean isRefreshing;
    /**
     * After a successful refresh, this listener receives the new receiver array, which may be
     * null.
     */
    public SavedRecipientsView.BeneficiariesListener dataListener;

    protected FrameLayout savedBeneficiariesContainer;
    protected LabelView savedBeneficiariesLabel;
    protected LabeledButton viewAllButton;
    protected BeneficiariesView receiverList;

    protected LabelView recentTransactionsLabel;
    protected TransactionList transactionList;
    protected LabeledButton viewHistoryButton;

    /**
     * The summary request still in flight, or null; refreshData cancels it before starting
     * another, and the callback clears it on response.
     */
    protected RequestHandle pendingRequest;

    private void onNewTransferTapped(BaseView sender) {
        openNewTransfer();
    }

    /**
     * Viewing history needs a wallet. With one, a PIN check for the EWALLET_BALANCE action is
     * pushed; without one, the installation prompt opens with no listener.
     */
    private void onViewHistoryTapped(BaseView sender) {
        if (ChatContactManager.getInstance().hasEwallet()) {
            VerifyEWalletPinView pinView = new VerifyEWalletPinView(getContext());
            pinView.setActionType(VerifyEWalletPinView.ActionType.EWALLET_BALANCE);
            setNavigationViewItemState(pinView, true);
        } else {
            ChatActionController.getInstance().showEwalletInstallation(null);
        }
    }

    /**
     * A new transfer takes two steps: first the country picker is pushed, and once a country is
     * picked a NewTransferView is pushed with that country's item.
     */
    protected void openNewTransfer() {
        CountrySelectView countrySelect = new CountrySelectView(getContext());
        countrySelect.setDelegate(new CountrySelectView.CountrySelectListener() {
            @Override
            public void onCountrySelected(JSONObject item) {
                setNavigationFlag(false);
                NewTransferView transferView = new NewTransferView(getContext());
                transferView.setData(item);
                transferView.actionListener = refreshListener;
                setNavigationViewItemState(transferView, true);
            }
        });
        setNavigationViewItemState(countrySelect, true);
    }

    /**
     * Rebuilds the layout params of every child on each call, so it can be run again after setData
     * has changed their visibility. The scroll view starts 56dp below the top, the first button
     * sits 32dp down, each section header 40dp down, and the edge margin is 16dp.
     */
    protected void layoutViews() {
        int topMargin = dpToPx(56);
        int topHalfMargin = dpToPx(32);
        int topFullMargin = dpToPx(40);
        int edgeMargin = dpToPx(16);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = topMargin;
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp);

        LinearLayout.LayoutParams actionLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(48));
        actionLP.topMargin = topHalfMargin;
        actionLP.gravity = Gravity.START;
        newTransferButton.setLayoutParams(actionLP);
        newTransferButton.layoutLabelWithEndIcon(dpToPx(12), edgeMargin, edgeMargin);

        // saved beneficiaries section
        LinearLayout.LayoutParams sectionHPLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionHPLP.topMargin = topFullMargin;
        sectionHPLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        savedBeneficiariesContainer.setLayoutParams(sectionHPLP);

        FrameLayout.LayoutParams sectionHLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sectionHLP.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        savedBeneficiariesLabel.setLayoutParams(sectionHLP);

        savedBeneficiariesLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, edgeMargin);

        FrameLayout.LayoutParams sectionBtnLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sectionBtnLP.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        sectionBtnLP.setMarginEnd(edgeMargin);
        viewAllButton.setLayoutParams(sectionBtnLP);

        LinearLayout.LayoutParams beneficiariesLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the edge margin gives an 8dp gap between the section header and the beneficiary
        // list.
        beneficiariesLP.topMargin = edgeMargin / 2;
        receiverList.setLayoutParams(beneficiariesLP);

        // transactions section
        LinearLayout.LayoutParams labelLP2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLP2.topMargin = topFullMargin;
        recentTransactionsLabel.setLayoutParams(labelLP2);
        recentTransactionsLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, edgeMargin);

        LinearLayout.LayoutParams transactionsLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        transactionsLP.topMargin = dpToPx(8);
        transactionList.setLayoutParams(transactionsLP);

        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        buttonLP.topMargin = dpToPx(24);
        // A hidden history button gets zero height and zero top margin, so it leaves no empty gap
        // at the bottom.
        if (viewHistoryButton.isHidden()) {
            buttonLP.height = 0;
            buttonLP.topMargin = 0;
        }
        viewHistoryButton.setLayoutParams(buttonLP);
        viewHistoryButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, edgeMargin);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(rootParams);
    }

    /**
     * Cancelling the previous request first leaves only one request open at a time. The loader is
     * queued with a limit of 30000 and is hidden by RefreshRequestCallback.
     */
    public void refreshData() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);

        // The callback keeps a reference to this view, which lets it clear pendingRequest and
        // isRefreshing and later pass the response to setData.
        RefreshRequestCallback refreshListener = new RefreshRequestCallback(this);
        pendingRequest = ServiceManager.getInstance().messageManager.getCustomerSummary(refreshListener);
    }

    /**
     * Switches the header row (label and view-all button) and the list together, so a header never
     * shows over an empty list.
     */
    protected void setSavedBeneficiariesVisible(boolean visible) {
        if (visible) {
            savedBeneficiariesContainer.setVisibility(VISIBLE);
            receiverList.show();
        } else {
            savedBeneficiariesContainer.setVisibility(GONE);
            receiverList.hide();
        }
    }

    protected void setTransactionsVisible(boolean visible) {
        if (visible) {
            recentTransactionsLabel.setVisibility(VISIBLE);
            transactionList.show();
        } else {
            recentTransactionsLabel.setVisibility(GONE);
            transactionList.hide();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Action Listeners">
    @Override
    public void setData(JSONObject json_data) {
        super.setData(json_data);
        JSONArray beneficiaries = null;
        JSONArray transactions = null;
        if (json_data != null) {
            JSONObject receiversData = json_data.optJSONObject("receiverList");
            if (receiversData != null) {
                beneficiaries = receiversData.optJSONArray("receiver");
                // The list is given a limit of 5, while view all opens the full set from this
                // view's data.
                receiverList.setBeneficiariesLimited(beneficiaries, 5);
            }

            JSONObject transactionData = json_data.optJSONObject("transactionList");
            if (transactionData != null) {
                JSONArray allTransactions = transactionData.optJSONArray("transaction");
                // A fresh array is built on each call. If transactionList is missing, transactions
                // stays null and the section is hidden.
                transactions = new JSONArray();

                if (allTransactions != null) {
                    JSONObject txn;
                    String status;
                    int len = allTransactions.length();
                    JSONArray filtered = new JSONArray();
                    // in-progress transfers are always listed, available or committed ones up to 7
                    for (int i = 0; i < len; i++) {
                        txn = allTransactions.optJSONObject(i);
                        if (txn != null) {
                            status = txn.optString("providerTransactionStatus");
                            // optString gives an empty string for a missing status, which matches
                            // neither branch and leaves the entry out. Entries keep their original
                            // order. Example: 12 entries with 2 PRCSS and 10 AVAIL give 9 listed
                            // entries, the 2 PRCSS plus the first 7 AVAIL.
                            if (!status.isEmpty() && status.equalsIgnoreCase("PRCSS")) {
                                transactions.put(txn);
                            }
                            // filtered only counts the AVAIL and COMMITTED entries against the cap
                            // of 7; the same objects also go into transactions.
                            if (filtered.length() < 7 && (status.equalsIgnoreCase("AVAIL") || status.equalsIgnoreCase("COMMITTED"))) {
                                filtered.put(txn);
                                transactions.put(txn);
                            }
                        }
                    }
                }
                // The button depends on the total number of entries received, not on how many are
                // listed: 8 or more entries show it, and 7 or fewer, or a missing array, hide it.
                if (allTransactions == null || allTransactions.length() <= 7) {
                    viewHistoryButton.hide();
                } else {
                    viewHistoryButton.show();
                }
                transactionList.updateTransactions(transactions, 7);
            }
        }

        // A missing section or an empty array hides that section.
        boolean hasBeneficiaries = (beneficiaries != null && beneficiaries.length() > 0);
        setSavedBeneficiariesVisible(hasBeneficiaries);

        boolean hasTransactions = (transactions != null && transactions.length() > 0);
        setTransactionsVisible(hasTransactions);

        // Layout runs last so that the height of the history button, shown or hidden above, takes
        // effect.
        layoutViews();
    }

    @Override
    public void viewWillAppear(Boolean isVisible) {
        super.viewWillAppear(isVisible);
        // Each time the screen appears, the navigation bar is reset to a back button and the
        // localized title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("international_remittance"), true);
        // A refresh runs only when one has been requested through isRefreshing and the view is
        // appearing as visible.
        if (isRefreshing && isVisible) {
            refreshData();
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors & Configuration">
    public InternationalRemittanceView(@NonNull Context context) {
        // The children are added to contentLayout in the order they appear on screen, and the
        // outer NestedScrollView does the scrolling.
        super(context);

        this.scrollView = new NestedScrollView(context);
        this.addView(this.scrollView);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);

        int bgColor = getColor("app_bg");
        int actionTextColor = getColor("gochat_orange");

        this.newTransferButton = new IconButton(context);
        this.newTransferButton.setLabelText(localize("new_transfer"), 0xFFFFFFFF, actionTextColor, Gravity.CENTER_VERTICAL, 0);
        this.newTransferButton.setImageDrawable(ThemeHelper.getThemedIcon("right_arrow"));
        this.contentLayout.addView(this.newTransferButton);
        this.newTransferButton.setBackgroundColor(bgColor);
        this.newTransferButton.setOnTapListener(this::onNewTransferTapped);

        this.savedBeneficiariesContainer = new FrameLayout(context);
        this.contentLayout.addView(this.savedBeneficiariesContainer);

        this.savedBeneficiariesLabel = new LabelView(context);
        this.savedBeneficiariesLabel.setText(localize("saved_beneficiaries").toUpperCase());
        applyFontWithSPSizeUnit(this.savedBeneficiariesLabel.getLabel(), 0, 12, getColor("about_color"));
        this.savedBeneficiariesContainer.addView(this.savedBeneficiariesLabel);

        this.viewAllButton = new LabeledButton(context);
        this.viewAllButton.setText(localize("view_all"));
        this.viewAllButton.setLabelFont(0, 14, actionTextColor);
        // The full screen gets this view's whole data object, not only the 5 beneficiaries shown
        // here.
        this.viewAllButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                SavedBeneficiariesScreen beneficiaries = new SavedBeneficiariesScreen(getContext());
                beneficiaries.setData(data);
                setNavigationViewItemState(beneficiaries, true);
            }
        });
        this.savedBeneficiariesContainer.addView(this.viewAllButton);

        this.receiverList = new BeneficiariesView(context);
        // Scrolling inside the list is turned off, so the outer scroll view moves the whole page.
        this.receiverList.setScrollingEnabled(false);
        this.receiverList.setDelegate(new BeneficiariesView.BeneficiaryActionListener() {
            @Override
            public void onItemClick(JSONObject item) {
                // Tapping a beneficiary opens the remittance flow through the router with
                // REMITTANCES as its source; the left and right actions do nothing.
                PaymentViewsRouter.getInstance().openRemittanceFlow(context, item, PaymentViewsRouter.SourceView.REMITTANCES);
            }

            @Override
            public void onLeftAction(JSONObject item) {

            }

            @Override
            public void onRightAction(JSONObject item) {

            }
        });

        this.contentLayout.addView(this.receiverList);
        this.receiverList.setBackgroundColor(bgColor);

        this.recentTransactionsLabel = new LabelView(context);
        this.recentTransactionsLabel.setText(localize("recent_transactions").toUpperCase());
        applyFontWithSPSizeUnit(this.recentTransactionsLabel.getLabel(), 0, 12, getColor("about_color"));
        this.contentLayout.addView(this.recentTransactionsLabel);

        this.transactionList = new TransactionList(context);
        this.transactionList.setScrollingEnabled(false);
        this.contentLayout.addView(this.transactionList);
        this.receiverList.setBackgroundColor(bgColor);

        this.viewHistoryButton = new LabeledButton(context);
        this.viewHistoryButton.setText(localize("view_transaction_history"));
        applyFont(this.viewHistoryButton.getLabel(), 1, 16, getColor("gochat_blue"));
        this.viewHistoryButton.setOnTapListener(this::onViewHistoryTapped);
        this.contentLayout.addView(this.viewHistoryButton);
        this.viewHistoryButton.getLabel().setLetterSpacing(0.01f);
        this.viewHistoryButton.setBackgroundColor(0xFFFFFFFF);
        this.viewHistoryButton.addBottomLine(dpToPx(1), dpToPx(16), getColor("separator_bottom"));

        // Layout runs once all children exist, because layoutViews sets params on each of them.
        this.layoutViews();
        this.setBackgroundColor(getColor("background_color"));
    }

    //</editor-fold>
}
