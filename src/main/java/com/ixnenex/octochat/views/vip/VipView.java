/*
 * Builds and runs a VIP subscription screen entirely in code: a scrolling page with an animated
 * header image, a sheet holding a header cell, a list of plan cards and about text, plus a fixed
 * bottom bar that shows either a subscribe button or a manage-subscription link. Which of these
 * appear is decided by the isVip flag, which initContext reads once and handleNotification sets to
 * true after a completed purchase, then calls updateHeader and refreshState. Plan data arrives
 * through setDataArray, which stores the array in both the view and its adapter on the main thread
 * before laying out again. Purchase notifications from NotificationHub are posted to the main
 * thread and handled in handleNotification, and onBackPressed removes those listeners. The expiry
 * line in the profile cell comes from a cached preference or, failing that, from the billing
 * lifecycle.
 */
package com.ixnenex.octochat.views.vip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.StringHelper;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;
import analytics.EventTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every child is created and sized in code; layoutViews must run again after any visibility
 * change, because the scroll view's bottom margin and the positions inside the content frame
 * depend on which views are visible.
 */
public class VipView extends NavBarMenuView {

    /**
     * Receives the subscription packages that the store offers, or null when there are none.
     */
    public interface SubscriptionsCallback {
        void onSubscriptions(List<JSONObject> list);
    }

    protected ImageView gifImage;
    protected FrameLayout contentLayout;

    protected RecyclerView benefitsList;
    protected VipBorderedCell headerView;

    /**
     * updateHeader swaps this for a square-cornered instance for VIP users; setColors recolors
     * whichever instance is current at the time.
     */
    protected GradientDrawable sheetBackground;
    protected GradientDrawable shadowDrawable;

    protected LinearLayout sheet;
    protected LabelView aboutTitle;
    protected LabelView aboutDescription;
    protected View shadowView;
    protected NestedScrollView scrollView;

    protected FrameLayout bottomContainer;
    protected PrimaryButton subscribeButton;
    protected VipProfileCell profileView;
    protected TextView manageLabel;
    /**
     * Read by item taps, onAction and refreshPlans, each of which checks for null; it stays null
     * until setDataArray receives a non-null array.
     */
    JSONArray plans;
    /**
     * Decides the header text, the bottom bar contents and the bottom bar color, so updateHeader,
     * refreshState and updateBottomBackground must be rerun whenever it changes.
     */
    protected boolean isVip;
    protected PlansAdapter plansAdapter;

    /**
     * A fresh adapter starts with a null plans array, so the list shows zero rows until
     * setDataArray assigns data to it.
     */
    private void setupAdapter() {
        plansAdapter = new PlansAdapter();
        benefitsList.setAdapter(plansAdapter);
    }

    /**
     * Shows the manage label and profile cell for VIP users or the subscribe button for everyone
     * else, then fills in the expiry line; it finishes with layoutViews because the scroll view's
     * bottom margin depends on the bottom bar's visibility.
     */
    private void refreshState() {
        if (isVip) {
            subscribeButton.setVisibility(GONE);
            profileView.setVisibility(VISIBLE);
            manageLabel.setVisibility(VISIBLE);
            bottomContainer.setVisibility(VISIBLE);


            AppPreferences pre = AppPreferences.instance;
            // Reward subscriptions hide the whole bottom bar, which also removes the scroll view's
            // bottom margin in layoutViews.
            if (pre.getBoolean("IS_REWARD_SUBSCRIPTION", false)) {
                bottomContainer.setVisibility(GONE);
            }

            // The cached value is used only when it parses as a long, which is read as
            // milliseconds since the epoch; any other value falls through to a request to the
            // billing lifecycle.
            String existingExpiry = pre.getJsonString("VIP_EXPIRY_TIME");
            if (!StringHelper.isNullOrEmptyString(existingExpiry) && JsonUtils.isLong(existingExpiry)) {
                Date expTime = new Date(Long.parseLong(existingExpiry));
                showExpiry(expTime);

            } else {
                App.instance.getBillingLifecycle().fetchSubscriptionExpiry(new BillingClientLifecycle.ExpiryListener() {
                    @Override
                    public void onNoExpiry() {
                        // The callback is not assumed to run on the main thread, so the text
                        // change is posted; an empty second line means no expiry is known.
                        postToMainThread(()->  profileView.setSecondText(""));
                    }

                    @Override
                    public void onExpiryFound(Date date) {
                        showExpiry(date);
                    }
                });
            }
        } else {
            subscribeButton.setVisibility(VISIBLE);
            profileView.setVisibility(GONE);
            bottomContainer.setVisibility(VISIBLE);
            manageLabel.setVisibility(GONE);
        }

        updateBottomBackground();
        layoutViews();
    }

    /**
     * The VIP branch sets every corner radius to zero, which replaces the rounded top corners set
     * in initContext, and hides the shadow above the sheet; the non-VIP branch sets the title and
     * subtitle texts and fonts and shows the shadow.
     */
    private void updateHeader() {
        if (isVip) {
            profileView.setProfile(Core.INSTANCE.getCurrentProfile());

            headerView.setFirstLabelText(localize("your_vip_benefits"));
            headerView.hideSecondLabelsAndDivider(false);

            sheetBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            getColor("bottom_sheet_bg"),
                            getColor("bottom_sheet_bg")
                    });
            sheetBackground.setShape(GradientDrawable.RECTANGLE);
            sheetBackground.setCornerRadii(new float[]{0, 0, 0, 0, 0,0,0,0});
            sheet.setBackground(sheetBackground);
            shadowView.setVisibility(GONE);

        } else {
            headerView.setFirstLabelText(localize("go_vip_title"));
            applyFont(headerView.getFirstLabel(), 5, 22, getColor("navigation_title"));
            headerView.setSubFirstLabelText(localize("go_vip_desc"));
            applyFont(headerView.getFirstSubLabel(), 6, 12, getColor("grey_color"));
            shadowView.setVisibility(VISIBLE);
        }
    }


    /**
     * Each block is skipped for a view that does not exist yet; onThemeChanged calls this again so
     * that new theme colors are applied.
     */
    private void setColors() {
        int navigationTitle = getColor("navigation_title");
        int bottomSheetColor = getColor("bottom_sheet_bg");

        if (manageLabel != null) {
            // openStore is passed as the click handler for the highlighted "play_store" text
            // inside the label.
            setClickableHighLightedText(manageLabel, localize("play_store"), getColor("gochat_orange"), VipView::openStore);
            applyFont(manageLabel, 6, 14, navigationTitle);
        }

        if (shadowDrawable != null) {
            // The gradient runs from the theme's start color to 0, which as an ARGB int is fully
            // transparent, so the shadow fades out toward the top.
            shadowDrawable.setColors(new int[]{getColor("vip_shadow_start_color"), 0});
        }

        if (sheetBackground != null) {
            sheetBackground.setColors(new int[]{
                    bottomSheetColor,
                    bottomSheetColor
            });
        }

        if (subscribeButton != null) {
            subscribeButton.setLabelFont(1, 16, getColor("white"));
        }

        if (profileView != null) {
            applyFont(profileView.getFirstText(), 1, 16, getColor("text_color"));
            profileView.setBackgroundColor(getColor("category_background"));
        }

        if (aboutDescription != null) {
            aboutDescription.applyLabelFont(6, 14, navigationTitle);
        }

        if (aboutTitle != null) {
            aboutTitle.applyLabelFont(5, 16, navigationTitle);
        }

        if(contentLayout!=null)
        {
            contentLayout.setBackgroundColor(bottomSheetColor);
        }
    }

    /**
     * Runs on the main thread, because onNotification posts it there; a null or empty id is
     * ignored.
     */
    private void handleNotification(String id, Object param) {
        if (id == null || id.isEmpty())
            return;

        switch (id) {
            case "PURCHASE_COMPLETED":
                LabelContainerView.getInstance().hide();

                // When Core does not yet report a VIP user, only the thanks message is shown;
                // otherwise the purchase is recorded, the subscription status is fetched again and
                // the screen is rebuilt as VIP.
                if(!Core.INSTANCE.isVIPUser())
                {
                    VipPurchaseHandler.getInstance().showSubscriptionThanks();
                }
                else
                {
                    // Purchase fields go to setData only when the parameter is a Purchase that the
                    // billing lifecycle counts as VIP.
                    if (param instanceof Purchase) {
                        Purchase p = (Purchase) param;
                        if (App.instance.getBillingLifecycle().isVip(p)) {
                            JSONObject data = new JSONObject();
                            JsonUtils.putString(data, "order_id", p.getOrderId());
                            JsonUtils.putString(data, "product_id", p.getOrderId());
                            JsonUtils.putObject(data, "purchase_time", p.getPurchaseTime());
                            JsonUtils.putString(data, "purchase_token", p.getPurchaseToken());

                            setData(data);
                        }
                    }
                    // The fetched data is not used here; onPlansUpdated only reruns refreshState
                    // on the main thread.
                    ServiceManager.getInstance().chatListManager.fetchSubscriptionStatus(data ->  onPlansUpdated(data));

                    VipPurchaseHandler.getInstance().showVipWelcome();
                    App.instance.refreshVipAndAds();
                    // isVip is set before updateHeader and refreshState because both of them
                    // branch on it.
                    isVip = true;

                    updateHeader();
                    refreshState();
                    layoutViews();
                }

                break;
            // These outcomes only dismiss the label container and leave the VIP state unchanged.
            case "PURCHASE_OWNED":
            case "PURCHASE_CANCELLED":
            case "PURCHASE_NOT_ACKNOWLEDGED":
                LabelContainerView.getInstance().hide();
                break;

        }
    }

    /**
     * A new adapter makes the list create new PlanCells, which read theme colors and icons in
     * their initContext, and the stored plans are then loaded again; nothing happens before any
     * plans have arrived.
     */
    private void refreshPlans() {
        if (plans != null) {
            setupAdapter();
            setDataArray(plans);
        }
    }

    /**
     * The dark GIF is chosen only when the theme equals "dark"; every other theme gets the light
     * one.
     */
    private void loadGif() {
        if ("dark".equals(ThemeHelper.theme)) {
            ImageLoader.loadGifResource(R.raw.vip_homepage_gif_dark, gifImage);
        } else {
            ImageLoader.loadGifResource(R.raw.vip_homepage_gif, gifImage);
        }

    }

    /**
     * Hands the flow to VipPurchaseHandler.restorePurchases and logs a subscribe_now event; the
     * subscribe button and onAction("subscribe") both reach this.
     */
    public void onSubscribeClicked() {
        VipPurchaseHandler.getInstance().restorePurchases(getContext());
        EventTracker.trackVipSubscription("VIP", "subscribe_now");
    }

    /**
     * The content frame stacks the GIF, shadow, sheet and profile cell on top of each other and
     * places them by top margins in layoutViews; the bottom bar is added to this view instead of
     * the scroll view, so it stays fixed while the content scrolls.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Read once here; after this, only a completed purchase changes it.
        isVip = Core.INSTANCE.isVIPUser();

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        gifImage = new ImageView(context);
        gifImage.setScaleType(ImageView.ScaleType.FIT_XY);
        loadGif();
        contentLayout.addView(gifImage);

        shadowView = new View(context);
        // FrameLayout draws children in the order they are added, so the shadow sits above the GIF
        // and the sheet added next sits above both.
        contentLayout.addView(shadowView);

        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{getColor("vip_shadow_start_color"), 0});
        shadowDrawable.setShape(GradientDrawable.RECTANGLE);
        shadowView.setBackground(shadowDrawable);

        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(sheet);

        sheetBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        getColor("bottom_sheet_bg"),
                        getColor("bottom_sheet_bg")
                });
        sheetBackground.setShape(GradientDrawable.RECTANGLE);
        int cardRadius = dpToPx(25);
        // Only the top corners of the sheet are rounded
        sheetBackground.setCornerRadii(new float[]{cardRadius, cardRadius, cardRadius, cardRadius, 0, 0, 0, 0});
        sheet.setBackground(sheetBackground);

        headerView = new VipBorderedCell(context);
        sheet.addView(headerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        benefitsList = new RecyclerView(context);
        // With nested scrolling turned off, the list moves with the outer NestedScrollView and
        // does not scroll on its own.
        benefitsList.setNestedScrollingEnabled(false);
        benefitsList.setLayoutManager(layoutManager);
        setupAdapter();

        sheet.addView(benefitsList);

        benefitsList.addOnItemTouchListener(new RecyclerTouchListener(context, benefitsList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Taps that come before any plans have arrived are ignored; the row position is
                // used directly as the index into plans, and true is passed here while onAction
                // passes false.
                if (plans != null) {
                    ChatActionController.getInstance().showVipItemsSheet(plans, pos, true);
                }
            }

            @Override
            public void onItemLongClick(View view, int pos) {

            }
        }));

        aboutTitle = new LabelView(context);
        aboutTitle.setText(localize("about_gochat_premium"));
        sheet.addView(aboutTitle);

        aboutDescription = new LabelView(context);
        aboutDescription.setText(localize("about_gochat_premium_desc"));

        sheet.addView(aboutDescription);

        // In right-to-left layouts the description takes its direction from any RTL characters it
        // contains.
        if (isRtlLayout())
            aboutDescription.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);


        profileView = new VipProfileCell(context);
        contentLayout.addView(profileView);
        // Hidden until refreshState shows it for VIP users.
        profileView.setVisibility(GONE);

        bottomContainer = new FrameLayout(context);
        addView(bottomContainer);

        subscribeButton = new PrimaryButton(context);
        // Hidden at first; refreshState decides whether the button or the manage label is shown.
        subscribeButton.setVisibility(GONE);
        subscribeButton.setText(localize("subscribe_now"));
        subscribeButton.getLabel().setLetterSpacing(0.01f);
        // The tap handler takes a BaseView, so onSubscribeTap adapts it to onSubscribeClicked.
        subscribeButton.setOnTapListener(this::onSubscribeTap);
        bottomContainer.addView(subscribeButton);

        manageLabel = new TextView(getContext());
        manageLabel.setText(localize("manage_your_subscription"));
        manageLabel.setGravity(Gravity.CENTER);
        manageLabel.setVisibility(GONE);
        bottomContainer.addView(manageLabel);

        // setColors needs every view to exist, and updateHeader runs before refreshState;
        // refreshState already ends with layoutViews, so the final call repeats the same layout.
        setColors();
        updateHeader();
        refreshState();
        layoutViews();

        // VIP_REFRESH has no case in handleNotification, so whatever it does comes from
        // super.onNotification; all of these listeners are removed only in onBackPressed.
        NotificationHub.addListener("VIP_REFRESH", this);
        NotificationHub.addListener("PURCHASE_COMPLETED", this);
        NotificationHub.addListener("PURCHASE_CANCELLED", this);
        NotificationHub.addListener("PURCHASE_OWNED", this);
        NotificationHub.addListener("PURCHASE_NOT_ACKNOWLEDGED", this);

    }

    /**
     * The pattern gives a two-digit day, month and year separated by dots in the device's default
     * time zone, with English digits; the text change is posted because this is also called from
     * the billing callback.
     */
    protected void showExpiry(Date expTime)
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH);
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        String format = dateFormat.format(expTime);

        postToMainThread(()->showExpiryText(format));
    }

    /**
     * Removes every listener this view registered before the base class handles the back
     * navigation.
     */
    @Override
    public boolean onBackPressed() {
        NotificationHub.removeListener(this);
        return super.onBackPressed();
    }

    /**
     * For NETWORK_CHANGE the parameter is unboxed to a boolean, so it must be a non-null Boolean,
     * and false hides the loader popup; every other id is posted to the main thread for
     * handleNotification.
     */
    @Override
    public void onNotification(String id, Object
            param) {
        super.onNotification(id, param);

        if (id != null && id.equalsIgnoreCase("NETWORK_CHANGE")) {
            if (!(boolean) param) {
                LoaderPopupView.getInstance().hide();
            }
        }
        else
        {
            postToMainThread(()-> handleNotification(id, param));
        }
    }

    /**
     * Child views get the new theme first; then the plan cells are rebuilt, colors are applied
     * again, the matching GIF is loaded and the bottom bar color is reset.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }

        if (subscribeButton != null) {
            subscribeButton.onThemeChanged(theme);
        }

        if (profileView != null) {
            profileView.onThemeChanged(theme);
        }

        if(headerView!=null)
        {
            headerView.onThemeChanged(theme);
        }

        if (plansAdapter != null) {
            refreshPlans();
        }

        setColors();
        loadGif();
        updateBottomBackground();
    }

    /**
     * "subscribe" starts the purchase flow only for non-VIP users; any other id opens the items
     * sheet for each plan whose type matches, with noads matching ads and icons matching app_icon.
     * For example, "noads" against plans typed ads and app_icon opens index 0 only; _id must be
     * non-null.
     */
    public void onAction(String _id) {
        if (_id.equals("subscribe")) {
            if(!Core.INSTANCE.isVIPUser())
            {
                onSubscribeClicked();
            }
        } else if (plans != null) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan.has("type")) {
                    String type = plan.optString("type");

                    // && binds tighter than ||, so the last two comparisons form one alias pair
                    // without extra parentheses.
                    if (_id.equals(type) || (type.equals("ads") && _id.equals("noads")) || _id.equals("icons") && type.equals("app_icon")) {
                        ChatActionController.getInstance().showVipItemsSheet(plans, i, false);
                    }
                }
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean isSlidingBack) {
        super.viewWillAppear(isSlidingBack);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.navBar.setBackgroundColor(getColor("app_bg"));
        mNavigationView.setTitleWithFlag(localize("go_vip_title"), true);
        mNavigationView.setTitleFont(10, 16);
    }

    /**
     * Stacks the content-frame children by top margins: the profile cell at 85dp if it is shown,
     * then the GIF, then the shadow overlapping the GIF's last 24dp, then the sheet starting at
     * the GIF's bottom. If getScreenWidth(true) returns 1080 at density 3 with the profile cell
     * shown, the GIF is 601px high starting at 255, the shadow starts at 784 and the sheet at 856.
     */
    protected void layoutViews() {
        int verticalMarginText = dpToPx(16);
        int horizontalMarginText = dpToPx(16);
        int marginCard = dpToPx(24);
        int shadowHeight = dpToPx(42);
        int gifHeight = (int) (0.5566666667 * getScreenWidth(true));
        int cellHeight = dpToPx(85);
        int bottomViewHeight = dpToPx(57);
        int buttonHeight = dpToPx(50);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentParams.topMargin = dpToPx(56);

        // The bottom margin equals the fixed bar's 57dp height, so the end of the scrolling
        // content is not covered by the bar; without the bar there is no margin.
        if (bottomContainer.getVisibility() == VISIBLE) {
            contentParams.bottomMargin = bottomViewHeight;
        }

        scrollView.setLayoutParams(contentParams);

        FrameLayout.LayoutParams relativeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(relativeLayoutParams);

        int totalTopMargin = 0;
        // Without a visible profile cell the GIF starts at the top of the content frame.
        if (profileView != null && !profileView.isHidden()) {
            totalTopMargin = cellHeight;

            FrameLayout.LayoutParams profileParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, totalTopMargin);
            profileParams.gravity = Gravity.TOP;

            profileView.setLayoutParams(profileParams);
        }

        FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gifHeight);
        gifParams.topMargin = totalTopMargin;
        gifImage.setLayoutParams(gifParams);

        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, shadowHeight);
        totalTopMargin += gifHeight;
        shadowParams.topMargin = totalTopMargin - marginCard;

        shadowView.setLayoutParams(shadowParams);

        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sheetParams.topMargin = totalTopMargin;
        sheet.setLayoutParams(sheetParams);

        LinearLayout.LayoutParams titleLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLabelParams.gravity = Gravity.START;

        titleLabelParams.topMargin = verticalMarginText *2;

        titleLabelParams.setMarginStart(horizontalMarginText);

        aboutTitle.setLayoutParams(titleLabelParams);
        LinearLayout.LayoutParams benefitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        benefitsList.setLayoutParams(benefitParams);

        LinearLayout.LayoutParams aboutLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aboutDescription.getLabel().setSingleLine(false);

        aboutLabelParams.setMarginStart(horizontalMarginText);
        aboutLabelParams.setMarginEnd(horizontalMarginText);
        aboutLabelParams.topMargin = verticalMarginText;
        // The bottom margin reuses the title's top margin, which is 32dp.
        aboutLabelParams.bottomMargin = titleLabelParams.topMargin;
        aboutDescription.setLayoutParams(aboutLabelParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = marginCard;
        headerParams.bottomMargin = verticalMarginText;
        headerView.setLayoutParams(headerParams);

        FrameLayout.LayoutParams relativeLayoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomViewHeight);
        relativeLayoutParams1.gravity = Gravity.BOTTOM | Gravity.START;
        bottomContainer.setLayoutParams(relativeLayoutParams1);

        FrameLayout.LayoutParams manageLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        manageLabel.setLayoutParams(manageLabelParams);

        // The 50dp button is centered vertically in the 57dp bar and inset by 24dp on each side.
        FrameLayout.LayoutParams subscribeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        subscribeButtonParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        subscribeButtonParams.setMarginStart(marginCard);
        subscribeButtonParams.setMarginEnd(marginCard);
        subscribeButton.setLayoutParams(subscribeButtonParams);
    }

    /**
     * Holds its own reference to the plans, apart from the view's field; setDataArray assigns
     * both, and a null array gives zero rows.
     */
    protected class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanHolder> {
        public JSONArray plans;

        @NonNull
        @Override
        public PlanHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row is a PlanCell, which PlanHolder casts back so that onBindViewHolder can
            // call setData on it.
            return new PlanHolder(new PlanCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull PlanHolder holder, int position) {
            if (plans != null) {
                holder.cell.setData(plans.optJSONObject(position));
            }
        }

        @Override
        public int getItemCount() {
            if (plans == null) {
                return 0;
            }
            return plans.length();
        }

        public class PlanHolder extends RecyclerView.ViewHolder {
            protected PlanCell cell;

            public PlanHolder(View view) {
                super(view);
                cell = (PlanCell) view;
            }
        }
    }
    /**
     * A rounded card showing an icon, a title, a subtitle of up to two lines and a trailing arrow,
     * arranged in a RelativeLayout by layoutCell.
     */
    private class PlanCell extends BaseView {

        protected ImageView icon;
        protected RelativeLayout container;
        protected LabelView titleLabel;
        protected LabelView subtitleLabel;
        protected GradientDrawable background;
        protected IconView arrow;

        public PlanCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            container = new RelativeLayout(context);
            int radius = dpToPx(8);

            initBackground(radius);
            container.setBackground(background);

            icon = new ImageView(context);
            // The themed cup icon is shown until setData loads an icon from the plan.
            icon.setImageResource(ThemeHelper.getThemedIcon("cup_icon"));

            titleLabel = new LabelView(context);
            applyFont(titleLabel.getLabel(), 5, 14, getColor("navigation_title"));
            titleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            subtitleLabel = new LabelView(context);
            subtitleLabel.getLabel().setSingleLine(false);
            subtitleLabel.getLabel().setMaxLines(2);
            applyFont(subtitleLabel.getLabel(), 6, 12, getColor("navigation_title"));
            subtitleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            arrow = new IconView(context);
            arrow.setImageResource(R.drawable.gochat_right_arrow);

            if (isRtlLayout()) {
                // Mirrors the arrow in right-to-left layouts so that it points toward the end
                // side.
                arrow.setScaleX(-1f);
            }

            container.addView(icon);
            container.addView(titleLabel);
            container.addView(subtitleLabel);
            container.addView(arrow);

            addView(container);

            layoutCell();
        }

        void initBackground(int radius) {
            background = new GradientDrawable();
            background.setCornerRadius(radius);
            background.setColor(getColor("category_background"));
        }

        /**
         * Each view id is generated before a later rule refers to it; before setId runs, getId
         * returns View.NO_ID and the END_OF and BELOW rules would have no anchor.
         */
        public void layoutCell() {
            int verticalMargin = dpToPx(16);
            int horizontalMargin = dpToPx(16);
            int iconDim = dpToPx(29);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParams.bottomMargin = verticalMargin;
            containerParams.setMarginStart(horizontalMargin);
            containerParams.setMarginEnd(horizontalMargin);
            container.setLayoutParams(containerParams);

            RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(iconDim, iconDim);

            iconParam.setMarginStart(horizontalMargin);
            iconParam.topMargin = verticalMargin;
            icon.setLayoutParams(iconParam);
            icon.setId(View.generateViewId());

            RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            titleParam.setMarginStart(horizontalMargin);
            titleParam.topMargin = verticalMargin;
            titleParam.addRule(RelativeLayout.END_OF, icon.getId());

            titleLabel.setLayoutParams(titleParam);
            titleLabel.setId(View.generateViewId());

            RelativeLayout.LayoutParams subtitleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            subtitleParam.setMarginStart(horizontalMargin);
            // The end margin of 64dp keeps the subtitle text clear of the arrow aligned to the
            // parent's end.
            subtitleParam.setMarginEnd(horizontalMargin * 4);
            subtitleParam.topMargin = verticalMargin / 4;
            subtitleParam.bottomMargin = verticalMargin;
            subtitleParam.addRule(RelativeLayout.END_OF, icon.getId());
            subtitleParam.addRule(RelativeLayout.BELOW, titleLabel.getId());
            subtitleLabel.setLayoutParams(subtitleParam);
            subtitleLabel.setId(View.generateViewId());

            RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            arrowParam.addRule(RelativeLayout.ALIGN_PARENT_END);
            arrowParam.addRule(RelativeLayout.CENTER_VERTICAL);
            arrowParam.setMarginEnd(horizontalMargin);

            arrow.setLayoutParams(arrowParam);
        }

        @Override
        public void setData(JSONObject obj) {
            super.setData(obj);

            if (obj.has("title")) {
                titleLabel.setText(obj.optString("title"));
            }

            if (obj.has("subtitle")) {
                subtitleLabel.setText(obj.optString("subtitle"));
            }

            if (obj.has("icon")) {
                // The icon value is turned into an absolute URL before it is loaded into the image
                // view.
                ImageLoader.loadWithEmptySignature(CommonUtils.toAbsoluteDiscoverUrl(obj.optString("icon")), icon);
            }
        }
    }

    //Constructors
    public VipView(@NonNull Context context) {
        super(context);
    }


    /**
     * Puts the formatted date in place of the "$date" placeholder in the localized template.
     */
    private void showExpiryText(String format) {
        String activeTill = localize("subs_active_till");
        profileView.setSecondText(activeTill.replace("$date", format));

    }

    private void onSubscribeTap(BaseView tap) {
        onSubscribeClicked();
    }

    private void refreshAfterUpdate() {
        refreshState();
    }

    /**
     * The fetched data is ignored; only the visible state is refreshed, on the main thread.
     */
    private void onPlansUpdated(JSONObject data) {
        postToMainThread(this::refreshAfterUpdate);
    }

    /**
     * Static and taking a View so that setColors can pass it as a click handler by method
     * reference.
     */
    private static void openStore(View view) {
        ChatActionController.getInstance().openSubscriptions();
    }

    /**
     * VIP users get the translucent grey bar behind the manage label; everyone else gets the sheet
     * color behind the subscribe button.
     */
    private void updateBottomBackground() {
        bottomContainer.setBackgroundColor(getColor(isVip ? "grey_with_degree_of_trans" : "bottom_sheet_bg"));
    }

    /**
     * A null array is ignored and the earlier plans are kept; the runnable reads plansAdapter when
     * it runs, so after refreshPlans it fills the newly created adapter.
     */
    public void setDataArray(JSONArray data) {
        if (data == null)
            return;

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                plans = data;
                plansAdapter.plans = plans;
                plansAdapter.notifyDataSetChanged();

                layoutViews();
            }
        });
    }

}
