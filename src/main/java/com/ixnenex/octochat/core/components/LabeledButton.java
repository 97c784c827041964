/*
 * Builds a tappable row with a centred text label and an optional bottom divider, and reports each
 * tap to one registered listener. Touches run through handleTouch: a press dims the view, a
 * release or cancel restores it, and only a release inside the bounds saved at press time calls
 * notifyTap. The label is created in initContext, and the label setters work on that instance.
 * Theme changes and setText can later restyle it.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

public class LabeledButton extends BaseView {

    protected ButtonTapListener tapListener;
    protected TextView label;
    protected BaseView bottomLine;
    /**
     * Frame of the view in its parent's coordinates, captured at ACTION_DOWN and checked at
     * ACTION_UP to decide whether the release still counts as a tap; it is null until the first
     * press.
     */
    protected Rect touchBounds;
    // True if the button was initialized with rtlLayout enabled
    protected boolean fontStateAtInit;

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        label = new TextView(context);
        addView(label);
        applyFont(label, 2, 16, getColor("settings_title"));
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER;
        label.setLayoutParams(labelParams);
        label.setText("");
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleTouch(view, motionEvent);
            }
        });
        // Snapshot of the layout direction at creation, which setText compares against to detect a
        // later direction change.
        fontStateAtInit = isRtlLayout();
        // dimOnPress and restoreOnRelease only change alpha while the view is clickable, so
        // clearing this later stops the press feedback but not the tap check.
        setClickable(true);
    }

    /**
     * Each call adds a new line view, and bottomLine keeps only the newest, so setBottomLineColor
     * recolours just that one. The line spans the full width minus startMargin and is pinned to
     * the bottom start corner.
     */
    public void addBottomLine(int height, int startMargin, int color) {
        bottomLine = new BaseView(getContext());
        bottomLine.setBackgroundColor(color);
        addView(bottomLine);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        layoutParams.setMarginStart(startMargin);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;

        bottomLine.setLayoutParams(layoutParams);
    }

    public void setLabelFont(int fontId, int size, int color) {
        if(label != null)
            applyFont(label,fontId, size, color);
    }

    /**
     * Unlike setUIEnabled, this also disables the view, and Android does not pass touches to the
     * touch listener of a disabled view, so no taps fire while it is dimmed this way.
     */
    public void setEnabledState(boolean state) {
        setEnabled(state);
        if(state) {
            setAlpha(1f);
        }
        else {
            setAlpha(0.5f);
        }
    }

    /**
     * Returning true from ACTION_DOWN is what lets the view receive the later move, up and cancel
     * events; moves fall through to the final return true.
     */
    protected boolean handleTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                dimOnPress();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                restoreOnRelease();
                break;
            }
            // getX and getY are relative to the view, so adding getLeft and getTop puts the point
            // in the same parent coordinates as touchBounds. For a view spanning 100..300 by
            // 50..98, a release at x 20, y 10 tests (120, 60), which is inside, while x -5 tests
            // 95, which is outside.
            case MotionEvent.ACTION_UP:
                restoreOnRelease();
                // Only a release inside the pressed bounds counts as a tap
                if(touchBounds != null && touchBounds.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
                    notifyTap();
                }
                return false;
        }
        return true;
    }

    protected void dimOnPress() {
        if(isClickable())
            setAlpha(0.5f);
    }
    protected void restoreOnRelease() {
        if(isClickable())
            setAlpha(1f);
    }

    /**
     * The params are edited in place and then set again so the label is laid out anew;
     * setLabelStartMargin and setTextGravity follow the same pattern.
     */
    public void setLabelEndMargin(int gravity, int value) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) label.getLayoutParams();
        layoutParams.gravity = gravity;
        layoutParams.setMarginEnd(value);
        label.setLayoutParams(layoutParams);
    }

    public void setLabelStartMargin(int gravity, int value) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) label.getLayoutParams();
        layoutParams.gravity = gravity;
        layoutParams.setMarginStart(value);
        label.setLayoutParams(layoutParams);
    }

    /**
     * Resets the label colour to the theme's title colour, replacing any colour set through
     * setTextColor or setLabelFont.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        label.setTextColor(getColor("settings_title"));
    }

    public void setBottomLineColor(int color) {
        if(bottomLine != null) {
            bottomLine.setBackgroundColor(color);
        }
    }

    public void setLabelParams(FrameLayout.LayoutParams params) {
        if(label != null) {
            label.setLayoutParams(params);
        }
    }

    public interface ButtonTapListener {
        void onTap(BaseView sender);
    }

    /**
     * Updates both the base text and the visible label. When the layout direction now differs from
     * the one seen at creation, the label is restyled with font 1 at size 14 and keeps its current
     * colour.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        label.setText(text);
        if(fontStateAtInit != isRtlLayout()) { // RTL State changed - reapply font params
            applyFont(label, 1, 14, label.getCurrentTextColor());
        }
    }

    public void setTextGravity(int gravity) {
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams)label.getLayoutParams());
        layoutParams.gravity = gravity;
        label.setLayoutParams(layoutParams);
    }

    public void setTextLayout(FrameLayout.LayoutParams params) {
        if(label != null && params != null) {
            label.setLayoutParams(params);
        }
    }

    /**
     * Only changes transparency; the view stays enabled and keeps reporting taps.
     */
    public void setUIEnabled(boolean flag) {
        if(flag) {
            setAlpha(1f);
        }
        else {
            setAlpha(0.5f);
        }

    }

    public LabeledButton(@NonNull Context context) {
        super(context);
    }

    /**
     * Does nothing when no listener is set; otherwise the listener receives this button as sender.
     */
    protected void notifyTap() {
        if(tapListener != null)
            tapListener.onTap(this);
    }

    public TextView getLabel() {
        return label;
    }

    public void setOnTapListener(ButtonTapListener listener) {
        tapListener = listener;
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
