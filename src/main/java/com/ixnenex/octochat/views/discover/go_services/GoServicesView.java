/*
 * Shows a grid of services under a banner and opens a detail screen when an item is tapped. Each
 * time the view appears it fills the grid from the cached array in the ServiceManager message
 * store, or shows a spinner if there is no cache, and then always starts a fresh fetch. The fetch
 * callback filters and rank-sorts the response on the main thread, fills the grid, and opens any
 * pending service id once. It then writes the result back to the cache and posts a refresh
 * notification. A separate DataLoader path fills the grid from a loader passed in this view's data
 * under "service".
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.discover.go_services.go_insurance.InsuranceScreen;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.loader.DataLoader;
import app.config.ThemeHelper;
import ui.loader.SpinnerProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the grid's item listener and as a DataLoader listener, so it receives both taps and
 * loader lifecycle callbacks.
 */
public class GoServicesView extends NavBarMenuView implements DiscoverSectionView.DiscoverListener, DataLoader.Listener {
    protected IconLabelView2 banner;
    protected ServiceGridView servicesList;
    
    protected LinearLayout loadingContainer;
    protected SpinnerProgressBar loadingIndicator;
    protected TextView loadingLabel;
    
    /**
     * Cancelled in viewWillDisappear when non-null.
     */
    protected RequestHandle pendingRequest;

    protected DataLoader service;
    /**
     * Holds the handle returned by fetchGoServices and is reset to null once the array callback
     * runs.
     */
    protected RequestHandle refreshRequest;

    /**
     * Sent with every tracked item tap and passed on to whichever detail screen is opened.
     */
    private String discoverAction;

    /**
     * A one-shot request to open a service by id after the next fetch result arrives.
     */
    private String pendingServiceId = null;

    public GoServicesView(Context context) {
        super(context);
    }

    /**
     * Reads the DataLoader stored under "service" in this view's data object. It only fills the
     * grid when that loader already holds data, so an empty or absent loader leaves the grid
     * unchanged.
     */
    private void applyServiceArgument() {
        DataLoader serviceLoader = data != null ? (DataLoader) data.opt("service") : null;
        if (serviceLoader != null && serviceLoader.data != null) {
            populateServices(serviceLoader.data);
        }
    }
    /**
     * Compares each item's "id" string with the pending id and opens the first match through
     * onItemClick, as if it had been tapped. For example, pending "health" with items
     * [{id:"taxi"},{id:"health"}] opens the second item in an InsuranceScreen.
     */
    private void selectPendingService(JSONArray array) {
        if(pendingServiceId == null)
            return;

        if(array == null)
            return;

        for(int i = 0; i < array.length(); i++){
            JSONObject serviceJson = array.optJSONObject(i);
            if(serviceJson.has("id")){
                if(pendingServiceId.equals(serviceJson.optString("id"))){
                    onItemClick(null, serviceJson);
                    break;
                }
            }
        }
        // Cleared whether or not a match was found, so a later refresh never reopens it.
        pendingServiceId = null;
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.banner = new IconLabelView2(context);
        this.banner.setText(localize("gateway_to_your_favorite_services"));
        applyFont(banner.getLabel(), 5, 24, Color.WHITE);
        // RTL layouts use the "_ar" banner image.
        int backgroundRes = isRtlLayout() ? ThemeHelper.getThemedIcon("services_banner_ar") : ThemeHelper.getThemedIcon("services_banner");
        banner.setBackgroundResource(backgroundRes);
        banner.getLabel().setSingleLine(false);
        banner.getLabel().setMaxLines(2);
        addView(banner);

        this.servicesList = new ServiceGridView(context);
        // The see-all button is hidden here, which is why onSeeAll is left empty.
        this.servicesList.getSeeAllButton().hide();
        this.servicesList.listener = this;
        addView(servicesList);

        // --- Loading state ---
        loadingContainer = new LinearLayout(context);
        loadingContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Starts hidden; showLoadingState toggles it against the banner.
        loadingContainer.setVisibility(GONE);
        addView(loadingContainer);

        loadingIndicator = new SpinnerProgressBar(context);
        loadingContainer.addView(loadingIndicator);

        loadingLabel = new TextView(context);
        loadingLabel.setText(localize("loading_smiles"));
        applyFont(loadingLabel, 0, 14, getColor("navigation_title"));
        loadingContainer.addView(loadingLabel);

        setBackgroundColor(getColor("background_color"));
        // Runs last because it assigns layout params to every child created above.
        layoutViews();
    }

    /**
     * Items whose type is "coming_soon" (case-insensitive) do nothing. Other items are tracked
     * only when they carry an id. The ids "insurance" and "health" open an InsuranceScreen and any
     * other id opens a ServiceDetailView. Both screens receive the discover action and the item
     * JSON before being pushed with setNavigationViewItemState. selectPendingService calls this
     * with a null view.
     */
    @Override
    public void onItemClick(BaseView view, JSONObject data) {
        if (data != null) {
            if (!data.optString("type").equalsIgnoreCase("coming_soon")) {
                if (data.has("id")) {
                    String serviceId = data.optString("id");

                    String section = "Services";

                    EventTracker.trackDiscover(discoverAction, section, serviceId, null);
                }
                if (data.optString("id").equals("insurance") || data.optString("id").equals("health")) {
                    InsuranceScreen view2 = new InsuranceScreen(context);
                    view2.setDiscoverAction(discoverAction);
                    view2.setData(data);
                    setNavigationViewItemState(view2, true);
                }else {
                    ServiceDetailView view2 = new ServiceDetailView(context);
                    view2.setDiscoverAction(discoverAction);
                    view2.setData(data);
                    setNavigationViewItemState(view2, true);
                }
            }
        }
    }

    @Override
    public void onSeeAll(String dataId, String title, boolean showSeeAll) {
    }

    protected void layoutViews() {
        int padding = dpToPx(16);
        // Height scales with screen width: a 1080 px wide screen gives (int) 263.99995 = 263 px.
        int bannerHeight = (int) (getScreenWidth() * 0.2444444);


        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.setMarginStart(dpToPx(5));
        textParams.gravity = Gravity.CENTER_VERTICAL;
        loadingLabel.setLayoutParams(textParams);
        loadingLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The spinner is a 16dp square, reusing the padding value.
        LinearLayout.LayoutParams loaderParams = new LinearLayout.LayoutParams(padding, padding);
        loaderParams.gravity = Gravity.CENTER_VERTICAL;
        loadingIndicator.setLayoutParams(loaderParams);

        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingParams.gravity = Gravity.CENTER;
        loadingContainer.setLayoutParams(loadingParams);

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            bannerHeight
        );
        // This 56dp offset must match the one used for the list's top margin below.
        bannerParams.topMargin = dpToPx(56);
        banner.setLayoutParams(bannerParams);
        banner.layoutLabelAndIcon(bannerHeight, padding, padding, 1);
        banner.getLabel().setGravity(Gravity.START);

        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Places the grid 12dp below the banner's bottom edge. At density 3 with a 1080 px screen
        // that is 168 + 263 + 36 = 467 px.
        int bannerBottom = dpToPx(56) + bannerHeight + dpToPx(12);
        listParams.topMargin = bannerBottom;
        listParams.setMarginStart(padding);
        listParams.setMarginEnd(padding);
        servicesList.setLayoutParams(listParams);

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Swaps the loading row and the banner; the grid's visibility is never touched.
     */
    public void showLoadingState(boolean isLoading) {
        if (isLoading) {
            loadingContainer.setVisibility(VISIBLE);
            this.banner.setVisibility(GONE);
        } else {
            loadingContainer.setVisibility(GONE);
            this.banner.setVisibility(VISIBLE);
        }
    }

    @Override
    public void serviceWillStartLoading() {
        postToMainThread(() -> {
        });
    }

    @Override
    public void serviceDataUpdate() {
    }

    /**
     * Hides the spinner at once, then fills the grid from the loader argument on the main thread.
     */
    @Override
    public void serviceDidFinishLoading() {
        showLoadingState(false);
        postToMainThread(() -> applyServiceArgument());
    }

    /**
     * Starts loading only when the loader is idle and has no data yet, so repeated calls do not
     * restart a load in progress or reload cached data.
     */
    public void setService(DataLoader service) {
        this.service = service;
        if (service != null) {
            if (!service.isLoading()  && service.data == null) {
                service.load();
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean isResuming) {
        super.viewWillAppear(isResuming);
        // Analytics fire only on a fresh appearance, not when resuming.
        if(!isResuming) {
            EventTracker.trackHomepageView("Services", null);
            EventTracker.trackAdjustEvent("ktaku7");
        }
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("go_services"), true);
        

        // Cached data is shown immediately and the spinner appears only without a cache; the fetch
        // below still runs either way to refresh the list.
        JSONArray cachedData = ServiceManager.getInstance().messageStore.getGoServices();
        
        if (cachedData != null) {
            populateServices(cachedData);
        } else {
           showLoadingState(true);
        }
        

        fetchServices();
    }

    @Override
    public void viewWillDisappear(Boolean isPausing) {
        super.viewWillDisappear(isPausing);
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    private void fetchServices() {
        refreshRequest = ServiceManager.getInstance().messageStore.fetchGoServices(new JsonArrayListener() {
            // Runs on the main thread. It falls back to the unsorted array when sortByKey returns
            // null. The cache is written after sorting, so the next appearance shows the same
            // order without re-sorting.
            private void handleResult(JSONArray services) {
                showLoadingState(false);
                JSONArray sortedArray = JsonUtils.sortByKey(services, "rank");
                if (sortedArray != null) {
                    services = sortedArray;
                }
                populateServices(services);
                selectPendingService(services);
                ServiceManager.getInstance().messageStore.setGoServices(services);
                NotificationHub.dispatch("DISCOVER_REFRESH", "go_services");
            }

            @Override
            public void onJsonArray(JSONArray data) {
                refreshRequest = null;
                JSONArray activeServices = new JSONArray();
                JSONArray inactiveServices = new JSONArray();

                if (data != null) {
                    if (data.length() > 0) {
                        for (int i = 0, length = data.length(); i < length; i++) {
                            JSONObject serviceItem = data.optJSONObject(i);
                            if (serviceItem != null) {
                                String providerId = serviceItem.optString("provider_id");

                                // Only a type equal to "ACTIVE" (any case) counts as active; a
                                // missing or different type puts the item in the inactive list.
                                if(serviceItem.optString("type").equalsIgnoreCase("ACTIVE")){
                                    JsonUtils.appendObject(activeServices, serviceItem);
                                } else {
                                    JsonUtils.appendObject(inactiveServices, serviceItem);
                                }
                            }
                        }
                        // Inactive services are still listed when marked visible
                        int inactiveServiceLength = inactiveServices.length();
                        for (int inactiveServiceSelected = 0; inactiveServiceSelected < inactiveServiceLength; inactiveServiceSelected++) {
                            JSONObject serviceItemData = inactiveServices.optJSONObject(inactiveServiceSelected);
                            // An inactive item is kept only when "visibility" is exactly 1. For
                            // example, {type:"ACTIVE"}, {type:"OFF", visibility:1} and
                            // {type:"OFF"} yield a list of the first two.
                            if(serviceItemData.has("visibility") && serviceItemData.optInt("visibility") == 1){
                                JsonUtils.appendObject(activeServices, serviceItemData);
                            }
                        }

                        // Grid and view updates happen in handleResult, so they are posted to the
                        // main thread.
                        postToMainThread(() -> handleResult(activeServices));
                    }
                }
                // A null or empty response only hides the spinner, leaving the grid and the cache
                // as they were.
                if (data == null || data.length() == 0) {
                    postToMainThread(() -> showLoadingState(false));
                }
            }
        });
    }

    /**
     * Null input is ignored so the current grid contents remain.
     */
    protected void populateServices(JSONArray data) {
        if (data != null) {
            this.servicesList.setDataArray(data);
        }
    }

    /**
     * Must be set before the fetch result arrives, because it is consumed in handleResult after
     * the grid is filled.
     */
    public void setPendingServiceId(String serviceId) {
        this.pendingServiceId = serviceId;
    }

    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }
}
