/*
 * Builds the discover tab: a category menu strip at the top, a vertical list of section cards
 * below it, an error overlay, and an embedded Smiles view that can cover the list. Menu and
 * section descriptors are JSON objects built lazily from two fixed id arrays. They are filtered by
 * account and feature checks and cached until reload clears them; a section may carry a loader
 * under "service" for its card to read. Card taps, menu taps, see-all links, notifications and
 * deep-link actions each go through id-keyed switches that push a detail view onto navigation and
 * often bump navigationDepth. News, trending and calendar requests are kept as handles so that
 * disappearing can cancel them, and their results are handled on the main thread.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.campaign.CampaignManager;
import app.core.Logger2;
import app.faq.FaqView;
import app.image.RequestHandle;
import app.listener.JsonArrayListener;
import app.loader.ArrayLoader;
import app.loader.BannersLoader;
import app.loader.CallbackLoader;
import app.loader.ChannelLoader;
import app.loader.DataLoader;
import app.loader.FreePackLoader;
import app.loader.GamesLoader;
import app.loader.MultiListenerLoader;
import app.loader.OffersLoader;
import app.loader.ThingsToDoLoader;
import app.loader.TrendingNewsLoader;
import app.payments.BillServicesView;
import app.payments.PaymentsView;
import app.touch.RecyclerTouchListener;

import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.RefreshScheduler;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.channels.ChannelListView;
import com.ixnenex.octochat.views.channels.ChannelListView2;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.discover.calendar.CalendarScreen;
import com.ixnenex.octochat.views.discover.calendar.CalendarSectionView;
import com.ixnenex.octochat.views.discover.fifa.FifaDiscoverView;
import com.ixnenex.octochat.views.discover.fifa.FifaSectionView;
import com.ixnenex.octochat.views.discover.games.DiscoverGamesView;
import com.ixnenex.octochat.views.discover.games.GameDiscoverView;
import com.ixnenex.octochat.views.discover.games.GamesView;
import com.ixnenex.octochat.views.discover.go_services.GoServicesSection;
import com.ixnenex.octochat.views.discover.go_services.GoServicesView;
import com.ixnenex.octochat.views.discover.go_services.ServiceDetailView;
import com.ixnenex.octochat.views.discover.go_services.go_insurance.InsuranceScreen;
import com.ixnenex.octochat.views.discover.stickers.StickerGridView;
import com.ixnenex.octochat.views.discover.stickers.StickerPackView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;
import com.ixnenex.octochat.views.ewallet.MerchantQrView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.octochat.views.smiles.components.cells.VoucherCarouselCell;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import ads.AdView;
import app.web.BaseWebPage;
import widgets.ErrorView;

/**
 * Serves as the listener for every section card and for the top menu, and as host of its own
 * Smiles overlay. closeListener receives the Smiles host calls that this screen forwards.
 */
public class DiscoverView extends NavBarMenuView implements DiscoverSectionView.DiscoverListener, CategoryMenuView.MenuSelectionListener, SmilesView.SmilesHost {

    /**
     * Order of the top menu entries. getMenuArray marks only index 0, "home", as selected, and
     * drops some ids under account and feature checks. Positions in the built menu can therefore
     * differ from positions in this array.
     */
    private static final String[] MENU_IDS = {"home","go_vip_label", "channels", "go_services", "games", "smiles", "news", "calendar", "go_football", "stickers"};

    private CategoryMenuView menuView;
    private RecyclerView recyclerView;
    private JSONArray menuArray;
    private JSONArray sectionsArray;
    private LinearLayoutManager layoutManager;
    private DiscoverAdapter adapter;
    private SmilesView smilesView;
    private CalendarScreen calendarView;
    private ErrorView loadingFailureView;
    /**
     * Package-visible so the news and trending callbacks can clear it when their result arrives;
     * viewWillDisappear cancels it if it is still set.
     */
    RequestHandle pendingRequest;
    /**
     * Non-null while a calendar banner fetch is in flight. openCalendar returns early while it is
     * set, so repeated taps do not start a second fetch; the result handler resets it to null.
     */
    private RequestHandle calendarRequest;
    private RequestHandle pendingLoad;
    /**
     * Label for how the current navigation started, such as "Click" from viewWillAppear, "Tab"
     * from a menu tap, "SeeAll", or a caller-supplied sub action. It is handed to the views opened
     * next and to analytics.
     */
    private String discoverAction;
    /**
     * Refreshed in viewWillAppear before the cards are rebound. It decides whether banner and
     * e-wallet cards get the banner color or a transparent background.
     */
    private boolean ewalletLinked;

    /**
     * These loader instances outlive section rebuilds: getSectionsArray stores them in their
     * sections, while banners, games, things_to_do and trending_news get a new loader on every
     * rebuild. releaseServices clears the smiles, channels, stickers and services loaders.
     */
    private OffersLoader smilesSource;
    private ArrayLoader stickersSource;
    private ChannelLoader channelsSource;
    private CallbackLoader goServicesSource;
    private MultiListenerLoader footballSource;

    /**
     * When false, a non-animated viewWillAppear asks the campaign manager to try showing a
     * campaign.
     */
    public boolean firstAppear;


    /**
     * Optional. close and onWillAppear are forwarded to it, and onBackPressed calls its close
     * after hiding Smiles.
     */
    public SmilesView.SmilesHost closeListener;

    /**
     * Order of the section cards in the list. getSectionsArray skips "smiles" without a Smiles
     * account and "ads" when ads are off. indexOfSection searches this array, not the built list.
     */
    private static final String[] SECTION_IDS = {"banners","trending_news", "ads", "go_services", "payments", "smiles", "channels", "things_to_do", "games"};


    /**
     * Routes a tap on a payments card by the item's "id"; a null item or an id with no case does
     * nothing. Request and send money first show a one-contact picker and open the payment screen
     * only when a non-null first contact comes back. Balance, help, top-up and bills push their
     * screen at once; wallet and remittance flows run only while the screen has appeared.
     */
    private void handlePaymentAction(BaseView view, JSONObject json) {
        if (json == null) {
            return;
        }
        ThemeHelper.debugEnabled = true;

        String discoverId = json.optString("id");

        switch (discoverId) {
            case "request_money_discover":
                showContactPicker(new ContactsView.ContactsSelectionListener() {
                    @Override
                    public void onContactsSelected(List<Contact> contacts) {
                        // An empty or null selection leaves the picker open with nothing pushed;
                        // only the first contact is used, matching the picker's limit of one.
                        if (contacts != null && contacts.size() > 0) {
                            Contact contact = contacts.get(0);
                            if (contact != null) {
                                PaymentsView paymentsView = new PaymentsView(getContext());
                                paymentsView.setActionType(VerifyEWalletPinView.ActionType.REQUEST);
                                paymentsView.setContact(contact);
                                setNavigationViewItemState(paymentsView, true);
                                EventTracker.getInstance().trackEvent("Click_Discover_Requestmoney");
                            }
                        }
                    }
                });
                break;

            case "send_money_discover": {
                showContactPicker(new ContactsView.ContactsSelectionListener() {
                    @Override
                    public void onContactsSelected(List<Contact> contacts) {
                        if (contacts != null && contacts.size() > 0) {
                            Contact contact = contacts.get(0);
                            if (contact != null) {
                                PaymentsView paymentsView = new PaymentsView(getContext());
                                paymentsView.setActionType(VerifyEWalletPinView.ActionType.SEND);
                                paymentsView.setContact(contact);
                                setNavigationViewItemState(paymentsView, true);
                                EventTracker.getInstance().trackEvent("Click_Discover_Sendmoney");
                            }
                        }
                    }
                });
                break;
            }

            case "get_help_discover": {
                setNavigationViewItemState(new FaqView(getContext()), true);
                break;
            }

            case "balance_and_hisoty_discover": {
                VerifyEWalletPinView verifyEWalletPinView = new VerifyEWalletPinView(getContext());
                verifyEWalletPinView.setActionType(VerifyEWalletPinView.ActionType.EWALLET_BALANCE);
                setNavigationViewItemState(verifyEWalletPinView, true);
                break;
            }

            case "pay_merchant_discover": {
                // With both permissions already granted, the merchant QR scanner opens at once.
                // Otherwise the camera permission request is made, and its result is handled in
                // onMerchantPermission.
                if (PermissionsManager.getInstance().hasCameraPermission((MainActivity) getContext()) && PermissionsManager.getInstance().isRecordingGranted((MainActivity) getContext())) {
                    setNavigationViewItemState(new MerchantQrView(getContext()), true);
                    EventTracker.getInstance().trackEvent("Click_Discover_Merchantpay");
                } else {
                    PermissionsManager.getInstance().requestCameraPermission(granted -> onMerchantPermission(granted));
                }
                break;
            }


            case "top_up_recharge_discover": {
                BillServicesView billServicesView = new BillServicesView(getContext());
                billServicesView.setActionType(VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE);
                setNavigationViewItemState(billServicesView, true);
                EventTracker.getInstance().trackEvent("Click_Discover_TopUp");
                break;
            }

            case "pay_bills_discover": {
                BillServicesView billServicesView = new BillServicesView(getContext());
                billServicesView.setActionType(VerifyEWalletPinView.ActionType.PAY_BILLS);
                setNavigationViewItemState(billServicesView, true);
                EventTracker.getInstance().trackEvent("Click_Discover_Paybill");
                break;
            }
            // Starts the wallet lookup only while discover has appeared; the donations case below
            // has no such check.
            case "pay_for_service":
                if (appeared) {
                    PaymentViewsRouter.getInstance().loadWalletInfo(getContext(), PaymentViewsRouter.SourceView.DISCOVER);
                }
                break;

            case "donations":
                PaymentViewsRouter.getInstance().loadProviderList(getContext(), PaymentViewsRouter.SourceView.DISCOVER);
                break;


            case "international_remittance_discover":
                if (appeared) {
                    PaymentViewsRouter.getInstance().openPayment(getContext(), PaymentViewsRouter.SourceView.DISCOVER);
                }
                break;
        }
    }

    /**
     * A denied permission opens nothing and sends no event.
     */
    private void onMerchantPermission(boolean granted) {
        if (granted) {
            setNavigationViewItemState(new MerchantQrView(getContext()), true);
            EventTracker.getInstance().trackEvent("Click_Discover_Merchantpay");
        }
    }

    public DiscoverView(@NonNull Context context) {
        super(context);
    }

    /**
     * Counts sub-screens opened from discover. Within this class it only increases, through
     * incrementNavigationDepth, and some paths bump it while others, such as the sticker shop and
     * service details, do not.
     */
    public int navigationDepth = 0;
    public boolean hasPendingAction = false;

    /**
     * Runs on the main thread, posted by onNotification. Badge events refresh badges only for a
     * JSONObject payload whose "category" is "smiles". DISCOVER_REFRESH rebuilds everything, then
     * redraws one card when the payload is a String section id within range, or every card when
     * the payload is not a String. An unknown String id returns without the full redraw.
     * ADS_REFRESH only reloads, and DELETE_ACCOUNT matches no branch here.
     */
    private void handleNotification(String event, Object data) {
        if (event.equalsIgnoreCase("ADD_TAB_BADGE") || event.equalsIgnoreCase("REMOVE_TAB_BADGE")) {
            if (data != null && data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;
                if (json.optString("category").equalsIgnoreCase("smiles")) {
                    updateMenuBadges();
                }
            }
        } else if (event.equalsIgnoreCase("DISCOVER_REFRESH")) {
            reload();
            if (data != null && data instanceof String) {
                int index = indexOfSection((String) data);
                if (index != -1) {
                    if (adapter.items != null && adapter.items.length() > index) {
                        adapter.notifyItemChanged(index);
                    }
                }
                return;
            }
            adapter.notifyDataSetChanged();
        } else if (event.equalsIgnoreCase("ADS_REFRESH")) {
            reload();
        }
    }


    /**
     * Deep-link entry reached through openDiscoverAction. Any visible Smiles overlay is closed
     * first, and the section is marked seen. The category link is cut at its first "?", so
     * "sports?x=1" becomes "sports", while a link starting with "?" is kept whole. Transitions
     * animate only when both the action and the trimmed section are empty.
     */
    private void openSection(String sectionId, String category, String action, String subAction) {
        if (smilesView != null && !smilesView.isHidden()) {
            closeSmiles();
        }
        markSectionSeen(sectionId);
        // drop any query part of the category link
        String section;
        if (category != null && category.contains("?")) {
            String[] segments = category.split("\\?");
            if (!segments[0].isEmpty()) {
                section = segments[0];
            } else {
                section = category;
            }
        } else {
            section = category;
        }
        if (sectionId != null) {
            boolean animated;
            animated = StringHelper.isNullOrEmptyString(action) && StringHelper.isNullOrEmptyString(section);
            // Stored so that the views opened below, and any calendar opened later, carry the
            // caller's sub action.
            discoverAction = subAction;
            switch (sectionId) {
                case "vip":
                case "go_vip_label":
                    ChatActionController.getInstance().showVipList("Discover", action);
                    EventTracker.trackAdjustEvent("50hdpg");
                    break;
                case "smiles":
                    // Opens only when the overlay exists and the account has Smiles. The trimmed
                    // section goes in as the voucher search query and action as the tab key,
                    // matching setSmilesVisible's parameters.
                    if (smilesView != null && ChatContactManager.getInstance().hasSmilesAccount()) {
                        setSmilesVisible(true, false, false, section , action);
                    }
                    break;
                case "news":
                case "things_to_do": {
                    // Both ids fetch metadata for the trimmed link. Here action becomes the
                    // callback's category and the trimmed section its path; the callback falls
                    // back to the news list and counts depth when nothing comes back.
                    pendingRequest = ServiceManager.getInstance().pushManager.fetchMetadata(section, new DiscoverNewsCallback(this, action, section));
                    break;
                }
                case "trending_news": {
                    pendingRequest = ServiceManager.getInstance().pushManager.fetchMetadata(section, new DiscoverTrendingCallback(this));
                    break;
                }
                case "channels": {
                    ChannelListView listView = new ChannelListView(context);
                    listView.pendingChannelLink = action;
                    setNavigationViewItemState(listView, animated);
                    incrementNavigationDepth();
                    break;
                }
                case "games_v2":
                case "games": {
                    // Depth is counted before the branch, so both games screens add one. The v2
                    // branch receives the untrimmed category as its pending game id; the other
                    // branch is preselected from action and the trimmed section.
                    incrementNavigationDepth();
                    // A null action is treated as not "v2" when the games case is reached with
                    // featureEnabled false.
                    if (!ApiUrls.featureEnabled && ("v2".equals(action) || sectionId.equals("games_v2"))) {
                        GamesView view = new GamesView(getContext());
                        view.setDiscoverAction(discoverAction);
                        view.hasPendingGame = true;
                        view.setPendingGameId(category);
                        setNavigationViewItemState(view, animated);
                    } else {
                        DiscoverGamesView discoverGamesView = new DiscoverGamesView(getContext());
                        discoverGamesView.setDiscoverAction(subAction);
                        discoverGamesView.selectCategoryAndGame(action, section);
                        discoverGamesView.ready = true;
                        setNavigationViewItemState(discoverGamesView, animated);
                        EventTracker.getInstance().trackEvent("CLICK_DISCOVER_GAMES");
                    }
                    break;
                }
                case "stickers":
                case "trending_stickers": {
                    StickerShopView stickerShopView = new StickerShopView(getContext());
                    // Each sticker shop gets its own free-pack loader rather than the shared
                    // stickersSource.
                    stickerShopView.stickerCache = new FreePackLoader();
                    stickerShopView.restoreSelection(action, section);
                    setNavigationViewItemState(stickerShopView, animated);
                    break;
                }
                case "go_services":
                case "services": {
                    GoServicesView servicesView = new GoServicesView(getContext());
                    servicesView.setDiscoverAction(discoverAction);
                    // A new loader rather than the shared goServicesSource. The view receives it,
                    // then its pending service id, and only then is registered as the loader's
                    // listener.
                    CallbackLoader source = new CallbackLoader();
                    servicesView.setService(source);
                    servicesView.setPendingServiceId(action);
                    source.addListener(servicesView);
                    incrementNavigationDepth();
                    setNavigationViewItemState(servicesView, animated);
                    break;
                }
                case "calendar":
                    // Receives the untrimmed category, so any query part reaches the banner URL
                    // lookup.
                    openCalendar(category);
                    break;
                case "world_cup":
                case "football":
                case "worldcup":
                case "go_football":
                    if (ServiceManager.getInstance().messageStore.hasWorldCup()) {
                        FifaDiscoverView discoverView = new FifaDiscoverView(getContext());
                        discoverView.setDiscoverAction(subAction);
                        discoverView.setSection(action, section);
                        setNavigationViewItemState(discoverView, animated);
                    }
                    break;
                case "payments": {
                    // Without an e-wallet, the promotion screen is pushed straight through the
                    // controller, without animation and without counting depth; with one, the home
                    // screen's pin callback returns navigation to this screen.
                    if (ChatContactManager.getInstance().hasEwallet()) {
                        EWalletHomeView ewallet = new EWalletHomeView(getContext());
                        ewallet.pinCallback = new DiscoverPinCallback(this);
                        setNavigationViewItemState(ewallet, true);
                    } else {
                        ChatActionController.getInstance().pushView(new EWalletPromotionView(getContext()), false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Stacks the children in this frame. The menu is 48dp tall at the top, the list starts 53dp
     * down, and the failure overlay starts at 48dp so it leaves the menu uncovered. Smiles fills
     * the whole frame, which is why setSmilesVisible hides the menu while it shows.
     */
    private void updateLayoutParams() {
        FrameLayout.LayoutParams menuLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        menuView.setLayoutParams(menuLayoutParams);

        FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerViewLayoutParams.setMargins(0,dpToPx(53),0,0);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);

        FrameLayout.LayoutParams failureViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        failureViewLayoutParams.topMargin = (dpToPx(48));
        loadingFailureView.setLayoutParams(failureViewLayoutParams);

        if (smilesView != null) {
            FrameLayout.LayoutParams smilesViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            smilesView.setLayoutParams(smilesViewLayoutParams);
        }
    }

    /**
     * Without network, an empty calendar screen is pushed at once and nothing is fetched.
     * Otherwise a loader popup is shown and banners are fetched, and the result is handled on the
     * main thread.
     */
    private void openCalendar(String link) {
        if (calendarRequest != null) {
            return;
        }
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            calendarView = new CalendarScreen(getContext());
            calendarView.setDiscoverAction(discoverAction);
            ChatActionController.getInstance().pushView(calendarView, true);
            return;
        }

        LoaderPopupView.getInstance().showOnMainThread(null);
        calendarRequest = ServiceManager.getInstance().messageStore.fetchBanners(new JsonArrayListener() {

            // A null result shows an internal-error alert. With no link, the calendar opens filled
            // with the fetched banners. With a link, the store's lookup decides: open it in the
            // calendar, open the returned URL in a web page, or, when no URL comes back, only hide
            // the loader.
            private void handleCalendarResult(JSONArray jsonArray, String link) {
                calendarRequest = null;
                if (jsonArray != null) {
                    if (link != null && !link.isEmpty()) {
                        Pair<Boolean, String> result = ServiceManager.getInstance().messageStore.getBannerUrl(link);
                        boolean openInCalendar = result.first;
                        String url = result.second;
                        if (!openInCalendar) {
                            if (url != null && !url.isEmpty()) {
                                LoaderPopupView.getInstance().hide();
                                BaseWebPage webPage = new BaseWebPage(getContext());
                                webPage.setSource("calendar");
                                // The web page receives the URL under both "link" and "url", with
                                // the original link as "id". Its data is set after it has been
                                // pushed.
                                JSONObject json = new JSONObject();
                                JsonUtils.putString(json, "link", url);
                                JsonUtils.putString(json, "source", "calendar");
                                JsonUtils.putString(json, "url", url);
                                JsonUtils.putString(json, "id", link);
                                ChatActionController.getInstance().pushView(webPage, true);
                                webPage.setData(json);
                                return;
                            }
                            LoaderPopupView.getInstance().hide();
                            return;
                        }
                    }

                    calendarView = new CalendarScreen(getContext());
                    calendarView.setDiscoverAction(discoverAction);
                    calendarView.populateMenu(jsonArray, link);
                    ChatActionController.getInstance().pushView(calendarView, true);
                } else {
                    App.instance.showAlertPopup(localize("server_error_internal"));
                }
                // Reached on the calendar and error paths; the web-page paths hide the popup
                // themselves before returning.
                LoaderPopupView.getInstance().hide();
            }

            @Override
            public void onJsonArray(JSONArray jsonArray) {
                postToMainThread(() -> handleCalendarResult(jsonArray, link));
            }
        });
    }

    /**
     * Pushes a contact list limited to one selection, shifted 23dp down. The listener is attached
     * after the view is pushed and laid out, and it is the only way the chosen contact comes back.
     */
    private void showContactPicker(ContactsView.ContactsSelectionListener contactsSelectionListener) {
        ContactsView contactsView = new ContactsView(getContext());
        contactsView.setContactsSource(true);
        contactsView.maxSelectionCount = 1;
        contactsView.setViewTitle(localize("select_contact"));
        contactsView.shiftTopMargin(dpToPx(23));
        setNavigationViewItemState(contactsView, true);
        contactsView.updateLayoutParams();
        contactsView.selectionListener = contactsSelectionListener;
    }

    /**
     * Badges are refreshed only if the menu entry is currently flagged "isNew" and the
     * notification manager reports that it marked the category opened. Ids with no menu entry,
     * such as "trending_news", are never marked here.
     */
    private void markSectionSeen(String sectionId) {
        JSONObject item = findMenuItem(sectionId);
        if (item != null && item.optBoolean("isNew") && DatabaseHub.tabsNotificationManager.markCategoryOpened(sectionId)) {
            updateMenuBadges();
        }
    }

    /**
     * Finds the ad card through the layout manager by its SECTION_IDS position. It returns null
     * when nothing is laid out there or the view is not an AdView; exceptions are logged and also
     * give null.
     */
    private AdView getAdView() {
        try {
            int index = indexOfSection("ads");
            if (index >= 0 && layoutManager != null) {
                View view = layoutManager.findViewByPosition(index);
                if (view instanceof AdView) {
                    return  (AdView) view;
                }
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return null;
    }


    /**
     * Drops both cached descriptor arrays so they are rebuilt under the current account and
     * feature state. The loaders are cleared before the sections are rebuilt, so the new cards
     * start from empty loaders. Badges are applied last, to the freshly built menu.
     */
    public void reload() {
        menuArray = null;
        sectionsArray = null;
        refreshMenu();
        releaseServices();
        updateSections();
        updateMenuBadges();
    }

    /**
     * Case-insensitive match on "id" in the cached menu. It returns null before the menu is built
     * or when the id was filtered out, for example "smiles" without an account.
     */
    public JSONObject findMenuItem(String menuId) {
        if (menuArray != null) {
            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject menuItem = menuArray.optJSONObject(i);
                if (menuItem != null && menuId.equalsIgnoreCase(menuItem.optString("id"))) {
                    return menuItem;
                }
            }
        }
        return null;
    }

    /**
     * Linear, case-insensitive search that returns -1 for an unknown or null id.
     */
    public int indexOfSection(String sectionId) {
        if (SECTION_IDS == null) {
            return -1;
        }

        for (int i = 0; i < SECTION_IDS.length; i++) {
            if (SECTION_IDS[i].equalsIgnoreCase(sectionId)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Opens My Vouchers with the query and moves the toggle to its second entry, index 1. Does
     * nothing before the overlay exists.
     */
    public void setSmilesQuery(String query) {
        if (smilesView == null) {
            return;
        }
       smilesView.openMyVouchers(query);
       smilesView.updateToggleSelection(1);
    }

    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }

    /**
     * Needs smilesView to have been created. An already hidden overlay is left alone, so
     * viewWillDisappear is not sent to it a second time.
     */
    public void closeSmiles() {
        if (smilesView.isHidden()) {
            return;
        }
        setSmilesShown(false);
    }

    /**
     * Adds the children in drawing order: menu, list, Smiles overlay, then the failure overlay
     * last so it draws above the rest. The loaders must exist before updateSections stores them in
     * the section descriptors. The menu must exist before refreshMenu, the adapter before
     * updateSections, and smilesView before updateLayoutParams sizes it.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        setBackgroundColor(ThemeHelper.getColorId("background_color"));

        stickersSource = new ArrayLoader();
        smilesSource = new OffersLoader();
        goServicesSource = new CallbackLoader();
        channelsSource = new ChannelLoader();
        footballSource = new MultiListenerLoader();

        menuView = new CategoryMenuView(context);
        addView(menuView);
        menuView.selectionListener = this;
        menuView.singleSelect = false;
        menuView.setBackgroundColor(getColor("app_bg"));
        menuView.setElevation(dpToPx(15));
        refreshMenu();

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter();

        // Both handlers are empty. Card taps reach onItemClick through the listener that
        // onBindViewHolder sets on each card.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        addView(recyclerView);

        loadingFailureView = new ErrorView(getContext());
        loadingFailureView.setFailureMessage(localize("page_could_not_be_loaded"));
        loadingFailureView.setTextGravity(Gravity.START|Gravity.CENTER_VERTICAL, Gravity.END|Gravity.CENTER_VERTICAL);
        loadingFailureView.setClickable(true);

        smilesView = new SmilesView(getContext());
        smilesView.host = this;
        smilesView.setService(smilesSource);
        smilesView.hide();
        addView(smilesView);

        addView(loadingFailureView);
        loadingFailureView.hide();

        updateSections();
        updateLayoutParams();
        setClipChildren(false);

        // Events arrive through onNotification. ADS_REFRESH is removed again when the view
        // disappears without animation.
        NotificationHub.addListener("ADD_TAB_BADGE", this);
        NotificationHub.addListener("REMOVE_TAB_BADGE", this);
        NotificationHub.addListener("DELETE_ACCOUNT", this);
        NotificationHub.addListener("DISCOVER_REFRESH", this);
        NotificationHub.addListener("ADS_REFRESH", this);
    }

    /**
     * A null item opens the full channel list. Otherwise a non-empty "channelId" opens that
     * channel's chat, using the cached channel or one built from the item JSON. An empty channelId
     * opens nothing, yet depth is still counted on every path.
     */
    public void openChannel(JSONObject json) {
        if (json == null) {
            setNavigationViewItemState(new ChannelListView(getContext()), true);
        } else {
            String channelId = json.optString("channelId");
            if (!channelId.isEmpty()) {
                Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(channelId);
                if (channel == null) {
                    channel = new Channel(json);
                }
                ChannelChat thread = new ChannelChat(channel);
                ChatContactManager.getInstance().setSelectionEnabled(true);
                ChatActionController.getInstance().openChat(thread);
            }
        }
        incrementNavigationDepth();
    }

    /**
     * With data, "insurance" and "health" ids get the insurance screen and any other id the
     * generic detail screen, neither counted in depth. Without data, the full services list opens
     * and is counted.
     */
    public void openService(JSONObject data, String action) {
        if (data != null) {
            EventTracker.trackDiscover("Click", "Services", data.optString("id"), null);
            if (data.optString("id").equals("insurance") || data.optString("id").equals("health")) {
                InsuranceScreen servicesView = new InsuranceScreen(getContext());
                servicesView.setDiscoverAction(action);
                servicesView.setData(data);
                setNavigationViewItemState(servicesView, true);
            } else {
                ServiceDetailView servicesView = new ServiceDetailView(getContext());
                servicesView.setDiscoverAction(action);
                servicesView.setData(data);
                setNavigationViewItemState(servicesView, true);
            }
        } else {
            GoServicesView servicesView = new GoServicesView(getContext());
            servicesView.setDiscoverAction(action);
            incrementNavigationDepth();
            setNavigationViewItemState(servicesView, true);
        }
    }

    /**
     * Does nothing unless the store has World Cup data. A null item pushes the football view. An
     * item with a non-empty "id" goes to the view's click handling without the view itself being
     * pushed, and an item without an id does nothing.
     */
    public void openFootball(JSONObject json) {
        if (ServiceManager.getInstance().messageStore.hasWorldCup()) {
            FifaDiscoverView footballView = new FifaDiscoverView(getContext());
            footballView.setDiscoverAction(discoverAction);
            if (json != null) {
                if (json.has("id")) {
                    String id = json.optString("id");
                    if (id != null && !id.isEmpty()) {
                        footballView.handleItemClick(json);
                    }
                }
            } else {
                setNavigationViewItemState(footballView, true);
            }
        }
    }

    /**
     * Only the channels, go_services and go_football entries get their "isNew" flag from the
     * unopened-category list; other entries keep their current flag. A null list leaves every flag
     * unchanged, but the menu is still sent to the view again.
     */
    public void updateMenuBadges() {
        ArrayList<String> menuItems = DatabaseHub.tabsNotificationManager.getUnopenedCategories();
        JSONArray array = getMenuArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject menuItem = array.optJSONObject(i);
            String id = menuItem.optString("id");
            if (menuItems != null) {
                if (id.equalsIgnoreCase("channels") || id.equalsIgnoreCase("go_services") || id.equalsIgnoreCase("go_football")) {
                    JsonUtils.putObject(menuItem, "isNew", menuItems.contains(id));
                }
            }
        }
        menuArray = array;
        menuView.setMenuArray(array);
    }

    /**
     * Rebinds every card and reloads the Smiles sections; an exception from either is logged and
     * swallowed.
     */
    public void refreshViews() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (smilesView != null) {
                smilesView.reloadSections();
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }


    /**
     * Clears the loader of every section whose "service" is a DataLoader, then rebinds so the
     * cards ask their loaders again. Unlike releaseServices, it reaches every loader stored in the
     * section list.
     */
    public void refreshServices() {
        if (adapter != null && adapter.items != null && adapter.items.length() > 0) {
            for (int i = 0; i < adapter.items.length(); i++) {
                JSONObject data = adapter.items.optJSONObject(i);
                if (data == null || !data.has("service")) {
                    continue;
                }
                Object sourceObj = data.opt("service");
                if (sourceObj instanceof DataLoader) {
                    ((DataLoader) sourceObj).clear();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the existing adapter on the list again; does nothing until both have been created.
     */
    public void reattachAdapter() {
        if (adapter != null && recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    public void releaseServices() {
        smilesSource.clear();
        channelsSource.clear();
        stickersSource.clear();
        goServicesSource.clear();
    }

    /**
     * Creates an adapter with no items, so it must be followed by updateSections or the list stays
     * empty; onThemeChanged does this through reload.
     */
    protected void setupAdapter() {
        adapter = new DiscoverAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(getColor("background_color"));

    }

    /**
     * Taps are ignored while hidden and on placeholder items. view must be a DiscoverCardView, or the
     * cast throws.
     */
    @Override
    public void onItemClick(BaseView view, JSONObject item) {
        if (!appeared) {
            return;
        }
        if (item == null || item.optString("local_type").equalsIgnoreCase("placeHolder")) {
            return;
        }
        DiscoverCardView cell = (DiscoverCardView) view;
        if (cell != null && cell.name != null) {
            // Routing uses the card's name, not the item's id. Banner, trending and things-to-do
            // taps send the tracking event only when "link" is non-empty, but open the item as
            // news either way.
            switch (cell.name) {
                case "banners": {
                    String link = item.optString("link");
                    if (!link.isEmpty()) {
                        // A linked item with no "category" array is tracked with an empty category.
                        String category = item.optJSONArray("category") != null ? item.optJSONArray("category").optString(0) : "";
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_NEWS_ID", new String[]{category, link});
                    }
                    ChatActionController.getInstance().showDataView(item, "news");
                    break;
                }
                case "trending_news":
                    String link = item.optString("link");
                    if (!link.isEmpty()) {
                        String category = item.optJSONArray("category") != null ? item.optJSONArray("category").optString(0) : "";
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_NEWS_ID", new String[]{category, link});
                    }
                    ChatActionController.getInstance().showDataView(item, "news");
                    break;
                case "smiles":
                    EventTracker.trackDiscover("Click", "Smiles", "VoucherClick", null);
                    SmilesViewsRouter.getInstance().showDiscoverVoucher(getContext(), item, SmilesViewsRouter.SourceView.DISCOVER, discoverAction);
                    break;
                case "channels": {
                    openChannel(item);
                    break;
                }
                case "calendar": {
                    openCalendar(null);
                    break;
                }
                case "go_football":
                    EventTracker.trackDiscover("Click", "football", item.optString("id"), null);
                    openFootball(item);
                    break;
                case "payments":
                    handlePaymentAction(view, item);
                    break;
                case "go_services":
                    openService(item, "Click");
                    break;
                case "games":
                    // A game opens only with a non-empty "url", and depth is counted before the
                    // view is built.
                    String gameURL = item.optString("url");
                    if (gameURL != null && !gameURL.equals("")) {
                        incrementNavigationDepth();
                        GameDiscoverView gameDiscoverView = new GameDiscoverView(context);
                        gameDiscoverView.setGameData(item);
                        gameDiscoverView.setCategoryName("games");
                        setNavigationViewItemState(gameDiscoverView, true);
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_GAMES_ID", new String[]{"games", gameURL});
                    }
                    break;
                case "things_to_do":
                    // Items without an "id" are ignored; here return ends the method just as break
                    // would.
                    if (item.optString("id").isEmpty()) {
                        return;
                    }
                    // Reuses the link variable declared in the trending_news case, since all cases
                    // share one switch scope; it is assigned here before use.
                    link = item.optString("link");
                    if (!link.isEmpty()) {
                        String category = item.optJSONArray("category") != null ? item.optJSONArray("category").optString(0) : "";
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_NEWS_ID", new String[]{category, link});
                    }
                    ChatActionController.getInstance().showDataView(item, "news");
                    break;
                case "stickers":
                case "trending_stickers":
                    // Uses the card's own data rather than the tapped item, and needs a non-empty
                    // "id" before the pack opens.
                    JSONObject data = cell.getData();
                    if (data != null && !data.optString("id").isEmpty()) {
                        StickerPackView packView = new StickerPackView(getContext());
                        packView.setPackageData(data);
                        setNavigationViewItemState(packView, true);
                        String id = data.optString("id");
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_HOME_STICKERS_ID", new String[]{cell.name, id});
                    }
                    break;

            }
        }
    }


    /**
     * Gives the adapter the section list, rebuilding it if the cache was cleared, and redraws
     * every card.
     */
    public void updateSections() {
        adapter.items = getSectionsArray();
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears only the smiles and services loaders, then reloads the Smiles transactions.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (smilesSource != null) {
            smilesSource.clear();
        }
        if (goServicesSource != null) {
            goServicesSource.clear();
        }
        if (smilesView != null) {
            smilesView.reloadTransactions();
        }
    }

    /**
     * Hides the Smiles overlay, then forwards the close to closeListener when one is set.
     */
    @Override
    public void close() {
        setSmilesShown(false);
        if (closeListener != null) {
            closeListener.close();
        }
    }
    public boolean isSmilesShown() {
        return smilesView != null && !smilesView.isHidden();
    }

    public boolean isSmilesActive() {
        return smilesView != null && smilesView.isAnySectionShown();
    }

    /**
     * Built once and cached until reload clears it. Each entry gets a localized title (smiles uses
     * its own key) and its id. smiles is dropped without an account, go_football without World Cup
     * data, and go_vip_label when the feature flag is on.
     */
    protected JSONArray getMenuArray() {
        if (menuArray != null) {
            return menuArray;
        }
        menuArray = new JSONArray();
        for (int i = 0; i < MENU_IDS.length; i++) {
            JSONObject menuItem = new JSONObject();
            String id = MENU_IDS[i];
            String title = localize(id);
            if (id != null && id.equalsIgnoreCase("smiles")) {
                title = localize("smiles_home_menu");
            }
            JsonUtils.putString(menuItem, "title", title);
            JsonUtils.putString(menuItem, "id", MENU_IDS[i]);
            // hide entries whose feature is not available
            if ("smiles".equalsIgnoreCase(MENU_IDS[i]) && !ChatContactManager.getInstance().hasSmilesAccount()) {
                continue;
            }
            if ("go_football".equalsIgnoreCase(MENU_IDS[i]) && !ServiceManager.getInstance().messageStore.hasWorldCup()) {
                continue;
            }
            if ("go_vip_label".equalsIgnoreCase(MENU_IDS[i]) && ApiUrls.featureEnabled) {
                continue;
            }
            if (i == 0) {
                JsonUtils.putObject(menuItem, "isSelected", Boolean.TRUE);
            } else {
                JsonUtils.putObject(menuItem, "isSelected", Boolean.FALSE);
            }
            menuArray.put(menuItem);
        }
        return menuArray;
    }

    /**
     * Cached like the menu. Each kept id gets a localized title, its id and, where the switch
     * names one, a loader under "service"; payments gets none. For example, with no Smiles account
     * and ads off, the list has seven entries: banners, trending_news, go_services, payments,
     * channels, things_to_do, games.
     */
    protected JSONArray getSectionsArray() {
        if (sectionsArray != null) {
            return sectionsArray;
        }
        sectionsArray = new JSONArray();
        for (int i = 0; i < SECTION_IDS.length; i++) {
            JSONObject section = new JSONObject();
            JsonUtils.putString(section, "title", localize(SECTION_IDS[i]));
            // hide sections whose feature is not available
            if (SECTION_IDS[i].equalsIgnoreCase("smiles") && !ChatContactManager.getInstance().hasSmilesAccount()) {
                continue;
            }
            if ("ads".equalsIgnoreCase(SECTION_IDS[i]) && !Core.INSTANCE.isAdsEnabled()) {
                continue;
            }
            if ("go_football".equalsIgnoreCase(SECTION_IDS[i]) && !ServiceManager.getInstance().messageStore.hasWorldCup()) {
                continue;
            }
            JsonUtils.putString(section, "id", SECTION_IDS[i]);
            String id = SECTION_IDS[i];
            switch (id) {
                case "smiles":
                    JsonUtils.putObject(section, "service", smilesSource);
                    break;
                case "banners":
                    JsonUtils.putObject(section, "service", new BannersLoader());
                    break;
                case "go_football":
                    JsonUtils.putObject(section, "service", footballSource);
                    break;
                case "games":
                    JsonUtils.putObject(section, "service", new GamesLoader());
                    break;
                case "things_to_do":
                    JsonUtils.putObject(section, "service", new ThingsToDoLoader());
                    break;
                case "go_services":
                    JsonUtils.putObject(section, "service", goServicesSource);
                    break;
                case "trending_news":
                    JsonUtils.putObject(section, "service", new TrendingNewsLoader());
                    break;
                case "channels":
                    JsonUtils.putObject(section, "service", channelsSource);
                    break;
                case "stickers":
                case "trending_stickers":
                    JsonUtils.putObject(section, "service", stickersSource);
                    break;
                default:
                    break;
            }
            sectionsArray.put(section);
        }
        return sectionsArray;
    }


    /**
     * In right-to-left layouts an empty action becomes "entertainment". "SeeAll" is stored before
     * openSeeAll so it reaches tracking and the opened view; no sub action is passed.
     */
    @Override
    public void onSeeAll(String sectionId, String action, boolean isEmpty) {
        String newAction = action;
        if (isRtlLayout() && StringHelper.isNullOrEmptyString(action)) {
            newAction = "entertainment";
        }
        discoverAction = "SeeAll";
        openSeeAll(sectionId, newAction, null, isEmpty);
    }

    /**
     * Starts a load only when the shared services loader has no data, so repeated calls do not
     * fetch again.
     */
    public void ensureServicesLoaded() {
        if (!goServicesSource.hasData()) {
            goServicesSource.load();
        }
    }

    /**
     * Opens the full screen for a section and marks it seen when it has a menu entry. isEmpty
     * suppresses the see-all event and sends games to DiscoverGamesView. channels, go_services and
     * go_vip_label need network and otherwise only show an info message. Ids with no case do
     * nothing more.
     */
    public void openSeeAll(String sectionId, String action, String subAction, boolean isEmpty) {
        JSONObject section = findMenuItem(sectionId);
        if (section != null) {
            markSectionSeen(sectionId);
        }



        if (sectionId != null) {
            if (!isEmpty) {
                EventTracker.trackDiscover(discoverAction, sectionId, null, null);
            }
            switch (sectionId) {
                case "games":
                    // Counted before the branch, so both games screens add one depth.
                    incrementNavigationDepth();
                    if (!ApiUrls.featureEnabled && !isEmpty) {
                        GamesView gameView = new GamesView(getContext());
                        gameView.setDiscoverAction(discoverAction);
                        setNavigationViewItemState(gameView, true);
                        return;
                    }
                    DiscoverGamesView discoverGamesView = new DiscoverGamesView(getContext());
                    discoverGamesView.setDiscoverAction(discoverAction);
                    discoverGamesView.selectCategoryAndGame(action, subAction);
                    setNavigationViewItemState(discoverGamesView, true);
                    EventTracker.getInstance().trackEvent("CLICK_DISCOVER_GAMES");
                    break;
                case "stickers":
                case "trending_stickers":
                    StickerShopView stickerShopView = new StickerShopView(getContext());
                    stickerShopView.stickerCache = new FreePackLoader();
                    stickerShopView.restoreSelection(action, subAction);
                    setNavigationViewItemState(stickerShopView, true);
                    EventTracker.getInstance().trackEvent("CLICK_DISCOVER_STICKERS");
                    break;
                case "channels":
                    if (!ChatActionController.getInstance().isNetworkAvailable()) {
                        ChatActionController.getInstance().showInfoMessage(localize("no_connection_found_services"));
                        return;
                    }
                    openChannel(null);
                    break;
                case "go_services":
                    if (!ChatActionController.getInstance().isNetworkAvailable()) {
                        ChatActionController.getInstance().showInfoMessage(localize("no_connection_found_services"));
                        return;
                    }
                    openService(null, discoverAction);
                    break;
                case "smiles":
                    // Needs smilesView. showSmiles counts one depth through setSmilesVisible,
                    // because it does not ask for My Vouchers.
                    smilesView.setDiscoverAction(discoverAction);
                    showSmiles();
                    break;
                case "go_football":
                    openFootball(null);
                    break;
                case "news":
                    AllNewsView newsView = new AllNewsView(getContext());
                    // The see-all news list skips the things-to-do category. The things_to_do case
                    // below uses the same view without that flag and counts depth.
                    newsView.skipThingsToDo = true;
                    newsView.selectCategory(action, subAction);
                    setNavigationViewItemState(newsView, true);
                    EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS");
                    break;
                case "things_to_do":
                    AllNewsView view = new AllNewsView(getContext());
                    view.selectCategory(action, subAction);
                    incrementNavigationDepth();
                    setNavigationViewItemState(view, true);
                    EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS");
                    break;
                case "trending_news":
                    setNavigationViewItemState(new TrendingNewsView(getContext()), true);
                    EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY", new String[]{"Things-To-Do"});
                    break;
                case "go_vip_label":
                    if (!ChatActionController.getInstance().isNetworkAvailable()) {
                        ChatActionController.getInstance().showInfoMessage(localize("no_connection_found_services"));
                        return;
                    }
                    EventTracker.trackAdjustEvent("50hdpg");
                    ChatActionController.getInstance().showVipList("Discover", null);
                    break;
                case "payments": {
                    ThemeHelper.debugEnabled = true;
                    ChatActionController.getInstance().pushView(new EWalletHomeView(getContext()), true);
                    EventTracker.getInstance().trackEvent("Click_Discover_payments_seeall");
                    break;
                }
                case "calendar":
                    openCalendar(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Package-visible so DiscoverNewsCallback can count the fallback news list it pushes.
     */
    final void incrementNavigationDepth() {
        navigationDepth += 1;
    }

    /**
     * Sends the cached menu, building it if needed, to the menu view; menuView must already exist.
     */
    private void refreshMenu() {
        menuView.setMenuArray(getMenuArray());
    }

    protected void showSmiles() {
        setSmilesShown(true);
    }

    /**
     * Every setSmilesShown variant ends in setSmilesVisible with an empty tab type. Only
     * setSmilesShownWithAction lets the caller choose showMyVouchers; the others pass false.
     * setSmilesShownAnimated's second argument is the tutorials flag.
     */
    public void setSmilesShown(boolean show) {
        setSmilesShownAnimated(show, false);
    }

    public void setSmilesShownAnimated(boolean show, boolean discoverTutorials) {
        setSmilesShownWithAction(show, discoverTutorials, false, null);
    }

    public void setSmilesShownWithQuery(boolean show, boolean discoverTutorials, String query) {
        setSmilesShownWithAction(show, discoverTutorials, false, query);
    }

    @Override
    protected TreeMap<Integer, String> getSettingsData() {
        return ThemeHelper.settingsMenuItems;
    }

    public void setSmilesShownWithAction(boolean show, boolean discoverTutorials, boolean showMyVouchers, String query) {
        setSmilesVisible(show, discoverTutorials, showMyVouchers, query , "");
    }




    /**
     * The tutorial-ended flag is set to the opposite of discoverTutorials on every call, hiding
     * included. Showing without showMyVouchers reloads transactions, selects the tab keyed by type
     * or else the first tab, and counts one depth. Every show hides the menu strip and searches
     * vouchers with voucherId; hiding restores the menu and sends viewWillDisappear.
     */
    public void setSmilesVisible(boolean show, boolean discoverTutorials, boolean showMyVouchers, String voucherId, String type) {
        if (smilesView == null) {
            return;
        }
        SmilesCore.INSTANCE.setDidEndSmilesTutorialState(!discoverTutorials);
        smilesView.mNavigationView = mNavigationView;
        smilesView.setShowHowTo(discoverTutorials);
        if (show) {
            if (!showMyVouchers) {
                smilesView.reloadTransactions();
                if (type != null && !type.isEmpty()) {
                    smilesView.selectTabByKey(type);
                } else {
                    smilesView.getToggleMenuView().selectFirstItem();
                }
                incrementNavigationDepth();
            }
            menuView.hide();

            smilesView.show();
            // Times viewWillAppear in milliseconds for a debug log.
            Date date = new Date();
            smilesView.viewWillAppear(false);
            Logger.debug("smiles_aha", "viewWillAppear:" + String.valueOf(new Date().getTime() - date.getTime()));
            smilesView.searchVouchers(voucherId);
        } else {
            smilesView.hide();
            smilesView.viewWillDisappear(false);
            menuView.show();
        }
    }

    /**
     * Also destroys the Smiles view and, when its card is laid out, the ad view; smilesView must
     * have been created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        smilesView.onDestroy();
        AdView view = getAdView();
        if (view != null) {
            view.onDestroy();
        }
    }

    /**
     * The parent sees every event first. Null events stop here, and all others are handled on the
     * main thread.
     */
    @Override
    public void onNotification(String event, Object data) {
        super.onNotification(event, data);
        if (event == null) {
            return;
        }
        postToMainThread(() -> handleNotification(event, data));
    }

    /**
     * The failure overlay is shown only when blocking and the data manager reports no offers; when
     * offers exist it is always hidden. Unblocking with no offers also resends viewWillAppear to a
     * visible Smiles overlay, first giving it the controller's navigation if it has none.
     */
    @Override
    public void setBlocking(boolean blocking) {
        if (loadingFailureView == null) {
            return;
        }

        boolean offline = ServiceManager.getInstance().dataManager.hasOffers();
        if (blocking && !offline) {
            loadingFailureView.show();
        } else {
            if (!offline && smilesView != null && !smilesView.isHidden()) {
                if (smilesView.mNavigationView == null) {
                    smilesView.mNavigationView = ChatActionController.getInstance().getNavigation();
                }
                smilesView.viewWillAppear(true);
            }
            loadingFailureView.hide();
        }
    }


    /**
     * With network off, the overlay shows only when the message store is empty, so it stays hidden
     * while stored data exists. With network on, it is always hidden.
     */
    public void updateFailureView(boolean networkDisabled) {
        if (networkDisabled) {
            if (!ServiceManager.getInstance().messageStore.isEmpty()) {
                loadingFailureView.hide();
            } else {
                loadingFailureView.show();
            }
        } else  {
            loadingFailureView.hide();
        }
    }


    /**
     * Each time the discover screen is shown, it starts with the Smiles overlay hidden.
     */
    @Override
    public void show() {
        super.show();
        setSmilesShown(false);
    }

    /**
     * With a visible Smiles overlay and a Smiles account, back is consumed: it hides the overlay
     * and notifies closeListener. While the Smiles tutorial has not ended, back returns false and
     * nothing is hidden. In every other case the parent decides.
     */
    @Override
    public boolean onBackPressed() {
        if (smilesView != null && ChatContactManager.getInstance().hasSmilesAccount() &&  !smilesView.isHidden()) {
            if (!SmilesCore.INSTANCE.didEndSmilesTutorial()) {
                return false;
            }
            setSmilesShown(false);
            if (closeListener != null) {
                closeListener.close();
            }
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * A menu tap, taken only while appeared and with an "id", opens that section as a "Tab" action
     * with action "latest". For example, "games" with the feature flag off opens GamesView, while
     * "home" matches no case and only gets marked seen.
     */
    @Override
    public void onSelected(JSONObject data) {
        if ( data != null && appeared && data.has("id")) {
            String id = data.optString("id");
            if (id != null) {
                discoverAction = "Tab";
                openSeeAll(id,"latest", null , false);
            }
        }

    }

    /**
     * Resets the action label to "Click" and refreshes the navigation chrome. It reads the
     * e-wallet link state before rebinding the cards, then sets the failure overlay from current
     * connectivity. A non-animated appearance also hides Smiles and sends homepage analytics, and
     * tries a campaign unless firstAppear is set.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        discoverAction = "Click";
        mNavigationView.refreshNavigation();
        mNavigationView.refreshTabs();
        mNavigationView.navBar.setElevation(0);
        ewalletLinked = Core.INSTANCE.isEwalletLinked();
        adapter.notifyDataSetChanged();
        updateFailureView(!ChatActionController.getInstance().isNetworkAvailable());
        if (!animated) {
            setSmilesShown(false);
        }
        lockOrientation();

        if (!animated) {
            EventTracker.trackAdjustEvent("4kz4yk");
            EventTracker.trackHomepageView("Discover", null);
            if (!firstAppear) {
                CampaignManager.getInstance().tryShowCampaign();
            }
        }
    }
    /**
     * Dismisses an open popup first. A settings-menu item titled "settings", in any case, closes
     * the main activity; the method always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            ChatActionController.getInstance().hideMenu();
        }

        if (item != null) {
            int key = item.getItemId();
            if (ThemeHelper.settingsMenuItems.containsKey(key)) {
                String title = ThemeHelper.settingsMenuItems.get(key);
                if ("settings".equalsIgnoreCase(title)) {
                    ChatActionController.getInstance().closeMainActivity();
                }
            }
        }
        return false;
    }

    /**
     * Always releases the refresh scheduler and cancels a pending news or trending request. An
     * animated disappearance also cancels the calendar and load requests. A non-animated one
     * instead stops listening for ADS_REFRESH and restores auto rotation, matching lockOrientation
     * in viewWillAppear.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        RefreshScheduler.getInstance().release();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        if (animated) {
            if (calendarRequest != null) {
                calendarRequest.cancel();

            }
            if (pendingLoad != null) {
                pendingLoad.cancel();

            }
        } else {
            NotificationHub.removeListenerFor(this, "ADS_REFRESH");
            applyAutoRotation();
        }
    }

    /**
     * While the Smiles overlay is visible, nav bar clicks go to it instead of the parent.
     */
    @Override
    public void onNavBarClick(int id, JSONObject json) {
        if (smilesView != null && !smilesView.isHidden()) {
            smilesView.onNavBarClick(id, json);
        } else {
            super.onNavBarClick(id, json);
        }
    }

    /**
     * Resumes Smiles and rebinds the ad card position; binding an ad card calls its onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (smilesView != null) {
            smilesView.onResume();
        }

        int idx = indexOfSection("ads");
        if (idx != -1 && adapter.items != null &&  adapter.items.length() > idx) {
            adapter.notifyItemChanged(idx);
        }
    }

    /**
     * Pauses Smiles, and the ad view when its card is laid out; smilesView must have been created.
     */
    @Override
    public void onPause() {
        super.onPause();
        smilesView.onPause();
        AdView adView = getAdView();
        if (adView != null) {
            adView.onPause();
        }
    }

    /**
     * Reapplies colors to the menu, failure view and background. It then replaces the adapter and
     * rebuilds menu and sections through reload, so every card is created again.
     */
    @Override
    public void onThemeChanged(String data) {
        super.onThemeChanged(data);
        refreshMenu();
        loadingFailureView.onThemeChanged(data);
        if (menuView != null) {
            menuView.onThemeChanged(data);
        }
        this.setBackgroundColor(ThemeHelper.getColorId("background_color"));
        setupAdapter();
        reload();
    }

    /**
     * Posts openSection to the main thread with reordered arguments: categoryAction becomes
     * openSection's category, action stays the action, and discoverAction becomes the sub action.
     */
    public void openDiscoverAction(String sectionId, String action, String categoryAction, String discoverAction) {
        postToMainThread(() -> openSection(sectionId , categoryAction, action, discoverAction));
    }

    /**
     * Forwarded to closeListener when one is set; otherwise ignored.
     */
    @Override
    public void onWillAppear(boolean show) {
        if (closeListener != null) {
            closeListener.onWillAppear(show);
        }
    }


    /**
     * Adapter over the section descriptors. Each descriptor's "id" picks the card class through
     * getItemViewType, and each bind hands the whole descriptor to the card and sets this screen
     * as its listener.
     */
    public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {

        /**
         * Set by updateSections; while it is null the list is empty.
         */
        JSONArray items;


        public class DiscoverViewHolder extends RecyclerView.ViewHolder {

            protected DiscoverSectionView cardView;

            /**
             * Every card class built in onCreateViewHolder must extend DiscoverSectionView, or
             * this cast throws.
             */
            public DiscoverViewHolder(View view) {
                super(view);
                cardView = ((DiscoverSectionView) view);
            }
        }

        /**
         * Banner (type 3) and e-wallet (type 6) cards get the banner color when the e-wallet is
         * linked and a transparent background otherwise. Ad cards (type 11) keep their own layout
         * params and are resumed on every bind. Every other card gets full width, wrapped height
         * and a 10dp bottom gap.
         */
        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int i) {
            if ( items != null ) {

                final JSONObject item = items.optJSONObject(i);
                holder.cardView.setData(item);
                holder.cardView.listener = DiscoverView.this;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dpToPx(10);

                boolean isDiscoverBanner = getItemViewType(i) == 3;
                boolean isEwallet = getItemViewType(i) == 6;
                boolean isAds = getItemViewType(i) == 11;
                if (isDiscoverBanner || isEwallet) {
                    int color = ewalletLinked ? getColor("discover_banner_bg") : Color.TRANSPARENT;
                    holder.cardView.setBackgroundColor(color);
                }

                if (isAds) {
                    holder.cardView.onResume();
                } else {
                    holder.cardView.setLayoutParams(params);
                }
            }

        }

        @Override
        public int getItemCount() {
            if ( items == null ) {
                return 0;
            } else {
                return items.length();
            }
        }


        /**
         * Builds one card class for each view type from getItemViewType; a type outside 0 to 12
         * leaves the holder null. Ad cards are given the "discover_page_banner" placement name.
         */
        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewMode) {
            DiscoverViewHolder holder = null;
            switch (viewMode) {
                case 0: {
                    DiscoverSectionView view = new DiscoverSectionView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(view);
                    break;
                }
                case 1: {
                    DiscoverListView listView = new DiscoverListView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(listView);
                    break;
                }
                case 2: {
                    StickerGridView gridView = new StickerGridView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(gridView);
                    break;
                }
                case 3: {
                    DiscoverBannerView smilesView = new DiscoverBannerView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(smilesView);
                    break;
                }
                case 4: {
                    DiscoverCarouselView discoverCarouselView = new DiscoverCarouselView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(discoverCarouselView);
                    break;
                }
                case 5: {
                    DiscoverRowView gamesDiscoverView = new DiscoverRowView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(gamesDiscoverView);
                    break;
                }
                case 6: {
                    EwalletDiscoverView ewalletDiscoverView = new EwalletDiscoverView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(ewalletDiscoverView);
                    break;
                }
                case 7: {
                    VoucherCarouselCell smilesCarouselView = new VoucherCarouselCell(viewGroup.getContext());
                    holder = new DiscoverViewHolder(smilesCarouselView);
                    break;
                }
                case 8: {
                    CalendarSectionView calendarView = new CalendarSectionView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(calendarView);
                    break;
                }
                case 9: {
                    GoServicesSection servicesSectionView = new GoServicesSection(viewGroup.getContext());
                    holder = new DiscoverViewHolder(servicesSectionView);
                    break;
                }
                case 10: {
                    ChannelListView2 listView = new ChannelListView2(viewGroup.getContext());
                    holder = new DiscoverViewHolder(listView);
                    break;
                }
                case 11:
                    AdView adView = new AdView(viewGroup.getContext());
                    adView.setAdPlacementName("discover_page_banner");
                    holder = new DiscoverViewHolder(adView);
                    break;
                case 12: {
                    FifaSectionView fifaCompact = new FifaSectionView(viewGroup.getContext());
                    holder = new DiscoverViewHolder(fifaCompact);
                    break;
                }
            }

            return holder;
        }

        /**
         * Maps a descriptor id to a view type, with unlisted ids falling back to 0, the plain
         * section card. For example "trending_news" gives 4, a carousel card, and "ads" gives 11.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject item = items.optJSONObject(position);
            switch (item.optString("id")) {
                case "things_to_do":
                    return 1;
                case "trending_stickers":
                case "stickers":
                    return 2;
                case "banners":
                    return 3;
                case "smiles":
                    return 7;
                case "trending_news":
                    return 4;
                case "games":
                    return 5;
                case "payments" :
                    return 6;
                case "calendar":
                    return 8;
                case "go_services":
                    return 9;
                case "channels":
                    return 10;
                case "ads":
                    return 11;
                case "go_football":
                    return 12;
                default:
                    return 0;
            }
        }
    }
}
