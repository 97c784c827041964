/*
 * Shows a scrollable list of payment providers, fetched for either bill payment or top-up, under
 * an optional banner that offers e-wallet setup. initContext builds the views and subscribes to
 * network changes. viewWillAppear then calls fetchServices, which asks the server for the
 * providers and hands the reply to handleServicesResponse. That method runs on the main thread and
 * either reports an error or passes the array to renderServices. updateLayout must rerun whenever
 * the banner's visibility changes, because the scroll area's top margin depends on the banner
 * height. Tapping a provider row opens ProviderServicesView for that provider's JSON object.
 */
package app.payments;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.cells.EWalletBannerCell;
import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.ProviderServicesView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import app.events2.NotificationHub;

import app.config.ThemeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillServicesView extends NavBarMenuView implements IconLabelView2.IconTapListener {
    protected EWalletBannerCell topBanner;
    protected ScrollView scrollView;
    protected LinearLayout serviceListLayout;
    /**
     * Chooses which provider query fetchServices sends; it starts as PAY_BILLS and can be changed
     * through setActionType before the view appears.
     */
    protected VerifyEWalletPinView.ActionType actionType;
    public EWalletPinActionTextListener pinCallback;
    /**
     * Holds the handle of the request in flight and is cleared when its reply arrives.
     */
    protected RequestHandle pendingRequest;

    public static final List<String> prepaidServiceIds =
            new ArrayList<>(Arrays.asList("airtime.telecom.sp", "du.prepaid.sp"));

    public static final List<String> billServiceIds =
            new ArrayList<>(Arrays.asList(
                    "Etisalat.telecom.sp",
                    "du.bill.sp",
                    "fewa.sp",
                    "itunes.sp",
                    "xbox.sp",
                    "bonds.sp",
                    "nol.sp",
                    "salik.sp",
                    "awqaf.sp",
                    "beitalkhair.sp",
                    "sharjah.charity.sp",
                    "zakat.fund.sp"
            ));

    /**
     * Maps a provider's spUsername to a themed logo resource name. Lookup is case-sensitive, which
     * is why both "etisalat.telecom.sp" and "Etisalat.telecom.sp" are keys.
     */
    public static final HashMap<String, String> logoResourceByService = new HashMap<>();
    static {
        logoResourceByService.put("airtime.telecom.sp", "thumbnail_logo_etisalat");
        logoResourceByService.put("etisalat.telecom.sp", "thumbnail_logo_etisalat");
        logoResourceByService.put("Etisalat.telecom.sp", "thumbnail_logo_etisalat");

        logoResourceByService.put("du.prepaid.sp", "thumbnail_logo_du");
        logoResourceByService.put("du.bill.sp", "thumbnail_logo_du");

        logoResourceByService.put("nol.sp", "thumbnail_logo_nol");
        logoResourceByService.put("salik.sp", "thumbnail_logo_salik");
        logoResourceByService.put("dewa.sp", "thumbnail_logo_dewa1");
    }

    public BillServicesView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        actionType = VerifyEWalletPinView.ActionType.PAY_BILLS;
        topBanner = new EWalletBannerCell(context);
        // Tapping the banner starts the e-wallet installation flow; when that flow reports back,
        // this view is shown again through setNavigationViewItem.
        topBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EWalletPinActionTextListener listener = new EWalletPinActionTextListener() {
                    @Override
                    public void handleActionText(VerifyEWalletPinView.ActionType action, String text) {
                        setNavigationViewItem(BillServicesView.this, true);
                    }
                };
                ChatActionController.getInstance().showEwalletInstallation(listener);
            }
        });
        addView(topBanner);
        // The banner is only useful to users without an e-wallet, so it starts hidden for users
        // who already have one.
        if (ChatContactManager.getInstance().hasEwallet()) {
            topBanner.hide();
        }

        scrollView = new ScrollView(context);
        addView(scrollView);
        serviceListLayout = new LinearLayout(context);
        serviceListLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(serviceListLayout);

        // This runs after topBanner, scrollView and serviceListLayout exist, because updateLayout
        // sets layout params on each of them.
        updateLayout();
        setBackgroundColor(getColor("background_color"));
        // Subscribes this view to network changes, which arrive in onNotification.
        NotificationHub.addListener("NETWORK_CHANGE", this);
    }

    protected void renderServices(JSONArray services) {
        // A null or empty array leaves the current rows and layout untouched.
        if (services != null && services.length()>0) {

            int optionCount = services.length();
            int iconWidth  = this.dpToPx(52);
            int iconHeight = iconWidth;
            int iconPadding = this.dpToPx(15);
            final int paddingDouble = iconPadding * 2;
            // The divider starts past the icon and its padding on both sides: 52dp + 2 × 15dp =
            // 82dp from the left.
            final int dividerMarginLeft = iconWidth + paddingDouble;
            int dividerHeight = getSeparatorHeight();
            LinearLayout.LayoutParams params;
            // Clears the previous rows so that repeated fetches replace the list instead of
            // appending to it.
            serviceListLayout.removeAllViews();
            final int titleColor = getColor("navigation_title");
            final int separatorColor = getColor("separator_bottom");

            for (int i = 0; i < optionCount; i++) {
                JSONObject item = services.optJSONObject(i);
                String spUsername = item.optString("spUsername");
                item.optString("providerName");
                int logoResId = -1;

                // Only services whose spUsername has a logo entry get a row; any other service is
                // skipped entirely.
                if (logoResourceByService.containsKey(spUsername)) {
                    String resName = logoResourceByService.get(spUsername);
                    logoResId = ThemeHelper.getThemedIcon(resName);
                }

                IconLabelView2 optionView = new IconLabelView2(getContext());

                if (logoResId != -1) {
                    optionView.setImageDrawable(logoResId);
                    optionView.setText(localize("etisalat"));
                    this.applyFontWithSPSizeUnit(optionView.getLabel(), 12, 17, titleColor);

                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view instanceof BaseView) {
                                // The row's JSON item, attached by setData below, is read back
                                // here so that the detail view receives the provider that was
                                // tapped.
                                JSONObject data = ((BaseView) view).getData();

                                if (data != null) {
                                    data.optString("spUsername");
                                    data.optString("providerName");
                                    openServiceDetail(data);
                                }
                            }
                        }
                    });

                    optionView.setData(item);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(60));
                    optionView.layoutIconAndLabelWithMargin(iconHeight, iconWidth, iconPadding, iconPadding, Gravity.CENTER);
                    optionView.addDivider(dividerHeight, dividerMarginLeft, separatorColor);
                    optionView.setLayoutParams(params);
                    // TextView.setLineHeight exists only from API 28, so older devices keep the
                    // default line height.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        optionView.getLabel().setLineHeight(this.spToPx(22));
                    }

                    serviceListLayout.addView(optionView);
                }
            }

            // Layout is recomputed after the list is rebuilt.
            updateLayout();
        }
    }

    protected void updateLayout() {
        int navigationBarHeight = dpToPx(56);
        // Example: with the banner shown, the scroll view's top margin is 56 + 44 + 24 = 124dp;
        // with the banner hidden, it is 56 + 0 + 24 = 80dp.
        int bannerHeight = topBanner.isHidden() ? 0 : dpToPx(44);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        bannerParams.topMargin = navigationBarHeight;
        topBanner.setLayoutParams(bannerParams);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = navigationBarHeight + bannerHeight + dpToPx(24);
        scrollView.setLayoutParams(scrollParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.bottomMargin = dpToPx(50);
        serviceListLayout.setLayoutParams(contentParams);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(rootParams);
    }

    public void fetchServices() {
        // Action types other than PAY_BILLS and TOP_UP_RECHARGE send no request, and a null type
        // returns here.
        if (actionType == null) {
            return;
        }
        if (actionType == VerifyEWalletPinView.ActionType.PAY_BILLS) {
            // The loader shown here is hidden in handleServicesResponse, which every reply passes
            // through.
            LoaderPopupView.getInstance().showOnMainThread(null);

            pendingRequest = ServiceManager.getInstance().messageManager.queryBillProviders(new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    // The request has completed, so its handle is dropped before the reply is
                    // handled.
                    pendingRequest = null;
                    handleServicesResponse(json);
                }
            });
        } else if (actionType == VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE) {
            LoaderPopupView.getInstance().showOnMainThread(null);
            pendingRequest = ServiceManager.getInstance().messageManager.queryTopupProviders(new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject json) {
                    pendingRequest = null;
                    handleServicesResponse(json);
                }
            });
        }
    }

    protected void handleServicesResponse(JSONObject json) {
        // The reply callback may arrive off the UI thread, so all popup, toast and view work is
        // posted to the main thread.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                LoaderPopupView.getInstance().hide();
                String localizedMessage;
                // A missing reply while the network is down is treated as a connectivity problem
                // and gets a toast; a missing reply while online gets the server-error alert.
                if (json == null && !ChatActionController.getInstance().isNetworkAvailable()) {
                    localizedMessage = localize("no_connection_found");
                    ChatActionController.getInstance().showToast(localizedMessage);
                } else {
                    // The localized template has its "$api" placeholder replaced by the localized
                    // name of the operation that failed.
                    String messageTemplate = localize("server_error_with");
                    JSONObject responseJson = json;
                    if (responseJson == null) {
                        localizedMessage = messageTemplate.replace("$api", localize("fetching_services"));
                        App.instance.showAlertPopup(localizedMessage);
                    } else {
                        // optInt returns 0 when "status" is absent, so a reply without a status
                        // counts as success and its "response" array is rendered.
                        int status = responseJson.optInt("status");
                        if (status != 0) {
                            String message = messageTemplate.replace("$api", localize("fetching_services"));
                            App.instance.showAlertPopup(message);
                        } else {
                            JSONArray servicesArray = json.optJSONArray("response");
                            renderServices(servicesArray);
                        }
                    }
                }

            }
        });
    }

    public void setActionType(VerifyEWalletPinView.ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Pushes a new ProviderServicesView carrying the tapped provider's JSON onto the navigation
     * stack.
     */
    protected void openServiceDetail(JSONObject service) {
        ProviderServicesView servicesView = new ProviderServicesView(getContext());
        servicesView.setData(service);
        setNavigationViewItem(servicesView, true);
    }

    @Override
    public void onNotification(String category, Object userInfo) {
        super.onNotification(category, userInfo);

        if (category != null &&
                category.equalsIgnoreCase("NETWORK_CHANGE")) {

            // This expects the NETWORK_CHANGE payload to be a Boolean; a null or non-Boolean
            // payload would throw at this cast.
            boolean isInternetAvailable = (boolean) userInfo;

            if (!isInternetAvailable) {
                // When connectivity is lost, any loading in progress is cancelled.
                cancelLoading();
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean searchMode) {
        super.viewWillAppear(searchMode);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("select_service"), true);
        mNavigationView.setTitleFont(8, 20);
        // In search mode the list is not refetched, so the rows already shown remain.
        if (!searchMode) {
            fetchServices();
        }

        // The banner's visibility is checked again on every appearance, since the user may have
        // created an e-wallet in the meantime; updateLayout below then applies the matching banner
        // height.
        if (ChatContactManager.getInstance().hasEwallet()) {
            topBanner.hide();
        } else {
            topBanner.show();
        }

        ChatActionController.getInstance().closeHost(getContext());
        updateLayout();
    }
}
