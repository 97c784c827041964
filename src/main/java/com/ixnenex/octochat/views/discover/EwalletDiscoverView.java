/*
 * Wallet section of the discover screen that shows either a promotional banner or a horizontal row
 * of wallet action tiles, chosen in setData from Core.INSTANCE.isEwalletLinked(). It keeps the
 * base section's header and list but swaps in EwalletAdapter, a fixed action list in place of the
 * placeholder items, and a layout that puts the banner and a 110dp list at the same spot below the
 * header. Because the base initContext calls layoutViews and getCellHeight, the overrides here
 * first run before bannerView exists, and layoutViews runs again once the banner is added. Tapping
 * the banner pushes EWalletPromotionView through ChatActionController and records an analytics
 * event.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import analytics.EventTracker;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EwalletDiscoverView extends DiscoverSectionView {

    private ImageView bannerView;

    @Override
    protected void initContext(Context context)
    {
        // super.initContext builds the header and list and already calls this class's layoutViews
        // while bannerView is still null.
        super.initContext(context);

        bannerView = new ImageView(context);
        bannerView.setImageResource(ThemeHelper.getThemedIcon("ewallet_discover_banner"));
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        bannerView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int r = dpToPx(12);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        bannerView.setClipToOutline(true);

        addView(bannerView);

        bannerView.setOnClickListener(this::onBannerClick);

        // Second layout pass now that bannerView exists, so the banner gets its size and position.
        layoutViews();

    }

    private void onBannerClick(View view) {
        ThemeHelper.debugEnabled = true;
        EWalletPromotionView promoView = new EWalletPromotionView(getContext());
        ChatActionController.getInstance().pushView(promoView, true);
        EventTracker.getInstance().trackEvent("Click_Discover_GoChatPaymentsBanner");
    }

    /**
     * Header's natural height plus 128dp when a wallet is linked or 114dp when not: with a 40dp
     * header, 168dp or 154dp. The base layoutViews reaches this override too.
     */
    @Override
    protected int getCellHeight() {
        headerLayout.measure(0, 0);
        int h = headerLayout.getMeasuredHeight();
        int h1 = Core.INSTANCE.isEwalletLinked() ? dpToPx(128) : dpToPx(114);
        return h1 + h;
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();

        int spacing = dpToPx(28);

        int padding = dpToPx(17);

        headerLayout.measure(0, 0);
        int headerHeight = headerLayout.getMeasuredHeight();
        // Banner and list both start 28dp below the header's natural height; the banner is pushed
        // down 12dp more.
        int top = headerHeight + spacing;

        if(bannerView != null)
        {
            int w = getScreenWidth();
            LayoutParams layoutParams;
            // Banner height follows the screen width: 0.317 of it on tablets, and on phones the
            // width less 17dp per side divided by 3.1538463. A 1080px phone at density 3 gives
            // (1080 - 102) / 3.1538463 ≈ 310px.
            if(isTablet())
            {
                int h = (int)(w * 0.317);
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, h);
            }
            else {

                int h = (int)((w - padding * 2) / 3.1538463f);
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, h);
            }
                layoutParams.topMargin = dpToPx(12) + top;
                layoutParams.gravity = Gravity.START;
            layoutParams.setMarginStart(padding);
            layoutParams.setMarginEnd(padding);
            bannerView.setLayoutParams(layoutParams);
        }


        // Replaces the list params from super.layoutViews with a fixed 110dp height at the
        // banner's level, so the two overlap and setData decides which is visible.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(110));
        params.setMarginStart(padding);
        params.topMargin = top;
        params.bottomMargin = dpToPx(18);
        recyclerView.setLayoutParams(params);

        // The view's own height comes from getCellHeight, so it reflects the linked state at the
        // time of this call.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getCellHeight()));
    }

    @Override
    protected void createAdapter() {

        adapter = new EwalletAdapter();
        recyclerView.setAdapter(adapter);

    }

    /**
     * Keeps the listed order but skips pay_bills_discover, top_up_recharge_discover and
     * cash_gift_discover, so seven of the ten ids become items. Each keeps its original id and a
     * title localized from it, and its icon name drops "_discover": "send_money_discover" gives
     * "send_money", "donations" stays "donations", and pay_for_service ends up with "pay_bills".
     */
    protected JSONArray buildActions()
    {
        List<String> actions;
        actions = Arrays.asList("send_money_discover", "request_money_discover", "balance_and_hisoty_discover", "international_remittance_discover", "pay_for_service", "pay_bills_discover","pay_merchant_discover", "donations", "top_up_recharge_discover", "cash_gift_discover");

        JSONArray arr = new JSONArray();
        for(int i = 0; i < actions.size(); ++i)
        {
            String actionId = actions.get(i);
            if(actionId.equalsIgnoreCase("pay_bills_discover") || actionId.equalsIgnoreCase("top_up_recharge_discover") || actionId.equalsIgnoreCase("cash_gift_discover"))
                continue;

            JSONObject action = new JSONObject();
            JsonUtils.putString(action, "title", localize(actionId));
            JsonUtils.putString(action, "id", actionId);
            // "pay_for_service" reuses the bills icon
            if(actionId.equalsIgnoreCase("pay_for_service"))
                actionId = "pay_bills_discover";

            JsonUtils.putString(action, "icon", actionId.replace("_discover", ""));

            arr.put(action);
        }

        return arr;
    }

    /**
     * When linked, the see-all button and list show, the banner is hidden, and children may draw
     * outside this view's bounds; when not linked it is the reverse, with clipping on. INVISIBLE
     * rather than GONE keeps both views in the layout, and the title style is reapplied last.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if(Core.INSTANCE.isEwalletLinked()) {
            seeAllButton.show();
            recyclerView.setVisibility(VISIBLE);

            bannerView.setVisibility(INVISIBLE);

            setClipChildren(false);
        }
        else
        {
            seeAllButton.hide();
            recyclerView.setVisibility(INVISIBLE);
            bannerView.setVisibility(VISIBLE);
            setClipChildren(true);
        }

        applyTitleStyle();
    }

    public EwalletDiscoverView(@NonNull Context context) {
        super(context);
    }

    /**
     * Makes the base setData's no-loader path show the wallet actions instead of numbered
     * placeholders.
     */
    @Override
    protected JSONArray buildItems()
    {
        return buildActions();
    }

    @Override
    protected void applyTitleStyle() {
        applyFont(titleView, 5, 24, getColor("navigation_title"));
    }

    /**
     * Binds like the base adapter but creates an EwalletCell for every row.
     */
    public class EwalletAdapter extends DiscoverAdapter {

        @Override
        public void onBindViewHolder(@NonNull DiscoverViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }

        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            EwalletCell cell = new EwalletCell(parent.getContext());
            return new DiscoverViewHolder(cell);
        }
    }

    /**
     * Action tile: a 38dp icon in a container near the top, up to two centered title lines below
     * it, on a rounded 96dp-wide card.
     */
    public class EwalletCell extends DiscoverCardView {

        private BaseView container;

        public EwalletCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);

            // bannerImage is moved into a container so the icon can be centered within a fixed
            // square; the zero-radius outline below leaves the icon unrounded.
            removeView(bannerImage);
            container = new BaseView(context);
            addView(container);

            container.addView(bannerImage);

            applyFont(titleView, 0, 12, getColor("navigation_title"));
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);


            bannerImage.setBackgroundColor(Color.TRANSPARENT);
            bannerImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(rect, 0f);
                }
            });
        }

        @Override
        protected void applyTextDirection(Context context) {
            // The base card's logo and rating are hidden here, and layoutViews also gives
            // ratingView zero size.
            super.applyTextDirection(context);
            logoImage.setVisibility(GONE);
            ratingView.setVisibility(GONE);
        }

        @Override
        protected void layoutViews()
        {
            // The container is 38dp square with 29dp side margins, 38 + 2 × 29 = 96dp, matching
            // the cell width, and sits 16dp from the top. The title starts below it at 16 + 38 + 7
            // = 61dp with 12dp side margins.
            int padding = dpToPx(29);
            int offset = dpToPx(16);
            int arrowSize = dpToPx(28);
            int margin = dpToPx(12);

            int w = dpToPx(96);
            int h = dpToPx(110);

            Point innerSize = new Point(w, h);

            // container is only set after super.initContext returns, so any layout pass before
            // that skips it.
            if(container != null)
            {
                int size = dpToPx(38);
                LayoutParams params2 = new LayoutParams(size, size);
                params2.setMargins(padding, offset, padding, 0);
                container.setLayoutParams(params2);
            }

            LayoutParams params = new LayoutParams(dpToPx(38), dpToPx(38));
            params.gravity = Gravity.CENTER;
            bannerImage.setLayoutParams(params);

            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, offset + dpToPx(38) + dpToPx(7), margin, 0);
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.CENTER);

            ratingView.setLayoutParams(new LayoutParams(0, 0));

            // The cell is 96dp wide with wrap-content height and a 12dp gap before the next cell;
            // the 110dp in innerSize only sets the background drawable's intrinsic height.
            params = new LayoutParams(innerSize.x, LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(margin);

            params.topMargin = margin;
            setLayoutParams(params);

            applyCardBackground(this, innerSize.x, innerSize.y, getColor("app_bg"), dpToPx(16));
        }

        /**
         * Sets a new rounded-rectangle GradientDrawable with the given colour, corner radius and
         * intrinsic size as the view's background, replacing the previous one.
         */
        public void applyCardBackground(BaseView view, int x, int y, int color, int cornerRadius) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setSize(x, y);
            drawable.setColor(color);
            drawable.setCornerRadius(cornerRadius);
            view.setBackground(drawable);
        }

        @Override
        public void setData(JSONObject data) {

            if(data == null) return;

            this.data = data;

            // The "icon" name built by buildActions is resolved through ThemeHelper.getThemedIcon;
            // layout is redone after the title changes.
            bannerImage.setImageResource(ThemeHelper.getThemedIcon(data.optString("icon")));

            titleView.setText(data.optString("title"));

            layoutViews();
        }
    }

}
