/*
 * Shows one media thumbnail from a JSON object: a 48dp image with 8dp rounded corners, plus a play
 * icon for videos or a GIF badge for GIF images. setData chooses the overlay, loads the image
 * through ImageLoader and applies the "isSelected" flag. setSelection writes the flag back into
 * the same data object and shows it as a 1dp orange stroke with elevation. Because the flag lives
 * in the data, binding the same object again restores the selection.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.GifBadgeView;

import app.image.ImageLoader;
import app.json.JsonUtils;

import net.gochat.app.R;

import org.json.JSONObject;

public class MediaItemView extends BaseView {
    protected ImageView imageView, playIcon;
    protected GifBadgeView badge;
    /**
     * Kept as a field because setSelection changes its stroke after creation.
     */
    private GradientDrawable background;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clips the image to an 8dp rounded rectangle that matches the background's corner radius.
        // Without setClipToOutline the outline would not clip the bitmap.
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                // Built from the view's current size, so the rounding follows whatever size layout
                // gives the image.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(8));
            }
        });
        imageView.setClipToOutline(true);
        this.addView(imageView);

        background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dpToPx(8));
        setBackground(background);
        playIcon = new ImageView(context);
        playIcon.setImageResource(R.drawable.camera_videos_white);
        this.addView(playIcon);

        badge = new GifBadgeView(context);
        this.addView(badge);
        // Starts hidden; setData shows it only for GIF images.
        badge.hide();

        imageView.setBackgroundColor(getColor("app_bg"));

        layoutViews();
    }

    protected void layoutViews() {
        int smallMargin = dpToPx(4);
        int playIconSize = dpToPx(16);

        // The image is fixed at 48x48dp, while the item itself wraps its content.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageParams);

        FrameLayout.LayoutParams playIconParams = new FrameLayout.LayoutParams(playIconSize, playIconSize);
        // The play icon and the badge share the same bottom-start spot (8dp start, 4dp bottom).
        // setData hides the badge for videos and hides the play icon otherwise, so they don't
        // appear together once an image is bound.
        playIconParams.setMargins(smallMargin * 2, 0, 0, smallMargin);
        playIconParams.gravity = Gravity.BOTTOM | Gravity.START;
        playIcon.setLayoutParams(playIconParams);

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dpToPx(20), dpToPx(15));
        badgeParams.setMargins(smallMargin * 2, 0, 0, smallMargin);
        badgeParams.gravity = Gravity.BOTTOM | Gravity.START;
        badge.setLayoutParams(badgeParams);

        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMarginEnd(smallMargin);
        this.setLayoutParams(itemParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Skips the recolor while imageView is still null.
        if (imageView != null) {
            imageView.setBackgroundColor(getColor("app_bg"));
        }
    }

    @Override
    public void setData(JSONObject data) {
        // The reference is stored even when null. In that case only the badge is hidden and
        // nothing else changes.
        this.data = data;
        badge.hide();
        if (data != null) {
            if (data.has("image")) {
                String image = data.optString("image");
                boolean isVideo = isVideoFile(image);
                // A video shows the play icon and skips the GIF check entirely; the badge stays
                // hidden from the earlier hide call.
                if (isVideo) playIcon.setVisibility(View.VISIBLE);
                else {
                    boolean isGif = ImageLoader.isGifAccessible(image);
                    if (isGif) badge.show();
                    else badge.hide();
                    playIcon.setVisibility(View.GONE);
                }
                // Loads the image for both videos and stills.
                ImageLoader.loadUrl(data.optString("image"), imageView);
            }

            // A missing or false flag explicitly clears the selection, so a reused view does not
            // keep the previous item's highlight.
            if (data.has("isSelected") && data.optBoolean("isSelected")) setSelection(true);
            else setSelection(false);
        }
    }

    public MediaItemView(@NonNull Context context) {
        super(context);
    }

    public void setSelection(boolean isSelected) {
        // Writes the state into the bound JSON first, so later reads of data and rebinding see the
        // same value.
        JsonUtils.putObject(data, "isSelected", isSelected);
        int padding = dpToPx(1);
        // The 1dp padding on every side equals the stroke width, which keeps the stroke from
        // drawing over the image.
        setPaddingRelative(padding, padding, padding, padding);
        if (isSelected) {
            background.setStroke(dpToPx(1), getColor("gochat_orange"));
            setElevation(dpToPx(1));
        } else {
            setElevation(0);
            // Unselecting keeps a 1dp stroke but makes it transparent. Stroke width and padding
            // stay the same in both states, so the content does not shift when selection toggles.
            background.setStroke(dpToPx(1), Color.TRANSPARENT);
        }
    }

    /**
     * Exposes the inner image view to callers.
     */
    public ImageView getImageHolder() {
        return imageView;
    }
}
