/*
 * Draws one discover-list row for a sticker pack: a round logo, a title and source text, and at
 * the end either a price pill or, for a VIP pack the user lacks access to, a lock icon. setData
 * fills the views from the pack JSON and then calls layoutRowViews. That method sizes the price
 * pill from its measured label and ends the text column just before the pill. The logo comes from
 * the pack's icon URL, or, when that is empty, from the first sticker in its content array.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import app.util.CommonUtils;
import app.util.PrefsStore;
import billing.BillingManager;
import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.utils.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPackRowView extends DiscoverCardView {

    private ShapedIconView iconView;
    private LinearLayout textContainer;
    private TextView titleView2;
    private TextView sourceView;
    private ThemedButton priceButton;
    private ImageView lockIcon;
    private View separatorView;

    public StickerPackRowView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        iconView = new ShapedIconView(context);
        iconView.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView);

        // Text container
        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleView2 = new TextView(context);
        titleView2.setMaxLines(2);
        titleView2.setSingleLine(false);
        titleView2.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(titleView2, Typeface.NORMAL, 16, getColor("settings_title"));
        setLineHeight(titleView2, 22);
        textContainer.addView(titleView2);

        sourceView = new TextView(context);
        sourceView.setMaxLines(2);
        sourceView.setSingleLine(false);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(sourceView, Typeface.NORMAL, 12, getColor("about_color"));
        setLineHeight(sourceView, 16);
        textContainer.addView(sourceView);

        priceButton = new ThemedButton(context);
        // Not clickable, so the pill does not take the row's taps.
        priceButton.setClickable(false);
        priceButton.applyColors(getColor("poll_indicator_bg_dark"), getColor("poll_indicator_bg"), getColor("text_color"));
        priceButton.setLabelFont(0, 12, getColor("text_color"));
        addView(priceButton);

        lockIcon = new ImageView(context);
        ThemeHelper.setIconWithTint(lockIcon, ThemeHelper.getThemedIcon("lock_icon"), getColor("white_icon"));
        addView(lockIcon);
        // Hidden until setData finds a VIP pack the user lacks access to.
        lockIcon.setVisibility(View.INVISIBLE);

        // On API 28 and later the platform line height is also set, in px converted from sp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView2.setLineHeight(spToPx(22));
            sourceView.setLineHeight(spToPx(16));
        }

        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("gochat_separator"));
        addView(separatorView);
    }

    public void setSeparatorVisible(boolean visible) {
        if (visible) {
            separatorView.setVisibility(View.INVISIBLE);
        } else {
            separatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setData has put the price text in, because the pill's width comes from
     * measuring that label.
     */
    private void layoutRowViews() {
        int imageRadius = dpToPx(62);
        int imageDiameter = dpToPx(62);
        int margin = dpToPx(16);
        int vertMargin = dpToPx(16);
        int separatorHeight = getSeparatorHeight();

        Point buttonSize = new Point(dpToPx(100), dpToPx(30));
        int lockIconSize = dpToPx(24);

        // measure(0, 0) asks for the label's natural size with no limits. The pill width becomes
        // that size plus 32dp: for example, a 40dp label gives a 72dp pill, replacing the 100dp
        // default, and the height stays 30dp.
        priceButton.getLabel().measure(0, 0);
        buttonSize.x = priceButton.getLabel().getMeasuredWidth() + margin * 2;

        // Layout iconView (logo) in start
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(imageRadius, imageRadius);
        iconParams.topMargin = vertMargin;
        iconParams.bottomMargin = vertMargin;
        iconParams.setMarginStart(0);
        iconView.setLayoutParams(iconParams);
        iconView.setBorderedCircle(imageRadius, imageDiameter, 0, getColor("attachment_container_bg"), dpToPx(2));

        // Text container
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textParams.setMarginStart(imageRadius + vertMargin / 2);
        // The text ends at pill width + 8dp + 2dp, e.g. 82dp for a 72dp pill, so a long title
        // wraps before reaching the pill.
        textParams.setMarginEnd((buttonSize.x + vertMargin / 2) + dpToPx(2));
        textContainer.setLayoutParams(textParams);
        textContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Title
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleView2.setLayoutParams(titleParams);

        // Source/Subtitle
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        sourceView.setLayoutParams(sourceParams);

        // Price button (end), width based on its label
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize.x, buttonSize.y);
        buttonParams.setMarginEnd(margin);
        buttonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        priceButton.setLayoutParams(buttonParams);

        // Lock icon
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(lockIconSize, lockIconSize);
        lockParams.setMarginEnd(margin);
        lockParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        lockIcon.setLayoutParams(lockParams);

        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
        dividerParams.gravity = Gravity.START | Gravity.BOTTOM;
        // Starts at 62 + 8 = 70dp, the same start as the text column.
        dividerParams.setMarginStart(vertMargin / 2 + imageRadius);
        separatorView.setLayoutParams(dividerParams);
    }

    @Override
    public void setData(JSONObject data) {
        this.data = data;
        if (data != null) {
            // A pack is locked when its type is "VIP" and Core reports the user is not VIP.
            boolean vipUser = Core.INSTANCE.isVIPUser();
            boolean isVipItem = "VIP".equals(data.optString("type"));
            String title = data.optString("name");

            JSONObject localization = data.optJSONObject("localization");
            if (localization != null) {
                // Only the English name is shown
                if (isRtlLayout())
                    localization.optString("ar").isEmpty();

                if (!localization.optString("en").isEmpty())
                    title = localization.optString("en");
            }

            titleView2.setText(title);

            String source = "";
            if (!data.optString("source").isEmpty()) {
                source = data.optString("source");
            }
            sourceView.setText(source);

            boolean downloaded = PrefsStore.getBoolean(data.optString("id"));
            String price = data.optString("price");
            // Anything other than "0", including an empty price, counts as paid and goes to
            // BillingManager.
            boolean isPaid = !price.equalsIgnoreCase("0");

            if (isVipItem && !vipUser) {
                lockIcon.setVisibility(View.VISIBLE);
                priceButton.hide();
            } else {
                String priceText = price;
                if (priceText.equalsIgnoreCase("0"))
                    priceText = localize("free");
                else if (!data.optString("currency").isEmpty())
                    priceText = data.optString("currency") + " " + priceText;

                priceButton.setText(priceText);
                priceButton.show();

                if (isPaid) {
                    // The "product_id" key is preferred here, with "productId" as the fallback.
                    String productId = data.optString("product_id");
                    if (productId.isEmpty())
                        productId = data.optString("productId");

                    BillingManager.getInstance().showPrice(priceButton.getLabel(), productId);
                }
            }

            String logo = data.optString("icon");
            String url;
            // optString never returns null, so an empty icon falls back to the first sticker
            // below.
            if (!logo.isEmpty()) {
                url = CommonUtils.toAbsoluteDiscoverUrl(logo);
                // GIF URLs are loaded straight into the inner image view; other URLs go through
                // setIconUrl.
                if (ImageLoader.isGifUrl(url)) {
                    ImageLoader.loadGifNoListener(url, iconView.getIcon());
                } else {
                    iconView.setIconUrl(url);
                }
            } else {
                // When content is missing or empty, or its first entry is not an object, the logo
                // is left unchanged.
                JSONArray stickers = data.optJSONArray("content");
                if (stickers != null && stickers.length() > 0) {
                    JSONObject sticker = stickers.optJSONObject(0);
                    if (sticker != null) {
                        url = ApiUrls.resolveStickersUrl(sticker.optString("path"));
                        if (ImageLoader.isGifUrl(url))
                            ImageLoader.loadGifNoListener(url, iconView.getIcon());
                        else iconView.setIconUrl(url);
                    }
                }
            }
        }
        // Runs even for null data, so the layout still applies.
        layoutRowViews();
    }
}
