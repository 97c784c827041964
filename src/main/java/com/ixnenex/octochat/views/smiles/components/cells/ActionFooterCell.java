/*
 * Builds a rounded primary button that carries four extra labels: a title at the top start, a
 * first footer, a second footer placed just after the first footer's measured width, and an end
 * text centred vertically at the end. The press and release handlers switch the background and all
 * four labels between the normal and pressed palettes, and taps reach the listener. All three do
 * nothing while the enabled flag is false. setIsEnabled switches to the normal or disabled
 * palette, while setEnable only changes opacity, and both set the same flag.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;

public class ActionFooterCell extends LabeledButton {
    /**
     * Boxed flag read by the press, release and tap handlers. Callers must not pass null to
     * setIsEnabled or setEnable, because the unboxing in their if would throw.
     */
    protected Boolean enabled;

    protected LabelView titleView;
    protected LabelView firstFooterView;
    protected LabelView secondFooterView;
    protected LabelView endTextView;

    public ActionFooterCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        enabled = true;

        titleView = new LabelView(context);
        titleView.setText(this.localize("one_item"));
        titleView.applyLabelFont(2, 10, -1);
        titleView.getLabel().setLetterSpacing(0.010f);

        firstFooterView = new LabelView(context);
        firstFooterView.applyLabelFont(2, 16, -1);
        firstFooterView.getLabel().setLetterSpacing(0.010f);

        secondFooterView = new LabelView(context);
        secondFooterView.applyLabelFont(0, 12, -1);
        secondFooterView.getLabel().setLetterSpacing(0.080f);

        endTextView = new LabelView(context);
        endTextView.setText(this.localize("continue"));
        endTextView.applyLabelFont(1, 17, -1);
        endTextView.getLabel().setLetterSpacing(0.053f);

        applyFont(label, Typeface.BOLD, 17, -1);
        addView(titleView);
        addView(firstFooterView);
        addView(secondFooterView);
        addView(endTextView);

        requestDisallowInterceptTouchEvent(true);
        // Starts with the normal primary colour. applyPressedState and applyDisabledStyle later
        // redraw the same 8dp shape with other colours.
        setViewCornerRadius(dpToPx(8), getColor("primary_btn"), dpToPx(6));

        // Must run after the labels are created and styled, because it measures firstFooterView to
        // place the second footer.
        layoutFooters();
    }

    /**
     * Picks the normal or pressed pair of background and text colours. The text colour goes to the
     * four extra labels only, not to the inherited label.
     */
    private void applyPressedState(boolean pressed) {
        int bg = this.getColor("primary_btn");
        int tc = this.getColor("primary_btn_text");
        if (pressed) {
            bg = this.getColor("pressed_primary_btn");
            tc = this.getColor("pressed_primary_btn_text");
        }
        setFooterTextColor(tc);
        setViewCornerRadius(dpToPx(8), bg, dpToPx(6));
    }

    private void setFooterTextColor(int color) {
        titleView.setTextColor(color);
        firstFooterView.setTextColor(color);
        secondFooterView.setTextColor(color);
        endTextView.setTextColor(color);
    }

    /**
     * Rebuilds the params of all four labels. Only the second footer depends on current content:
     * its start margin is the first footer's measured width plus 16dp and 4dp. Example at density
     * 2: a first footer measuring 100px gives 100 + 32 + 8 = 140px.
     */
    private void layoutFooters() {
        int margin6 = dpToPx(6);
        int margin16 = dpToPx(16);
        int margin20 = dpToPx(20);
        dpToPx(70);

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP | Gravity.START;
        tlp.setMarginStart(margin16);
        tlp.topMargin = margin16/2;
        titleView.setLayoutParams(tlp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START;
        lp.setMarginStart(margin16);
        lp.topMargin = margin20;
        lp.bottomMargin = margin16/2;
        firstFooterView.setLayoutParams(lp);

        // measure(0, 0) passes an UNSPECIFIED spec, so the width is the text's natural width, not
        // limited by this button.
        firstFooterView.measure(0,0);
        int firstWidth = firstFooterView.getMeasuredWidth();

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.START;
        lp2.setMarginStart(firstWidth + margin16 + dpToPx(4));
        // 26dp from the top, which is 6dp lower than the first footer, with the same bottom
        // margin.
        lp2.topMargin = margin20 + margin6;
        lp2.bottomMargin = margin16/2;
        secondFooterView.setLayoutParams(lp2);

        FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        elp.setMarginEnd(margin16);
        endTextView.setLayoutParams(elp);
    }

    @Override
    protected void dimOnPress() {
        if (enabled) {
            super.dimOnPress();
            applyPressedState(true);
        }
    }

    @Override
    protected void restoreOnRelease() {
        if (enabled) {
            super.restoreOnRelease();
            applyPressedState(false);
        }
    }

    @Override
    protected void notifyTap() {
        if (tapListener != null && enabled) {
            tapListener.onTap(this);
        }
    }

    @Override
    public void setText(String s) {
        super.setText(s);
    }

    /**
     * Unlike setFirstFooterText and setEndText, this method and setSecondFooterText never call
     * show, so their labels stay hidden after hideFooters. setSecondFooterText also keeps the
     * current position, which only layoutFooters recomputes.
     */
    public void setTitleText(String s) {
        titleView.setText(s);
    }

    /**
     * New text changes the first footer's width, so the second footer's start margin is
     * recomputed.
     */
    public void setFirstFooterText(String s) {
        firstFooterView.setText(s);
        firstFooterView.show();
        layoutFooters();
    }

    public void setSecondFooterText(String s) {
        secondFooterView.setText(s);
    }

    public void setEndText(String s) {
        endTextView.setText(s);
        endTextView.show();
    }

    public void hideFooters() {
        titleView.hide();
        firstFooterView.hide();
        secondFooterView.hide();
        endTextView.hide();
    }

    public void applyDisabledStyle() {
        setFooterTextColor(getColor("disabled_primary_secondary_btn_text"));
        setViewCornerRadius(dpToPx(8), getColor("disabled_primary_secondary_btn"), dpToPx(6));
    }

    /**
     * Updates the flag and restyles: true restores the normal unpressed colours and false applies
     * the disabled colours. Opacity is left as it is.
     */
    public void setIsEnabled(Boolean b) {
        if (b) {
            enabled = true;
            applyPressedState(false);
        } else {
            enabled = false;
            applyDisabledStyle();
        }
    }

    /**
     * Updates the flag and fades the whole view to half opacity when false, without changing any
     * colours.
     */
    public void setEnable(Boolean b) {
        if (b) {
            setAlpha(1F);
            enabled = true;
        } else {
            setAlpha(0.5F);
            enabled = false;
        }
    }
}
