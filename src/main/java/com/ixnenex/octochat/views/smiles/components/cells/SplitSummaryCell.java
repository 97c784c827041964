/*
 * Shows a description on the start side and, stacked on the end side, an amount with a points
 * value 18 dp below it. The description's end margin is worked out from the wider of the two end
 * labels so its text stops before them. Placeholder texts are set at build time and setTexts
 * replaces all three.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

public class SplitSummaryCell extends BaseView {

    protected TextView leftLabel;
    protected LabelView amountLabel, pointsLabel;

    public SplitSummaryCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        leftLabel = new TextView(context);
        applyFont(leftLabel, 0, 14, getColor("navigation_title"));
        leftLabel.setLetterSpacing(0.01f);
        leftLabel.setText("Brightleaf discount voucher");

        amountLabel = new LabelView(context);
        amountLabel.applyLabelFont(0, 16, getColor("settings_title"));
        amountLabel.getLabel().setLetterSpacing(0.01f);
        amountLabel.setText("AED 5");

        pointsLabel = new LabelView(context);
        pointsLabel.applyLabelFont(0, 16, getColor("about_color"));
        pointsLabel.getLabel().setLetterSpacing(0.01f);
        pointsLabel.setText("250 PTS");

        addView(leftLabel);
        addView(amountLabel);
        addView(pointsLabel);
        layoutViews();
    }

    private void layoutViews(){
        // measure(0,0) uses UNSPECIFIED specs, which gives each label's natural width for its
        // current text. Example: amount 60 px and points 80 px give an end margin of 80 px plus 5
        // dp. If both measure 0, the margin is 50 dp.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.END;
        amountLabel.setLayoutParams(flp);
        amountLabel.getLabel().measure(0,0);

        flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.END;
        flp.topMargin = dpToPx(18);
        pointsLabel.setLayoutParams(flp);

        amountLabel.measure(0,0);
        pointsLabel.measure(0,0);
        int width = Math.max(pointsLabel.getMeasuredWidth(), amountLabel.getMeasuredWidth());
        if(width <= 0){
            width = dpToPx(50);
        } else {
            width += dpToPx(5);
        }

        flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.START;
        flp.setMarginEnd(width);
        leftLabel.setLayoutParams(flp);
    }

    /**
     * Does not redo the layout, so the description's end margin matches the new texts only after
     * the next viewWillAppear.
     */
    public void setTexts(String left, String right, String points){
        leftLabel.setText(left);
        amountLabel.setText(right);
        pointsLabel.setText(points);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        leftLabel.setTextColor(getColor("navigation_title"));
        amountLabel.setTextColor(getColor("settings_title"));
        pointsLabel.setTextColor(getColor("about_color"));
    }

    public TextView getLeftLabel() {
        return leftLabel;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        layoutViews();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

}
