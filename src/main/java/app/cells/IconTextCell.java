/*
 * A two-line cell that replaces TwoLineCell's icon holder with a ShapedIconView and offers two
 * preset text styles. smallIconMode is set before super.initContext so the inherited setup runs in
 * that mode. Afterwards the holder is removed and the new icon view added. updateLayout sizes the
 * icon at 40dp in small mode and 52dp otherwise. applyDefaultStyle makes the second line the large
 * one, and applyHighlightStyle the first; both switch to the large icon.
 */
package app.cells;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.utils.StringHelper;


public class IconTextCell extends TwoLineCell
{
    public IconTextCell(@NonNull Context context)
    {
        super(context);
    }

    protected ShapedIconView iconView;

    @Override
    protected void initContext(Context context)
    {
        // Set before super.initContext so the inherited setup already sees small-icon mode.
        smallIconMode = true;

        super.initContext(context);

        // The inherited holder leaves the hierarchy; setImage and getIconView work on iconView
        // instead.
        removeView(iconHolder);
        iconView = new ShapedIconView(context);
        addView(iconView);

        firstText.setLetterSpacing(0.01f);
        secondText.setLetterSpacing(0.02f);

        updateLayout();
    }

    @Override
    public void updateLayout()
    {
        super.updateLayout();

        // iconView is null until initContext creates it, so any earlier call only does the
        // inherited layout.
        if (iconView != null)
        {
            final int iconW = smallIconMode ? dpToPx(40) : dpToPx(52);
            final int pad = dpToPx(16);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconW, iconW);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            lp.setMarginStart(pad);
            iconView.setLayoutParams(lp);
        }
    }

    @Override
    public void setImage(int id)
    {
        iconView.setImageResource(id);
    }

    public void applyDefaultStyle()
    {
        smallIconMode = false;
        updateLayout();

        applyFontWithSPSizeUnit(firstText, 0, 12, getColor("grey_color"));
        applyFontWithSPSizeUnit(secondText, 2, 22, getColor("navigation_title"));

        // TextView.setLineHeight exists only from API 28, so older devices keep the font's default
        // line height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            firstText.setLineHeight(spToPx(16));
            secondText.setLineHeight(spToPx(28));
        }
        firstText.setLetterSpacing(-0.02f);
    }

    public void applyHighlightStyle()
    {
        smallIconMode = false;
        updateLayout();

        applyFontWithSPSizeUnit(firstText, 2, 22, getColor("navigation_title"));
        applyFontWithSPSizeUnit(secondText, 0, 12, getColor("grey_color"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            firstText.setLineHeight(spToPx(28));
            secondText.setLineHeight(spToPx(16));
        }
        secondText.setLetterSpacing(-0.02f);

        // Extra spacing in pixels with a multiplier of 1, applied on all API levels, on top of any
        // line height set above.
        firstText.setLineSpacing(spToPx(6), 1);
        secondText.setLineSpacing(spToPx(4), 1);
    }

    /**
     * The link is highlighted only when linkText is non-empty; otherwise the description stays
     * plain text.
     */
    public void setTitleAndLink(String title, String description, String linkText)
    {
        firstText.setText(title);
        secondText.setText(description);
        if (!StringHelper.isNullOrEmptyString(linkText))
        {
            setClickableHighLightedText(secondText, linkText, getColor("secondary_button"), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });
        }
    }

    public ShapedIconView getIconView()
    {
        return iconView;
    }
}
