/*
 * Shows a round white badge with a thin border behind a centred icon that is loaded from a
 * resolved URL. initContext creates the border drawable and both image views; layoutViews makes
 * the background fill the view and sizes the icon to 50dp. setData passes the "icon" value to
 * setIcon, which tries a transparent variant first and falls back to the plain image.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.utils.ApiUrls;

import app.image.ImageLoader;

import org.json.JSONObject;

public class ServiceIconView extends BaseView {

    protected ImageView backgroundImage;
    protected ImageView iconImage;
    /**
     * Recorded by setBackgroundSize; -1 means no size has been set.
     */
    private int backgroundSize = -1;
    protected GradientDrawable borderDrawable;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        backgroundImage = new ImageView(context);
        borderDrawable = new GradientDrawable();
        borderDrawable.setColor(Color.WHITE);
        borderDrawable.setStroke(dpToPx(1), getColor("merchant_user_icon_border_color"));
        backgroundImage.setBackground(borderDrawable);
        addView(backgroundImage);

        iconImage = new ImageView(context);
        addView(iconImage);

        layoutViews();
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundImage.setLayoutParams(params);

        int iconSize = dpToPx(50);
        params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.CENTER;
        iconImage.setLayoutParams(params);
    }

    public ServiceIconView(@NonNull Context context) {
        super(context);
    }

    public void setBackgroundSize(int size) {
        backgroundSize = size;
        // Integer half of the size as the corner radius makes a square background round; for
        // example, 80px gives a radius of 40px.
        borderDrawable.setCornerRadius(size / 2);
    }

    /**
     * Replaces the icon's layout params, keeping it centred, so the 50dp default from layoutViews
     * is overridden.
     */
    public void setIconSize(int size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        iconImage.setLayoutParams(params);
    }


    public void setServiceIcon(int resId) {
       iconImage.setImageResource(resId);
    }

    public void setIcon(String iconName) {

        if (iconName != null && !iconName.isEmpty()) {
            // Every ".png" in the name is removed before "_transparent.png" is appended, so
            // "bank.png" is requested first as "bank_transparent.png".
            final String imageUrl = iconName.replace(".png", "");
            final String newIconName = imageUrl.concat("_transparent.png");
            final String url = ApiUrls.resolveDiscoverUrl(iconName);
            final String resolvedUrl = ApiUrls.resolveDiscoverUrl(newIconName);
            RequestListener requestListener = new RequestListener() {
                private void retryLoad(String iconUrl) {
                    loadIcon(iconUrl);
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    final String resourceUrl = url;
                    // fall back to the original icon once the transparent variant fails
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryLoad(resourceUrl);
                        }
                    }, 50L);
                    return false;
                }


                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };
            ImageLoader.loadWithListener(resolvedUrl, iconImage, requestListener);
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // The icon is loaded only when the key is present; otherwise the previous image stays.
        if (data != null && data.has("icon")) {
            setIcon(data.optString("icon"));
        }

    }

    /**
     * Also the fallback path used by setIcon after the transparent variant fails.
     */
    public void loadIcon(String url) {
        ImageLoader.loadWithEmptySignature(url, iconImage);
    }

}
