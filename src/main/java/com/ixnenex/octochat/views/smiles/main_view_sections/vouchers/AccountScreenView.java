/*
 * Shows the confirmation screen after a voucher purchase or activation: a success panel, four
 * label/value rows and two buttons, stacked in a scroll view. initContext builds the views with
 * placeholder values. showVoucher then fills the rows from the voucher JSON and the transaction
 * details, hides rows that do not apply, stores the voucher codes and lays the screen out again so
 * hidden rows collapse. The view-voucher button either looks up a single code, with
 * VoucherLookupCallback handling the reply, or opens the chat view's active list. The explore
 * button switches that chat view to its discover section.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.smiles.SmilesResponseModel;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.components.cells.VoucherRowCell;

import app.config.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountScreenView extends NavBarMenuView {
    protected RequestHandle request;
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected ContactsPermissionView successPanel;
    protected VoucherRowCell discountRow;
    protected VoucherRowCell amountRow;
    protected VoucherRowCell pointsRow;
    protected VoucherRowCell transactionRow;
    protected PrimaryButton viewVouchersButton;
    protected LabeledButton exploreButton;
    /**
     * Supplies localized JSON keys for setData; showVoucher builds its own SmilesResponseModel
     * instead.
     */
    protected SmilesResponseModel dataHelper;
    /**
     * voucher, voucherDetails and pointsMode keep the last arguments passed to showVoucher;
     * viewWillAppear reads voucher to decide whether the navigation bar is shown.
     */
    protected JSONObject voucher;
    protected JSONObject voucherDetails;
    protected String pointsMode;

    public AccountScreenView(Context context) {
        super(context);
    }

    /**
     * Runs on the main thread because loadVoucherAndOpen posts it. The branch depends on
     * singleCode and voucherCode, which showVoucher sets from the details' voucherCodes array.
     */
    private void openChatForVoucher(Context context) {
        BaseView gamfiBaseView = mNavigationView.findViewByClass(ChatBaseView.class);
        if (singleCode) {
            // The loader shown here is hidden again in VoucherLookupCallback.showVoucherDetails
            // once the lookup answers.
            LoaderPopupView.getInstance().showOnMainThread(null);
            // The handle of the running lookup is kept in request. The callback gets this screen,
            // the chat view and the context so it can switch navigation and push the detail view.
            request = ServiceManager
                .getInstance()
                .dataManager
                .getVoucherByCode(voucherCode, new VoucherLookupCallback(this, gamfiBaseView, context));
        } else {
            // With several codes there is no single voucher to open, so the chat view becomes the
            // navigation item and its discover feed is reloaded with "active".
            setNavigationViewItem(gamfiBaseView, false);
            ((ChatBaseView) gamfiBaseView).reloadDiscoverFeed("active");
        }
    }

    /**
     * Does nothing if the navigation view holds no ChatBaseView; otherwise it switches that view
     * to discover before selecting it.
     */
    private void exploreMoreVouchers(BaseView baseView) {
        BaseView gamfiBaseView = mNavigationView.findViewByClass(ChatBaseView.class);
        if (gamfiBaseView != null) {
            ((ChatBaseView) gamfiBaseView).switchToDiscover(false, null);
            setNavigationViewItem(gamfiBaseView, true);
        }
    }

    @Override
    protected void initContext(Context context) {
        // Order matters: the success panel goes into contentLayout first so it sits above the
        // rows. updateLayout runs last because it sets layout params on every view that
        // addVoucherRows creates.
        super.initContext(context);
        dataHelper = new SmilesResponseModel();

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        // The title and description set here are the paid-purchase texts; showVoucher replaces
        // them with the free-voucher texts when needed.
        successPanel = new ContactsPermissionView(context);
        successPanel.setIllustrationResource(
            ThemeHelper.getThemedIcon("successful_transfer_illustration")
        );
        successPanel.setTitleDescription(
            localize("purchase_successful_exclamation"),
                    localize("check_paid_active_voucher")
        );
        successPanel.hideButton();
        contentLayout.addView(successPanel);

        addVoucherRows();
        updateLayout();
    }

    /**
     * The order of addView calls fixes the vertical order: discount, amount, points, transaction,
     * view button, explore button. The end labels set here hold until showVoucher overwrites
     * discount and amount. The transaction label is replaced only when details are given. The
     * points row starts with no value.
     */
    protected void addVoucherRows() {
        Context context = getContext();

        discountRow = new VoucherRowCell(context);
        discountRow.setName(localize("discount_voucher"));
        discountRow.setEndLabelText("2 for 1 on Fatayers");
        discountRow.setTitleFont(Typeface.NORMAL, 16, getColor("settings_title"));
        discountRow.getName().setLetterSpacing(0.05f);
        contentLayout.addView(discountRow);

        amountRow = new VoucherRowCell(context);
        amountRow.setName(localize("amount_payed"));
        amountRow.setEndLabelText("AED 10");
        amountRow.setTitleFont(Typeface.NORMAL, 16, getColor("settings_title"));
        amountRow.getName().setLetterSpacing(0.05f);
        contentLayout.addView(amountRow);

        pointsRow = new VoucherRowCell(context);
        pointsRow.setName(localize("smiles_points_balance"));
        pointsRow.setTitleFont(Typeface.NORMAL, 16, getColor("settings_title"));
        pointsRow.getName().setLetterSpacing(0.05f);
        contentLayout.addView(pointsRow);

        transactionRow = new VoucherRowCell(context);
        transactionRow.setName(localize("transaction_id"));
        transactionRow.setEndLabelText("A796446");
        transactionRow.setTitleFont(Typeface.NORMAL, 16, getColor("settings_title"));
        transactionRow.getName().setLetterSpacing(0.05f);
        contentLayout.addView(transactionRow);

        viewVouchersButton = new PrimaryButton(context);
        viewVouchersButton.setText(localize("view_voucher"));
        viewVouchersButton.setLabelFont(Typeface.BOLD, 16, getColor("white"));
        viewVouchersButton.getLabel().setLetterSpacing(0.01f);
        // The tap goes through loadVoucherAndOpen, which posts the work to the main thread.
        viewVouchersButton.setOnTapListener((view) -> loadVoucherAndOpen(context, view));
        contentLayout.addView(viewVouchersButton);

        exploreButton = new LabeledButton(context);
        exploreButton.setLabelFont(Typeface.NORMAL, 17, getColor("secondary_button"));
        exploreButton.getLabel().setLetterSpacing(0.012f);
        exploreButton.setText(localize("explore_more_vouchers"));
        exploreButton.setOnTapListener((view) -> exploreMoreVouchers(view));
        contentLayout.addView(exploreButton);
    }

    @Override
    public void onThemeChanged(String mode) {
        // Each block is null-checked so a theme change before initContext has built the views is
        // skipped without error. The illustration is fetched again so the themed icon matches the
        // new mode.
        super.onThemeChanged(mode);
        int textColor = getColor("settings_title");
        if (successPanel != null) {
            successPanel.onThemeChanged(mode);
            successPanel.setIllustrationResource(
                ThemeHelper.getThemedIcon("successful_transfer_illustration")
            );
        }
        if (exploreButton != null) {
            exploreButton.getLabel().setTextColor(getColor("secondary_button"));
        }
        if (discountRow != null) {
            discountRow.onThemeChanged(mode);
            discountRow.setNameTextColor(textColor);
        }
        if (amountRow != null) {
            amountRow.onThemeChanged(mode);
            amountRow.setNameTextColor(textColor);
        }
        if (pointsRow != null) {
            pointsRow.onThemeChanged(mode);
            pointsRow.setNameTextColor(textColor);
        }
        if (transactionRow != null) {
            transactionRow.onThemeChanged(mode);
            transactionRow.setNameTextColor(textColor);
        }
    }

    /**
     * Rows are given a height of 0 instead of being removed, so their position in contentLayout
     * stays fixed if showVoucher shows them again. Every field used here except pointsRow must
     * already exist.
     */
    protected void updateRowLayouts() {
        int margin16 = dpToPx(16);
        int itemHeight = dpToPx(40);
        int margin24 = dpToPx(24);
        int rowHeight = dpToPx(44);
        LinearLayout.LayoutParams voucherParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            itemHeight + margin16
        );
        voucherParams.setMargins(margin24, margin24, margin24, 0);
        // Example: with the transaction row hidden, the view button's top margin grows from 24dp
        // to 72dp (3 × 24) and the gap left by the collapsed rows is filled.
        if (transactionRow.isHidden()) {
            voucherParams.topMargin = margin24 * 3;
        }
        // Both buttons are 56dp tall (40 + 16).
        viewVouchersButton.setLayoutParams(voucherParams);

        LinearLayout.LayoutParams exploreParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            itemHeight + margin16
        );
        exploreParams.setMargins(margin24, margin16, margin24, margin16);
        exploreButton.setLayoutParams(exploreParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        contentLayout.setLayoutParams(contentParams);

        LinearLayout.LayoutParams discountParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeight
        );
        if (discountRow.isHidden()) {
            discountParams.height = 0;
        }
        discountRow.setLayoutParams(discountParams);

        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeight
        );
        if (amountRow.isHidden()) {
            amountParams.height = 0;
        }
        amountRow.setLayoutParams(amountParams);

        LinearLayout.LayoutParams pointsParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeight
        );
        // pointsRow is the only row checked for null here; the other rows are used directly.
        if (pointsRow != null) {
            if (pointsRow.isHidden()) {
                pointsParams.height = 0;
            }
            pointsRow.setLayoutParams(pointsParams);
        }

        LinearLayout.LayoutParams transactionParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeight
        );
        if (transactionRow.isHidden()) {
            transactionParams.height = 0;
        }
        transactionRow.setLayoutParams(transactionParams);
    }

    /**
     * Called from initContext and at the end of showVoucher, so visibility changes made there take
     * effect in the layout.
     */
    protected void updateLayout() {
        int margin16 = dpToPx(16);
        int itemHeight = dpToPx(40);
        int margin24 = dpToPx(24);
        int rowHeight = dpToPx(44);

        LinearLayout.LayoutParams successParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        successParams.gravity = Gravity.CENTER_HORIZONTAL;
        successParams.bottomMargin = margin24;
        // The top margin adds the 40 and 16 values passed through dpToPx to a fixed 56 that is not
        // converted, the same 56 used for the scroll view's top offset.
        successParams.topMargin = itemHeight + 56 + margin16;
        successPanel.setLayoutParams(successParams);

        updateRowLayouts();

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        scrollParams.setMargins(0, 56, 0, 0);
        scrollView.setLayoutParams(scrollParams);
    }

    /**
     * Fills the screen from a voucher and its transaction details. A free voucher, as judged by
     * SmilesCore, hides the amount, discount and transaction rows and uses the activation texts.
     * pointsMode decides whether the points row is shown and whether the amount is written as
     * points.
     */
    public void showVoucher(JSONObject vouchers, JSONObject details, String pointsMode) {
        SmilesCore smilesCore = SmilesCore.INSTANCE;
        boolean isFreedomUser = smilesCore.isFreedomUser();
        String title = localize("purchase_successful_exclamation");
        boolean isFreeVoucher = smilesCore.isFreeVoucher(vouchers);
        String description = localize("check_paid_active_vouchers");
        if (isFreeVoucher) {
            title = localize("voucher_activated");
            description = localize("check_free_active_vouchers");
            amountRow.hide();
        } else {
            amountRow.show();
        }
        successPanel.setTitleDescription(title, description);
        this.voucher = vouchers;
        this.voucherDetails = details;
        this.pointsMode = pointsMode;
        // The points row always starts hidden and is shown again only when pointsMode is set and
        // the voucher is not free.
        if (pointsRow != null) {
            pointsRow.hide();
        }

        String dataDescription = "";
        double pointsValue = 0.0D;
        SmilesResponseModel smilesResponseModel = new SmilesResponseModel();
        // freeCost is reset on every call and set again only when the cost is exactly 0.0.
        freeCost = false;
        if (vouchers != null) {
            smilesResponseModel.fallbackResponse = vouchers;

            String offerTitle = vouchers.optString(
                    smilesResponseModel.localizeKeyFor("offerTitle", vouchers)
            );
            String typeDescription = vouchers.optString(
                    smilesResponseModel.localizeKeyFor("typeDescription", vouchers)
            );
            // The word "voucher" is appended only if the type description does not already contain
            // it. This keeps labels like "Discount Voucher" from getting it twice.
            if (typeDescription.contains(localize("voucher"))) {
                discountRow.setName(typeDescription);
            } else {
                discountRow.setName(typeDescription + " " + localize("voucher"));
            }
            discountRow.setEndLabelText(offerTitle);
            int count = vouchers.optInt("numberOfItems");
            // A missing numberOfItems reads as 0 and is treated as one item, so the amount is not
            // zeroed.
            if (count == 0) {
                count = 1;
            }
            double price = vouchers.optDouble("cost");
            if (price == 0.0) {
                freeCost = true;
            }
            double amount = count * price;
            // optDouble returns NaN for a missing cost, so the amount label stays empty. Example:
            // 3 items at cost 10 gives 30, formatted with formatAedFlexible.
            if (!Double.isNaN(amount)) {
                dataDescription =
                        DataValidator.getInstance().formatAedFlexible(amount);
            }
            pointsValue = vouchers.optDouble("pointsValue");
            if (!Double.isNaN(pointsValue)) {
                // Scales the per-item points by the same count. For example, 500 points × 3 gives
                // 1500.
                pointsValue *= count;
            }
            String.valueOf(pointsValue);
        }
        if (isFreeVoucher) {
            transactionRow.hide();
            discountRow.hide();
        }
        if (this.pointsMode != null) {
            String mode = this.pointsMode;
            // In "fullPoints" mode the amount row shows the scaled points instead of the currency
            // amount. With no vouchers it formats 0.0.
            if (mode.equals("fullPoints")) {
                dataDescription =
                        DataValidator.getInstance().formatPoints(pointsValue);
            }
            if (!isFreeVoucher && pointsRow != null) {
                pointsRow.show();
            }
            if (pointsRow != null) {
                pointsRow.setEndLabelText(smilesCore.getSmilesPoints(true));
            }
        }
        // Written even when empty, so a missing cost clears any earlier amount.
        amountRow.setEndLabelText(dataDescription);
        if (details != null) {
            String transactionNumber = smilesResponseModel.getTransactionNo(details);
            transactionRow.setEndLabelText(transactionNumber);
            JSONArray voucherCodes = details.optJSONArray("voucherCodes");
            this.voucherCodes = voucherCodes;
            // One code sets voucherCode and singleCode. Several codes clear singleCode. A null or
            // empty array leaves both as they were.
            if (voucherCodes != null && voucherCodes.length() > 0) {
                int size = voucherCodes.length();
                if (size == 1) {
                    voucherCode = voucherCodes.optString(0);
                    singleCode = true;
                } else if (size > 1) {
                    singleCode = false;
                }
            }
        }
        updateLayout();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        String productValue = data.optString("cost");
        String pointsString = data.optString("pointsValue");
        String merchant = data.optString(dataHelper.localizeKey("merchantName"));
        String title = data.optString(dataHelper.localizeKey("offerTitleDescription"));
        String brand = data.optString(dataHelper.localizeKey("brandDescription"));
        String category = data.optString(dataHelper.localizeKey("categoryName"));
        String rate = data.optString("vatPercentage");
    }

    /**
     * voucherCode and singleCode steer openChatForVoucher. Both are set only by showVoucher.
     */
    protected String voucherCode;
    protected JSONArray voucherCodes;
    protected boolean singleCode = true;
    /**
     * Set by showVoucher when the voucher's cost is exactly zero.
     */
    protected boolean freeCost = false;

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // All bars are hidden first, and the titled navigation bar comes back only for paid
        // vouchers. A free-voucher screen shows no bar.
        mNavigationView.hideAllBars();
        if (!SmilesCore.INSTANCE.isFreeVoucher(voucher)) {
            mNavigationView.showNavigationBar();
            mNavigationView.setTitleWithFlag(
                localize("transactional_detail"),
                true
            );
        }
        String balance = SmilesCore.INSTANCE.getSmilesPoints(true);
        if (pointsRow != null) {
            // This replaces the balance that showVoucher wrote with a grouped version of the
            // current balance each time the screen appears.
            pointsRow.setEndLabelText(DataValidator.getInstance().formatAmountWithGrouping(balance));
        }
    }

    /**
     * The tapped view is not used; only the context is passed on.
     */
    private void loadVoucherAndOpen(Context context, BaseView baseView) {
        postToMainThread(() -> openChatForVoucher(context));
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
