/*
 * Builds one rounded service tile for the discover screen: an icon in a rounded square, a name of
 * up to two lines, an optional coming-soon overlay and an optional tag badge. initContext creates
 * the views and layoutViews sizes them. setCellSize must supply the real width and height, because
 * the tile's own layout params and the badge position are both derived from them. setData resets
 * availability, sets the localized name and shows or drops the badge. bindIcon then picks an icon
 * key from availability, the active flag and the theme, loads the image and recolors the tile
 * through updateAvailability.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.image.ImageLoader;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.BadgeView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.utils.ColorUtils;
import com.ixnenex.utils.StringHelper;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoServiceCell extends DiscoverCardView {

    /**
     * Shared with updateAvailability, which recolors this same drawable in place instead of
     * setting a new background.
     */
    protected GradientDrawable cellBackground;
    protected FrameLayout iconContainer;
    protected ImageView iconView;
    protected TextView comingSoonLabel;
    protected TextView nameLabel;
    protected LinearLayout contentLayout;

    /**
     * Cleared by bindIcon for COMING_SOON items and set back to true only in setData, so a reused
     * tile stays unavailable until setData runs again.
     */
    private boolean available = true;
    private boolean hasPermissions = false;
    /**
     * Pixel size of the tile; cellHeight stays 0 until setCellSize, so before then the tile's
     * layout params have zero height.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * End margin in pixels, applied only when positive.
     */
    private int marginEnd = 0;

    protected GradientDrawable comingSoonBackground;
    /**
     * Created lazily by showBadge and discarded by setData when an item has no usable tag.
     */
    private BadgeView badgeView;

    public GoServiceCell(Context context) {

        super(context);

    }

    /**
     * Creates and attaches the badge on first use, then updates it and reruns layoutViews, because
     * that method only positions the badge once it exists.
     */
    private void showBadge(String text, int textColor, int backgroundColor) {

        if (badgeView == null) {

            badgeView = new BadgeView(getContext());

            addView(badgeView);
        }

        badgeView.setBadgeText(text);
        badgeView.setTextColor(textColor);
        badgeView.setColor(backgroundColor);

        layoutViews();
    }

    @Override
    protected void initContext(Context context) {

        // Clearing first means a repeat call rebuilds the tile instead of stacking a second copy
        // of every child.
        removeAllViews();
        // Provisional width that setCellSize replaces.
        cellWidth = dpToPx(96);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        int radius = dpToPx(16);
        initCellBackground(radius);
        setBackground(cellBackground);

        // Rounds the outline with the same 16dp radius as the background, which the elevation
        // shadow follows.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, (float) radius);
            }
        });
        setClipToOutline(true);

        iconContainer = new FrameLayout(context);
        contentLayout.addView(iconContainer);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Starting backdrop for an available, inactive tile; updateAvailability replaces it on
        // every bind.
        iconView.setBackgroundColor(getColor("app_bg"));
        iconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, (float) dpToPx(8));
            }
        });

        // Enable clipping at the ImageView level
        iconView.setClipToOutline(true);
        iconContainer.addView(iconView);

        comingSoonLabel = new TextView(context);
        comingSoonLabel.setText(localize("coming_soon"));
        applyFont(comingSoonLabel, 12, 12, this.getColor("coming_soon_label_bg"));
        // Added to the tile itself, not to contentLayout, so it overlays the icon; hidden until
        // updateAvailability reports a coming-soon item.
        comingSoonLabel.setVisibility(View.GONE);
        addView(comingSoonLabel);

        nameLabel = new TextView(context);
        // Placeholder shown until setData finds a name object.
        nameLabel.setText("Go Movies");
        applyFont(nameLabel, 6, 12, this.getColor("navigation_title"));
        nameLabel.setMaxLines(2);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(nameLabel);

        comingSoonBackground = new GradientDrawable();
        comingSoonBackground.setCornerRadius(dpToPx(8));
        comingSoonBackground.setColor(this.getColor("coming_soon"));
        comingSoonLabel.setBackground(comingSoonBackground);

        layoutViews();
        // Clipping is turned off after the outline setup so the badge, which layoutViews places
        // partly above the tile's top edge, is drawn in full.
        setClipChildren(false);
        setClipToOutline(false);

    }

    /**
     * Builds fresh layout params for every child on each call, so it can be rerun whenever the
     * size changes or the badge appears.
     */
    @Override
    public void layoutViews() {

        int iconSize = dpToPx(46);
        int sideMargin = dpToPx(5);
        int topMargin = dpToPx(16);
        int labelMargin = dpToPx(7);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = dpToPx(10);
        layoutParams.setMarginStart(dpToPx(5));
        layoutParams.setMarginEnd(dpToPx(5));

        comingSoonLabel.setPaddingRelative(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        comingSoonLabel.setLayoutParams(layoutParams);
        comingSoonLabel.setGravity(Gravity.CENTER);

        layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        iconContainer.setLayoutParams(linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayoutParams.setMarginStart(labelMargin);
        linearLayoutParams.setMarginEnd(labelMargin);
        nameLabel.setLayoutParams(linearLayoutParams);
        nameLabel.setGravity(Gravity.CENTER);

        if (badgeView != null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(18));
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The badge is anchored to the bottom but raised by cellHeight minus half the top
            // margin: with topMargin 16dp its bottom edge lands 8dp below the tile's top, so the
            // 18dp badge extends 10dp above the tile.
            layoutParams.bottomMargin = cellHeight - (topMargin / 2);

            badgeView.setLayoutParams(layoutParams);
        }

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMarginStart(sideMargin);
        layoutParams.setMarginEnd(sideMargin);
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = topMargin;
        contentLayout.setLayoutParams(layoutParams);

        // Falls back to 120dp only when setCellSize was given a zero width.
        if (cellWidth == 0) {
            cellWidth = dpToPx(120);
        }

        // Runs last, so the tile's own params use the size current at this call.
        applyCellLayout();

    }

    public void initCellBackground(int radius) {

        cellBackground = new GradientDrawable();
        cellBackground.setCornerRadius((float) radius);

        cellBackground.setColor(this.getColor("go_service_cell_color"));

    }

    /**
     * Takes pixel values and relayouts immediately, since the tile params and badge offset depend
     * on them.
     */
    public void setCellSize(int width, int height, int margin) {

        cellWidth = width;
        cellHeight = height;
        marginEnd = margin;

        layoutViews();
    }

    protected void applyCellLayout() {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cellWidth, cellHeight);

        if (marginEnd > 0) {
            layoutParams.setMarginEnd(marginEnd);
        }

        setLayoutParams(layoutParams);
    }

    /**
     * An active service swaps the colors an inactive one uses: the tile takes app_bg and the icon
     * backdrop takes the cell color.
     */
    public void updateAvailability(boolean isComingSoon, boolean activeService) {

        if (isComingSoon) {

            nameLabel.setTextColor(this.getColor("disabled_service_text"));
            comingSoonLabel.setVisibility(View.VISIBLE);
            cellBackground.setColor(this.getColor("go_service_coming_soon_background_color"));
            // In the dark theme the icon backdrop matches the tile; in the light theme it uses a
            // separate gray.
            if(ThemeHelper.theme.equals("dark"))
                iconView.setBackgroundColor(this.getColor("go_service_coming_soon_background_color"));
            else
                iconView.setBackgroundColor(this.getColor("go_service_gray"));

        } else {

            // INVISIBLE rather than GONE; the label is an overlay outside contentLayout, so either
            // way it takes no space from the content.
            comingSoonLabel.setVisibility(View.INVISIBLE);

            nameLabel.setTextColor(this.getColor("navigation_title"));

            if (activeService) {

                cellBackground.setColor(this.getColor("app_bg"));
                iconView.setBackgroundColor(this.getColor("go_service_cell_color"));

            } else {

                cellBackground.setColor(this.getColor("go_service_cell_color"));
                iconView.setBackgroundColor(this.getColor("app_bg"));

            }

        }

    }

    /**
     * The item counts as unavailable when its type is COMING_SOON in any letter case.
     */
    public void bindIcon(JSONObject json, boolean isActive) {

        String type = json.optString("type");

        if (type.equalsIgnoreCase("COMING_SOON")) {
            available = false;
        }

        // Truncated to the hour, so the value passed to the loader stays the same for every bind
        // within an hour and changes once per hour.
        Date now = DateUtils2.truncateToHour(new Date());
        String imageUrl;

        // Unavailable items use inactive_icon, active ones discover_icon, others icon; each
        // switches to its dark_ variant only in the dark theme and only if the item has that key,
        // so a dark-theme active item without dark_discover_icon still uses discover_icon.
        if (!available) {

            String key = "inactive_icon";

            if (ThemeHelper.theme.equals("dark") && json.has("dark_inactive_icon")) {

                key = "dark_inactive_icon";

            }

            imageUrl = ServiceManager.getInstance().messageStore.buildIconUrl(json, key);

        } else {

            if (isActive) {

                String key = "discover_icon";

                if (ThemeHelper.theme.equals("dark") && json.has("dark_discover_icon")) {

                    key = "dark_discover_icon";

                }

                imageUrl = ServiceManager.getInstance().messageStore.buildIconUrl(json, key);

            } else {

                String key = "icon";

                if (ThemeHelper.theme.equals("dark") && json.has("dark_icon")) {

                    key = "dark_icon";

                }

                imageUrl = ServiceManager.getInstance().messageStore.buildIconUrl(json, key);

            }

        }

        ImageLoader.loadKeepingCurrent(imageUrl, iconView, String.valueOf(now.getTime()));

        // Negated because updateAvailability takes a coming-soon flag.
        updateAvailability(!available, isActive);

    }

    @Override
    public void setData(JSONObject json) {

        // Per-item flags are reset first because the same tile is rebound for different items.
        this.data = json;
        available = true;
        hasPermissions = false;

        // With a null item only the fields reset; the name text and any badge from the previous
        // item stay.
        if (json != null) {

            JSONObject nameObject = json.optJSONObject("name");

            // Without a name object the previous text stays.
            if (nameObject != null) {

                // Arabic name in right-to-left layouts, English otherwise; a missing key gives an
                // empty label.
                String text = nameObject.optString(this.isRtlLayout() ? "ar" : "en");
                nameLabel.setText(text);

            }

            JSONArray permissionsNeeded = json.optJSONArray("permissions_needed");

            if (permissionsNeeded != null && permissionsNeeded.length() > 0) {
                hasPermissions = true;
            }

            // A tag shows only with a non-empty label; its colors come from the dark_ keys in the
            // dark theme, with app_bg text on badge_default_color as the defaults passed in.
            if (data.has("tag") && available) {

                JSONObject tagObject = JsonUtils.getJsonObject(data, "tag");

                String label = tagObject.optString("label");

                if (!StringHelper.isNullOrEmptyString(label)) {

                    int textColor;
                    int backgroundColor;

                    if (ThemeHelper.theme.equals("dark")) {

                        textColor = ColorUtils.parseColorOrDefault(tagObject.optString("dark_text_color"), this.getColor("app_bg"));
                        backgroundColor = ColorUtils.parseColorOrDefault(tagObject.optString("dark_bg_color"), this.getColor("badge_default_color"));

                    } else {

                        textColor = ColorUtils.parseColorOrDefault(tagObject.optString("text_color"), this.getColor("app_bg"));
                        backgroundColor = ColorUtils.parseColorOrDefault(tagObject.optString("bg_color"), this.getColor("badge_default_color"));

                    }

                    this.showBadge(label, textColor, backgroundColor);

                    badgeView.setVisibility(View.VISIBLE);

                    // Returns early so the removal below runs only when there is no usable tag.
                    return;
                }
            }

            // Detaches and forgets the badge, so a later tagged item gets a freshly created one.
            if (badgeView != null) {

                badgeView.setVisibility(View.GONE);
                removeView(badgeView);
                badgeView = null;

            }

        }

    }

}
