/*
 * Shows an insurance services screen: a navigation bar titled from the service name and a list of
 * sections fetched from the service's API. setData picks the title (Arabic in right-to-left
 * layouts, English otherwise), stores the service id and starts a single fetch. The response fills
 * SectionAdapter and stores the "get_started" object, with header, cancel text and id added, in a
 * static field. SectionAdapter maps each section's "id" to a view type, builds the matching grid,
 * list, title-subtitle or FAQ view, and hands the grid the get-started data. A loader popup shown
 * from initContext stays up until the response arrives or the network check fails.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsuranceScreen extends NavBarMenuView {
    protected RequestHandle servicesRequest;
    private String screenTitle;
    private RecyclerView sectionList;
    private SectionAdapter sectionAdapter;
    private String serviceId;
    private String discoverAction;
    /**
     * Static, so every InsuranceScreen instance shares it; it holds the last fetched get_started
     * data.
     */
    private static JSONObject getStartedData;

    public InsuranceScreen(@NonNull Context context) {
        super(context);
    }

    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Default title until setData supplies a service name.
        screenTitle = localize("easy_insurance");

        sectionList = new RecyclerView(context);
        resetAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        sectionList.setLayoutManager(layoutManager);

        // The loader is shown before any request exists; either the no-network branch below or the
        // response handler hides it.
        LoaderPopupView.getInstance().showOnMainThread(null);
        addView(sectionList);
        if(!ChatActionController.getInstance().isNetworkAvailable()) {
            // Without network no request will be made, so the loader is hidden here and a toast
            // tells the user why.
            postToMainThread(InsuranceScreen::hideLoading);
            ChatActionController.getInstance().showToast(ThemeHelper.getString("no_connection_found_services"));
        }

        applyLayoutParams();
    }

    private static void hideLoading() {
        LoaderPopupView.getInstance().hide();
    }

    @Override
    public void onThemeChanged(String oldTheme) {
        super.onThemeChanged(oldTheme);
        // Section views take their theme colors when they are built, so the sections are rebuilt
        // to pick up the new theme.
        refreshSections();
    }

    protected void applyLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(56);
        sectionList.setLayoutParams(params);
    }

    /**
     * Swapping in a new adapter makes the RecyclerView drop its existing item views and create
     * fresh ones, which then rebind the same sections array. Does nothing before sections have
     * loaded.
     */
    void refreshSections() {
        if(sectionAdapter != null && sectionAdapter.sections != null) {
            JSONArray sections = sectionAdapter.sections;
            resetAdapter();
            sectionAdapter.sections = sections;
            sectionAdapter.notifyDataSetChanged();
        }
    }

    protected void resetAdapter() {
        sectionAdapter = new SectionAdapter();
        sectionList.setAdapter(sectionAdapter);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            if (data.has("name")) {
                JSONObject name = data.optJSONObject("name");
                // In right-to-left layouts the Arabic name replaces the English one.
                screenTitle = name.optString("en");
                if (isRtlLayout()) {
                    screenTitle = name.optString("ar");
                }
            }

            if (data.has("id")) {
                serviceId = data.optString("id");
            }
            if (data.has("api")) {
                String link = data.optString("api");
                // The fetch starts only when an "api" key is present; the id is read first so the
                // response handler can copy it into the get-started data.
                loadServices(link);
            }
        }
    }

    private void loadServices(String api) {
        // Once a request handle is stored, later calls return immediately, so each screen instance
        // fetches at most once; with no network, no request is made.
        if (servicesRequest != null)
            return;

        if (!ChatActionController.getInstance().isNetworkAvailable())
            return;

        servicesRequest = ServiceManager.getInstance().fileManager.fetchServiceWithLanguage(api, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject src) {
                // Handling is posted to the main thread because it updates views and the adapter.
                postToMainThread(() -> handleResponse(src));
            }

            private void handleResponse(JSONObject args) {
                LoaderPopupView.getInstance().hide();
                if (args != null) {
                    if(args.has("sections")) {
                        JSONArray sections = args.optJSONArray("sections");
                        // notifyDataSetChanged only schedules the rebuild; holders are created in
                        // a later layout pass, after get_started below has been stored, so the
                        // grid sees the new getStartedData.
                        sectionAdapter.sections = sections;
                        sectionAdapter.notifyDataSetChanged();
                    }

                    if (args.has("get_started")) {
                        getStartedData = args.optJSONObject("get_started");
                        // The fetched object is changed in place to carry the screen title, a
                        // localized cancel text and, when known, the service id.
                        JsonUtils.putString(getStartedData, "header", screenTitle);
                        JsonUtils.putString(getStartedData, "close_button", localize("cancel_lowercase"));
                        if (serviceId != null) {
                            JsonUtils.putString(getStartedData, "id", serviceId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(screenTitle, true);
        // Page-view tracking fires only for non-animated appearances.
        if(!animated) {
            EventTracker.trackHomepageView(serviceId, null);
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    private class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {
        private JSONArray sections = null;

        @Override
        public void onBindViewHolder(@NonNull SectionViewHolder holder, int position) {
            if(sections != null) {
                JSONObject sectionData = sections.optJSONObject(position);
                holder.itemView.setData(sectionData);
            }
        }

        @Override
        public int getItemCount() {
            return sections == null ? 0 : sections.length();
        }

        @NonNull
        @Override
        public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types come from getItemViewType, and each section kind gets its own view class.
            switch (viewType) {
                case 0: //insurance_options
                    GoInsuranceGridView insuranceGrid = new GoInsuranceGridView(parent.getContext());
                    insuranceGrid.setDiscoverAction(discoverAction);
                    // The grid captures getStartedData at creation time; a later fetch does not
                    // update grids that were already built.
                    insuranceGrid.sheetData = getStartedData;
                    return new SectionViewHolder(insuranceGrid);
                case 1: //manage_policy
                    GoInsuranceListView manageList = new GoInsuranceListView(parent.getContext());
                    return new SectionViewHolder(manageList);
                case 2: //important_to_know
                    TitleSubtitleView titleSubtitle = new TitleSubtitleView(parent.getContext());
                    return new SectionViewHolder(titleSubtitle);
                case 3: //FAQ
                    FaqView faqView = new FaqView(parent.getContext());
                    return new SectionViewHolder(faqView);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Unknown ids fall through to RecyclerView's default type 0 and so render as the
            // insurance options grid.
            JSONObject section = sections.optJSONObject(position);
            String id = section.optString("id");
            switch (id) {
                case "insurance_options": return 0;
                case "manage_policy": return 1;
                case "important_to_know": return 2;
                case "faq": return 3;
            }
            return super.getItemViewType(position);
        }

        class SectionViewHolder extends RecyclerView.ViewHolder {
            public BaseView itemView;

            public SectionViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = (BaseView) itemView;
            }
        }
    }
}
