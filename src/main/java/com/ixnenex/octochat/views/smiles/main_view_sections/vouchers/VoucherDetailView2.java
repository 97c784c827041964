/*
 * Shows a single voucher offer. A header image carries the merchant and title, a price row holds a
 * quantity stepper, a three-tab menu switches between details, locations and terms sections, and a
 * footer action cell sits at the bottom. setData fills every part from an offer JSON object and,
 * for free vouchers, calls showFreeVoucherState to turn the price row into a struck-through "free"
 * badge. Each stepper change recomputes quantity × cost into the footer and into any open order
 * summary. A footer tap either pays with points at once for free vouchers or opens an
 * OrderSummaryView bottom sheet whose continue button routes to the voucher list. initContext
 * builds every child view, so it must run before layout, theming or setData.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import analytics.EventTracker;

import app.ewallet.DataValidator;

import app.image.ImageLoader;

import app.listener.JsonObjectListener;

import app.smiles.SmilesResponseModel;

import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.octochat.views.smiles.components.cells.ActionFooterCell;
import com.ixnenex.octochat.views.smiles.components.cells.QuantityStepperCell;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;

import app.json.DateUtils2;

import app.json.JsonUtils;

public class VoucherDetailView2 extends ProfileSettingsView implements CategoryMenuView.MenuSelectionListener,
        LabeledButton.ButtonTapListener {

    /**
     * These serve both as the menu item ids and as the localization keys for their titles.
     * onSelected matches on these ids, so renaming one changes which section its tab opens.
     */
    private static final String[] MENU_ITEM_KEYS = {"details", "locations", "terms_conditions_abbr"};

    /**
     * Built once by getMenuArray and then reused, so the titles are localized only at first build.
     */
    private JSONArray menuArray;
    protected FrameLayout bottomContainer;
    LinearLayout priceContainer;
    protected LabelView merchantLabel;
    protected LabelView offerTitleLabel;
    protected LabelView priceLabel;
    LabelView freeLabel, onlyForFreedomLabel;
    public ActionFooterCell summaryCell;
    protected View separator;
    protected CategoryMenuView menuView;
    protected LinearLayout titleContainer;
    protected FrameLayout headerContainer;
    protected QuantityStepperCell quantityCell;
    protected VoucherDetailView aboutSection;
    protected ImageDetailView storesSection;
    protected StoreListView locationsSection;
    /**
     * Set only in showFreeVoucherState and never reset here; onTap reads it to skip the order
     * summary.
     */
    protected boolean freeVoucher = false;
    PopupFactory.PopupBuilder popup;
    /**
     * Null until the first footer tap on a non-free voucher, so updateQuantityText and
     * onThemeChanged check it before use.
     */
    OrderSummaryView bottomSheet;
    protected SmilesResponseModel stringResolver;
    protected Boolean shown = true;
    private String discoverAction;
    /**
     * While true, back presses are consumed and viewWillAppear puts the footer in its "get now"
     * state; it is set from outside through setOverLayState.
     */
    public boolean overlayOpen = false;

    /**
     * Instantiates a new voucher detail view.
     *
     * @param context the context
     */
    public VoucherDetailView2(Context context) {
        super(context);
    }

    /**
     * Gives every child its layout params, including the popup's, so it must run after initContext
     * has created all of them.
     */
    private void layoutViews() {
        int cellHeight = dpToPx(70);
        int defaultMargin = dpToPx(16);
        int titleMargin = dpToPx(42);
        int measureVertical = dpToPx(24);
        int fixVerticalAlign = dpToPx(32);
        int smallMargin = dpToPx(4);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START | Gravity.BOTTOM;
        // The 42 dp bottom margin lifts the merchant and title block above the lower edge of the
        // header image.
        titleParams.bottomMargin = titleMargin;
        titleParams.setMarginStart(defaultMargin);
        titleContainer.setLayoutParams(titleParams);

        LinearLayout.LayoutParams merchantParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        merchantParams.gravity = Gravity.START;
        merchantLabel.setLayoutParams(merchantParams);

        LinearLayout.LayoutParams titleLocalParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLocalParams.gravity = Gravity.START;
        titleLocalParams.topMargin = smallMargin;
        offerTitleLabel.setLayoutParams(titleLocalParams);

        FrameLayout.LayoutParams listContainerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listContainer.setLayoutParams(listContainerParams);

        LinearLayout.LayoutParams headerContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerContainerParams.topMargin = measureVertical;
        // The top margin is 24 dp and the bottom margin is half of that, 12 dp, with 16 dp on both
        // sides.
        headerContainerParams.setMargins(defaultMargin, measureVertical, defaultMargin, measureVertical / 2);
        headerContainer.setLayoutParams(headerContainerParams);

        FrameLayout.LayoutParams labelTitleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelTitleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        int margin = dpToPx(5);
        labelTitleParams.setMarginStart(margin);
        labelTitleParams.setMarginEnd(margin);
        priceLabel.setLayoutParams(labelTitleParams);

        // The stepper is 30 dp tall, pinned to the end side and centred vertically, facing the
        // price label at the start.
        FrameLayout.LayoutParams quantityCellParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(30));
        quantityCellParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        quantityCell.setLayoutParams(quantityCellParams);

        LinearLayout.LayoutParams menuViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(48));
        menuViewParams.topMargin = defaultMargin;
        menuViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        menuView.setLayoutParams(menuViewParams);

        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorParams.setMarginStart(defaultMargin);
        // The gap above the separator is half a 70 dp cell height, which is 35 dp.
        separatorParams.topMargin = cellHeight / 2;
        separator.setLayoutParams(separatorParams);

        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // This divides the pixel value as an integer, so 48 px at a density of 3 gives a 16 px top
        // margin.
        bottomParams.setMargins(0, defaultMargin / 3, 0, 0);
        bottomContainer.setLayoutParams(bottomParams);

        FrameLayout.LayoutParams summaryCellParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        summaryCellParams.setMargins(defaultMargin, measureVertical, defaultMargin, measureVertical);
        summaryCell.setLayoutParams(summaryCellParams);

        // The bottom-sheet popup is a fixed 277 dp tall and anchored to the bottom-start corner.
        FrameLayout.LayoutParams popupLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(277));
        popupLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        popup.setLayoutParams(popupLayoutParams);

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        stringResolver = new SmilesResponseModel();
        popup = PopupFactory.create(getContext());
        popup.prepare();
        // The base view's camera icon is removed and listContainer is emptied, so only the
        // children added below appear in the list.
        avatarContainer.removeView(cameraIcon);
        listContainer.removeAllViews();

        profileImage.setColorFilter(getColor("black_transparent"));
        // Clearing the click listener keeps the header image from responding to taps.
        profileImage.setOnClickListener(null);

        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        merchantLabel = new LabelView(context);
        merchantLabel.applyLabelFont(5, 22, Color.WHITE);
        offerTitleLabel = new LabelView(context);
        offerTitleLabel.applyLabelFont(5, 15, Color.WHITE);
        offerTitleLabel.getLabel().setLetterSpacing(0.027f);
        offerTitleLabel.getLabel().setSingleLine(false);
        avatarContainer.addView(titleContainer);
        titleContainer.addView(merchantLabel);
        titleContainer.addView(offerTitleLabel);

        headerContainer = new FrameLayout(context);
        listContainer.addView(headerContainer);
        priceLabel = new LabelView(context);
        priceLabel.applyLabelFont(2, 15, getColor("navigation_title"));
        priceLabel.getLabel().setLetterSpacing(0.090f);
        headerContainer.addView(priceLabel);
        quantityCell = new QuantityStepperCell(context);
        quantityCell.setChangeDelegate(new QuantityStepperCell.ChangeListener() {
            @Override
            public void onChanged(final String stringValue) {
                // Every stepper change re-formats the footer's item count and total through
                // updateQuantityText.
                updateQuantityText(summaryCell, stringValue);
            }
        });
        headerContainer.addView(quantityCell);

        // Add the separator
        separator = new View(context);

        // Add the menu category view
        menuView = new CategoryMenuView(context);
        menuView.selectionListener = this;
        // getMenuArray preselects the first tab, details, which matches aboutSection being the
        // only section left visible at start.
        menuView.setMenuArray(getMenuArray());

        menuView.singleSelect = true;
        menuView.selectionListener = this;

        // Create the menu sections
        aboutSection = new VoucherDetailView(context);
        storesSection = new ImageDetailView(context);
        // Both non-default sections start hidden, and onSelected toggles visibility from here on.
        storesSection.setVisibility(GONE);
        locationsSection = new StoreListView(context);
        locationsSection.setVisibility(GONE);

        priceContainer = new LinearLayout(getContext());
        freeLabel = new LabelView(getContext());
        onlyForFreedomLabel = new LabelView(getContext());

        bottomContainer = new FrameLayout(context);
        bottomContainer.setElevation(dpToPx(30));
        summaryCell = new ActionFooterCell(context);
        // onTap checks mIndex 1 to recognise a tap on this footer cell.
        summaryCell.mIndex = 1;
        // Set tap listener
        summaryCell.setOnTapListener(this);


        // The order of these additions sets the vertical order: header, separator, menu, the three
        // sections, and the footer last.
        listContainer.addView(separator);
        listContainer.addView(menuView);
        listContainer.addView(aboutSection);
        listContainer.addView(storesSection);
        listContainer.addView(locationsSection);

        bottomContainer.addView(summaryCell);
        listContainer.addView(bottomContainer);

        // Both calls touch the views created above, so they must come after all of them.
        layoutViews();
        applyThemeColors();
    }

    /**
     * Rebuilds the price row for a free voucher. It moves priceLabel out of the header into
     * priceContainer, styled smaller, faded and struck through, and then adds a "free" label after
     * it. It also restyles the savings row and tightens the header margins.
     */
    public void showFreeVoucherState() {

        freeVoucher = true;
        final int defaultMargin = dpToPx(16);
        final int padding = dpToPx(4);
        final int onlyForFreeMargin = dpToPx(24);


        aboutSection.styleSavingsRow();

        // priceLabel is removed from headerContainer first because a view can have only one parent
        // before it is added to priceContainer.
        headerContainer.removeView(priceLabel);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(getColor("headset_filter_color"));
        shape.setCornerRadius(dpToPx(8));

        priceContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.addView(priceContainer);
        priceLabel.applyLabelFont(1, 12, getColor("shortcut_bg_selected"));
        priceLabel.setAlpha(0.5f);
        priceLabel.getLabel().setPaintFlags(priceLabel.getLabel().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceContainer.addView(priceLabel);

//          Checking if cost is free, if free hide priceLabel and priceContainer background
        if (SmilesCore.INSTANCE.isFreeCost(data)) {
            priceLabel.hide();
            priceContainer.setBackground(null);
        } else {
            priceLabel.show();
            priceContainer.setBackground(shape);
        }

        freeLabel.setText(localize("free"));
        freeLabel.applyLabelFont(1, 12, getColor("shortcut_bg_selected"));
        freeLabel.getLabel().setLetterSpacing(-0.019f);
        priceContainer.addView(freeLabel);

        onlyForFreedomLabel.setText(localize("only_for_freedom_customers"));
        onlyForFreedomLabel.applyLabelFont(1, 12, getColor("gochat_orange"));
        if (!onlyForFreedomLabel.isHidden() && onlyForFreedomLabel.getParent() != null) {
            onlyForFreedomLabel.hide();
        }


        // Updating the margins of VouchersDetailsContainer
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        // This reuses the LinearLayout params set in layoutViews, so that method must have run
        // first. The top margin drops from 24 dp to 16 dp and the bottom margin to 0.
        headerParams.topMargin = defaultMargin;
        headerParams.bottomMargin = 0;
        headerContainer.setPaddingRelative(padding / 2, 0, padding / 2, 0);
        headerContainer.setLayoutParams(headerParams);

        FrameLayout.LayoutParams priceContainerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        priceContainerParams.gravity = Gravity.START;
        priceContainer.setLayoutParams(priceContainerParams);

        LinearLayout.LayoutParams freeLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        freeLabelParams.setMarginStart(dpToPx(3));
        freeLabelParams.setMarginEnd(dpToPx(5));
        freeLabel.setLayoutParams(freeLabelParams);


        // Aligning the textLabels to start of the screen
        FrameLayout.LayoutParams onlyForFreedomParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        onlyForFreedomParams.topMargin = onlyForFreeMargin;
        onlyForFreedomParams.gravity = Gravity.START | Gravity.BOTTOM;
        onlyForFreedomLabel.setLayoutParams(onlyForFreedomParams);
        onlyForFreedomLabel.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        FrameLayout.LayoutParams quantityParams = (FrameLayout.LayoutParams) quantityCell.getLayoutParams();
        // Starts from the stepper params made in layoutViews and adds a 4 dp top margin to keep it
        // in line with the shorter badge row.
        quantityParams.topMargin = padding;
        quantityCell.setLayoutParams(quantityParams);

    }

    //SETTING COLORS  FOR THEME
    void applyThemeColors() {
        // Colors are read again on every call, so onThemeChanged can call this to repaint these
        // views; the header container and the image share the same color.
        int mainColor = getColor("about_color");
        int backgroundColor = getColor("bottom_sheet_bg");
        priceLabel.setTextColor(getColor("navigation_title"));
        bottomContainer.setBackgroundColor(backgroundColor);
        menuView.setBackgroundColor(backgroundColor);
        separator.setBackgroundColor(getColor("gochat_separator"));
        avatarContainer.setBackgroundColor(mainColor);
        profileImage.setBackgroundColor(mainColor);

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Custom view themes
        menuView.onThemeChanged(theme);
        aboutSection.onThemeChanged(theme);
        locationsSection.onThemeChanged(theme);
        quantityCell.onThemeChanged(theme);
        storesSection.onThemeChanged(theme);

        // bottomSheet exists only after a non-free footer tap. The popup content is set again so
        // the sheet picks up the new background color.
        if (bottomSheet != null) {
            bottomSheet.onThemeChanged(theme);
            popup.setContent(bottomSheet, getColor("bottom_sheet_bg"), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
        // Applying theme colors
        applyThemeColors();
    }

    @Override
    public void viewWillAppear(Boolean shouldAnimate) {
        // super is not called here; this method marks the view as appeared and sets up the
        // navigation bar itself.
        appeared = true;

        // Phones are locked to one orientation, while tablets keep auto-rotation.
        if (!isTablet()) {
            lockOrientation();
        }else{
            applyAutoRotation();
        }

        if (mNavigationView != null) {
            mNavigationView.hideAllBars();
            mNavigationView.showShareButton();
            mNavigationView.showBackButton();
            mNavigationView.applyWhiteButtons();
            mNavigationView.applyShadowBackground();
            // data is read here, so setData must have run before the view appears; the title key
            // goes through localizeKey.
            mNavigationView.setTitleWithFlag(data.optString(stringResolver.localizeKey("typeDescription")),true);
        }
        // While the overlay is open, the footer shows "get now" with no price footers, the same as
        // the free-voucher state.
        if(overlayOpen){
            summaryCell.setText(localize("get_now"));
            summaryCell.hideFooters();
        }

        // Update the orientation when the view appears.
        if (lastOrientation == -1) {
            // -1 means no orientation has been recorded yet, so it is captured once on first
            // appearance.
            lastOrientation = getResources().getConfiguration().orientation;
        }
        applyAutoRotation();

        updateLayoutParams();

    }

    @Override
    public void viewWillDisappear(Boolean shouldAnimate) {
        super.viewWillDisappear(shouldAnimate);
    }


    @Override
    public void viewDidDisappear(Boolean shouldAnimate) {
        super.viewDidDisappear(shouldAnimate);
        mNavigationView.hideAllBars();
    }

    @Override
    public void setData(JSONObject jsonObject) {
        // Guard clause in case the object is invalid
        if (jsonObject == null) {
            return;
        }

        // Screen objects are replaced by the first offer
        if (jsonObject.has("screen")) {
            // An object with a "screen" key is replaced by the first sample offer and processed
            // through this same method; if that offer is null, the null guard ends the call.
            setData(ServiceManager.getInstance().dataManager.getSampleOffers().optJSONObject(0));
            return;
        }
        // Store the data
        this.data = jsonObject;

        // Get the values that we are interested in
        String offerId = jsonObject.optString("offerId");
        double cost = jsonObject.optDouble("cost");
        String pts = jsonObject.optString("pointsValue");
        // Text field names go through stringResolver.localizeKey, so the JSON key actually read
        // can differ from the literal name.
        String merchantName = jsonObject.optString(stringResolver.localizeKey("merchantName"));
        String vchName = jsonObject.optString(stringResolver.localizeKey("offerTitleDescription"));
        String offerDescription = jsonObject.optString(stringResolver.localizeKey("brandDescription"));
        // Get the category to display it at the top
        String typeDescription = jsonObject.optString(stringResolver.localizeKey("categoryName"));
        String vatPercentage = jsonObject.optString("vatPercentage");

        // Format the price
        DataValidator dv = DataValidator.getInstance();
        String formattedPrice = dv.formatAedFlexible(cost);

        merchantLabel.setText(merchantName);
        offerTitleLabel.setText(vchName);
        // Localized template placeholders are filled in: with pointsValue "500", "$p" becomes
        // "500" and "$value" becomes the formatted price.
        priceLabel.setText(localize("smiles_amount_price")
                .replace("$p", pts)
                .replace("$value", formattedPrice));
        // Set the footer label text
        aboutSection.footerLabel.setText(localize("about") + " " + merchantName);
        aboutSection.readMoreButton.setFullText(offerDescription);
        // Set the brand introduction
        aboutSection.introView.setText(merchantName + " " + typeDescription);
        // Make sure that "vat included" is also present
        summaryCell.setSecondFooterText("5% " + localize("vat_included"));

        // Get the offer end date (validity)
        Date date = DateUtils2.parseDate(data.optString("offerEndDate"));
        // The expiry row changes only when the date parses; otherwise it keeps whatever subtitle
        // it had.
        if (date != null) {
            // Create the string representation of the date
            String dateString = DateUtils2.formatWithPattern(date, "dd MMM yyyy");
            // Set the subtitle for the expiry date row
            aboutSection.alarmRow.setSubTitle(dateString);
        }
        String estSavings = data.optString("estSavings");

        // The savings row is updated only when estSavings parses as a number.
        if (JsonUtils.isDouble(estSavings)) {
            String savings = DataValidator.getInstance().formatAedFlexible(Double.parseDouble(estSavings));
            aboutSection.savingsRow.setSubTitle(savings);
        }


        // Set the price on the summary cell
        summaryCell.setFirstFooterText(formattedPrice);
        JSONObject quantityCellData = new JSONObject();
        JSONArray eligibleCustomerTypes;
        String offerStores = JsonUtils.getStringSafe(data, "offerStores");
        JsonUtils.putString(quantityCellData, "offerStores", offerStores);
        eligibleCustomerTypes = JsonUtils.getJsonArray(data, "eligibleCustomerTypes");


        // Free voucher case
        if (SmilesCore.INSTANCE.isFreeVoucher(data)) {
            // The free check runs after the normal price texts are set, so for free vouchers the
            // footer's price and VAT texts are hidden and its title becomes "get now".
            showFreeVoucherState();
            summaryCell.hideFooters();
            summaryCell.setText(localize("get_now"));
        }


        // Get offer and set it
        String offerImage = ServiceManager.getInstance().dataManager.getOfferImageUrl(offerId);
        // The header image is reset first, so a reused view does not keep the previous offer's
        // image when no new one is set below.
        profileImage.setImageResource(-1);

        if (data.optBoolean("isFake") && data.has("localImageId")) {
            // Fake offers that carry a localImageId show a bundled themed icon instead of loading
            // from the remote address.
            profileImage.setImageResource(ThemeHelper.getThemedIcon(data.optString("localImageId")));
        } else {
            if (offerImage != null && !offerImage.isEmpty()) {
                ImageLoader.loadWithEmptySignature(offerImage, profileImage);
            }
        }

        // Pass data to the list and store views
        locationsSection.setData(jsonObject);
        storesSection.setData(jsonObject);

    }

    /**
     * Profile data is ignored; this view is filled only from offer JSON.
     */
    @Override
    public void setData(Profile profile) {
    }

    /**
     * Returns the cached array after the first call. The first build gives three objects in
     * MENU_ITEM_KEYS order, each with a localized title and its key as id, and only "details" has
     * isSelected set to true.
     */
    protected JSONArray getMenuArray() {
        String[] keys = MENU_ITEM_KEYS;

        // Load the menu array only once
        if (menuArray != null) {
            return menuArray;
        }

        // Create the menu array
        menuArray = new JSONArray();
        JSONObject tempObject;

        // Iterate the menu items
        for (int i = 0; i < keys.length; i++) {

            // Create the menu item object
            tempObject = new JSONObject();
            JsonUtils.putString(tempObject, "title", localize(keys[i]));
            JsonUtils.putString(tempObject, "id", keys[i]);


            if (i == 0) {
                JsonUtils.putObject(tempObject, "isSelected", true);
            } else {
                JsonUtils.putObject(tempObject, "isSelected", false);
            }

            menuArray.put(tempObject);
        }

        return menuArray;
    }



    @Override
    public void onSelected(JSONObject palData) {
        // All three sections are hidden and then exactly one is shown. Any id other than the terms
        // or locations id, including "details", shows aboutSection.
        storesSection.setVisibility(GONE);
        aboutSection.setVisibility(GONE);
        locationsSection.setVisibility(GONE);

        String id = palData.optString("id");

        if (id.equalsIgnoreCase("terms_conditions_abbr")) {
            storesSection.setVisibility(VISIBLE);
        } else if (id.equalsIgnoreCase("locations")) {
            locationsSection.setVisibility(VISIBLE);
        } else {
            aboutSection.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (overlayOpen) {
            // While the overlay is open, back presses are consumed and nothing else happens.
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onNavBarClick(int buttonType, JSONObject palData) {
        super.onNavBarClick(buttonType, palData);
        // Button type 10 shares the current offer data through the router.
        if (buttonType == 10) {
            SmilesViewsRouter.getInstance().shareVoucher(data);
        }
    }

    @Override
    public void onTap(BaseView baseView) {
        // Only the summary cell carries mIndex 1, so other taps do nothing.
        if (baseView == null) return;

        // When button tapped
        if (baseView.mIndex == 1) {
            // Free vouchers skip the order summary
            if (isFreeVoucher()) {
                // Show loader immediately
                LoaderPopupView.getInstance().showOnMainThread(null);

                // Set the number of items on the object
                JsonUtils.putInt(data, "numberOfItems", quantityCell.getChosenNumber());

                // Process the Smiles payment on the BE
                ServiceManager.getInstance().dataManager.payWithPoints(data,  new JsonObjectListener() {
                    // The router receives both the offer object and the backend response.
                    @Override
                    public void onJsonObject(JSONObject json) {
                        // Pass the resulting JSON object to the router
                        SmilesViewsRouter.getInstance().onPaymentCompleted(getContext(), data, json);

                    }
                });

                EventTracker.trackDiscover(discoverAction, "Smiles", "VoucherClick", "GetNow");
                return;
            }

            // Dismiss the currently active pop-up of the pop-up overlay, if any
            PopupOverlay.getInstance().dismissTopPopup();
            // create a standard popup with an order summary view
            bottomSheet = new OrderSummaryView(getContext());
            // Set the actions for the button
            bottomSheet.continueButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView baseView) {
                    //Dismiss the pop-up
                    PopupOverlay.getInstance().dismissTopPopup();
                    // Show the voucher list for the chosen number

                    int chosenNumber = quantityCell.getChosenNumber();
                    SmilesViewsRouter.getInstance().showVoucherList(getContext(), data, chosenNumber);
                }
            });

            // pass the data to the order summary view
            bottomSheet.setData(data);
            // Seeds the continue button with the current item count and total before it is shown.
            updateQuantityText(bottomSheet.continueButton, String.valueOf(quantityCell.getChosenNumber()));

            // Handle the close tap internally
            bottomSheet.closeButton.setOnTapListener(v -> onPopupTapped(v));

            popup.setContent(bottomSheet, getColor("bottom_sheet_bg"), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The popup view is detached from any earlier parent so showAttachment can add it
            // again without a parent conflict.
            popup.removeFromParent();

            // show the popup
            PopupOverlay.getInstance().showAttachment(popup.getPopupView());
        }

    }

    private void onPopupTapped(BaseView baseView) {
        // The close button dismisses this specific popup through the controller, while the
        // continue button dismisses whichever popup is on top.
        ChatActionController.getInstance().dismissPopup(popup);
    }

    @Override
    public void onNotification(String notificationName, Object notificationData) {
        super.onNotification(notificationName, notificationData);
    }

    /**
     * The base loading is overridden, so only setData sets the header image.
     */
    @Override
    protected void loadProfileImage(Profile profile) {
        // Do nothing to prevent image loading of the brand avatar
    }

    public boolean isFreeVoucher() {
        return freeVoucher;
    }

    /**
     * This method updates the text of then quantity cell with correct string
     *
     * @param quantityCell : the cell.
     * @param quantity     : the num of items.
     */
    public void updateQuantityText(ActionFooterCell quantityCell, String quantity) {
        // For free vouchers the footer keeps its "get now" state and shows no count or total. For
        // example, quantity "3" with cost 25.0 sets the title from number_items with $num replaced
        // by 3, and writes a total of 75.00 in two-decimal form to the cell and to any open sheet.
        if (SmilesCore.INSTANCE.isFreeVoucher(data)) return;
        if (quantity != null) {
            // One voucher
            if (quantity.equalsIgnoreCase("1")) {
                quantityCell.setTitleText(localize("one_item"));
                //more than one vouchers
            } else {
                quantityCell.setTitleText(localize("number_items").replace("$num", quantity));
            }
            // The integer parse only runs after the isInt check, and a NaN cost leaves the totals
            // unchanged.
            if (JsonUtils.isInt(quantity) && data != null) {
                // Get the cost of the first item
                double itemCost = data.optDouble("cost");
                if (!Double.isNaN(itemCost)) {
                    // Get the quantity and calculate the total
                    double total = Integer.parseInt(quantity) * itemCost;
                    // Format this for currency view .
                    String totalString = DataValidator.getInstance().formatAedTwoDecimals(total);

                    quantityCell.setFirstFooterText(totalString);
                    if (bottomSheet != null) {
                        bottomSheet.continueButton.setFirstFooterText(totalString);
                    }
                }
            }
        }
    }

    public void scrollToBottom() {
        // Posting runs the scroll after the pending layout pass, when the content height is known.
        post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }

    /**
     * This state controls back-press handling and the footer set up in viewWillAppear.
     */
    public void setOverLayState(boolean overLayOpen) {
        overlayOpen = overLayOpen;
    }
}
