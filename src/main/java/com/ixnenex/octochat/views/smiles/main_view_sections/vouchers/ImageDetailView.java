/*
 * Shows one multi-line text label of offer terms, inset 16dp on the left and right. It starts with
 * a localized default sentence. setData replaces it with the localized termsAndConditions field of
 * the given JSON, and onThemeChanged reapplies the grey text color.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.smiles.SmilesResponseModel;

import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONObject;

public class ImageDetailView extends NavBarMenuView {
    SmilesResponseModel dataHelper;
    LabelView termsLabel;

    public ImageDetailView(Context context) {
        super(context);
    }

    private void layoutTerms() {
        int margin = dpToPx(16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(margin, 0, margin, 0);
        termsLabel.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        dataHelper = new SmilesResponseModel();
        termsLabel = new LabelView(context);
        termsLabel.applyLabelFont(6, 15, getColor("grey_color"));
        termsLabel.getLabel().setLetterSpacing(-0.024f);
        // Multi-line mode lets long terms wrap instead of being cut to a single line.
        termsLabel.getLabel().setSingleLine(false);
        termsLabel.getLabel().setGravity(Gravity.START);
        termsLabel.setText(localize("offer_is_valid_on_weekdays_and_weekends"));
        addView(termsLabel);
        layoutTerms();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        termsLabel.setTextColor(getColor("grey_color"));
    }

    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);
        // optString returns an empty string when the localized key is missing, so the label is
        // cleared instead of keeping the default text.
        termsLabel.setText(jsonObject.optString(dataHelper.localizeKey("termsAndConditions")));
    }
}
