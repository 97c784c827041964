/*
 * Draws an option row with a round selection marker before the title. onSelectionChanged both
 * records the checked state and redraws the marker in the theme colors. toggle flips the state and
 * setSelected sets it directly; highlighted only changes how a checked marker is filled.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.components.ShapedIconView;

public class OptionToggleView extends IconRow {

    ShapedIconView toggleView;
    protected boolean checked = false;
    protected boolean highlighted = false;

    public OptionToggleView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Drops any previous marker before creating a new one, so running init again does not
        // leave two markers in the row.
        removeView(toggleView);
        toggleView = new ShapedIconView(context);
        addView(toggleView);

        titleView.setText("option");
        hideSeparator();
        layoutViews();
        // Sets the state explicitly and draws it at once, so the row starts unchecked with its
        // marker already drawn.
        checked = false;
        onSelectionChanged(checked);
    }

    /**
     * Runs the superclass layout first, then overrides the title and marker placement. While
     * toggleView is null, only the superclass layout applies. With a visible marker the title
     * starts at 40 + 16 = 56dp, clear of the 40dp marker box inset 16dp.
     */
    @Override
    protected void layoutViews() {
        super.layoutViews();

        int marginSize = dpToPx(16);
        int imgSize = dpToPx(40);

        FrameLayout.LayoutParams titleViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleViewParams.setMarginStart(marginSize);

        FrameLayout.LayoutParams checkIconParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        checkIconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        checkIconParams.setMarginStart(marginSize);

        if (toggleView != null) {
            toggleView.setLayoutParams(checkIconParams);
            toggleView.setCircleSize(marginSize,marginSize, Gravity.CENTER);
            toggleView.setLayoutParams(checkIconParams);

            if(toggleView.getVisibility() == VISIBLE) {
                titleViewParams.setMarginEnd(dpToPx(16));
                titleViewParams.setMarginStart(imgSize + marginSize);
                titleViewParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                titleView.setLayoutParams(titleViewParams);
            }
        }
    }

    /**
     * Draws a 20dp circle of radius 10dp with a 2dp border. When checked it uses the orange color,
     * with an orange fill only if highlighted and a background-colored fill otherwise. When
     * unchecked it uses the grey color and the sheet background.
     */
    @Override
    protected void onSelectionChanged(boolean checked) {
        int size = dpToPx(20);
        if (checked) {
            int color = getColor("gochat_orange");
            this.checked = true;
            if(highlighted) {
                toggleView.setBorderedCircleWithFill(size, size / 2, color, color, dpToPx(2), color);
            } else {
                toggleView.setBorderedCircleWithFill(size, size / 2, getColor("bottom_sheet_bg"), color, dpToPx(2), color);
            }
        } else {
            this.checked = false;
            toggleView.setBorderedCircleWithFill(size, size / 2, getColor("bottom_sheet_bg"), getColor("grey_color"), dpToPx(2), getColor("bottom_sheet_bg"));
        }
    }

    public void toggle() {
        checked = !checked;
        onSelectionChanged(checked);
    }

    /**
     * Does not call super.setSelected, so the View's own selected state is untouched; only the
     * marker and the checked flag change.
     */
    @Override
    public void setSelected(boolean checked) {
        onSelectionChanged(checked);
    }

    @Override
    public void setText(String message) {
        titleView.setText(message);
    }
}
