/*
 * Shows the wallet balance and a paged transaction history below a navigation bar. initContext
 * builds a vertical stack with the balance labels, a TransactionList and an empty-state cell.
 * setData posts bindData to the main thread, which fills in the balance, indexes the first page by
 * financialtransactionid and shows either the list or the empty state. Scrolling to the bottom
 * calls loadMoreTransactions, which asks for the next page starting at the list's current length
 * and appends only ids it has not seen. updateLayoutParams must run after any show or hide,
 * because each child's size comes from its visibility.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.ImageTitleCell;
import app.config.ThemeHelper;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.ewallet.components.TransactionList;
import com.ixnenex.utils.ListUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceHistoryView extends NavBarMenuView {
    private static final String TAG = BalanceHistoryView.class.getSimpleName();
    protected LinearLayout contentLayout, textLayout;
    protected LabelView balanceTitle, balanceAmount, balanceRemark;
    protected TransactionList transactionList;
    private ImageTitleCell emptyState;
    /**
     * balance is the raw balance object from the bound data; transactionsById maps
     * financialtransactionid to its transaction and is used to skip duplicates when later pages
     * arrive.
     */
    protected JSONObject balance, transactionsById;
    protected JSONArray transactionHistory;
    /**
     * Non-null while a next-page request is in flight; loadMoreTransactions starts no other
     * request until the response handler clears it.
     */
    protected RequestHandle pendingRequest;
    /**
     * PIN taken from the bound data and sent with every next-page request.
     */
    private String authPin;
    /**
     * Set when a next-page response has an empty or missing TransactionHistory; after that,
     * reaching the end of the list sends no more requests.
     */
    private boolean allTransactionsLoaded = false;

    public BalanceHistoryView(@NonNull Context context) {
        super(context);
    }

    /**
     * Runs on the main thread via setData. A missing key leaves balance or history null and
     * authPin empty; a null balance leaves the amount label unchanged.
     */
    private void bindData(JSONObject data) {
        balance = data.optJSONObject("balance");
        authPin = data.optString("authPIN");
        if (this.balance != null) {
            String amount = this.balance.optString("amount");
            // The localized template holds a "$amount" placeholder, e.g. amount "120.50" replaces
            // it in place; a balance without amount puts an empty string there.
            this.balanceAmount.setText(localize("aed_amount").replace("$amount", amount));
        }

        this.transactionHistory = data.optJSONArray("transactionHistory");
        // With a null or zero-length history the empty state is shown and transactionsById is not
        // rebuilt, so any earlier index is kept.
        if (this.transactionHistory == null || this.transactionHistory.length() == 0) {
            emptyState.show();
            transactionList.hide();
        } else {
            int length = this.transactionHistory.length();
            // Rebuilt on each bind so it covers only this first page; entries with no id stay in
            // the displayed list but are not indexed.
            transactionsById = new JSONObject();

            for (int i = 0; i < length; ++i) {
                JSONObject transactionObj = this.transactionHistory.optJSONObject(i);
                if (transactionObj != null) {
                    String transactionId = transactionObj.optString("financialtransactionid");
                    if (!transactionId.isEmpty()) {
                        JsonUtils.putJsonObject(transactionsById, transactionId, transactionObj);
                    }
                }
            }

            emptyState.hide();
            transactionList.show();
            contentLayout.setVisibility(VISIBLE);
            transactionList.setTransactionList(this.transactionHistory);
        }

        // Needed because the list's and empty state's visibility may have just changed, and their
        // layout params depend on it.
        updateLayoutParams();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Created first but added to contentLayout after transactionList, so the vertical order is
        // text block, list, then empty state.
        emptyState = new ImageTitleCell(context);
        emptyState.setIllustrationResource(ThemeHelper.getThemedIcon("ewallet_account_icon"));
        emptyState.setTitleDescription(localize("no_transaction_yet"), "");
        emptyState.setGravity(Gravity.CENTER);
        emptyState.button.hide();
        emptyState.hide();


        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(textLayout);

        balanceTitle = new LabelView(context);
        balanceTitle.setText(localize("ewallet_balance"));

        applyFontWithSPSizeUnit(balanceTitle.getLabel(), 0, 12, getColor("navigation_title"));
        balanceTitle.getLabel().setLetterSpacing(-0.02f);
        balanceTitle.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textLayout.addView(balanceTitle);

        balanceAmount = new LabelView(context);
        applyFontWithSPSizeUnit(balanceAmount.getLabel(), 5, 34, getColor("navigation_title"));
        balanceAmount.getLabel().setLetterSpacing(0.01f);
        balanceAmount.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textLayout.addView(balanceAmount);

        balanceRemark = new LabelView(context);
        balanceRemark.setText(localize("balance_and_history_remark"));
        applyFontWithSPSizeUnit(balanceRemark.getLabel(), 0, 11, getColor("about_color"));
        balanceRemark.getLabel().setLetterSpacing(-0.02f);
        balanceRemark.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textLayout.addView(balanceRemark);

        // setLineHeight exists only from API 28 (P); RTL layouts keep the default line height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !this.isRtlLayout()) {
            balanceTitle.getLabel().setLineHeight(this.spToPx(16));
            balanceAmount.getLabel().setLineHeight(this.spToPx(41));
            balanceRemark.getLabel().setLineHeight(this.spToPx(13));
        }

        transactionList = new TransactionList(context);
        contentLayout.addView(transactionList);
        // Paging trigger: once a scroll settles and the list can't move further down (direction
        // 1), the next page is requested; loadMoreTransactions itself ignores the call if a
        // request is pending or everything is loaded.
        transactionList.addScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Logger2.debug("-----", "end");
                    // Reached the bottom of the list
                    if (!recyclerView.canScrollVertically(1)) {
                        loadMoreTransactions();
                    }
                }

            }
        });
        // The list and the empty state both start hidden until data arrives, so updateLayoutParams
        // below gives each of them zero height.
        transactionList.hide();

        contentLayout.addView(emptyState);
        emptyState.hide();

        // Colors and params are applied once here; onThemeChanged reapplies the colors.
        this.applyThemeColors();
        updateLayoutParams();
    }

    /**
     * Rebuilds every child's layout params from current visibility, so it must follow any show or
     * hide of the list or the empty state.
     */
    protected void updateLayoutParams() {
        int contentPadding = dpToPx(56);
        int sectionSpacing = dpToPx(24);
        int itemSpacing = dpToPx(16);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayoutParams.topMargin = contentPadding;
        contentLayout.setLayoutParams(contentLayoutParams);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = sectionSpacing;
        textLayout.setLayoutParams(textLayoutParams);

        LinearLayout.LayoutParams balanceTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        balanceTitleParams.topMargin = itemSpacing;
        balanceTitleParams.setMarginStart(itemSpacing);
        balanceTitleParams.setMarginEnd(itemSpacing);
        balanceTitleParams.gravity = Gravity.START;
        balanceTitle.setLayoutParams(balanceTitleParams);

        LinearLayout.LayoutParams balanceTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        balanceTextParams.setMarginStart(itemSpacing);
        balanceTextParams.setMarginEnd(itemSpacing);
        balanceTextParams.gravity = Gravity.START;
        balanceAmount.setLayoutParams(balanceTextParams);

        LinearLayout.LayoutParams balanceRemarkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        balanceRemarkParams.topMargin = dpToPx(4);
        balanceRemarkParams.setMarginStart(itemSpacing);
        balanceRemarkParams.setMarginEnd(itemSpacing);
        balanceRemarkParams.bottomMargin = itemSpacing;
        balanceRemarkParams.gravity = Gravity.START;
        balanceRemark.setLayoutParams(balanceRemarkParams);

        // A hidden list collapses to zero height without top margin
        int transactionTopMargin = !transactionList.isHidden() ? sectionSpacing : 0;
        // For example, a shown list gets WRAP_CONTENT height under a 24dp margin, and a hidden one
        // gets 0 height and 0 margin.
        int transactionHeight = !transactionList.isHidden() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;

        LinearLayout.LayoutParams transactionListParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, transactionHeight);
        transactionListParams.topMargin = transactionTopMargin;
        transactionList.setLayoutParams(transactionListParams);

        // A hidden empty state copies the list's values: with the list shown it gets WRAP_CONTENT
        // and 24dp, and with both hidden it gets 0 and 0. When shown, it fills the rest with
        // MATCH_PARENT under 24dp.
        int emptyTopMargin = !emptyState.isHidden() ? sectionSpacing : transactionTopMargin;
        int emptyHeight = !emptyState.isHidden() ? ViewGroup.LayoutParams.MATCH_PARENT : transactionHeight;

        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, emptyHeight);
        emptyParams.topMargin = emptyTopMargin;
        emptyState.setLayoutParams(emptyParams);
    }

    /**
     * Requests the next 10 transactions, starting at the count already in the list; e.g. with 25
     * shown it asks for offset 25 and length 10.
     */
    protected void loadMoreTransactions() {
        JSONArray transactions = transactionList.getTransactionList();
        // A request goes out only when none is in flight, a PIN is present, the end has not been
        // reached and the list has an array whose length gives the offset.
        if (pendingRequest == null && authPin != null && !allTransactionsLoaded && transactions != null) {
            int currentLength = transactions.length();
            ChatContactManager contactManager = ChatContactManager.getInstance();
            String accountNumber = contactManager.getLinkedAccountNumber();
            // Storing the handle blocks overlapping requests until parseMoreTransactions clears
            // it.
            pendingRequest = ServiceManager.getInstance().messageManager.getGoChatTransactionHistory(accountNumber, authPin, currentLength, 10, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject root) {
                    // Parsing changes views, so it is posted to the main thread whichever thread
                    // the callback arrives on.
                    postToMainThread(() -> parseMoreTransactions(root));
                }

                private void parseMoreTransactions(JSONObject root) {
                    // Cleared first, so every outcome, errors included, lets a later scroll try
                    // again.
                    pendingRequest = null;
                    // An error flag, or any missing level of response.data.ResponseData, ends here
                    // without marking the end, so the next scroll to the bottom retries.
                    if (root != null && !root.optBoolean("error")) {
                        JSONObject response = root.optJSONObject("response");
                        if (response != null) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONObject responseData = data.optJSONObject("ResponseData");
                                if (responseData != null) {
                                    JSONArray loadedTransactions = responseData.optJSONArray("TransactionHistory");
                                    // An empty page marks the end, and no further pages are
                                    // requested.
                                    if (loadedTransactions == null || loadedTransactions.length() == 0) {
                                        allTransactionsLoaded = true;
                                        return;
                                    }
                                    // Either can be null if bindData saw no history or
                                    // setDataSource filled the list.
                                    if (transactionHistory == null) {
                                        transactionHistory = new JSONArray();
                                    }

                                    if (transactionsById == null) {
                                        transactionsById = new JSONObject();
                                    }

                                    int len = loadedTransactions.length();

                                    // Append only transactions not already known
                                    for (int i = 0; i < len; i++) {
                                        JSONObject transactionObj = loadedTransactions.optJSONObject(i);
                                        if (transactionObj != null) {
                                            String transactionId = transactionObj.optString("financialtransactionid");
                                            // Ids that are empty or already known are skipped, so
                                            // a page made only of such items adds nothing and only
                                            // refreshes the list.
                                            if (!transactionId.isEmpty() && !transactionsById.has(transactionId)) {
                                                JsonUtils.putJsonObject(transactionsById, transactionId, transactionObj);
                                                transactionHistory.put(transactionObj);
                                            }
                                        }

                                    }

                                    // The whole accumulated array goes to the list, and the next
                                    // page's offset is read back from this list's length.
                                    transactionList.setTransactionList(transactionHistory);
                                }
                            }
                        }
                    }
                }
                });
        } else {
            // Reached whenever any one of the guard conditions skips the request.
            Logger2.error(TAG, "Loading more transactions...");
        }

    }

    /**
     * The text block, list and empty state get app_bg, while the root view gets background_color.
     */
    void applyThemeColors() {
        int appColor = getColor("app_bg");
        int titleColor = getColor("navigation_title");

        textLayout.setBackgroundColor(appColor);
        transactionList.setBackgroundColor(appColor);
        emptyState.setBackgroundColor(appColor);

        balanceTitle.setTextColor(titleColor);
        balanceAmount.setTextColor(titleColor);
        balanceRemark.setTextColor(getColor("about_color"));

        this.setBackgroundColor(getColor("background_color"));
    }

    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);

        this.applyThemeColors();
        // Passes the theme name on so the list can recolor its own rows.
        this.transactionList.onThemeChanged(name);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Null data still reaches super but is never bound.
        if (data != null) {
            this.postToMainThread(() -> bindData(data));
        }
    }

    /**
     * Other way to fill the list, from messages; an empty or null list hides the transaction list
     * and shows the empty state.
     */
    public void setDataSource(List<Message> data) {
        // Both branches make contentLayout visible; unlike bindData, the empty case here sets it
        // too.
        if (ListUtils.isListEmpty(data)) {
            emptyState.show();
            transactionList.hide();
            contentLayout.setVisibility(VISIBLE);
        } else {
            emptyState.hide();
            transactionList.show();
            contentLayout.setVisibility(VISIBLE);
            transactionList.setMessagesList(data);
        }
        updateLayoutParams();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Only the back button and the localized title, set with its flag, stay in the navigation
        // bar.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();

        this.mNavigationView.setTitleWithFlag(this.localize("balance_and_hisoty"), true);
    }
}
