/*
 * Shows offers in a list with a category menu, a search bar and a search overlay, built on the
 * layout of SmilesMainView. setData stores the offer array, asks SmilesCore to group it into a
 * category menu and per-category data, and fills targetView. Each text change posts applySearch,
 * which matches the text against merchant names, titles and tags. It then shows matching offers in
 * overlayView, tag suggestions in resultsContainer, or the no-results view there. When ads are
 * enabled, lists get a leading row with id "ADS_CELL", and pause, resume and destroy are passed on
 * to each ad view. categorizedOffers carries the tag groups from one search to the next.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ads.AdView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.contacts.ContactSearchView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.octochat.views.smiles.components.cells.SmilesListCell;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.smiles.SmilesResponseModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmilesMainView2 extends SmilesMainView implements CategoryMenuView.MenuSelectionListener, DiscoverSectionView.DiscoverListener {

    public SmilesMainView2(Context context) {
        super(context);
    }

    private ContactSearchView searchBar;

    /**
     * Keys into categoryIds; initContext also hands this array to the superclass through
     * EMPTY_STRINGS.
     */
    private static final String[] CATEGORY_KEYS = {"all_deals", "dining", "fine_dining"};

    private SmilesResponseModel smilesResponse;
    /**
     * Offers filtered by offerTypeId in offersByType; setData points both this and allOffers at
     * the same array.
     */
    private JSONArray offers;
    /**
     * Maps each CATEGORY_KEYS entry to the offerTypeId it selects, for example "dining" to "2".
     */
    private Map<String, String> categoryIds;

    /**
     * The full offer list that searchOffers scans; while it is null every search returns two empty
     * arrays.
     */
    private JSONArray allOffers;
    private LinearLayout resultsContainer;
    private AdView adBanner;
    private ScrollView resultsScrollView;
    private ContactsPermissionView noResultsView;
    protected View separatorView;
    protected LabelView suggestionLabel;
    protected CategoryMenuView suggestionMenu;

    /**
     * Tag groups from the latest search, keyed by tag, each holding title, id, isSelected and a
     * data array of offers; searchOffers replaces it on every call.
     */
    protected JSONObject categorizedOffers;

    /**
     * Action string passed to each EventTracker.trackDiscover call and to the voucher router; set
     * only through setDiscoverAction.
     */
    private String discoverAction3;

    private int selectedIndex = 0;


    /**
     * Collects the offers whose merchant names or titles overlap the keyword, and groups the offers
     * whose tags overlap the keyword into tag suggestions (also stored in categorizedOffers).
     *
     * @param keyword the text to search for
     * @return the matching offers and the tag suggestions
     */
    private Pair<JSONArray, JSONArray> searchOffers(String keyword) {

        if (allOffers == null) {
            return new Pair<>(new JSONArray(), new JSONArray());
        }

        JSONArray uniqueOffers = new JSONArray();
        JSONArray suggestions = new JSONArray();

        // An offer counts once in uniqueOffers, but it is added to a tag's data once for every
        // listed tag that matches.
        int size = allOffers.length();

        // Replaced before the loop, so tags from an earlier keyword do not stay as suggestions.
        categorizedOffers = new JSONObject();

        for (int i = 0; i < size; i++) {

            JSONObject offer = allOffers.optJSONObject(i);

            // Entries that are not JSON objects are skipped without affecting the others.
            if (offer == null) continue;

            String nameEn = offer.optString("merchantNameEn").toLowerCase();
            String nameAr = offer.optString("merchantNameAr").toLowerCase();
            String titleEn = offer.optString("offerTitleEn").toLowerCase();
            String titleAr = offer.optString("offerTitleAr").toLowerCase();
            String descEn = offer.optString("offerTitleDescriptionEn");
            String descAr = offer.optString("offerTitleDescriptionAr");
            String tagsEN = offer.optString("tagsEn").toLowerCase();
            String tagsAR = offer.optString("tagsAr");


            String[] tagsArray = tagsEN.split(",");
            // Arabic tag lists are split on the Arabic comma, not the ASCII one used for English
            // tags.
            String[] tagsArrayAR = tagsAR.split("،");


            String lowerKeyword = keyword.toLowerCase();

            // Containment is checked both ways. With name "green cafe", the keyword "cafe"
            // matches, and so does "green cafe downtown". The isEmpty checks are needed because an
            // empty name is contained in every keyword and would match each offer.
            boolean merchantMatch = (!nameAr.isEmpty() && (nameAr.contains(lowerKeyword) || lowerKeyword.contains(nameAr))) || (!nameEn.isEmpty() && (nameEn.contains(lowerKeyword) || lowerKeyword.contains(nameEn)));
            boolean titleMatch = (!titleEn.isEmpty() && (titleEn.contains(lowerKeyword) || lowerKeyword.contains(titleEn))) || (!titleAr.isEmpty() && (titleAr.contains(lowerKeyword) || lowerKeyword.contains(titleAr)));


            // The offer is put once even when both its title and merchant name match.
            if (titleMatch || merchantMatch) {
                uniqueOffers.put(offer);
            }


            // With tagsEn "Coffee,Breakfast" and keyword "coff", the lowercased tag "coffee"
            // contains "coff". A group for "coffee" is then created or extended.
            for (String tag : tagsArray) {
                if (!tag.isEmpty() && (tag.toLowerCase().contains(keyword.toLowerCase()) || keyword.toLowerCase().contains(tag.toLowerCase()))) {
                    JSONObject tagObj = categorizedOffers.optJSONObject(tag.toLowerCase());
                    JSONArray tagArray;
                    // The first offer with a tag creates its group and adds it to suggestions;
                    // later offers with the same tag only append to its data array.
                    if (tagObj == null) {
                        tagObj = new JSONObject();
                        tagArray = new JSONArray();
                        suggestions.put(tagObj);
                    } else {
                        tagArray = tagObj.optJSONArray("data");
                    }
                    JsonUtils.putString(tagObj, "title", tag);
                    JsonUtils.putString(tagObj, "id", tag);
                    JsonUtils.putObject(tagObj, "isSelected", false);
                    JsonUtils.putObject(tagObj, "data", tagArray);

                    if (tagArray != null) {
                        tagArray.put(offer);
                    }
                    // The group is stored again after the offer is added, so the entry under the
                    // tag is the same object that is in suggestions.
                    JsonUtils.putJsonObject(categorizedOffers, tag, tagObj);
                }
            }

            // Same grouping as the English loop, for the Arabic tags of the same offer.
            for (String tag : tagsArrayAR) {
                if (!tag.isEmpty() && (tag.toLowerCase().contains(keyword.toLowerCase()) || keyword.toLowerCase().contains(tag.toLowerCase()))) {
                    JSONObject tagObj = categorizedOffers.optJSONObject(tag.toLowerCase());
                    JSONArray tagArray;
                    if (tagObj == null) {
                        tagObj = new JSONObject();
                        tagArray = new JSONArray();
                        suggestions.put(tagObj);
                    } else {
                        tagArray = tagObj.optJSONArray("data");
                    }
                    JsonUtils.putString(tagObj, "title", tag);
                    JsonUtils.putString(tagObj, "id", tag);
                    JsonUtils.putObject(tagObj, "isSelected", false);
                    JsonUtils.putObject(tagObj, "data", tagArray);

                    if (tagArray != null) {
                        tagArray.put(offer);
                    }
                    JsonUtils.putJsonObject(categorizedOffers, tag, tagObj);
                }
            }
        }

        return new Pair<>(uniqueOffers, suggestions);
    }

    /**
     * Returns a new array of the offers whose offerTypeId equals, ignoring case, the id mapped to
     * key. For "all_deals" that id is "1". A key with no mapping gives null, matches nothing and
     * yields an empty array.
     */
    private JSONArray offersByType(String key) {
        JSONArray filtered = new JSONArray();
        if (offers != null) {
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = JsonUtils.getJsonObjectAt(offers, i);
                String categoryType = JsonUtils.getStringSafe(offer, "offerTypeId");
                if (categoryType != null && categoryType.equalsIgnoreCase(categoryIds.get(key))) {
                    filtered.put(offer);
                }
            }
        }
        return filtered;
    }

    /**
     * With isSearch true, hides the grid, menu and list and shows the overlay. It then picks one
     * of three states: matching offers in the overlay, tag suggestions under "did you mean", or
     * the no-results view alone. With isSearch false, it restores the main list and hides the
     * overlay, results area and banner.
     */
    private void applySearch(boolean isSearch, String keyword) {

        if (isSearch) {
            smilesGrid.hide();
            menuView.hide();
            targetView.hide();
            overlayView.show();

            JSONArray offers = null;

            // This reads the groups left by the previous search, because searchOffers below
            // replaces categorizedOffers. Suppose "coff" produced a "coffee" group and the text
            // then becomes exactly "coffee". If no title or merchant matches, that group's offers
            // are shown.
            if (categorizedOffers != null && categorizedOffers.has(keyword.toLowerCase())) {
                JSONObject object = categorizedOffers.optJSONObject(keyword.toLowerCase());
                if (object != null) {
                    offers = object.optJSONArray("data");
                }
            }

            Pair<JSONArray, JSONArray> result = searchOffers(keyword);

            JSONArray dataArray = result.first;
            JSONArray suggestionArray = result.second;

            if (dataArray == null) {
                dataArray = new JSONArray();
            }

            int count = dataArray.length();

            // The tag group is used only when there are no title or merchant matches.
            if (count == 0 && offers != null && offers.length() > 0) {
                count = offers.length();
                dataArray = offers;
            }

            // The overlay was already shown at the top of this branch; only its data changes here.
            if (count > 0) {
                resultsContainer.setVisibility(View.GONE);
                suggestionMenu.hide();
                if (adBanner != null) {
                    adBanner.setVisibility(View.GONE);
                }

                if (Core.INSTANCE.isAdsEnabled()) {
                    // The ad row is added to this displayed copy only; the arrays from
                    // searchOffers and categorizedOffers are left as they are.
                    dataArray = withAdCell(dataArray);
                }

                overlayView.setDataArray(dataArray);
            } else {
                // resultsContainer always holds the no-results view and separator, so suggestions
                // appear below the no-results message.
                if (suggestionArray != null && suggestionArray.length() > 0) {
                    overlayView.hide();
                    refreshAdVisibility();
                    resultsContainer.setVisibility(View.VISIBLE);
                    suggestionMenu.setMenuArray(suggestionArray);
                    suggestionMenu.show();
                    suggestionLabel.show();
                } else {
                    refreshAdVisibility();
                    overlayView.hide();
                    resultsContainer.setVisibility(View.VISIBLE);
                    suggestionLabel.hide();
                    suggestionMenu.hide();
                }
            }

        } else {
            smilesGrid.show();
            menuView.show();
            targetView.show();
            resultsContainer.setVisibility(View.GONE);
            if (adBanner != null) {
                adBanner.setVisibility(View.GONE);
            }
            overlayView.hide();
        }
    }

    /**
     * Shows the banner when ads are enabled, and otherwise keeps it INVISIBLE so it still takes
     * its space. It then resumes the banner and runs layoutChildren again, because the banner's
     * layout params are set there only while ads are enabled.
     */
    private void refreshAdVisibility() {
        if (adBanner == null) {
            return;
        }

        if (Core.INSTANCE.isAdsEnabled()) {
            adBanner.setVisibility(View.VISIBLE);
        } else {
            adBanner.setVisibility(View.INVISIBLE);
        }
        adBanner.onResume();
        layoutChildren();
    }

    /**
     * Brings a displayed list in line with the current ad setting. An "ADS_CELL" first row is
     * added when ads are on and the tutorial has ended, and dropped when ads are off. Null or
     * empty arrays are ignored.
     */
    private void applyOffers(JSONArray dataArray, boolean applyOnOverlay) {
        if (dataArray == null || dataArray.length() <= 0) {
            return;
        }
        JSONObject firstObject = dataArray.optJSONObject(0);
        String firstId = firstObject.optString("id");
        boolean isFirstAdItem = firstId.equalsIgnoreCase("ADS_CELL");
        if (Core.INSTANCE.isAdsEnabled() && !isFirstAdItem && SmilesCore.INSTANCE.didEndSmilesTutorial()) {
            dataArray = withAdCell(dataArray);

        } else if (!Core.INSTANCE.isAdsEnabled() && isFirstAdItem) {
            // remove changes the passed array in place, so the array held by the list or overlay
            // loses its ad row directly.
            dataArray.remove(0);
        }

        if (applyOnOverlay) {
            overlayView.setDataArray(dataArray);

        } else {
            targetView.updateRowCount(dataArray.length());
            targetView.setDataArray(dataArray);
        }
    }

    private void setColors() {
        if (separatorView != null) {
            separatorView.setBackgroundColor(getColor("gray_separator"));
        }

        if (contentLayout != null) {
            contentLayout.setBackgroundColor(getColor("bottom_sheet_bg"));
        }

        if (suggestionLabel != null) {
            suggestionLabel.setTextColor(getColor("text_color"));
        }

        if (suggestionMenu != null) {
            suggestionMenu.setBackgroundColor(getColor("bottom_sheet_bg"));
        }
    }

    /**
     * Builds a new array with the ad row first and each item of dataArray after it. Three offers
     * give four rows, and dataArray itself is left unchanged. A null input gives an empty array
     * with no ad row.
     */
    private JSONArray withAdCell(JSONArray dataArray) {
        if (dataArray == null) {
            return new JSONArray();
        }
        JSONObject adObject = new JSONObject();
        JsonUtils.putString(adObject, "id", "ADS_CELL");
        JSONArray newArray = new JSONArray();
        newArray.put(adObject);
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject offer = dataArray.optJSONObject(i);
            newArray.put(offer);
        }
        return newArray;
    }
    @Override
    protected void initContext(Context context) {
        // searchBar is created before super.initContext because addSearchBar adds it to
        // contentLayout.
        searchBar = new ContactSearchView(context);

        // Initialize smilesResponse and offers
        smilesResponse = new SmilesResponseModel();
        offers = new JSONArray();
        // Category keys and ids are set before the superclass setup so that they are in place
        // while it runs.
        EMPTY_STRINGS = CATEGORY_KEYS;

        categoryIds = new HashMap<>();
        categoryIds.put("all_deals", "1");
        categoryIds.put("dining", "2");
        categoryIds.put("fine_dining", "3");


        super.initContext(context);
        emptyStateView.hide();
        emptyStateView.button.hide();
        emptyStateView.setIllustrationResource(ThemeHelper.getThemedIcon("no_internet"));
        emptyStateView.setTitleDescription(localize("no_vouchers_yet"), "");

        refreshMenu();



        // The list cell becomes targetView and reports item clicks to this view as its
        // DiscoverListener.
        SmilesListCell targetView2 = new SmilesListCell(context);

        targetView = targetView2;

        targetView2.listener = this;

        targetView2.cellListener = new CategoryMenuView.MenuSelectionListener() {
            @Override
            public void onSelected(JSONObject selected) {
                if(selected!=null){
                    if(selected.has("title")){
                        // Every category selection except the one titled "All deals" is tracked
                        // before the list switches to that category.
                        if(!selected.optString("title").equalsIgnoreCase("All deals")){
                            EventTracker.trackDiscover(discoverAction3,"Smiles","Vouchers",selected.optString("eventTitle"));
                        }
                    }
                }
                SmilesMainView2.this.onSelected(selected);
            }
        };
        targetView.layoutViews();

        // Creating the subviews
        resultsContainer = new LinearLayout(context);
        resultsContainer.setOrientation(LinearLayout.VERTICAL);
        resultsContainer.setVisibility(GONE);

        adBanner = new AdView(context);
        adBanner.setAdPlacementName("smiles_page_banner");
        adBanner.setVisibility(GONE);
        // The banner starts GONE and becomes visible only through refreshAdVisibility.
        contentLayout.addView(adBanner);

        resultsScrollView = new ScrollView(context);
        resultsScrollView.addView(resultsContainer);

        contentLayout.addView(resultsScrollView);

        noResultsView = new ContactsPermissionView(context);
        noResultsView.button.hide();
        noResultsView.setIllustrationResource(ThemeHelper.getThemedIcon("search_illustration"));
        noResultsView.setTitleDescription(localize("not_results_found"), localize("didnt_find_any_result"));
        resultsContainer.addView(noResultsView);

        separatorView = new View(context);
        resultsContainer.addView(separatorView);


        suggestionLabel = new LabelView(context);
        suggestionLabel.setText(localize("did_you_mean"));
        suggestionLabel.applyLabelFont(0, 17, getColor("text_color"));
        suggestionLabel.getLabel().setLetterSpacing(0.011f);
        resultsContainer.addView(suggestionLabel);

        suggestionMenu = new CategoryMenuView(context);

        suggestionMenu.selectionListener = new CategoryMenuView.MenuSelectionListener() {
            @Override
            public void onSelected(JSONObject selected) {
                if(selected!=null){
                    JSONArray array = selected.optJSONArray("data");
                    String text = selected.optString("title");
                    // The chosen tag is put into the search bar, and its offers are shown in the
                    // overlay in place of the suggestions.
                    searchBar.setText(text);
                    ChatActionController.getInstance().closeHost(getContext());
                    if(array!=null&&array.length()>0){

                        // A chosen suggestion gets the ad row only while ads are enabled;
                        // restoreState later removes it through applyOffers if ads are turned off.
                        if (Core.INSTANCE.isAdsEnabled()) {
                            array = withAdCell(array);
                        }
                        resultsContainer.setVisibility(View.GONE);
                        if (adBanner != null) {
                            adBanner.setVisibility(View.GONE);
                        }
                        suggestionMenu.hide();
                        overlayView.setDataArray(array);
                        overlayView.show();
                    }
                }
            }
        };

        resultsContainer.addView(suggestionMenu);

        suggestionMenu.hide();
        overlayView.hide();
        overlayView.setCellType(0);

        contentLayout.addView(targetView);

        // contentLayout is moved out of the scroll view into this view, and the grid and menu are
        // taken out of it, so the list sits directly under the search bar.
        scrollView.removeView(contentLayout);

        addView(contentLayout);

        contentLayout.removeView(smilesGrid);

        contentLayout.removeView(menuView);

        overlayView.removeFromParent();
        // overlayView is added to this view last, so it lies above contentLayout and covers the
        // list while a search is shown.
        addView(overlayView);

        layoutChildren();


        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so its default handling
                // still applies.
                return false;
            }
        });

        searchBar.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            private void onTextUpdated(Editable text) {

                // Empty text turns the search off and brings back the main list; any other text
                // runs a search.
                applySearch((text.length() != 0), text.toString() );
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search is posted to the main thread and reads the editable text when it
                // runs.
                postToMainThread(() -> {
                            onTextUpdated(s);
                        }
                );
            }
        });
        setColors();
        // Nested scrolling is turned off on the scroll view that no longer holds contentLayout.
        scrollView.setNestedScrollingEnabled(false);

    }

    @Override
    public void onItemClick(BaseView view, JSONObject item) {
        EventTracker.trackDiscover(discoverAction3,"Smiles","VoucherClick",null);
        SmilesViewsRouter.getInstance().showDiscoverVoucher(getContext(), item, SmilesViewsRouter.SourceView.SMILES_MAIN_VOUCHER_VIEW, discoverAction3);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        int padding = dpToPx(28);
        int paddingNY = dpToPx(16);
        int searchHeight = dpToPx(36);

        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(MATCH_PARENT, searchHeight);
        searchLayout.topMargin = padding;
        searchLayout.setMarginEnd(paddingNY);
        searchLayout.setMarginStart(paddingNY);

        if (searchBar != null) {
            searchBar.setLayoutParams(searchLayout);
        }

        LinearLayout.LayoutParams targetLayout = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        targetLayout.topMargin = paddingNY;


        if (targetView != null) {
            targetView.setLayoutParams(targetLayout);
        }

        FrameLayout.LayoutParams overlayLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        overlayLayout.topMargin = paddingNY * 5;
        overlayLayout.bottomMargin = dpToPx(56);

        if (overlayView != null) {
            overlayView.setLayoutParams(overlayLayout);
        }

        LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams(MATCH_PARENT, getSeparatorHeight());
        // The separator and suggestion label each get a 32dp top margin and 16dp side margins.
        int fullPadding = paddingNY * 2;
        separatorLayout.setMargins(paddingNY, fullPadding, paddingNY, 0);
        if (separatorView != null) {
            separatorView.setLayoutParams(separatorLayout);
        }

        // Banner params are set only while ads are enabled; refreshAdVisibility runs this method
        // again after showing the banner.
        if (Core.INSTANCE.isAdsEnabled()) {
            if (adBanner != null) {
                LinearLayout.LayoutParams adLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                adLayout.topMargin = paddingNY;
                adLayout.gravity = Gravity.CENTER_HORIZONTAL;
                adBanner.setLayoutParams(adLayout);
            }
        }

        LinearLayout.LayoutParams suggestionLabelLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        suggestionLabelLayout.setMargins(paddingNY, fullPadding, paddingNY, 0);
        suggestionLabelLayout.gravity = Gravity.CENTER_HORIZONTAL;

        if (suggestionLabel != null) {
            suggestionLabel.setLayoutParams(suggestionLabelLayout);
        }

        LinearLayout.LayoutParams suggestionItemsLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        suggestionItemsLayout.gravity = Gravity.CENTER_HORIZONTAL;
        suggestionItemsLayout.topMargin = paddingNY;

        if (suggestionMenu != null) {
            suggestionMenu.setLayoutParams(suggestionItemsLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These lifecycle calls reach the ad views held by the list cell and the search overlay
        // and the top banner; the top banner is resumed here only while the suggestions area is
        // showing.
        AdView adBanner2 = targetView.getAdView();
        if (adBanner2 != null) {
            adBanner2.onDestroy();
        }
        AdView overlayAd = overlayView.getAdView();
        if (overlayAd != null) {
            overlayAd.onDestroy();
        }
        if (adBanner != null) {
            adBanner.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AdView adBanner2 = targetView.getAdView();
        if (adBanner2 != null) {
            adBanner2.onPause();
        }
        AdView overlayAd = overlayView.getAdView();
        if (overlayAd != null) {
            overlayAd.onPause();
        }
        if (adBanner != null) {
            adBanner.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView adBanner2 = targetView.getAdView();
        if (adBanner2 != null) {
            adBanner2.onResume();
        }
        AdView overlayAd = overlayView.getAdView();
        if (overlayAd != null) {
            overlayAd.onResume();
        }
        // The top banner is resumed here only while the suggestions area is showing, which is the
        // only state where it can be visible.
        if (adBanner != null && resultsContainer != null && resultsContainer.getVisibility() == View.VISIBLE) {
            adBanner.onResume();
        }
    }

    @Override
    public void onThemeChanged(String mode) {
        super.onThemeChanged(mode);

        if (adBanner != null) {
            adBanner.onThemeChanged(mode);
        }

        if (noResultsView != null) {
            noResultsView.setColors();
            noResultsView.setIllustrationResource(ThemeHelper.getThemedIcon("search_illustration"));
        }

        if (searchBar != null) {
            searchBar.onThemeChanged(mode);
        }

        setColors();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        Date lastRefreshedDate = new Date();

        if(!SmilesCore.INSTANCE.didEndSmilesTutorial()){
            smilesGrid.setPoints("7,543,210");
        }

        if (data != null && emptyStateView != null) {
            emptyStateView.hide();
        }

        if (data != null) {
            boolean isDataFetched = data.optBoolean("offers_fetched");
            JSONArray dataArray = data.optJSONArray("offers");
            allOffers = dataArray;
            offers = dataArray;
            // The empty state appears only when the data says offers were fetched and none came
            // back; an empty array without that flag keeps it hidden.
            if ((dataArray == null || dataArray.length() == 0)&&isDataFetched) {
                if (emptyStateView != null) {
                    emptyStateView.show();
                }
            }

            // The first part of the result feeds the category menu, and the second is the
            // per-category data that showCategory reads by id.
            Pair<JSONArray,JSONObject> catData = SmilesCore.INSTANCE.categorizeOffers(dataArray);

            selectedOffer = catData.second;
            menuArray = catData.first;
            menuArray = catData.first;

            refreshMenu();

            JSONArray showOffers = dataArray;
            if (SmilesCore.INSTANCE.didEndSmilesTutorial()) {
                showOffers = offersByType("all_deals");
                if (Core.INSTANCE.isAdsEnabled()) {
                    showOffers = withAdCell(showOffers);
                }
            }
            if (showOffers == null) {
                showOffers = new JSONArray();
            }


            targetView.updateRowCount(showOffers.length());
            targetView.setDataArray(showOffers);

            targetView.setCategoryMenu(menuArray);
            if (!SmilesCore.INSTANCE.didEndSmilesTutorial()) {
                filterCells("7,543,210");
            }

            setLoadingState(false);
            if (searchBar != null && searchBar.getEditText() != null) {
                // When the search bar already holds text, the menu is kept hidden behind the
                // search results.
                if (!searchBar.getSearchText().isEmpty()) {
                    menuView.hide();
                }
            }
        }

        // A menu item chosen earlier is applied again, so its category replaces the list just set
        // above; with none chosen, onSelected returns without changes.
        onSelected(selectedMenuItem);
    }

    @Override
    public void setLoadingState(Boolean state) {

        super.setLoadingState(state);
        if (state) {
            // The search bar is hidden while loading and shown again once loading ends.
            searchBar.hide();
        } else {
            searchBar.show();
        }
    }

    @Override
    public void onSelected(JSONObject selected) {
        if(selected==null){
            return;
        }
        selectedMenuItem = selected;
        if (selected.has("id")) {
            String id = selected.optString("id");
            if (id != null) {
                showCategory(id, "latest", null);
            }
        }
    }

    /**
     * Fills the list with the data of one category from selectedOffer, adding the ad row when ads
     * are enabled. It does nothing when the category or its data is missing.
     */
    public void showCategory(String category, String type, String keyword) {
        if (selectedOffer != null) {
            JSONObject item = selectedOffer.optJSONObject(category);
            if (item != null) {
                JSONArray data = item.optJSONArray("data");

                if (data != null) {
                    if (Core.INSTANCE.isAdsEnabled()) {
                        data = withAdCell(data);
                    }
                    // The row count is taken after the ad row is added, so it matches the list.
                    int cnt = data.length();

                    targetView.updateRowCount(cnt);

                    targetView.setDataArray(data);

                    targetView.layoutViews();

                }
            }
        }
    }

    /**
     * Posted to the main thread. It runs applyOffers on the list and, if visible, the overlay, so
     * their ad rows match the current ad setting. It refreshes the banner when the suggestions
     * area is showing.
     */
    public void restoreState() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                applyOffers(targetView.getDataArray(), false);

                boolean isOverlayShowing = !overlayView.isHidden();

                boolean isContainerShowing = (resultsContainer.getVisibility() == View.VISIBLE);

                if (isOverlayShowing) {
                    applyOffers(overlayView.getDataArray(), true);
                }

                if (isContainerShowing) {
                    refreshAdVisibility();
                }
            }
        });
    }

    public void filterCells(String s) {
        // Passes the string on to targetView.setPoints.
        targetView.setPoints(s);
    }

    @Override
    public void onSeeAll(String title, String items, boolean isSeeAll) {

    }

    @Override
    protected void addSearchBar() {
        contentLayout.addView(searchBar);
    }

    @Override
    protected void onMenuItemSelected(JSONObject item) {
        SmilesViewsRouter.getInstance().showDiscoverVoucher(getContext(), item, SmilesViewsRouter.SourceView.SMILES_MAIN_VOUCHER_VIEW, discoverAction3);
    }

    @Override
    public void scheduleTutorial() {
      super.scheduleTutorial();
    }

    @Override
    public void setDiscoverAction(String discoverAction) {
        discoverAction3 = discoverAction;
    }

}
