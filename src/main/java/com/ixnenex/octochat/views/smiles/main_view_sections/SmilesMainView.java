/*
 * Hosts the rewards home screen: a scroll view holding a points widget, a category menu, a loading
 * row and an empty-state panel, with a card list laid over it and a one-step tutorial popup.
 * initContext builds everything and fills the first menu from categorized offers, and
 * layoutChildren fixes sizes and margins. addSearchBar, onMenuItemSelected, refreshContent and
 * clearData are empty hooks. The tutorial code treats SmilesMainView2 instances specially and
 * points at targetView instead of the menu. The loading row and the overlay list toggle against
 * each other, and theme changes are forwarded to the child widgets by hand.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.components.cells.CellListView;
import com.ixnenex.octochat.views.smiles.components.cells.SmilesListCell;

import org.json.JSONArray;
import org.json.JSONObject;

import app.widgets.SmilesPointsView;
import app.widgets.TutorialOverlay;

import ui.loader.SpinnerProgressBar;

import app.config.ThemeHelper;

import app.json.JsonUtils;

public class SmilesMainView extends BaseView {

    // ===== Layout =====
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;

    // ===== Data =====
    protected JSONArray vouchersArray;
    /**
     * When this is non-null and the menu is not loaded, getMenuArray marks the menu item with the
     * same id as selected.
     */
    public JSONObject selectedMenuItem;
    protected JSONArray menuArray;
    protected JSONObject selectedOffer;
    /**
     * When true, getMenuArray returns the data manager's default categories and ignores menuArray
     * and the selection.
     */
    public boolean isMenuLoaded = false;
    protected static String[] EMPTY_STRINGS = new String[0];
    private String discoverAction;

    // ===== Widgets =====
    public SmilesPointsView smilesGrid;
    protected CategoryMenuView menuView;
    public ContactsPermissionView emptyStateView;

    protected CellListView overlayView;
    protected SmilesListCell targetView;
    protected LinearLayout loadingLayout;
    protected SpinnerProgressBar loadingIcon;
    protected TextView loadingText;
    protected TutorialOverlay tutorialPopup;
    protected boolean pendingTutorial = false;

    // ===== Constructor =====
    public SmilesMainView(Context context) {
        super(context);
    }

    /**
     * The null checks let this run from onThemeChanged before initContext has created the views.
     */
    private void refreshTexts() {
        if (loadingText != null) {
            applyFont(loadingText, 0, 14, getColor("navigation_title"));
        }
        if (emptyStateView != null) {
            emptyStateView.setIllustrationResource(ThemeHelper.getThemedIcon("no_vouchers"));
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        vouchersArray = ServiceManager.getInstance().dataManager.getFakeOffers();
        // menuArray starts as the first part of the categorization result, while menuView is first
        // filled with the default categories; refreshMenu later replaces those with getMenuArray.
        menuArray = SmilesCore.INSTANCE.categorizeOffers(vouchersArray).first;

        // Scroll view setup
        scrollView = new ScrollView(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Create and add widgets
        smilesGrid = new SmilesPointsView(context);
        menuView = new CategoryMenuView(context);
        menuView.setMenuArray(ServiceManager.getInstance().dataManager.getDefaultCategories());

        // Set listener to handle when menu layout is ready
        menuView.layoutListener = new CategoryMenuView.LayoutCompletedListener() {
            @Override
            public void onLayout(RecyclerView.State state) {

            }
        };
        menuView.singleSelect = true;

        // Add loading indicator
        loadingLayout = new LinearLayout(context);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Create empty state view
        emptyStateView = new ContactsPermissionView(context);

        emptyStateView.setTitleDescription(localize("no_vouchers_yet"), localize("no_voucher_secondary"));

        // Create overlay list
        overlayView = new CellListView(context);
        overlayView.hideHeader();
        overlayView.listener = new DiscoverSectionView.DiscoverListener() {
            @Override
            public void onSeeAll(String path, String detailTitle, boolean isLink) {

            }

            @Override
            public void onItemClick(BaseView cell, JSONObject data) {
                // Taps on overlay cells go to onMenuItemSelected, which does nothing here unless
                // overridden; see-all requests are ignored.
                onMenuItemSelected(data);
            }
        };

        addSearchBar();

        // Assemble the content
        contentLayout.addView(smilesGrid);
        contentLayout.addView(menuView);
        contentLayout.addView(loadingLayout);
        contentLayout.addView(emptyStateView);

        scrollView.addView(contentLayout);
        // overlayView is added after the scroll view, so the list is drawn above the scrolling
        // content.
        addView(scrollView);
        addView(overlayView);

        // Create and setup tutorial popup
        tutorialPopup = new TutorialOverlay(context);
        // discoverAction is handed over here, and again whenever setDiscoverAction is called
        // later.
        tutorialPopup.setDiscoverAction(discoverAction);
        tutorialPopup.closeButton.setOnTapListener(new IconButton.OnTapListener() {
            // Removes the popup, closes the chat view and switches to the Chats tab. The tutorial
            // is marked finished only when a chat list view exists to switch to.
            private void onTutorialDismissed() {
                // Hide the popup
                PopupOverlay.getInstance().removePopup(tutorialPopup);

                ChatActionController.getInstance().toggleChatView(false);

                // Switch to Chats tab
                ChatBaseView chatBase = ChatActionController.getInstance().getChatListView();
                if (chatBase != null) {
                    chatBase.selectChatsTab();
                    SmilesCore.INSTANCE.setDidEndSmilesTutorialState(true);
                }
            }

            @Override
            public void onTap(BaseView v) {
                postToMainThread(() -> onTutorialDismissed());
            }
        });


        loadingIcon = new SpinnerProgressBar(context);

        loadingLayout.addView(loadingIcon);

        loadingText = new TextView(context);
        loadingText.setText(localize("loading_smiles"));
        loadingLayout.addView(loadingText);
        // This call must follow the creation of loadingIcon and loadingText, because it ends in
        // updateLoadingLayout, which sets their params. It starts with the loading row gone and
        // the overlay list shown.
        setLoadingVisible(false);
        refreshTexts();
        layoutChildren();
    }

    public void setEmptyHidden(boolean hidden){
        if (hidden) {
            emptyStateView.hide();
        }
        else {
             emptyStateView.show();
        }
    }

    protected void updateLoadingLayout() {
        int spacing = dpToPx(16);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Any state other than VISIBLE, including INVISIBLE, collapses the row to zero height.
        // When visible, the row wraps its content with a 5dp top margin.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingParams.topMargin = 0;
            loadingParams.height = 0; // Ensure it collapses in the list
        } else {
            loadingParams.topMargin = dpToPx(5);
        }

        loadingLayout.setLayoutParams(loadingParams);


        // The spinner is a 16dp square with the text 5dp after it, both centred vertically in the
        // row.
        int iconSize = dpToPx(16);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        loadingIcon.setLayoutParams(iconParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMarginStart(dpToPx(5));
        textParams.gravity = Gravity.CENTER_VERTICAL;
        loadingText.setLayoutParams(textParams);
        loadingText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    // ===== Layout Methods =====

    protected void layoutChildren() {
        int padding16 = dpToPx(16);
        int smilesHeight = dpToPx(94);
        int padding28 = dpToPx(28);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);

        // Content layout
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentParams.gravity = Gravity.TOP;
        contentLayout.setLayoutParams(contentParams);

        // Points widget
        LinearLayout.LayoutParams smilesParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, smilesHeight);
        // The points widget is a fixed 94dp band, 28dp below the top and inset 16dp on each side.
        smilesParams.topMargin = padding28;
        smilesParams.setMarginStart(padding16);
        smilesParams.setMarginEnd(padding16);
        smilesGrid.setLayoutParams(smilesParams);

        // Menu widget with padding
        int menuHeight = dpToPx(48); // Fixed height for menu items
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, menuHeight);
        menuParams.topMargin = padding16;
        menuView.setLayoutParams(menuParams);

        // Empty state view
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emptyParams.topMargin = padding16;
        emptyParams.bottomMargin = padding16;
        emptyParams.gravity = Gravity.CENTER_HORIZONTAL;
        emptyStateView.setLayoutParams(emptyParams);

        updateLoadingLayout();
    }

    // ===== Menu JSON Management Methods =====

    /*
     * Helper: Returns the menu array, marking the selected menu item
     */
    protected JSONArray getMenuArray() {
        // Once the menu is loaded, the default categories are returned as they are.
        if (isMenuLoaded) {
            return ServiceManager.getInstance().dataManager.getDefaultCategories();
        }
        else {
            // A null menuArray is replaced by an empty array, which is stored and returned. With
            // no selection, an existing menuArray is returned unchanged.
            if (menuArray == null) {
                menuArray = new JSONArray();
            }
            else if (selectedMenuItem != null){
                // Rebuilds the array, setting each item's isSelected from an id match. For
                // example, with a selected id of 7 and items 3 and 7, the flags become false and
                // true.
                JSONArray newMenuArray = new JSONArray();
                int len = menuArray.length();
                for (int i = 0; i < len ; i++) {
                    JSONObject item = menuArray.optJSONObject(i);
                    if (i == 0 && selectedMenuItem == null){
                        JsonUtils.putObject(item, "isSelected", true);
                    }
                    else if (selectedMenuItem.optString("id").equals(item.optString("id"))) {
                        JsonUtils.putObject(item, "isSelected", true);
                    }
                    else {
                        JsonUtils.putObject(item, "isSelected", false);
                    }
                    newMenuArray.put(item);
                }
                menuArray = newMenuArray;
            }
        }
        return menuArray;
    }

    /*
     * Helper: Builds the tutorial step data for the vouchers tutorial
     */
    public JSONArray buildTutorialData()  {
        // Define the tutorial - single step
        JSONArray voucherScreens = new JSONArray();
        String[] titles = {localize( "explore_vouchers")};
        String[] descriptions = {localize( "smiles_vouchers_desc")};
        String[] buttonTitles = {localize("done")};
        String[] screens = {"smiles"};

        // Create tutorial step
        JSONObject tutorialStep;
        // The first row of the overlay list, or an empty object if the list has none, becomes the
        // step's nextViewData with screen set to smiles.
        JSONArray data = overlayView.getDataArray();
        JSONObject firstVoucher = null;
        if (data != null && data.length() > 0) {
            firstVoucher = data.optJSONObject(0);
        }
        tutorialStep = new JSONObject();
        // Ensure firstVoucher is not null
        if (firstVoucher == null) {
            firstVoucher = new JSONObject();
        }
        JsonUtils.putString(firstVoucher, "screen", screens[0]);
        JsonUtils.putString(tutorialStep, "title", titles[0]);
        JsonUtils.putString(tutorialStep, "subtitle", descriptions[0]);
        JsonUtils.putString(tutorialStep, "buttonTitle", buttonTitles[0]);
        JsonUtils.putJsonObject(tutorialStep, "nextViewData", firstVoucher);
        voucherScreens.put(tutorialStep);
        return voucherScreens;
    }

    // ===== Public Methods =====

    protected void refreshMenu() {
        menuView.setMenuArray(getMenuArray());
        if (pendingTutorial) {
            // Posted rather than called directly, so the tutorial check runs on a later pass of
            // the message queue, after the new menu array is in place.
            post(new Runnable() {
                @Override
                public void run() {
                    scheduleTutorial();
                }
            });
        }
    }

    public void scheduleTutorial() {
        // The second menu pill, at index 1, is the default target. SmilesMainView2 instances use
        // targetView's child instead and rely on targetView having been set.
        View target = menuView.getChildViewAt(1);

        if (this instanceof SmilesMainView2) {
            target = targetView.getTargetChild();
        }
        if(target != null) {
            showTutorial();
        }
        else {
            // If there is no target yet, showTutorial is tried once more after 500ms. showTutorial
            // shows nothing if the target is still missing, so there is no further retry.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTutorial();
                }
            }, 500);
        }
    }
    /*
     * Shows or hides the loading indicator during data loading
     */
    public void setLoadingVisible(boolean isVisible) {
        // Showing the loading row hides the overlay list, and hiding it shows the list;
        // updateLoadingLayout then resizes the row for its new visibility.
        if (isVisible) {
            loadingLayout.setVisibility(View.VISIBLE);
            overlayView.hide();
        }
        else {
            loadingLayout.setVisibility(View.GONE);
            overlayView.show();
        }
        updateLoadingLayout();
    }

    /*
     * Shows the tutorial popup pointing at the target view
     * Uses buildTutorialData() for data
     */
    public void showTutorial() {
        JSONArray json = buildTutorialData();
        View target = menuView.getChildViewAt(1);

        if (this instanceof SmilesMainView2) {
            target = targetView.getTargetChild();
        }
        // Calculate pill position from menu view
        if (target != null) {
            // The arrow position comes from the target's window coordinates. For a pill at x 100
            // that is 80px wide, x is 140.0, y is its top edge, and width is 80 minus 16dp, which
            // is 48 at 2x density.
            int[] location = new int[2];
            target.getLocationInWindow(location);
            int pillWidth = target.getWidth();
            int pillHeight = target.getHeight();

            // Add position data for the popup to position the arrow
            JSONObject position = new JSONObject();
            // Use center of target (pill) for arrow positioning
            JsonUtils.putObject(position, "x", location[0] + pillWidth / 2f);
            // Top of the target
            JsonUtils.putInt(position, "y", location[1]);
            JsonUtils.putInt(position, "width", pillWidth - dpToPx(16));

            // The single step from buildTutorialData receives the position, then the whole array
            // is handed to the popup, which is shown through the shared PopupOverlay.
            JSONObject firstVoucher = json.optJSONObject(0);
            JsonUtils.putJsonObject(firstVoucher, "position", position);

            // Show the tutorial popup
            tutorialPopup.setSteps(json);
            PopupOverlay.getInstance().showPopup(tutorialPopup, Gravity.NO_GRAVITY);
        }
    }

    /**
     * super.onThemeChanged is not called. Only the child widgets that exist receive the theme, and
     * refreshTexts then reapplies this view's own font colour and illustration.
     */
    @Override
    public void onThemeChanged(String newTheme) {
        // Update all child components in this view that implement onThemeChanged
        if (menuView != null) {
            menuView.onThemeChanged(newTheme);
        }
        if (emptyStateView != null) {
            emptyStateView.onThemeChanged(newTheme);
        }
        if (targetView != null) {
            targetView.onThemeChanged(newTheme);
        }
        if (smilesGrid != null) {
            smilesGrid.onThemeChanged(newTheme);
        }

        refreshTexts();
    }

    public void setLoadingState(Boolean isLoading) {
        // Only the category menu is toggled; the loading row is handled by setLoadingVisible.
        if (isLoading) {
            menuView.hide();
        }
        else {
            menuView.show();
        }
    }

    protected void addSearchBar() {

    }

    public void refreshContent() {
    }

    public void clearData() {
    }

    public boolean isTutorialShown() {
        // View.isShown is true only when the popup and all its ancestors are visible and it is
        // attached to a window.
        return tutorialPopup != null && tutorialPopup.isShown();
    }

    protected void onMenuItemSelected(JSONObject data) {

    }

    public void resetMenuSelection() {
        // Only refreshes the points widget's greeting; selectedMenuItem and the menu flags are
        // left unchanged.
        smilesGrid.updateGreeting();
    }

    public void setDiscoverAction(String deepLinkUrl) {
        discoverAction = deepLinkUrl;
        if (tutorialPopup != null) {
            tutorialPopup.setDiscoverAction(deepLinkUrl);
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
