/*
 * Icon view with a shaped backdrop. A background ImageView shows circleDrawable, and an icon
 * ImageView is added after it so it draws on top. The setters size both views, round
 * circleDrawable into a circle or rounded rectangle, and set its fill and stroke. The icon image
 * comes from a resource id or, through ImageLoader, from a URL. Several methods replace
 * circleDrawable, and later color and radius calls affect only the current instance.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import com.ixnenex.octochat.core.BaseView;

public class ShapedIconView extends BaseView
{
    private GradientDrawable borderDrawable;
    private GradientDrawable circleDrawable;
    private ImageView        backgroundView;
    private ImageView        iconView;

    public ShapedIconView(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);
        iconView = new ImageView(context);
        backgroundView = new ImageView(context);
        circleDrawable = new GradientDrawable();
        addView(backgroundView);
        addView(iconView);
        // The drawable stays unstyled until a setter supplies its color, stroke and radius.
        backgroundView.setImageDrawable(circleDrawable);
    }

    public void setImageResource(String imageURL) { ImageLoader.loadWithEmptySignature(imageURL, iconView); }

    public void setImageResource(int drawableId) { iconView.setImageResource(drawableId); }

    /**
     * Only resizes and offsets the icon; the backdrop is untouched.
     */
    public void setSizeAndMargins(int width, int height, int start, int top, int end)
    {
        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(width, height);
        iconLayout.gravity = Gravity.CENTER;
        iconLayout.topMargin = top;
        iconLayout.setMarginStart(start);
        iconLayout.setMarginEnd(end);
        iconView.setLayoutParams(iconLayout);
    }

    /**
     * The backdrop becomes a height square with radius height/2, so it renders as a circle, and
     * the icon is a separate width square; both use the same gravity. For example, height 48 and
     * width 24 give a 48px circle with a 24px icon.
     */
    public void setCircleSize(int height, int width, int gravity)
    {
        circleDrawable.setCornerRadius(height / 2.0f);

        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(height, height);
        iconLayout.gravity = gravity;
        backgroundView.setLayoutParams(iconLayout);

        iconLayout = new FrameLayout.LayoutParams(width, width);
        iconLayout.gravity = gravity;
        iconView.setLayoutParams(iconLayout);
    }

    /**
     * A fresh drawable replaces the old one, so any fill, stroke and radius set earlier are lost
     * until they are set again.
     */
    @Override public void onThemeChanged(String themeName)
    {
        super.onThemeChanged(themeName);
        circleDrawable = new GradientDrawable();
        backgroundView.setImageDrawable(circleDrawable);
    }

    public void setImageColorFilter(int color)
    {
        iconView.setColorFilter(color);
    }

    /**
     * The backdrop is a bitmapSize square and the icon a centered circleSize square. The radius
     * adds the thickness, so bitmapSize 40 with thickness 2 gives radius 21.
     */
    public void setBorderedCircle(int bitmapSize, int circleSize, int circleColor, int borderColor, int thickness)
    {
        circleDrawable.setColor(circleColor);
        circleDrawable.setStroke(thickness, borderColor);
        circleDrawable.setCornerRadius(((float) (thickness + bitmapSize) / 2));

        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(bitmapSize, bitmapSize);
        iconLayout.gravity = Gravity.CENTER;
        backgroundView.setLayoutParams(iconLayout);

        iconLayout = new FrameLayout.LayoutParams(circleSize, circleSize);
        iconLayout.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconLayout);
    }

    /**
     * Builds the same backdrop as setBorderedCircle, with cell as the stroke color. It also adds a
     * second drawable behind the icon: a circle of diameter circleSize, filled and stroked with
     * fillColor, rebuilt on each call.
     */
    public void setBorderedCircleWithFill(int bitmapSize, int circleSize, int skinColor, int cell, int thickness, int fillColor)
    {
        circleDrawable.setColor(skinColor);
        circleDrawable.setStroke(thickness, cell);
        circleDrawable.setCornerRadius(((float) (bitmapSize + thickness) / 2));

        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(bitmapSize, bitmapSize);
        iconLayout.gravity = Gravity.CENTER;
        backgroundView.setLayoutParams(iconLayout);

        borderDrawable = new GradientDrawable();
        borderDrawable.setColor(fillColor);
        borderDrawable.setStroke(thickness, fillColor);
        borderDrawable.setCornerRadius(((float) circleSize) / 2);

        iconView.setBackground(borderDrawable);
        iconLayout = new FrameLayout.LayoutParams(circleSize, circleSize);
        iconLayout.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconLayout);
    }

    public void setRadius(int radius) { circleDrawable.setCornerRadius(radius); }

    public void setColorAndIconTint(int color, int iconColor)
    {
        circleDrawable.setColor(color);
        iconView.setColorFilter(iconColor);
    }

    /**
     * Replaces circleDrawable with a 5dp rounded rectangle and sets it as backgroundView's
     * background, not its image. The image drawable set earlier still draws over it, and later
     * setCircleColor and setRadius calls change this new rectangle.
     */
    public void setupSkinColor(int color)
    {
        circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.RECTANGLE);
        circleDrawable.setCornerRadius(dpToPx(5));
        circleDrawable.setColor(color);
        // A stroke width of 0 draws no border.
        circleDrawable.setStroke(0, color);
        backgroundView.setBackground(circleDrawable);
    }

    public void setCircleColor(int color)
    {
        circleDrawable.setColor(color);
        circleDrawable.setStroke(0, color);
    }

    /**
     * Loads the URL through ImageLoader.loadCenterInside, unlike setImageResource(String), which
     * uses loadWithEmptySignature.
     */
    public void setIconUrl(String imageUri) { ImageLoader.loadCenterInside(imageUri, iconView); }

    public ImageView getIcon() { return iconView; }
}
