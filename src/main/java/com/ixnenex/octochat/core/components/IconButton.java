/*
 * Builds a tappable button from an optional circular background, an icon and an optional text
 * label, all stacked in this frame-style view. initContext adds the background view, creates the
 * icon with MATCH_PARENT size, and routes every touch through handleTouch. Touch-down saves the
 * view's bounds in parent coordinates, and release fires the tap listener only if the finger is
 * still inside them. The label and the spark indicator are created lazily by the methods that
 * first need them. Several label methods (getLabel, layoutLabelBelowIcon, layoutIconWithLabel)
 * expect one of the creating methods to have run first.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.RewardEngine.SparkView;

public class IconButton extends BaseView {

    /* Widgets */
    protected ImageView icon;
    /**
     * Null until setLabelLayout, setLabelText, layoutIconAndText or layoutLabelWithEndIcon creates
     * it.
     */
    protected TextRow label;
    /**
     * Null until ensureSpark runs; it starts GONE and is shown with setSparkVisible.
     */
    public SparkView spark;
    protected View backgroundView;
    /**
     * Replaced as a whole by setupSkinColor rather than changed in place.
     */
    protected GradientDrawable backgroundDrawable;

    /* Settings */
    protected OnTapListener tapListener;
    /**
     * When true, handleTouch consumes every event without pressing or tapping.
     */
    public Boolean disabled;

    /**
     * The view's left, top, right and bottom at touch-down, in the parent's coordinates; release
     * compares the finger position against it.
     */
    protected Rect pressedBounds;
    /**
     * Only resourceId is ever applied to the image; both values are just kept in these fields.
     */
    protected int iconResId, iconResValue;

    @Override
    protected void initContext(Context context) {

        // The background is a circle of this diameter, because the corner radius is half the side.
        int diameter = dpToPx(40);

        backgroundView = new View(context);
        // Both gradient stops use the same color, so the fill is flat.
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                getColor("attachment_bg_top"),
                getColor("attachment_bg_top")
        });
        backgroundDrawable.setSize(diameter, diameter);
        backgroundDrawable.setCornerRadius(diameter/2);
        backgroundView.setBackground(backgroundDrawable);
        // Added before the icon, so it is drawn beneath it. It must exist before
        // setBackgroundVisible runs below.
        addView(backgroundView);

        super.initContext(context);

        disabled = false;

        // Hidden with INVISIBLE, so it keeps its layout slot until a caller shows it.
        setBackgroundVisible(false);

        createIconView();

        if (this.getIcon() != null) {
            addView(this.getIcon());
        }

        // -1 is LayoutParams.MATCH_PARENT, so the icon fills the button, centered, and is mirrored
        // in right-to-left layouts.
        setIconSize(-1, -1, Gravity.CENTER);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from here consumes the event, so the return value decides whether
                // the rest of the gesture arrives.
                return handleTouch(v, event);
            }

        } );
    }

    /**
     * Centers the icon and the measured label as one vertical block. For example, height 80, label
     * 20 and icon 40 leave 20 spare pixels, so the icon goes 10px from the top and the label 40px
     * plus 6dp below that. The label must already exist.
     */
    public void layoutLabelBelowIcon(int height, int iconSize)
    {
        // Zero specs are UNSPECIFIED, so the label reports its natural height.
        label.measure(0, 0);
        int labelHeight = label.getMeasuredHeight();

        int totalVacantSpace = height - labelHeight - (iconSize);
        int spaceTop = totalVacantSpace / 2;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                iconSize, iconSize
        );
        lp.topMargin = spaceTop;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        if (this.getIcon() != null) {
            this.getIcon().setLayoutParams(lp);
        }

        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                labelHeight
        );

        labelLp.topMargin = spaceTop + iconSize + dpToPx(6);
        labelLp.gravity = Gravity.CENTER_HORIZONTAL;

        label.setLayoutParams(labelLp);
    }

    /**
     * Same vertical centering as layoutLabelBelowIcon, but it trusts the caller's labelHeight
     * instead of measuring. The label must already exist.
     */
    public void layoutIconWithLabel(int height, int labelHeight, int iconSize)
    {
        int totalVacantSpace = height - labelHeight - (iconSize);
        int spaceTop = totalVacantSpace / 2;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                iconSize, iconSize
        );
        lp.topMargin = spaceTop;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        if (this.getIcon() != null) {
            this.getIcon().setLayoutParams(lp);
        }

        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                labelHeight
        );

        labelLp.topMargin = spaceTop + iconSize + dpToPx(6);
        labelLp.gravity = Gravity.CENTER_HORIZONTAL;

        label.setLayoutParams(labelLp);
    }

    /**
     * Creates the label on first use and overlays it as a centered height-by-height square on top
     * of the centered icon.
     */
    public void setLabelLayout(int height)
    {
        // Get icon and layout parameters
        ImageView icon = this.getIcon();
        if (icon != null) {
            // The cast relies on the icon already having FrameLayout params, which initContext
            // sets through setIconSize.
            FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) icon.getLayoutParams();

            // Change layout
            iconLp.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconLp);
        }

        if (label == null) {

            label = new TextRow(getContext());

            // Remove first
            label.removeFromParent();

            addView(label);
        }

        // Now position the label
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                height, height
        );
        labelLp.gravity = Gravity.CENTER;

        label.setLayoutParams(labelLp);
        label.getLabel().setGravity(Gravity.CENTER);
    }

    public void clearIconTint()
    {
        ImageView icon = this.getIcon();
        if (icon != null) {
            icon.clearColorFilter();
        }
    }
    
    /**
     * Returns true to keep receiving the gesture and false once it has ended or been cancelled.
     */
    protected boolean handleTouch(View v, MotionEvent event)
    {
        if (disabled) {
            return true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                // Only a button with a listener claims the gesture from scrolling parents; the
                // claim is released on touch-up.
                if (tapListener != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                onPressed();

                // We return true here because we want to catch all the other events from this touch action.
                return true;

            case MotionEvent.ACTION_UP:

                getParent().requestDisallowInterceptTouchEvent(false);

                onReleased();

                // We check if the user is still pressing where the ACTION_DOWN event occurred here because they can
                // drag their finger away and trigger a mistaken action.
                if(pressedBounds.contains(
                        v.getLeft()  + (int) event.getX(),
                        v.getTop() + (int) event.getY()))
                {
                    fireTap();
                }

                // We may return false here because we the user took their finger away and there won't be
                // any other event for this action.
                return false;

            case MotionEvent.ACTION_CANCEL:
                onReleased();
                // The press was cancelled here, return false because we may have given
                // some illusion that we were prepared to receive an action (ACTION_DOWN) but it
                // did not come.
                return false;

        }

        return true;
    }

    /**
     * Pins the spark as an 8dp square in the top-end corner, 4dp down. The spark must be non-null,
     * which addSpark guarantees by calling ensureSpark first.
     */
    private void layoutSpark()
    {
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                dpToPx(8),
                dpToPx(8)
        );
        iconLp.gravity = Gravity.END | Gravity.TOP;
        iconLp.topMargin = dpToPx(4);

        spark.setLayoutParams(iconLp);
    }

    /**
     * Creates the spark if needed, attaches it and positions it. It stays hidden until
     * setSparkVisible(true) is called.
     */
    public void addSpark()
    {
        ensureSpark();

        View spark = this.getSpark();
        if (spark != null) {

            this.addView(spark);
        }

        layoutSpark();
    }

    protected void ensureSpark()
    {
        if (spark == null) {
            spark = new SparkView(this.getContext());
            spark.setVisibility(View.GONE);
        }
    }

    /**
     * Always mirrors the icon in right-to-left layouts. The start margin is in raw pixels.
     */
    public void layoutIconWithGravity(int width, int height, int start, int gravity)
    {
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                width, height
        );

        iconLp.gravity = gravity;
        iconLp.setMarginStart(start);

        ImageView icon = this.getIcon();
        if (icon != null) {
            icon.setLayoutParams(iconLp);
            // Resets the scale before the direction check, so an earlier mirrored state doesn't
            // persist.
            icon.setScaleX(1.0f);

            if(isRtlLayout())
            {
                icon.setScaleX(-1.0f);
            }
        }
    }

    /**
     * Mirrors only when the layout is right-to-left and flipped is true.
     */
    public void layoutIconFlipped(int width, int height, int gravity, boolean flipped)
    {
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                width, height
        );

        iconLp.gravity = gravity;

        ImageView icon = this.getIcon();
        if (icon != null) {
            icon.setLayoutParams(iconLp);
            icon.setScaleX(1.0f);

            if(isRtlLayout() && flipped)
            {
                icon.setScaleX(-1.0f);
            }
        }
    }

    public void setIconResource(int resourceId, int resourceValue)
    {
        this.iconResId = resourceId;
        this.iconResValue = resourceValue;

        ImageView icon = this.getIcon();
        if (icon != null) {
            icon.setImageResource(resourceId);
        }
    }

    /**
     * Only the first call creates and positions the label. Later calls ignore height and just
     * restyle the label and replace its text.
     */
    public void setLabelText(String text, int height, int color, int size, int style)
    {
        if (label == null) {
            label = new TextRow(getContext());

            int rawHeight;

            // Negative values are LayoutParams constants such as MATCH_PARENT (-1) or WRAP_CONTENT
            // (-2), so they are passed through unconverted. Other values are dp.
            if (height < 0) {
                rawHeight = height;
            } else {
                rawHeight = dpToPx(height);
            }

            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    rawHeight
            );

            labelLp.setMargins(0, dpToPx(5), 0, 0);
            labelLp.gravity = Gravity.BOTTOM;

            label.setLayoutParams(labelLp);

            addView(label);
        }

        applyFont(
                label.getLabel(),
                style,
                size,
                color
        );

        label.setText(text);
    }

    /**
     * Dims the whole button while it is held; onReleased restores full opacity.
     */
    protected void onPressed()
    {
        this.setAlpha(0.5f);
    }

    protected void onReleased()
    {
        this.setAlpha(1.0f);
    }

    public void setFilterColor(int color)
    {
        ImageView icon = this.getIcon();

        if (icon != null) {
            icon.setColorFilter(color);
        }
    }

    public void setImageDrawable(int uri)
    {
        ImageView icon = this.getIcon();

        if (icon != null) {
            icon.setImageResource(uri);
        }
    }

    public void setImageUri(Uri uri)
    {
        ImageView icon = this.getIcon();

        if (icon != null) {
            ImageLoader.loadUriDefault(uri, icon);
        }
    }

    public void setLabelColor(int color)
    {
        if (label != null) {
            label.setTextColor(color);
        }
    }

    public void setLabelSize(int size)
    {
        if (label != null) {
            label.setTextSize(size);
        }
    }

    public void setLableGravity(int gravity)
    {
        if (label != null) {
            label.getLabel().setGravity(gravity);
        }
    }

    public void setLableMultiLine(int lines)
    {
        if (label != null) {
            label.getLabel().setSingleLine(false);
            label.getLabel().setMaxLines(lines);
        }
    }

    public void setScaleType(ImageView.ScaleType type)
    {
        ImageView icon = this.getIcon();
        if (icon != null) {
            icon.setScaleType(type);
        }
    }

    /**
     * Sizes are in pixels, or the MATCH_PARENT and WRAP_CONTENT constants.
     */
    public void setIconSize(int width, int height, int gravity)
    {
        layoutIconFlipped(width, height, gravity, true);
    }

    @Override
    public void setText(String text)
    {
        if (label != null) {

            label.setText(text);
        }
    }

    /**
     * Replaces the background drawable with a rectangle rounded by 25dp. The stroke matches the
     * fill, so no separate border shows.
     */
    public void setupSkinColor(int skinColor)
    {
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setCornerRadius(dpToPx(25));
        backgroundDrawable.setColor(skinColor);
        backgroundDrawable.setStroke(dpToPx(1), skinColor);
        backgroundView.setBackground(backgroundDrawable);
    }

    /**
     * Places a square icon and a label side by side on one row. With text and a fixed width, the
     * pair is centered horizontally: width 200, icon 24, gap 8 and text 60 give (200-92)/2 = 54
     * for the icon start and 54+8+24 = 86 for the label start. Without text, or with width -1, the
     * icon starts at start. textGravity only takes effect when this call creates the label.
     */
    public void layoutIconAndText(int width, int iconW, int start, String text, int textGravity, int textColor, int textSize)
    {
        ImageView iconImage = this.getIcon();
        if (label == null) {
            label = new TextRow(getContext());
            addView(label);
            label.setTextGravity(textGravity);
        }

        applyFont(label.getLabel(), Typeface.NORMAL, textSize, textColor);

        int iconStart = start;

        if(text != null && !text.isEmpty())
        {
            // Now re-layout the button with the new text
            label.setText(text);

            // Now center icon and text.
            label.measure(0, 0);
            int textWidth = label.getMeasuredWidth();
            int margin = (iconW + start + textWidth);

            if (width != -1) {

                 margin = (width - margin)/2;

                 iconStart = margin;
            }

        }

        if (iconImage != null) {
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                    iconW, iconW
            );
            // Layout icon first
            iconLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            iconLp.setMarginStart(iconStart);
            iconImage.setLayoutParams(iconLp);
        }

        // Layout text

        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        textLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textLp.setMarginStart(iconStart + start + iconW);

        label.setLayoutParams(textLp);
    }

    public void setIconAndText(int width, int iconW, int start, String text)
    {
        // Defaults to opaque white text at size 14.
        layoutIconAndText(width, iconW, start, text, Gravity.CENTER, 0xffffffff, 14);
    }

    public void setIconAndTextStyled(int width, int iconW, int start, String text, int textGravity, int textColor)
    {
        layoutIconAndText(width, iconW, start, text, textGravity, textColor, 14);
    }

    /**
     * Puts the label at labelStart on the left and moves the icon to the end edge as a labelH
     * square, end pixels in from the edge. Unlike most other methods, it reads the icon field
     * directly, so the icon must exist.
     */
    public void layoutLabelWithEndIcon(int labelH, int labelStart, int end)
    {
        if (label == null) {
            label = new TextRow(getContext());
            addView(label);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT
        );

        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        lp.setMarginStart(labelStart);

        label.setLayoutParams(lp);
        label.getLabel().setGravity(Gravity.CENTER);

        // Change icon side

        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                labelH,
                labelH
        );

        iconLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        iconLp.setMarginEnd(end);

        icon.setLayoutParams(iconLp);
    }

    public void setSparkVisible(boolean visible)
    {
        View spark = this.getSpark();

        if (spark !=  null) {

            if (visible) {
                spark.setVisibility(View.VISIBLE);
            }
            else {
                spark.setVisibility(View.GONE);
            }
        }
    }

    public void setImageDrawable(GradientDrawable drawable)
    {
        ImageView icon = this.getIcon();

        if (icon != null) {
            icon.setImageDrawable(drawable);
        }
    }

    public IconButton(@NonNull Context context) {
        super(context);
    }

    /**
     * Posts the change to the main thread, so it can be called from any thread. A disabled button
     * is drawn at half opacity.
     */
    public void setEnabledAnimated(final boolean enabled)
    {
        BaseView self = this;

        this.postToMainThread(new Runnable() {

            @Override
            public void run() {

                self.setEnabled(enabled);

                if (enabled) {
                    self.setAlpha(1);
                }else{
                    self.setAlpha(0.5f);
                }
            }
        });
    }

    protected void createIconView()
    {
        icon = new ImageView(getContext());
    }

    /**
     * Returns the icon field, which is null only before createIconView runs.
     */
    public ImageView getIcon() {
        if (icon != null) {
            return icon;
        }

        return null;

    }

    /**
     * Throws if no label has been created yet.
     */
    public TextView getLabel() {
        return this.label.getLabel();
    }

    public SparkView getSpark() {
        if (spark != null) {
            return spark;
        }

        return null;
    }

    public void setOnTapListener(OnTapListener listener)
    {
        tapListener = listener;
    }

    protected void fireTap()
    {
        if (tapListener != null) {
            tapListener.onTap(this);
        }
    }

    /**
     * Runs on the main thread through ChatActionController. Unlike setEnabledAnimated, it shows or
     * hides the button instead of dimming it.
     */
    public void setEnabledOnMainThread(final boolean enable)
    {
        ChatActionController.getInstance().runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setEnabled(enable);

                        if (enable) {
                            show();
                        }
                        else {
                            hide();
                        }
                    }
                }
        );
    }

    public void setBackgroundVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the background keeps its layout slot.
        backgroundView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Receives the button that was tapped, once per completed tap inside its pressed bounds.
     */
    public interface OnTapListener {
        public void onTap(BaseView v);
    }
}
