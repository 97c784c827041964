/*
 * Composite row view that pairs an IconView with a LabelView and can also show a round title
 * badge. initContext builds the default arrangement: a 40dp icon at the start, followed by the
 * label. Each layout... method replaces the children's LayoutParams with a different arrangement,
 * so whichever layout call runs last decides where things sit. showTitle swaps the icon for a
 * lazily created titleLabel and shifts the label past it. The text, color and image setters
 * forward to the children created in initContext.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import com.ixnenex.octochat.core.BaseView;

public class IconLabelView2 extends BaseView
{
    public interface IconTapListener { }

    public Boolean highlighted;

    protected IconView     icon;
    protected LabelView    label;
    protected LabelView    titleLabel;
    protected IconTapListener tapListener;

    public IconLabelView2(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);

        highlighted = false;

        icon = new IconView(getContext());
        addView(icon);

        label = new LabelView(getContext());
        label.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        addView(label);

        // The icon is a fixed 40dp square. The same pixel size is passed as the label's first
        // frame argument, which ties the label's placement to the icon width.
        int iconSize = dpToPx(40);
        icon.setFrame(0, 0, iconSize, iconSize, Gravity.START | Gravity.CENTER_VERTICAL);
        label.setFrame(iconSize,0,FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void setOnTapListener(IconTapListener listener) { tapListener = listener; }

    public IconView getIcon() { return icon; }

    /**
     * Returns the inner TextView rather than the LabelView wrapper, so callers can style the text
     * directly.
     */
    public TextView getLabel() { return label.getLabel(); }

    /**
     * Turns off the single-line mode that LabelView sets at init and caps the text at count lines.
     */
    public void setMultiLines(int count)
    {
        label.getLabel().setSingleLine(false);
        label.getLabel().setMaxLines(count);
    }

    public void setFilterColor(int color) { icon.getIcon().setColorFilter(color); }

    public void setScaleType(ImageView.ScaleType type) { icon.getIcon().setScaleType(type); }

    /**
     * Adds a new divider view on every call, so repeated calls stack more dividers. Each divider
     * has a fixed height, fills the width minus the start margin and sits on the bottom edge.
     */
    public void addDivider(int height, int margin, int color)
    {
        View divider = new View(getContext());
        divider.setBackgroundColor(color);
        addView(divider);
        FrameLayout.LayoutParams divLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        divLayout.setMarginStart(margin);
        divLayout.gravity = Gravity.START | Gravity.BOTTOM;
        divider.setLayoutParams(divLayout);
    }

    public void setImageUri(Uri imageUri) { ImageLoader.loadUriDefault(imageUri, icon.getIcon()); }

    /**
     * Puts the label at the start and the icon at the end, both vertically centered. The label
     * wraps its content from marginIcon, and the icon is an iconSize square held marginLabel from
     * the end.
     */
    public void layoutLabelAndIcon(int iconSize, int marginIcon, int marginLabel, int titleHeight)
    {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        layout.setMarginStart(marginIcon);

        // A nonzero titleHeight reserves room on the end side so the label stops before the icon
        // and title. For example, marginLabel 16, iconSize 40 and titleHeight 24 give an end
        // margin of 80. With 0, the label gets no end margin.
        if (titleHeight != 0)
            layout.setMarginEnd((marginLabel + iconSize + titleHeight));
        label.setLayoutParams(layout);
        // CENTER gravity centers the text inside the label's own wrap-sized TextView.
        label.getLabel().setGravity(Gravity.CENTER);

        layout = new FrameLayout.LayoutParams(iconSize, iconSize);
        layout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layout.setMarginEnd(marginLabel);
        icon.setLayoutParams(layout);
    }

    protected void removeIcon()
    {
        removeView(icon);
    }

    /**
     * Puts the icon at the start and the label after it. The icon's params get width height and
     * height topIcon, and the inner image is laid out at the same size, using skin as its gravity.
     */
    public void layoutIconAndLabel(int height, int topIcon, int marginIcon, int sizeLabel, int skin, boolean close)
    {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(height, topIcon);
        layout.setMarginStart(marginIcon);
        layout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(layout);
        icon.setIconLayout(height, topIcon, skin);
        // ScaleX is reset first so a mirror from an earlier call does not persist. The icon is
        // then flipped horizontally only in right-to-left layouts when close is true.
        icon.setScaleX(1);
        if ((isRtlLayout() && close)) icon.setScaleX(-1);

        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The label starts past the icon plus a gap. For example, marginIcon 16, height 40 and
        // sizeLabel 12 give a start margin of 68.
        layout.setMarginStart(marginIcon + height + sizeLabel);
        label.setLayoutParams(layout);
        label.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Arguments are passed on by position, and the title height is 0.
     */
    public void layoutIconOnly(int iconSize, int marginIcon, int marginLabel)
    {
        layoutLabelAndIcon(iconSize, marginIcon, marginLabel, 0);
    }

    /**
     * Same as layoutIconAndLabel with close fixed to true, so the icon mirrors in right-to-left
     * layouts.
     */
    public void layoutIconAndLabelWithMargin(int height, int topIcon, int marginIcon, int sizeLabel, int skin)
    {
        layoutIconAndLabel(height, topIcon, marginIcon, sizeLabel, skin, true);
    }

    /**
     * Passes 0 as the icon's start margin and moves marginIcon into the sizeLabel slot. The icon
     * therefore sits flush at the start and the label begins at height + marginIcon.
     */
    public void layoutIconAndLabelCentered(int height, int topIcon, int marginIcon, int skin)
    {
        layoutIconAndLabel(height, topIcon, 0, marginIcon, skin, true);
    }

    /**
     * Pins the label to the bottom with a height of height dp and a 5dp top margin, applies the
     * font, then sets the text.
     */
    public void setLabelText(String description, int height, int labelGravity, int size, int color)
    {
        String msg = description;

        if (label != null)
        {
            FrameLayout.LayoutParams flLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                           dpToPx(height));
            flLayout.setMargins(0,dpToPx(5),0,0);
            flLayout.gravity = Gravity.BOTTOM;
            label.setLayoutParams(flLayout);

        }
        applyFont(label.getLabel(), color, size, labelGravity);
        label.setText(msg);
    }

    /**
     * The gradient is built from one theme color twice, then setColor gives the drawable the solid
     * color passed in. The drawable is rounded by radius and replaces view's background.
     */
    public void setRoundedBackground(BaseView view, int height, int width, int color, int radius)
    {
        GradientDrawable drawableFile;
        drawableFile = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {getColor("attachment_bg_top"), getColor("attachment_bg_top")});

        drawableFile.setSize(height, width);
        drawableFile.setColor(color);
        drawableFile.setCornerRadius(radius);
        view.setBackground(drawableFile);
    }

    /**
     * Replaces the icon with a round text badge at the start. titleLabel is created and added only
     * on the first call and reused afterwards; it is set visible on every call.
     */
    public void showTitle(int height, int topIcon, int skin, String title)
    {
        removeIcon();

        if (titleLabel == null)
        {
            titleLabel = new LabelView(getContext());
            titleLabel.setTextGravity(Gravity.CENTER);
            addView(titleLabel);
        }
        titleLabel.setVisibility(VISIBLE);
        // The badge is a height x height square, and the height / 2 corner radius below makes it
        // render as a circle; for example, height 48 gives radius 24.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(height, height);
        titleLabel.setLayoutParams(layout);

        titleLabel.setText(title);
        applyFontWithSPSizeUnit(titleLabel.getLabel(), 5, 16, getColor("navigation_title"));

        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.START;
        // The label's start margin clears the badge plus a gap of topIcon.
        layout.setMarginStart(height + topIcon);
        label.setLayoutParams(layout);
        label.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // skin is used as the badge's fill color.
        setRoundedBackground(titleLabel, height, height, skin, height / 2);
    }

    /**
     * The two overloads take either a resource id or a ready GradientDrawable.
     */
    public void setImageDrawable(int drawableId) { icon.setImageResource(drawableId); }

    public void setImageDrawable(GradientDrawable drawable) { icon.getIcon().setImageDrawable(drawable); }

    /**
     * LabelView.setTextSize applies the size in dp units.
     */
    public void setLabelSize(int size) { if (label != null) label.setTextSize(size); }

    public void setLabelColor(int color) { if (label != null) label.setTextColor(color); }

    @Override public void setText(String text) { if (label != null) label.setText(text); }
}
