/*
 * Shows a searchable list of countries and reports the tapped one to a CountrySelectListener.
 * initContext first reads the country list from the message manager's raw config. Only when that
 * gives no entries does it show a dimmer and fetch product details. The response is cached with
 * loadConfig and the list is filled on the main thread. The full sorted array stays in countries,
 * while the adapter's items may hold a filtered copy built by onQueryChanged. onSearchBack,
 * onThemeChanged and an empty query put the full array back, and a non-animated viewWillDisappear
 * cancels a fetch that is still running.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.CountryCell;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.touch.RecyclerTouchListener;

import app.events2.NotificationHub;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.SearchBar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class CountrySelectView extends NavBarMenuView implements SearchBar.SearchBarListener {
    protected RecyclerView recyclerView;
    protected CountryAdapter adapter;

    /**
     * Full country list, sorted by countryName and never filtered, so a search can always be reset
     * to it; it stays null until a source gives it a value.
     */
    protected JSONArray countries;
    /**
     * Receives the tapped country's JSON; while it is null, taps are ignored.
     */
    protected CountrySelectListener delegate;

    /**
     * Set while the product-details fetch runs and cleared in its callback or when cancelled;
     * viewWillDisappear uses it to decide whether to cancel and remove the dimmer.
     */
    protected RequestHandle pendingRequest;

    public CountrySelectView(@NonNull Context context) { super(context); }

    public interface CountrySelectListener {
        void onCountrySelected(JSONObject country);
    } // end CountrySelectListener

    @Override
    public void onQueryChanged(String query) {
        int i, count;
        JSONObject item;
        JSONArray filtered;
        String lowerQuery;

        // Matching is a case-insensitive substring test on countryName, so the query "LAND" keeps
        // an entry named "Finland". Entries that are not objects or lack countryName are dropped.
        lowerQuery = query.toLowerCase();
        filtered = new JSONArray();

        // An empty query passes countries straight through; if countries is still null,
        // setDataSource ignores it and the list keeps whatever it already shows.
        if ((lowerQuery == null || lowerQuery.isEmpty())) {
            setDataSource(countries);
        } else {
            if (countries != null) {
                count = countries.length();

                if (count > 0) {
                    for (i = 0; i < count; i++) {
                        item = countries.optJSONObject(i);
                        if (item != null
                        && item.has("countryName")
                        && item.optString("countryName").toLowerCase().contains(lowerQuery)) {
                            filtered.put(item);
                        }
                    }
                }
            }

            // update data source
            setDataSource(filtered);
        }
    } // end onQueryChanged

    @Override
    public void onSearchSubmit(boolean clearFocus) {
        // Only chooses which keyboard event to broadcast; the filter was already applied as the
        // text changed.
        if (clearFocus) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    } // end onSearchSubmit

    @Override
    public void onSearchBack() {
        // reset back to data source
        setDataSource(countries);
    } // end onSearchBack

    @Override
    protected void initContext(Context context) {
        JSONObject serviceData;
        JSONObject mainData;
        boolean initialized;

        // base init
        super.initContext(context);

        // init recyclerview
        recyclerView = new RecyclerView(context);

        // set up adapter
        setupAdapter();

        // set layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // add recycler view
        addView(recyclerView);

        // add touch listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every row is a CountryCell made in onCreateViewHolder, so the cast holds. The
                // cell's own data is reported rather than the position, which keeps the choice
                // correct while a filtered list is shown.
                BaseView cell = (CountryCell) view;
                if (cell != null && cell.getData() != null && delegate != null)
                    delegate.onCountrySelected(cell.getData());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        // load cached country list
        initialized = false;
        // Tries the country list already held in the config before any network request.
        serviceData = ServiceManager.getInstance().messageManager.getRawConfig();
        if (serviceData != null) {
            // initialize and load data
            mainData = serviceData.optJSONObject("countryList");
            if (mainData != null) {
                countries = mainData.optJSONArray("country");
                // Decided before sorting, so a missing or empty array still triggers the fetch
                // below.
                initialized = (countries != null && countries.length() > 0);

                // sort countries by name
                countries = JsonUtils.sortByStringKeyAscending(countries, "countryName");
                // Writes the adapter directly instead of going through setDataSource, which skips
                // null arrays.
                adapter.items = countries;
                adapter.notifyDataSetChanged();
            }
        }

        if (!initialized) {
            // The dimmer stays until the callback's hideProgress or a cancel in viewWillDisappear.
            showProgress();

            pendingRequest = ServiceManager.getInstance()
                .messageManager
                .getProductDetails(new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject results) {
                        // reset
                        pendingRequest = null;

                        postToMainThread(() -> {
                            JSONObject container;
                            JSONObject data;
                            JSONObject main;

                            // hide progress
                            hideProgress();

                            // load data
                            if (results != null) {
                                // Expects response.data.ResponseData.countryList.country. Any
                                // missing level leaves the list as it was, though the dimmer has
                                // already been hidden.
                                data = results.optJSONObject("response");
                                if (data != null) {
                                    container = data.optJSONObject("data");
                                    if (container != null) {
                                        data = container.optJSONObject("ResponseData");
                                        if (data != null) {
                                            // cache country list for later use
	                                        ServiceManager.getInstance().messageManager.loadConfig(data);

                                            // load data
                                            main = data.optJSONObject("countryList");
                                            if (main != null) {
                                                countries = main.optJSONArray("country");

                                                // sort countries by name
                                                countries = JsonUtils.sortByStringKeyAscending(countries, "countryName");

                                                // set data source
                                                setDataSource(countries);
                                            }
                                        }
                                    }
                                }
                            }
		                });
		            }
		        });
        }

        // layout recycler view
        layoutRecyclerView();
    } // end initContext

    @Override
    public void setSearchActive(boolean hidden) {
        // Acts only while this view is the navigation's current view. A true value hides the
        // attachment popup and false shows it.
        if (mNavigationView != null) {
            if (mNavigationView.getCurrentView() instanceof CountrySelectView) {
                if (hidden)
                    mNavigationView.hideAttachmentPopup();
                else
                    mNavigationView.showAttachmentPopup();
            }
        }
    } // end setSearchActive

    protected void showProgress() {
        PopupOverlay.getInstance().showDimmer();
    } // end showProgress

    protected void hideProgress() {
        LoaderPopupView loader;

        // Hides the shared loader as well as removing the dimmer that showProgress added.
        loader = LoaderPopupView.getInstance();
        loader.hide();

        PopupOverlay.getInstance().removeDimmer();
    } // end hideProgress

    protected void layoutRecyclerView() {
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = dpToPx(56);
        recyclerView.setLayoutParams(containerParams);
    } // end layoutRecyclerView

    /**
     * Makes a new, empty adapter each time, so callers must load items again afterwards, as
     * onThemeChanged does.
     */
    void setupAdapter() {

        // init adapter
        adapter = new CountryAdapter();

        // bind adapter
        recyclerView.setAdapter(adapter);
        // The color comes from the current theme, which is why a theme change rebuilds the
        // adapter.
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        // call base method first
        super.onNavBarClick(index, data);

        // Only index 3 starts a search here; every other index is left to the base class.
        if (index == 3) {
            // attach search listener
            mNavigationView.showSearchViewWithListener(this);

            // focus search text area
            mNavigationView.navBar.searchBar.searchField.requestFocus();

            // request show keyboard
            NotificationHub.notifyEvent("SHOW_KEYBOARD");

            // ensure that attachment popup is showing
            mNavigationView.attachmentPopup.show();
        }
    } // end onNavBarClick

    @Override
    public void onThemeChanged(String theme) {
        // call base load theme
        super.onThemeChanged(theme);

        setupAdapter();

        // Restores the full list, so any filter is lost when the theme changes.
        setDataSource(countries);
    } // end onThemeChanged

    public void setDataSource(JSONArray dataSource) {
        // Null is ignored, so the current rows stay instead of being cleared.
        if (dataSource != null) {
            adapter.items = dataSource;
            adapter.notifyDataSetChanged();
        }
    } // end setDataSource

    @Override
    public void viewWillAppear(Boolean animated) {
        // call base method
        super.viewWillAppear(animated);

        // hide all
        mNavigationView.hideAllBars();

        // reset state
        mNavigationView.showBackButton();
        mNavigationView.showSearchButtonAt(dpToPx(8));
        mNavigationView.setTitleWithFlag(localize("select_country"), true);
        // Clearing the field and passing an empty query removes a filter left from an earlier
        // visit.
        mNavigationView.navBar.searchBar.searchField.setText("");
        onQueryChanged("");
    } // end viewWillAppear

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Only a non-animated disappearance cancels the fetch. hideProgress runs here because the
        // fetch callback is the only other place that removes the dimmer.
        if (!animated) {
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
                hideProgress();
            }
        }
    } // end viewWillDisappear

    public void setDelegate(CountrySelectListener delegate) {
        this.delegate = delegate;
    } // end setDelegate

    /**
     * Recycler view adapter
     */
    public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
        /**
         * Either countries or a filtered copy; null gives zero rows.
         */
        public JSONArray items;

        @Override
        public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
            int count;
            JSONObject child;

            child = items.optJSONObject(position);
            holder.row.setData(child);

            // show/hide separator
            count = items.length() - 1;
            // Only the last row hides its separator: with 5 items count is 4, so position 4 hides
            // it and positions 0 to 3 show one.
            if (position == count) {
                holder.row.hideSeparator();
            } else {
                holder.row.showSeparator();
            }
        } // end onBindViewHolder

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;

            return items.length();
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CountryViewHolder(new CountryCell(getContext()));
        } // end onCreateViewHolder

        public class CountryViewHolder extends RecyclerView.ViewHolder {
            protected CountryCell row;

            public CountryViewHolder(View itemView) {
                super(itemView);

                row = (CountryCell) itemView;
            } // end CountryViewHolder
        } // end CountryViewHolder class
    } // end CountryAdapter
} // end CountrySelectView
