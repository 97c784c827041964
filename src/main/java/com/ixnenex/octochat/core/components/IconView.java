/*
 * Frame view that wraps a single ImageView, which fills it and is centered. The image setters load
 * either a resource id or, through ImageLoader, a URL into that ImageView.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import com.ixnenex.octochat.core.BaseView;

public class IconView extends BaseView
{
    public ImageView icon;

    public IconView(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);

        icon = new ImageView(context);
        addView(icon);
        FrameLayout.LayoutParams ivLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        ivLayout.gravity = Gravity.CENTER;
        icon.setLayoutParams(ivLayout);
    }

    /**
     * Exposes the inner ImageView so owners such as IconLabelView2 can tint or scale it directly.
     */
    public ImageView getIcon() { return icon; }

    public void setImageResource(int drawableId) { icon.setImageResource(drawableId); }

    public void setImageResource(String imageURL) { ImageLoader.loadWithEmptySignature(imageURL, icon); }

    public void setFilterColor(int color) { icon.setColorFilter(color); }

    public void setImageColorFilter(int color)
    {
        icon.setColorFilter(color);
    }

    /**
     * Replaces the ImageView's params, and gravity places it inside this frame. A size smaller
     * than the frame leaves space around the image.
     */
    public void setIconLayout(int width, int height, int gravity)
    {
        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(width, height);
        iconLayout.gravity = gravity;
        icon.setLayoutParams(iconLayout);
    }
}
