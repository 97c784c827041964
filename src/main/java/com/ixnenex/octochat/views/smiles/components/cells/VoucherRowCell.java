/*
 * Builds one row of fixed height, 48 dp by default, with a title on the start side, a chevron or a
 * short text label on the end side, and a separator line along the bottom edge. setEndLabelText
 * swaps the chevron for the label. applyTheme sets every color and the themed chevron icon again.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;

public class VoucherRowCell extends LabeledButton {

    protected IconButton iconButton;
    protected IconView arrowIcon;
    protected LabelView endLabel;
    protected View separator;
    protected LabelView titleView;
    /**
     * Static, so one value sets the height for every row built after it changes.
     */
    static int rowHeightDp = 48;


    public VoucherRowCell(@NonNull Context context) {
        super(context);
    }

    public TextView getName() {
        return titleView.getLabel();
    }

    public void hideSeparator() {
        separator.setVisibility(View.INVISIBLE);
    }

    public void setTitleFont(int style, int sizeSp, int color) {
        titleView.applyLabelFont(style, sizeSp, color);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        iconButton = new IconButton(context);
        iconButton.setVisibility(GONE);

        titleView = new LabelView(context);
        applyFont(titleView.getLabel(), 0, 16, getColor("navigation_title"));

        addView(titleView);
        arrowIcon = new IconView(context);
        if (isRtlLayout()) {
            // Mirrors the chevron in right-to-left layouts so it points toward the end edge.
            arrowIcon.getIcon().setScaleX(-1);
        }
        addView(arrowIcon);

        endLabel = new LabelView(context);
        endLabel.setVisibility(GONE);
        endLabel.applyLabelFont(0, 12, getColor("about_color"));
        // Added before endLabel, so the label draws on top if the two overlap.
        addView(separator = new View(context));
        addView(endLabel);

        layoutViews();
    }

    protected void layoutViews() {
        int height = dpToPx(rowHeightDp);

        int left = dpToPx(16);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(left);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(lp);
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(left);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        arrowIcon.setLayoutParams(lp);
        // The chevron and end label share one params object, so both sit at the end edge with the
        // same 16 dp margin. Changing it changes both.
        endLabel.setLayoutParams(lp);

        // Height comes from the base class. The separator starts 16 dp in, level with the title,
        // and runs to the end edge.
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        lp.setMarginStart(left);
        lp.gravity = Gravity.BOTTOM;
        lp.topMargin = dpToPx(4);
        separator.setLayoutParams(lp);


        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        setLayoutParams(lp);
    }

    @Override
    public void onThemeChanged(String themeName) {
        applyTheme();
    }

    void applyTheme() {
        String chevronRightIcon = "country_picker_arrow";
        arrowIcon.setImageResource(ThemeHelper.getThemedIcon(chevronRightIcon));
        titleView.setTextColor(getColor("navigation_title"));
        setBackgroundColor(getColor("app_bg"));
        separator.setBackgroundColor(getColor("separator_bottom"));
    }

    /**
     * Once shown, the end label stays and the chevron stays hidden; no member here brings the
     * chevron back.
     */
    public void setEndLabelText(String txt) {
        endLabel.setVisibility(View.VISIBLE);
        endLabel.setText(txt);
        arrowIcon.setVisibility(GONE);
    }

    public void setName(String name) {
        titleView.setText(name);
    }

    public void setNameTextColor(int color) {
        titleView.setTextColor(color);
    }
}
