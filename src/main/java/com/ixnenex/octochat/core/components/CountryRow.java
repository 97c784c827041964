/*
 * Renders a single-line, tappable row with a text label at the start, an emoji toward the end and
 * a direction-aware arrow at the end, over a bottom separator line. initContext moves the label
 * inherited from LabeledButton into an inner FrameLayout together with the emoji and arrow. It
 * then colors and positions everything. applyColors runs again on every theme change so the arrow
 * icon, the fonts and the separator follow the current theme.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiTextView;

import app.config.ThemeHelper;

public class CountryRow extends LabeledButton {

    protected FrameLayout container;
    protected EmojiTextView emojiText;
    protected ImageView arrowView;
    protected View separatorView;


    public CountryRow (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        // The parent class has already attached the label. A view can have only one parent, and
        // container.addView would throw if the label were still attached elsewhere.
        ViewGroup oldParent = (ViewGroup) label.getParent();
        if( oldParent != null )
            oldParent.removeView(label);

        container = new FrameLayout(context);
        addView(container);

        // emojiText sits at the end of the container, just before the arrow.
        emojiText = new EmojiTextView(context);
        container.addView(emojiText);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(label);

        // ANY_RTL makes a paragraph right-to-left if it holds any strong right-to-left character,
        // and left-to-right otherwise.
        if( isRtlLayout() )
            label.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        arrowView = new ImageView(context);
        container.addView(arrowView);

        separatorView = new View(context);
        addView(separatorView);

        applyColors();

        setClickable(true);
        layoutViews();
    }


    protected void layoutViews () {
        int arrowSize = dpToPx(12);
        int arrowMargin = dpToPx(14);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(cp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The label stops 12 + 14 = 26 dp before the end edge so it does not run under the arrow.
        // Together with the single-line end ellipsis, this means long text is cut with an ellipsis
        // at that point.
        lp.setMarginEnd(arrowSize + arrowMargin);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        label.setLayoutParams(lp);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        ap.setMarginEnd(arrowMargin);
        ap.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        arrowView.setLayoutParams(ap);

        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The emoji uses the same 26 dp end margin as the label, so it ends just before the arrow,
        // which itself sits 14 dp from the end.
        ep.setMarginEnd(arrowSize + arrowMargin);
        ep.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        emojiText.setLayoutParams(ep);

        // Flipping horizontally makes the arrow point the other way in right-to-left layouts. The
        // explicit 1 resets the flip if layoutViews runs again after the layout direction has
        // changed.
        if( isRtlLayout() )
            arrowView.setScaleX(-1);
        else
            arrowView.setScaleX(1);

        int separatorHeight = getSeparatorHeight();
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                separatorHeight);
        sp.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(sp);
    }


    private void applyColors () {
        if( separatorView != null )
            separatorView.setBackgroundColor(getColor("gochat_separator"));
        if( arrowView != null ) {
            arrowView.setImageResource(ThemeHelper.getThemedIcon("country_picker_arrow"));
            arrowView.setScaleType(ImageView.ScaleType.FIT_END);
        }
        TextView label = this.label;
        if( label != null )
            applyFont(label, 6, 17, getColor("secondary_button"));
        if( emojiText != null )
            applyFont(emojiText, 2, 28, getColor("text_color"));
    }


    public void setEmoji (String emoji) {
        // emojiText is used without a check, so this must not be called before initContext has
        // run.
        emojiText.setText(emoji);
    }


    @Override
    public void onThemeChanged (String theme) {
        super.onThemeChanged(theme);
        applyColors();
    }
}
