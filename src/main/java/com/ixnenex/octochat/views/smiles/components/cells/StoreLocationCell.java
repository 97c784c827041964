/*
 * Shows one numbered step: a circular badge holding a number, then text that wraps onto more
 * lines. Placeholder texts are set when the cell is built, and setData replaces both from the JSON
 * keys "number" and "text".
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONObject;

public class StoreLocationCell extends BaseView {

    private LinearLayout container;
    private LabelView numberLabel;
    private LabelView textLabel;


    public StoreLocationCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        numberLabel = new LabelView(context);
        numberLabel.applyLabelFont(10, 16, getColor("navigation_title"));

        // An oval with a 28 dp intrinsic size, used as the number's background so the badge stays
        // round.
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.OVAL);
        dr.setColor(getColor("voucher_number"));
        int size = dpToPx(28);
        dr.setSize(size, size);
        numberLabel.setBackground(dr);
        numberLabel.setText("1");

        textLabel = new LabelView(context);
        textLabel.applyLabelFont(0, 14, getColor("navigation_title"));
        // Allows wrapping so a long step text grows the row downward instead of being cut off.
        textLabel.getLabel().setSingleLine(false);
        textLabel.setText("Like a discount? Tap \u2018Get Now\u2019");

        container.addView(numberLabel);
        container.addView(textLabel);
        addView(container);
        layoutViews();
    }

    private void layoutViews() {
        // Text sits 16 dp after the badge. The badge is centered vertically against text that may
        // be several lines tall.
        int linkLeftRight = dpToPx(16);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        numberLabel.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(linkLeftRight);
        textLabel.setLayoutParams(lp);

        // container
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dpToPx(14);
        setLayoutParams(cp);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        this.data = data;
        numberLabel.setText(data.optString("number"));
        textLabel.setText(data.optString("text"));
    }

}
