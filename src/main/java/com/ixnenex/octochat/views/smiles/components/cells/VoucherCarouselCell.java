/*
 * Shows a section of up to six voucher cards fed by a DataLoader, with a "new" badge beside the
 * section title. When loading ends with no items, an image replaces the list. When loading starts,
 * six placeholder objects replace the adapter items so each card draws grey shimmering blocks.
 * When loading finishes, the section checks the loader's items and shows either the list or the
 * empty image. Both callbacks post their view changes to the main thread. createLayoutManager
 * computes the card width from the screen width, and every card reads it in layoutViews.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;
import app.ewallet.DataValidator;
import app.image.ImageLoader;
import app.loader.DataLoader;
import app.smiles.SmilesResponseModel;
import app.widgets.BadgeLabelView;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.LabelComponent;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherCarouselCell extends DiscoverSectionView {
    /**
     * Card width in pixels. It is 157dp from initContext until createLayoutManager replaces it
     * with the fitted width, and each VoucherItemCell reads it for its own width and its banner
     * width.
     */
    protected int cellWidth;
    protected LabelComponent newBadge;
    protected ImageView noInternetImage;
    /**
     * Number of placeholder objects built on each load start. The adapter shows at most six items
     * whatever this value is.
     */
    protected int placeholderCount = 6;

    public VoucherCarouselCell(Context context) {
        super(context);
    }

    /* ---------------- Rendering helpers ---------------- */
    private void showLoadedVouchers() {
        super.serviceDidFinishLoading();
        recyclerView.setVisibility(VISIBLE);

        DataLoader dl = (DataLoader) data.opt("service");
        if (dl != null) {
            JSONArray items = dl.data;
            if (items != null && items.length() != 0) {
                recyclerView.setVisibility(VISIBLE);
                noInternetImage.setVisibility(GONE);
            } else {
                setEmptyState(true);
            }

        }
    }

    /**
     * Re-attaches the adapter right after its items were swapped for the placeholders, so the list
     * is rebuilt from them.
     */
    private void showPlaceholders() {
        setEmptyState(false);
        recyclerView.setAdapter(adapter);
    }

    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            noInternetImage.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            noInternetImage.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    /* ---------------- Lifecycle / assembly ---------------- */
    @Override
    protected void initContext(Context context) {
        // noInternetImage and newBadge are created before super.initContext, so they exist if the
        // base initialisation calls the overridden layoutViews, which uses noInternetImage without
        // a null check.
        cellWidth = dpToPx(157);

        newBadge = new LabelComponent(context);
        newBadge.setText(this.localize("new"));
        newBadge.setTextColor(this.getColor("shortcut_bg_selected"));
        newBadge.setTextBackground(this.getColor("poll_indicator_bg_dark"));
        newBadge.applyLabelFont(13, 12, getColor("shortcut_bg_selected"));

        noInternetImage = new ImageView(context);
        noInternetImage.setBackgroundColor(Color.TRANSPARENT);
        noInternetImage.setImageResource(ThemeHelper.getThemedIcon("no_internet"));
        noInternetImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        noInternetImage.setVisibility(GONE);
        addView(noInternetImage);

        super.initContext(context);

        // headerLayout and titleView come from the base class, so the badge can only be attached
        // and the title set after super.initContext. The badge starts hidden, and layoutViews
        // decides whether it shows.
        headerLayout.addView(newBadge);
        newBadge.hide();

        titleView.setText(this.localize("smiles"));

        // Runs again now that the badge is in the header, so the badge's position reflects the
        // title width.
        layoutViews();

        // Let children draw outside the bounds
        setClipChildren(false);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
        int centerIconSize = dpToPx(189);
        int badgePadding = dpToPx (20);
        int badgeHeight = dpToPx(4);
        int badgeWidth = dpToPx(40);
        int badgeHeight2 = dpToPx(19);

        // The badge shows only when the title has a positive natural width. It sits 20dp after the
        // title's end and 4dp above the header's bottom, at a fixed 40 by 19dp. Example at density
        // 2: a title measuring 120px puts the badge's start margin at 120 + 40 = 160px.
        if (titleView != null) {
            titleView.measure(0, 0);
            int w = titleView.getMeasuredWidth();
            headerLayout.measure(0, 0);
            if (w > 0) {
                newBadge.show();
            } else {
                newBadge.hide();
            }

            newBadge.measure(0, 0);

            FrameLayout.LayoutParams lp22 =
                    new FrameLayout.LayoutParams(badgeWidth, badgeHeight2);
            lp22.setMarginStart(w + badgePadding);
            lp22.bottomMargin = badgeHeight;
            lp22.gravity = Gravity.BOTTOM | Gravity.START;
            newBadge.setLayoutParams(lp22);
        }

        // Measured after the badge params are set, so the height includes the badge. The
        // empty-state image, 189dp square and centred horizontally, starts right under the header.
        headerLayout.measure(0, 0);
        int headerHeight = headerLayout.getMeasuredHeight();

        // Overlay image area (big icon)
        FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(centerIconSize, centerIconSize);
        lpIcon.topMargin = headerHeight;
        lpIcon.gravity = Gravity.CENTER_HORIZONTAL;
        noInternetImage.setLayoutParams(lpIcon);

    }

    /* ---------------- Adapter ---------------- */
    @Override
    protected void createAdapter() {
        adapter = new CarouselAdapter();
        recyclerView.setAdapter(adapter);
    }

    /* ---------------- Layout manager ---------------- */
    @Override
    protected void createLayoutManager() {
        super.createLayoutManager();

        int padding = dpToPx(16);
        int horizontalGap = dpToPx(16);
        int targetCardWidth = dpToPx(173);

        int numOfColumns = getNumOfColumns(targetCardWidth, padding);
        int scrWidth = getScreenWidth(isPortrait());

        scrWidth = scrWidth - 2 * padding;
        // Never fewer than two columns, whatever getNumOfColumns returns for 173dp cards. Example
        // at density 1, with a 360px screen and two columns: 360 - 32 = 328, minus one 16px gap =
        // 312, then / 2 = 156px. Integer division drops any remainder.
        if ( numOfColumns < 2 ) {
            numOfColumns = 2;
        }
        // Width available is (screenWidth - externalPaddings) - total gaps between N cards.
        int availableWidth = scrWidth - (numOfColumns - 1) * horizontalGap;
        cellWidth = availableWidth / numOfColumns;
    }

    /* ---------------- Service lifecycle ---------------- */
    @Override
    public void setDelegate(DataLoader dl) {
        // Only registers this section as the loader's listener, and a null loader is ignored.
        if (dl != null) {
            dl.addListener(this);
        }
    }

    @Override
    public void serviceWillStartLoading() {
        super.serviceWillStartLoading();
        // Each placeholder holds only local_type. VoucherItemCell.setData checks it and applies
        // placeholder styling instead of reading offer fields.
        JSONArray placeholders = new JSONArray();
        for (int i = 0; i < placeholderCount; i++) {
            JSONObject ph = new JSONObject();
            JsonUtils.putString(ph, "local_type", "placeHolder");
            placeholders.put(ph);
        }
        // Adapter items are replaced and the views are changed only on the main thread.
        this.postToMainThread(() -> {
            adapter.items = placeholders;
            showPlaceholders();
        });
    }

    @Override
    protected int getCellHeight() {
        return dpToPx(321);
    }

    @Override
    public void serviceDidFinishLoading() {
        // The base finish handling is deferred too: showLoadedVouchers calls it on the main thread
        // before choosing between the list and the empty state.
        this.postToMainThread(this::showLoadedVouchers);
    }

    public class CarouselAdapter extends DiscoverAdapter {

        /**
         * Caps the count at six: null items give 0, three items give 3 and ten items give 6.
         */
        @Override
        public int getItemCount() {
            if (items != null) {
                if (items.length() >= 6)
                    return 6;
                else
                    return items.length();
            }
            return 0;
        }


        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every position gets a new VoucherItemCell, whatever the viewType.
            View cell = new VoucherItemCell(parent.getContext());
            return new DiscoverViewHolder(cell);
        }
    }

    /**
     * One voucher card: a shimmer frame holding an info column (banner, merchant title, offer
     * description) above a footer column. The footer holds the discount badge, then a row with the
     * points badge at the start and the cost text at the end.
     */
    public class VoucherItemCell extends DiscoverCardView {

        protected ShimmerFrameLayout shimmerLayout;

        private LinearLayout infoLayout;
        private TextView titleView3;
        private TextView descriptionView;

        private LinearLayout footerLayout;
        private LabelComponent discountBadge;

        private FrameLayout priceContainer;
        private BadgeLabelView pointsBadge;
        private TextView costView;

        public VoucherItemCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {

            // The card's own children are built before super.initContext. applyTextDirection moves
            // them into the shimmer frame, so infoLayout and footerLayout must exist if the base
            // initialisation calls it.
            infoLayout = new LinearLayout(context);
            infoLayout.setOrientation(LinearLayout.VERTICAL);

            footerLayout = new LinearLayout(context);
            footerLayout.setOrientation(LinearLayout.VERTICAL);
            priceContainer = new FrameLayout(context);

            titleView3 = new TextView(context);
            applyFont(titleView3, Typeface.NORMAL, 17, getColor("settings_title"));
            titleView3.setLetterSpacing(spToPx(0.01f));
            titleView3.setMaxLines(2);
            titleView3.setEllipsize(TextUtils.TruncateAt.END);
            infoLayout.addView(titleView3);


            descriptionView = new TextView(context);
            applyFont(descriptionView, Typeface.NORMAL, 12, getColor("about_color"));
            descriptionView.setMaxLines(3);
            setLineHeight(descriptionView, 16);
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            infoLayout.addView(descriptionView);


            discountBadge = new LabelComponent(context);
            discountBadge.setText(this.localize("discount"));
            footerLayout.addView(discountBadge);
            footerLayout.addView(priceContainer);


            pointsBadge = new BadgeLabelView(context);
            pointsBadge.setTextBackground(getColor("poll_indicator_bg"));
            pointsBadge.setTextColor(getColor("shortcut_bg_selected"));
            priceContainer.addView(pointsBadge);

            costView = new TextView(context);
            applyFont(costView, Typeface.BOLD, 12, getColor("shortcut_bg_selected"));
            costView.setLetterSpacing(spToPx(-0.02f));
            priceContainer.addView(costView);

            super.initContext(context);
            // The banner does not clip itself. The card clips all its children to the 12dp rounded
            // outline of the background set below.
            bannerImage.setClipToOutline(false);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(dpToPx(12));
            gradientDrawable.setColor(getColor("app_bg"));
            gradientDrawable.setStroke(dpToPx(1), getColor("gochat_separator_dark"));

            setClipToOutline(true);
            setBackground(gradientDrawable);
        }

        @Override
        protected void applyTextDirection(Context context) {
            // Removes the base card's logo, rating, title and banner from the card. It then puts
            // the banner first in infoLayout so it sits above the title, and nests both columns in
            // the shimmer frame.
            super.applyTextDirection(context);
            removeView(logoImage);
            removeView(ratingView);
            removeView(titleView);
            removeView(bannerImage);
            shimmerLayout = new ShimmerFrameLayout(context);
            addView(shimmerLayout);
            infoLayout.addView(bannerImage, 0);
            shimmerLayout.addView(infoLayout);
            shimmerLayout.addView(footerLayout);

        }

        @Override
        protected void layoutViews() {
            // The card is 269dp tall and cellWidth wide. The footer is measured first, at most
            // cellWidth - 24dp wide. The info column gets the height left above the footer, and
            // the description's line limit comes from what remains below the banner and title.
            super.layoutViews();
            int cellHeight = dpToPx(269);
            int cellWidth1 = VoucherCarouselCell.this.cellWidth;
            int sideMargin = dpToPx(12);
            int bottomMargin = sideMargin * 2;
            int imageHeight = dpToPx(111);

            FrameLayout.LayoutParams shimmerParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
            shimmerLayout.setLayoutParams(shimmerParams);

            FrameLayout.LayoutParams lpFooter = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpFooter.gravity = Gravity.BOTTOM;
            lpFooter.setMarginStart(sideMargin);
            lpFooter.setMarginEnd(sideMargin);
            footerLayout.setLayoutParams(lpFooter);

            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(cellWidth1, imageHeight);
            bannerImage.setLayoutParams(imgParams);


            int topMarginTitle = dpToPx(11);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = topMarginTitle;
            titleParams.setMarginStart(sideMargin);
            titleParams.setMarginEnd(sideMargin);
            titleView3.setLayoutParams(titleParams);

            int defaultLines = 3;
            descriptionView.setMaxLines(defaultLines);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.setMarginStart(sideMargin);
            descParams.setMarginEnd(sideMargin);
            descriptionView.setLayoutParams(descParams);

            LinearLayout.LayoutParams discountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            discountBadge.setLayoutParams(discountParams);

            int padding2 = dpToPx(8);
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            priceParams.topMargin = padding2;
            priceParams.bottomMargin = dpToPx(13);
            priceContainer.setLayoutParams(priceParams);

            FrameLayout.LayoutParams pointsBadgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pointsBadgeParams.gravity = Gravity.START;
            pointsBadge.setLayoutParams(pointsBadgeParams);

            FrameLayout.LayoutParams costViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            costViewParams.gravity = Gravity.END;
            costView.setLayoutParams(costViewParams);

            int footerWidthMeasure = MeasureSpec.makeMeasureSpec(cellWidth1 - sideMargin * 2, MeasureSpec.AT_MOST);
            int heightMeasure =  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            footerLayout.measure(footerWidthMeasure, heightMeasure);

            // Footer height plus a 2dp gap. It is subtracted from the card height both for the
            // info column and for the description space.
            int textHeight = footerLayout.getMeasuredHeight() + dpToPx(2);

            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight - textHeight);
            infoParams.gravity = Gravity.TOP;
            infoLayout.setLayoutParams(infoParams);


            titleView3.measure(footerWidthMeasure, heightMeasure);

            // Example at density 1: 269 - 111 - 11 - a 44px title - a footer of 80 + 2 gives 21px,
            // which allows one 16px line. At 16px or less no branch runs, and the limit of 3 set
            // above stays.
            int descriptionHeight = (cellHeight - imageHeight - topMarginTitle - titleView3.getMeasuredHeight() - textHeight);

            int lineHeight = dpToPx(16);

            if (descriptionHeight > lineHeight * 3) {
                descriptionView.setMaxLines(3);
            } else if (descriptionHeight > lineHeight * 2) {
                descriptionView.setMaxLines(2);
            }  else if (descriptionHeight > lineHeight * 1) {
                descriptionView.setMaxLines(1);
            }

            // Replaces the card's own params: cellWidth by 269dp, with a 12dp end gap before the
            // next card and a 24dp bottom margin.
            FrameLayout.LayoutParams currentParams = new FrameLayout.LayoutParams(cellWidth1, cellHeight);

            currentParams.setMarginEnd(sideMargin);
            currentParams.bottomMargin = bottomMargin;
            setLayoutParams(currentParams);
        }

        /**
         * true turns the card into grey blocks: both badges stretch to full width and 20dp high,
         * the discount text is cleared and the shimmer starts. false clears the grey from the
         * title, description and cost and sets the badges' text backgrounds. layoutViews then
         * gives both badges fresh wrap-content params, which undoes the stretching.
         */
        public void setPlaceholderState(boolean isPlaceHolder) {
            if (isPlaceHolder) {
                dpToPx(60);
                int badgeHeight = dpToPx(20);

                titleView3.setBackgroundColor(getColor("place_holder"));
                descriptionView.setBackgroundColor(getColor("place_holder"));

                pointsBadge.setBackgroundColor(getColor("place_holder"));
                FrameLayout.LayoutParams pointsBadgeParams = (FrameLayout.LayoutParams) pointsBadge.getLayoutParams();
                pointsBadgeParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                pointsBadgeParams.height = badgeHeight;
                pointsBadge.setLayoutParams(pointsBadgeParams);

                discountBadge.setBackgroundColor(getColor("place_holder"));
                discountBadge.setText("");
                LinearLayout.LayoutParams discountBadgeParams = (LinearLayout.LayoutParams) discountBadge.getLayoutParams();
                discountBadgeParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                discountBadgeParams.height = badgeHeight;
                discountBadge.setLayoutParams(discountBadgeParams);

                costView.setBackgroundColor(getColor("place_holder"));
                shimmerLayout.startShimmer();
                // clickable belongs to the enclosing section and all cards share it, so the card
                // that changed state last decides its value.
                VoucherCarouselCell.this.clickable = false;
            } else {
                VoucherCarouselCell.this.clickable = true;
                if (shimmerLayout.isShimmerVisible()) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.hideShimmer();
                }

                titleView3.setBackgroundColor(Color.TRANSPARENT);
                descriptionView.setBackgroundColor(Color.TRANSPARENT);

                discountBadge.setTextBackground(getColor("gochat_orange_transparent"));

                costView.setBackgroundColor(Color.TRANSPARENT);

                pointsBadge.setTextBackground(getColor("poll_indicator_bg"));
                layoutViews();
            }
        }

        /* ---------------- Data mapping ---------------- */
        @Override
        public void setData(JSONObject data) {
            // A placeholder object only styles the card when it has never shown real data, because
            // this.data is assigned only for real offers. A recycled card that already showed an
            // offer keeps its previous content.
            if (data == null) return;

            if (data.has("local_type") && data.optString("local_type").equalsIgnoreCase("placeHolder")) {
                if (this.data == null) {
                    setPlaceholderState(true);
                }
                return;
            }

            this.data = data;

            SmilesResponseModel model = new SmilesResponseModel();

            // localizeKeyFor picks which key of data to read for each text. The chosen key is then
            // read with optString, which gives an empty string when the key is absent.
            String merchantNameKey = model.localizeKeyFor("merchantName", data);
            model.localizeKeyFor("offerTitleDescription", data);
            String offerTitleKey = model.localizeKeyFor("offerTitle", data);
            String discountKey = model.localizeKeyFor("typeDescription", data);

            titleView3.setText(data.optString(merchantNameKey));
            descriptionView.setText(data.optString(offerTitleKey));
            discountBadge.setText(data.optString(discountKey));

            // optInt gives 0 when pointsValue is missing, and 0 shows the localised free text.
            // Otherwise, for example, 250 becomes "250", a space and the points abbreviation.
            int pointsValue = data.optInt("pointsValue");

            String formattedPoints = pointsValue + " " + this.localize("point_abbreviation");
            if (pointsValue == 0) {
                formattedPoints = this.localize("free");
            }
            costView.setVisibility(VISIBLE);

            String formattedPriceSuffix = "";
            // optDouble yields NaN for a missing or non-numeric cost, which leaves the suffix
            // empty. Otherwise the suffix is the localised "or" followed by the formatted amount.
            if (!Double.isNaN(data.optDouble("cost"))) {
                double priceValue = data.optDouble("cost");
                formattedPriceSuffix = this.localize("or") + " " +
                        DataValidator.getInstance().formatAedFlexible(priceValue);
            }

            SmilesCore core = SmilesCore.INSTANCE;
            // Free vouchers always hide the cost text. The badge shows only the free text when the
            // cost is free too. Otherwise setDetails gets the points text with the suffix
            // appended, together with the free_ text. Other vouchers show the points in the badge
            // and the suffix, possibly empty, in the cost view.
            if (core.isFreeVoucher(data)) {
                formattedPoints = formattedPoints.concat(" " + formattedPriceSuffix);
                if (core.isFreeCost(data)) {
                    pointsBadge.setText(this.localize("free"));
                    costView.setVisibility(GONE);
                } else {
                    pointsBadge.setDetails(formattedPoints, this.localize("free_"), true);
                    costView.setVisibility(GONE);
                }
            } else {
                pointsBadge.setText(formattedPoints);
                costView.setText(formattedPriceSuffix);
            }
            String offerId = data.optString("offerId");
            // The banner image is loaded from a URL built from offerId.
            ImageLoader.loadWithEmptySignature(ServiceManager.getInstance().dataManager.getOfferImageUrl(offerId), this.bannerImage);

            // Runs last, so the layoutViews call inside it measures the texts just set.
            setPlaceholderState(false);
        }
    }
}
