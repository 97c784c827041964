/*
 * Shows the user's vouchers under three status tabs (active, redeemed, expired), keeping a cached
 * array per tab and fetching fresh data on each tab change. A menu selection flows through
 * onSelected to selectStatus, which puts that tab's cached array into the list and then calls
 * loadVouchers. The response callback runs on the main thread, drops answers for a tab that is no
 * longer current, caches and tags the vouchers, and shows the list or an empty state.
 * currentStatus is the shared state these paths read. Tapping an item opens either a gift card
 * popup or a pushed voucher detail view.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;

import app.smiles.SmilesResponseModel;

import app.ui.gift.GiftCardView;
import app.voucher.SmilesVoucherView;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.json.JsonUtils;

import analytics.EventTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

///Handles vouchers section interactions and presentation.
public class VouchersSection extends SmilesMainView implements CategoryMenuView.MenuSelectionListener, DiscoverSectionView.DiscoverListener {

    /**
     * Tab order matters: a menu item's id is its index here, so id 0 is active, 1 redeemed and 2
     * expired, and onSelected maps ids back through this array.
     */
    private static final String[] MENU_IDS = new String[]{"active", "redeemed", "expired"};
    /**
     * Starts as active from the constructor; setData acts only while it is active, and response
     * callbacks compare against it to discard stale results.
     */
    private String currentStatus;
    // Maps each in-flight listener to the status that was selected when it was issued
    private Map<JsonObjectListener, String> pendingRequests;
    /**
     * Lazily built menu cache; once set, getMenuArray returns it unchanged and selectMenu mutates
     * its items in place.
     */
    protected JSONArray menuArray2;
    /**
     * Per-tab caches: each is replaced by a successful loadVouchers response for that status and
     * shown at once by selectStatus before the refresh arrives; activeVouchers is also set by
     * setData.
     */
    protected JSONArray activeVouchers;
    protected JSONArray redeemedVouchers;
    protected JSONArray expiredVouchers;
    /**
     * Handle of the latest voucher request, cancelled by the next loadVouchers call and cleared
     * when a response for the current tab is handled.
     */
    protected RequestHandle pendingRequest;
    /**
     * Stored by setDiscoverAction and passed to analytics on each item click.
     */
    private String discoverAction2;

    public VouchersSection(Context context) {
        super(context);
        this.currentStatus = "active";
    }

    /**
     * The null checks let this run from both initContext and onThemeChanged without assuming the
     * menu or list view exists.
     */
    void applyBackgroundColor() {
        if (menuView != null) {
            this.menuView.setBackgroundColor(getColor("background_color"));
        }
        if (overlayView != null) {
            this.overlayView.setBackgroundColor(getColor("background_color"));
        }
    }

    @Override
    protected void initContext(Context ctx) {
        // Assigned before the parent initialisation runs, so anything it reads from EMPTY_STRINGS
        // already holds the status ids.
        EMPTY_STRINGS = MENU_IDS;
        super.initContext(ctx);
        vouchersArray = new JSONArray();
        menuView.selectionListener = this;
        refreshMenu();
        // The list starts with cell type 1, the active layout, and is bound to an empty array
        // until data arrives.
        overlayView.setCellType(1);
        overlayView.setDataArray(vouchersArray);
        overlayView.listener = this;
        emptyStateView.button.setText(localize("explore_vouchers"));
        emptyStateView.button.show();
        emptyStateView.button.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
            }
        });
        // loadVouchers writes to this map, so it must not be called before initContext has created
        // it.
        pendingRequests = new HashMap<>();
        applyBackgroundColor();
        layoutChildren();
    }

    @Override
    public void onItemClick(BaseView sender, JSONObject data) {
        // A null item is ignored. Gifted vouchers on the active tab get a gift card popup;
        // everything else, including gifted vouchers on other tabs, opens a pushed detail view.
        if (data != null) {
            EventTracker.trackDiscover(this.discoverAction2, "Smiles", "VoucherClick", null);
            if (data.optString("isGifted").equals("true")) {
                String status = this.currentStatus;
                if (status != null && status.equalsIgnoreCase("active")) {
                    // Any popup already on top is closed first, so the gift card is the only one
                    // showing.
                    PopupOverlay.getInstance().dismissTopPopup();
                    GiftCardView giftCardView = new GiftCardView(getContext());
                    giftCardView.setData(data);
                    PopupFactory.PopupBuilder giftPopup = PopupFactory.createPopup(getContext());
                    giftPopup.enableBackdrop();
                    // The close button only dismisses the popup; the view-voucher button replaces
                    // it with the detail view.
                    giftCardView.closeButton.setOnTapListener(v -> { VouchersSection.dismissPopup(giftPopup, v); });
                    giftCardView.viewVoucherButton.setOnTapListener(v -> { showDetailPopup(giftPopup, data, v); });
                    giftPopup.setContent(giftCardView);
                    PopupOverlay.getInstance().showAttachment(giftPopup.build());
                    return;
                }
            }
            SmilesVoucherView voucherView = new SmilesVoucherView(getContext());
            voucherView.setData(data);
            // Redeemed and expired vouchers are shown in no-PIN mode with their status passed
            // along; a gifted redeemed voucher also has its card flip reset.
            if (this.currentStatus != null && !this.currentStatus.equals("active")) {
                voucherView.setNoPinMode(this.currentStatus);
                if (this.currentStatus.equals("redeemed") && data.optString("isGifted").equals("true")) {
                    voucherView.resetCardFlip();
                }
            }
            // Redemptions from this detail view are forwarded to the router, while the gift popup
            // path uses a delegate that ignores them.
            voucherView.setDelegate(new SmilesVoucherView.DetailDelegate() {
                @Override
                public void onRedeem(JSONObject redeemedVoucher) {
                    SmilesViewsRouter.getInstance().onVoucherRedeemed(redeemedVoucher);
                }
            });
            ChatActionController.getInstance().pushView(voucherView, true);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Apart from a 186 dp top margin, converted to pixels for the screen density, the list
        // fills its parent.
        layoutParams.topMargin = dpToPx(186);
        FrameLayout frameLayout = this.overlayView;
        if (frameLayout != null) {
            frameLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected JSONArray getMenuArray() {
        // The menu is built once and cached, and later calls return the same array object, so the
        // flag changes made by selectMenu persist.
        JSONArray cachedMenu = this.menuArray2;
        if (cachedMenu != null) {
            return cachedMenu;
        }
        this.menuArray2 = new JSONArray();
        int length = MENU_IDS.length;
        for (int i = 0; i < length; i++) {
            String menuId = MENU_IDS[i];
            JSONObject menuItem = new JSONObject();
            JsonUtils.putString(menuItem, "title", localize(menuId));
            // order and id both equal the index; for example, expired gets order 2 and id 2, which
            // onSelected turns back into MENU_IDS[2].
            JsonUtils.putInt(menuItem, "order", i);
            JsonUtils.putInt(menuItem, "id", i);
            JsonUtils.putString(menuItem, "menuId", menuId);
            JsonUtils.putObject(menuItem, "isSelected", Boolean.FALSE);
            // Only the first item, active, starts selected and carries activeVouchers as its data,
            // whatever that field holds at build time, null included.
            if (i == 0) {
                JsonUtils.putObject(menuItem, "data", this.activeVouchers);
                JsonUtils.putObject(menuItem, "isSelected", Boolean.TRUE);
            }
            this.menuArray2.put(menuItem);
        }
        return this.menuArray2;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyBackgroundColor();
        // The current data array is read before createAdapter and set again afterwards, so the
        // list keeps its items across the theme change.
        DiscoverSectionView sumUpView = overlayView;
        if (sumUpView != null) {
            JSONArray data = sumUpView.getDataArray();
            overlayView.createAdapter();
            if (data != null) {
                overlayView.setDataArray(data);
            }
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Only the active tab accepts this payload; on other tabs nothing happens beyond the
        // parent's setData. The empty state is hidden and loading cleared first, so a null payload
        // leaves both that way.
        if (this.currentStatus.equalsIgnoreCase("active")) {
            setEmptyHidden(true);
            setLoadingState(Boolean.FALSE);
            this.currentStatus = "active";
            if (data != null) {
                SmilesResponseModel voucherModel = new SmilesResponseModel();
                voucherModel.response = data;
                // Error code 2640 hides the list, while 2641 and 2642 show the menu. These three
                // enable nested scrolling, any other code changes neither, and every error ends
                // with the empty state shown.
                if (voucherModel.isResponseError()) {
                    int firstErrorCode = voucherModel.getFirstErrorCode();
                    if (firstErrorCode == 2640) {
                        overlayView.hide();
                        scrollView.setNestedScrollingEnabled(true);
                    } else if (firstErrorCode == 2641) {
                        menuView.show();
                        scrollView.setNestedScrollingEnabled(true);
                    } else if (firstErrorCode == 2642) {
                        menuView.show();
                        scrollView.setNestedScrollingEnabled(true);
                    }
                    setEmptyHidden(false);
                    return;
                }
                // On success, nested scrolling is turned off and the vouchers are tagged and
                // cached as the active list; the empty state stays hidden only when at least one
                // voucher arrived.
                scrollView.setNestedScrollingEnabled(false);
                menuView.show();
                JSONArray vouchers = voucherModel.getVouchers();
                tagCellType(vouchers, 1);
                overlayView.setCellType(1);
                overlayView.setDataArray(vouchers);
                activeVouchers = vouchers;
                setEmptyHidden(vouchers != null && vouchers.length() > 0);
            }
        }
    }

    @Override
    public void onSelected(JSONObject data) {
        if (data != null) {
            // has is checked first because optInt returns 0 for a missing id, which would
            // otherwise select active; ids at or past the array length are ignored.
            if (data.has("id") && data.optInt("id") < MENU_IDS.length) {
                selectStatus(MENU_IDS[data.optInt("id")]);
            }
        }
    }

    public void selectStatus(String status) {
        // The empty state is hidden and the new tab's cached array is shown at once; loadVouchers
        // then refreshes it. An unrecognised status changes nothing here but is still passed to
        // loadVouchers.
        setEmptyHidden(true);
        if (status != null) {
            switch (status) {
                case "active":
                    overlayView.setCellType(1);
                    currentStatus = "active";
                    // The explore action appears only on the active tab.
                    emptyStateView.button.setVisibility(View.VISIBLE);
                    overlayView.setDataArray(activeVouchers);
                    break;
                // Expired uses cell type 3 and redeemed uses type 2, matching the tags
                // loadVouchers writes for them.
                case "expired":
                    overlayView.setCellType(3);
                    currentStatus = "expired";
                    emptyStateView.button.setVisibility(View.GONE);
                    this.overlayView.setDataArray(this.expiredVouchers);
                    break;
                case "redeemed":
                    overlayView.setCellType(2);
                    currentStatus = "redeemed";
                    emptyStateView.button.setVisibility(View.GONE);
                    overlayView.setDataArray(redeemedVouchers);
                    break;
                default:
                    break;
            }
        }
        loadVouchers(status);
    }

    public void loadVouchers(final String status) {
        // Cancelling the previous request before issuing a new one means pendingRequest only ever
        // tracks the newest request.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        // The spinner is hidden only in the main-thread callback, and only when the response
        // belongs to the current tab.
        setLoadingVisible(true);
        JsonObjectListener voucherListener = new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject json) {
                // The map is keyed by this listener instance, so each response finds the status
                // that was current when its request was issued. If no entry is found, requestStatus is
                // null and the response is never discarded.
                final String requestStatus = pendingRequests.get(this);
                // Removing the entry keeps the map from growing with each answered request.
                if (requestStatus != null) {
                    pendingRequests.remove(this);
                }
                // All view and cache updates run inside the posted runnable, so the staleness
                // check reads currentStatus as it is when the runnable executes, not when the
                // response arrived.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ignore responses for a status that is no longer selected
                        if (requestStatus != null && !requestStatus.equalsIgnoreCase(currentStatus)) {
                            return;
                        }
                        setLoadingVisible(false);
                        pendingRequest = null;
                        // A null response only hides the spinner, clears the handle and relays
                        // out.
                        if (json != null) {
                            SmilesResponseModel voucherModel = new SmilesResponseModel();
                            voucherModel.response = json;
                            if (voucherModel.isResponseError()) {
                                int firstErrorCode = voucherModel.getFirstErrorCode();
                                // The default empty texts apply to code 2640 and any unlisted
                                // code; 2642, for example, swaps in the expired texts, shows the
                                // menu and hides the list. Unlisted codes leave scrolling, menu
                                // and list as they were.
                                String emptyTitle = localize("no_vouchers_yet");
                                String emptyDescription = localize("no_voucher_secondary");
                                if (firstErrorCode == 2640) {
                                    scrollView.setNestedScrollingEnabled(true);
                                    overlayView.hide();
                                } else if (firstErrorCode == 2641) {
                                    scrollView.setNestedScrollingEnabled(true);
                                    emptyTitle = localize("no_redeemed_vouchers");
                                    emptyDescription = localize("no_redeemed_vouchers_desc");
                                    menuView.show();
                                    overlayView.hide();
                                } else if (firstErrorCode == 2642) {
                                    scrollView.setNestedScrollingEnabled(true);
                                    emptyTitle = localize("no_expired_vouchers");
                                    emptyDescription = localize("no_expired_vouchers_desc");
                                    menuView.show();
                                    overlayView.hide();
                                }
                                emptyStateView.setTitleDescription(emptyTitle, emptyDescription);
                                setEmptyHidden(false);
                            } else {
                                scrollView.setNestedScrollingEnabled(false);
                                menuView.show();
                                overlayView.show();
                                JSONArray vouchers = voucherModel.getVouchers();
                                // status is the argument captured when the request was issued, so
                                // the result lands in that tab's cache. For example, expired is
                                // cached in expiredVouchers and each item is tagged with
                                // local_cell_type 3; redeemed keeps the default 2; an unknown
                                // status caches nothing and tags 0.
                                String requestedStatus = status;
                                int type = 2;
                                switch (requestedStatus) {
                                    case "active":
                                        activeVouchers = vouchers;
                                        type = 1;
                                        break;
                                    case "expired":
                                        expiredVouchers = vouchers;
                                        type = 3;
                                        break;
                                    case "redeemed":
                                        redeemedVouchers = vouchers;
                                        break;
                                    default:
                                        type = 0;
                                        break;
                                }
                                tagCellType(vouchers, type);
                                overlayView.setCellType(1);
                                overlayView.setDataArray(vouchers);
                                setEmptyHidden(vouchers != null && vouchers.length() > 0);
                            }
                        }
                        // Layout is redone after every handled response, including null and error
                        // ones.
                        layoutChildren();
                    }
                });
            }
        };
        // The recorded status is currentStatus at call time, which selectStatus has already
        // updated for the three known tabs; the callback compares it with currentStatus again
        // later.
        this.pendingRequests.put(voucherListener, this.currentStatus);
        this.pendingRequest = ServiceManager.getInstance().dataManager.listVouchers(status, voucherListener);
    }

    /**
     * Flags are compared ignoring case, so selectMenu("Expired") marks only the third item. The
     * array is applied on the main thread even when the menu is empty.
     */
    public void selectMenu(String menuId) {
        JSONArray menu = getMenuArray();
        if (menu != null && menu.length() > 0) {
            int length = menu.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = menu.optJSONObject(i);
                if (item != null) {
                    JsonUtils.putObject(item, "isSelected", item.optString("menuId").equalsIgnoreCase(menuId));
                }
            }
        }
        postToMainThread(() -> applyMenuArray(menu));
    }

    @Override
    public void onSeeAll(String cat, String title, boolean isSeeAll) {
    }

    /**
     * Writes local_cell_type into each element of the given array in place, so the caller's array,
     * which is later cached and displayed, carries the tag; null or empty arrays are skipped.
     */
    protected void tagCellType(JSONArray products, int typeToTag) {
        if (products != null && products.length() > 0) {
            int length = products.length();
            for (int i = 0; i < length; i++) {
                JsonUtils.putInt(products.optJSONObject(i), "local_cell_type", typeToTag);
            }
        }
    }

    private void applyMenuArray(JSONArray array) {
        menuView.setMenuArray(array);
    }

    /**
     * Closes the given gift popup through the chat action controller.
     */
    private static void dismissPopup(PopupFactory.PopupBuilder popup, BaseView view) {
        ChatActionController.getInstance().dismissPopup(popup);
    }

    @Override
    public void setDiscoverAction(String discoverAction) {
        discoverAction2 = discoverAction;
    }

    /**
     * Called from the gift card's view-voucher button: the gift popup is closed before the detail
     * view is pushed, and setupViewMessage runs before setData. Its delegate ignores redemptions,
     * unlike the one set in onItemClick.
     */
    private void showDetailPopup(PopupFactory.PopupBuilder popup, JSONObject data, BaseView v) {
        ChatActionController.getInstance().dismissPopup(popup);
        SmilesVoucherView voucherView = new SmilesVoucherView(getContext());
        voucherView.setupViewMessage();
        voucherView.setData(data);
        voucherView.setDelegate(new EmptyPopupDelegate(this));
        ChatActionController.getInstance().pushView(voucherView, true);
    }

}
