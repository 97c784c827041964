/*
 * Builds the payments home screen: an optional wallet-setup banner, a logo, a menu list and a help
 * button stacked in one vertical container. initContext creates the views, builds the menu entries
 * as JSON objects and hands them to MenuAdapter, which binds each entry to an IconArrowCell.
 * Tapping a row reads the row's id, and routeMenuItem opens the matching screen. Most routes pass
 * pinCallback along, so that finishing a PIN step comes back here. viewWillAppear installs the
 * default pinCallback and, on every appearance, refreshes hasPaymentAccount and the banner from
 * ChatContactManager.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import app.cells.EWalletBannerCell;
import app.cells.IconArrowCell;
import app.config.ThemeHelper;
import app.faq.FaqView;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.payments.BillServicesView;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import org.json.JSONArray;
import org.json.JSONObject;

public class EWalletHomeView extends NavBarMenuView {

    protected LinearLayout container;
    protected ImageView logoView;
    protected RecyclerView menuList;
    protected LabeledButton helpButton;

    /**
     * Banner shown only while the user has no wallet. Tapping it starts wallet installation, and
     * it is hidden whenever ChatContactManager reports a wallet.
     */
    protected EWalletBannerCell balanceCard;

    protected View separatorView;
    protected MenuAdapter menuAdapter;
    /**
     * Menu entries built by buildMenuItems, one JSON object per listed id; the same array is
     * handed to menuAdapter.
     */
    protected JSONArray menuItems;
    /**
     * Ordered ids the menu is built from; set in initContext, and buildMenuItems skips some of
     * them.
     */
    protected static String[] menuIds;

    /**
     * Cached result of hasEwallet, refreshed in viewWillAppear and after a PIN is verified.
     */
    protected boolean hasPaymentAccount;
    /**
     * Handed to the screens opened from here. If it is still null when the view appears, it is set
     * to call onPinVerified, so a value assigned beforehand is kept.
     */
    public EWalletPinActionTextListener pinCallback;

    /**
     * Runs once the camera permission request answers. When permission is granted it opens the
     * merchant scanner with this view's pinCallback; when refused, nothing happens.
     */
    private void onCameraPermissionResult(boolean hasPermission) {
        if (hasPermission) {
            MerchantQrView qrView = new MerchantQrView(getContext());
            qrView.pinCallback = pinCallback;
            setNavigationViewItemState(qrView, true);
        }
    }

    /**
     * Used by the pay_bills and pay_for_service routes: whatever the action or card, it only
     * navigates back to this view.
     */
    private void onPaymentPinDone(VerifyEWalletPinView.ActionType actionType, String cardId) {
        setNavigationViewItem(this, true);
    }

    /**
     * Default pinCallback: returns quietly to this view. If the user had no wallet before, it
     * rechecks ChatContactManager, hides the banner once a wallet exists and reapplies the layout.
     * If an account was already known, only the navigation step runs.
     */
    private void onPinVerified(VerifyEWalletPinView.ActionType actionType, String cardId) {
        ChatActionController.getInstance().getNavigation().popToViewQuietly(this, true);
        if (!hasPaymentAccount) {
            hasPaymentAccount = ChatContactManager.getInstance().hasEwallet();
            if (hasPaymentAccount) {
                balanceCard.hide();
            }
            layoutViews();
        }
    }

    /**
     * Sets layout params on the children created in initContext, so it must run after them; every
     * size is in dp converted to pixels.
     */
    private void layoutViews() {

        int cellHeight = dpToPx(44);
        int topMargin = dpToPx(9);
        int leftMargin = dpToPx(24);
        int sideMargin = dpToPx(8);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Leaves 56dp free at the top, above the container.
        layoutParams.topMargin = dpToPx(56);
        container.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
        balanceCard.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(16));
        linearParams.topMargin = sideMargin;
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoView.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = topMargin;
        menuList.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        // The help button sits 24dp below the menu list; the variable named leftMargin holds that
        // value.
        linearParams.topMargin = leftMargin;
        helpButton.setLayoutParams(linearParams);
        helpButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(16));

        // The separator is indented 16dp at the start and takes the height returned by
        // getSeparatorHeight.
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        linearParams.setMarginStart(dpToPx(16));
        linearParams.gravity = Gravity.START | Gravity.BOTTOM;
        separatorView.setLayoutParams(linearParams);
    }

    /**
     * Maps a menu row id to the screen it opens; ids not handled here do nothing.
     */
    private void routeMenuItem(String id) {

        switch (id) {
            case "top_up_recharge":
                BillServicesView billServicesView = new BillServicesView(getContext());
                billServicesView.setActionType(VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE);
                // This screen gets its own callback, which only returns here, instead of
                // pinCallback.
                billServicesView.pinCallback = new EWalletPinActionTextListener() {
                    @Override
                    public void handleActionText(VerifyEWalletPinView.ActionType actionType,
                                                 String cardId) {
                        setNavigationViewItem(EWalletHomeView.this, true);
                    }
                };
                setNavigationViewItemState(billServicesView, true);
                EventTracker.getInstance().trackEvent("Click_Discover_Payments_Seeall_TopUp");
                break;

            case "pay_merchant":
                // Without a wallet, the user is sent to wallet installation rather than to the
                // scanner.
                if (ChatContactManager.getInstance().hasEwallet()) {

                    // Both camera and recording permission must be granted to open the scanner
                    // directly. If either is missing, only the camera permission is requested, and
                    // the answer goes to onCameraPermissionResult.
                    if (PermissionsManager.getInstance().hasCameraPermission((MainActivity) getContext()) &&
                            PermissionsManager.getInstance().isRecordingGranted((MainActivity) getContext())) {

                        MerchantQrView merchantQrView = new MerchantQrView(getContext());
                        merchantQrView.pinCallback = new EWalletPinActionTextListener() {
                            @Override
                            public void handleActionText(VerifyEWalletPinView.ActionType actionType,
                                                         String cardId) {
                                setNavigationViewItem(EWalletHomeView.this, true);
                            }
                        };
                        setNavigationViewItemState(merchantQrView, true);

                    } else {

                        PermissionsManager.getInstance().requestCameraPermission(
                                hasPermission -> onCameraPermissionResult(hasPermission));
                    }
                    // Tracked whether the scanner opened or permission was requested, but not when
                    // installation is shown.
                    EventTracker.getInstance().trackEvent("Click_Discover_Payments_Seeall_Merchantpay");
                } else {
                    ChatActionController.getInstance().showEwalletInstallation(pinCallback);
                }
                break;

            case "request_money":
                PaymentViewsRouter.getInstance().openContactRequest(getContext(), pinCallback, "Click_Discover_Payments_Seeall_Requestmoney");
                break;

            case "send_money":
                PaymentViewsRouter.getInstance().openContactSend(getContext(), pinCallback, "Click_Discover_Payments_Seeall_Sendmoney");
                break;

            case "international_remittance":
                PaymentViewsRouter.getInstance().openPayment(getContext(), PaymentViewsRouter.SourceView.SETTINGS);
                break;

            // Both ids open the wallet from settings and return here through onPaymentPinDone.
            case "pay_bills":
            case "pay_for_service":
                PaymentViewsRouter.getInstance().openWalletFromSettings(getContext(), (actionType, cardId) -> onPaymentPinDone(actionType, cardId));
                break;

            case "donations":
                PaymentViewsRouter.getInstance().loadProviderList(getContext(), PaymentViewsRouter.SourceView.SETTINGS);
                break;

            case "cash_gift":
                break;
            case "balance_and_hisoty":
                PaymentViewsRouter.getInstance().showEWalletBalance(getContext(), pinCallback);
                break;
            default:
                break;
        }
    }

    /**
     * Children are added to the vertical container in display order: banner, logo, menu list, help
     * button, separator.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // This order is the menu order. The separator id becomes a spacer row, and buildMenuItems
        // drops pay_bills and top_up_recharge.
        String[] ids = new String[]{
                "send_money",
                "request_money",
                "balance_and_hisoty",
                "separator",
                "international_remittance",
                "pay_for_service",
                "pay_bills",
                "pay_merchant",
                "top_up_recharge",
                "donations",
                "cash_gift"
        };

        menuIds = ids;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        addView(container);

        balanceCard = new EWalletBannerCell(context);
        balanceCard.setOnClickListener((v -> onBalanceClicked(v)));
        container.addView(balanceCard);

        // The banner starts hidden when a wallet already exists; viewWillAppear checks again each
        // time the screen shows.
        if (ChatContactManager.getInstance().hasEwallet()) {
            balanceCard.hide();
        }

        logoView = new ImageView(context);
        container.addView(logoView);

        menuList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        menuList.setLayoutManager(layoutManager);

        // The adapter must exist before buildMenuItems runs, because that method writes its items.
        setupAdapter();

        menuList.addOnItemTouchListener(new RecyclerTouchListener(context, menuList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Row data carries the id stored by buildMenuItems; rows without an id are
                // ignored.
                SettingsTextRowView settingsRowView = (SettingsTextRowView) view;
                JSONObject infoObj = settingsRowView.getData();

                if (!infoObj.has("id")) {
                    return;
                }

                String rowId = infoObj.optString("id");
                routeMenuItem(rowId);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        menuList.setNestedScrollingEnabled(false);
        container.addView(menuList);

        helpButton = new LabeledButton(context);
        helpButton.setText(localize("get_help"));

        // TextView.setLineHeight exists only from Android P (API 28), so older versions keep the
        // default line height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            helpButton.getLabel().setLineHeight(spToPx(20));
        }
        helpButton.getLabel().setLetterSpacing(0.01f);
        helpButton.getLabel().setLineSpacing(spToPx(4), 1.0f);

        applyFont(helpButton.getLabel(), 1, 16, getColor("secondary_button"));
        helpButton.setOnTapListener((view) -> onHelpTapped(view));
        container.addView(helpButton);

        separatorView = new View(context);
        container.addView(separatorView);

        // Colors are applied before the menu is built. layoutViews runs last because it needs
        // every child created above.
        applyTheme();
        buildMenuItems();

        layoutViews();
    }

    /**
     * A theme change recreates the adapter and rebuilds every entry, because each entry stores its
     * colors as ints read from the theme at build time.
     */
    @Override
    public void onThemeChanged(String theme) {

        super.onThemeChanged(theme);

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
        applyTheme();
        setupAdapter();
        buildMenuItems();
    }

    @Override
    public void viewWillAppear(Boolean animated) {

        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payments"), true);

        if (pinCallback == null) {
            pinCallback = (actionType, cardId) -> onPinVerified(actionType, cardId);
        }

        // Refreshed on every appearance so that a wallet created elsewhere is noticed; the banner
        // is then shown or hidden to match.
        hasPaymentAccount = ChatContactManager.getInstance().hasEwallet();

        if (ChatContactManager.getInstance().hasEwallet()) {
            balanceCard.hide();
        } else {
            balanceCard.show();
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * For every separator row, sets hide_separator on the row just before it. With the ids in
     * initContext the built list begins send_money, request_money, balance_and_hisoty, separator,
     * so the separator at index 3 marks balance_and_hisoty at index 2.
     */
    protected void hideSeparatorCells() {

        for (int n = 0; n < menuItems.length(); n++) {
            JSONObject item = JsonUtils.getJsonObjectAt(menuItems, n);
            String id = item.optString("id");
            if (id.equals("separator")) {
                JSONObject prevObj = JsonUtils.getJsonObjectAt(menuItems, n - 1);
                JsonUtils.putObject(prevObj, "hide_separator", Boolean.TRUE);
            }
        }
    }

    /**
     * Replaces menuItems with a fresh array, so calling it again does not duplicate rows. Each
     * entry gets a 48dp height, no arrow, its id and its localized name, and the adapter is
     * notified at the end.
     */
    protected void buildMenuItems() {

        int cellHeight = dpToPx(48);

        menuItems = new JSONArray();

        for (String item : menuIds) {

            if (item.equalsIgnoreCase("international_remittance")) {
            }

            if (item.equalsIgnoreCase("pay_for_service")) {
            }

            // Bills and top-up are not listed in the menu
            if (item.equalsIgnoreCase("pay_bills") ||
                    item.equalsIgnoreCase("top_up_recharge")) {
                continue;
            }

            if (item.equalsIgnoreCase("donations")) {
            }

            int textColor;
            JSONObject infoObj = new JSONObject();

            JsonUtils.putInt(infoObj, "cellHeight", cellHeight);
            JsonUtils.putObject(infoObj, "isHeaderCell", Boolean.FALSE);
            JsonUtils.putObject(infoObj, "showArrow", Boolean.FALSE);

            JsonUtils.putString(infoObj, "id", item);
            JsonUtils.putString(infoObj, "name", localize(item));

            // cash_gift shows a coming-soon label and color instead of its normal name.
            if (item.equalsIgnoreCase("cash_gift")) {

                JsonUtils.putString(infoObj, "name", localize("cash_gift_soon"));
                JsonUtils.putObject(infoObj, "showArrow", Boolean.FALSE);
                textColor = getColor("coming_soon_color");

            } else if (item.equalsIgnoreCase("get_help")) {

                textColor = getColor("gochat_blue");
                JsonUtils.putInt(infoObj, "color", getColor("gochat_blue"));
                JsonUtils.putInt(infoObj, "font", 1);

            } else {
                textColor = getColor("settings_title");
            }

            // Separator rows get a background color in addition to the text color.
            if (item.equalsIgnoreCase("separator")) {
                JsonUtils.putInt(infoObj, "bgcolor", getColor("background_color"));
            }

            // Written last, so this color replaces any color stored earlier in the same entry.
            JsonUtils.putInt(infoObj, "color", textColor);
            menuItems.put(infoObj);
        }

        // Must run after every entry is added, since it looks one entry back.
        hideSeparatorCells();

        menuAdapter.items = menuItems;
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * The list and the help button use app_bg, while the view behind them uses background_color.
     */
    void applyTheme() {

        int color = getColor("app_bg");
        setBackgroundColor(getColor("background_color"));
        ThemeHelper.setIconWithTint(logoView, ThemeHelper.getThemedIcon("gochat_ewallet_logo"), getColor("white_icon"));
        menuList.setBackgroundColor(color);

        helpButton.setBackgroundColor(color);
        helpButton.getLabel().setTextColor(getColor("secondary_button"));
        separatorView.setBackgroundColor(getColor("separator_bottom"));
    }

    void setupAdapter() {
        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
    }

    public EWalletHomeView(@NonNull Context context) {
        super(context);
    }

    private void onBalanceClicked(View view) {
        ChatActionController.getInstance().showEwalletInstallation(pinCallback);
    }

    private void onHelpTapped(BaseView view) {
        setNavigationViewItemState(new FaqView(getContext()), true);
    }

    /**
     * Binds each JSON entry of items to a newly created IconArrowCell. It holds no rows until
     * buildMenuItems sets items.
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        public JSONArray items;

        public class MenuViewHolder extends RecyclerView.ViewHolder {

            public IconArrowCell itemView;

            public MenuViewHolder(View view) {
                super(view);
                itemView = (IconArrowCell) view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            // Entries are read by position, in the order buildMenuItems added them.
            JSONObject item = items.optJSONObject(position);
            holder.itemView.setData(item);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while items is still null.
            return items == null ? 0 : items.length();
        }

        @Override
        @NonNull
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MenuViewHolder(new IconArrowCell(getContext()));
        }
    }


}
