/*
 * Builds an order summary screen on top of the voucher detail layout: it clears the content, adds
 * a separator, a two-part summary cell and a terms checkbox, and replaces the hidden ok button
 * with a footer cell pinned to the bottom. The footer stays disabled until the checkbox is
 * checked, both after a tap and after a theme change. setData reads cost, points, VAT and several
 * localized keys from the offer JSON through the key mapper, then fills the summary and footer
 * texts.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.octochat.views.smiles.components.cells.ActionFooterCell;
import com.ixnenex.octochat.views.smiles.components.cells.SplitSummaryCell;

import app.smiles.SmilesResponseModel;

import org.json.JSONObject;

public class OrderSummaryView extends VoucherDetailView3 {
    protected View separatorView2;
    protected SplitSummaryCell summaryCell;
    protected CheckBoxView termsCheckBox;
    public ActionFooterCell continueButton;
    protected SmilesResponseModel keyMapper;

    /**
     * Runs at the end of initContext, after every view it sizes exists; the parent's private
     * layoutViews is a separate method that already ran inside super.initContext, so these params
     * replace the parent's for the scroll view.
     */
    private void layoutViews() {
        final int mg = dpToPx(16);
        final int btnHeight = dpToPx(50);


        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorView2.setLayoutParams(llp);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = mg;
        llp.setMarginStart(mg);
        llp.setMarginEnd(mg);
        summaryCell.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52));
        llp.setMarginStart(mg);
        llp.setMarginEnd(mg);
        llp.topMargin = mg;
        llp.bottomMargin = mg;
        termsCheckBox.setLayoutParams(llp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(mg);
        lp.setMarginEnd(mg);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = mg;
        continueButton.setLayoutParams(lp);

        // The scroll view starts 68dp down, below the header, and stops 66dp above the bottom
        // (50dp footer plus 16dp margin), so the footer never covers content.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = dpToPx(68);
        lp.bottomMargin = btnHeight + mg;
        scrollView.setLayoutParams(lp);
    }

    @Override
    protected void initContext(Context cx) {
        super.initContext(cx);
        contentLayout.removeAllViews();

        // Must exist before setData, which calls localizeKey on it for each language-dependent
        // field.
        keyMapper = new SmilesResponseModel();
        headerContainer.setElevation(dpToPx(6));
        titleLabel.setText(localize("order_summary"));
        closeButton.setText(localize("cancel_lowercase"));
        separatorView2 = new View(cx);
        separatorView2.setBackgroundColor(getColor("smiles_separator"));
        contentLayout.addView(separatorView2);

        summaryCell = new SplitSummaryCell(cx);
        // Up to three lines, so a long merchant and type title can wrap instead of being cut to
        // one line.
        summaryCell.getLeftLabel().setLines(3);
        summaryCell.getLeftLabel().setSingleLine(false);
        contentLayout.addView(summaryCell);

        termsCheckBox = new CheckBoxView(cx);
        termsCheckBox.setCheckBoxSkin(getColor("text_color"));
        termsCheckBox.setText(localize("i_have_read_and_agree_to_terms_and_conditions"));
        // Turns the "terms and conditions" phrase inside the checkbox label into a link that
        // closes the top popup and pushes the terms view.
        setClickableHighLightedText(termsCheckBox.getLabel(), localize("terms_and_conditions"),
                getColor("third_btn_link"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupOverlay.getInstance().dismissTopPopup();
                TermsPrivacyView tv = new TermsPrivacyView(getContext());
                ChatActionController.getInstance().pushView(tv, true);
            }
        });

        // Starts unchecked to match the disabled footer created below.
        termsCheckBox.setChecked(false);
        contentLayout.addView(termsCheckBox);
        termsCheckBox.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView t) {
                // Copies the checkbox state into the footer on each tap, so unchecking disables it
                // again.
                if (termsCheckBox.getChecked()) {
                    continueButton.setIsEnabled(true);
                } else {
                    continueButton.setIsEnabled(false);
                }
            }
        });
        // Created after the tap listener that refers to it; the listener only runs on a tap, by
        // which time the field is set.
        continueButton = new ActionFooterCell(cx);
        continueButton.setIsEnabled(false);
        addView(continueButton);

        continueButton.setOnTapListener(OrderSummaryView::onContinueTapped);

        // Hidden because the footer cell takes the ok button's place at the bottom.
        okButton.setVisibility(GONE);
        layoutViews();
    }

    private static void onContinueTapped(BaseView v) {
    }

    @Override
    public void onThemeChanged(final String name) {
        super.onThemeChanged(name);
        separatorView2.setBackgroundColor(getColor("smiles_separator"));
        summaryCell.onThemeChanged(name);
        termsCheckBox.setCheckBoxSkin(getColor("text_color"));
        // Re-derives the footer state from the checkbox so a theme change cannot leave it enabled
        // while unchecked.
        continueButton.setIsEnabled(termsCheckBox.getChecked());
    }

    @Override
    public void setData(JSONObject source) {
        super.setData(source);
        String price = source.optString("cost");
        String pts = source.optString("pointsValue");
        String title=source.optString(keyMapper.localizeKey("typeDescription"));
        String subtitle=source.optString(keyMapper.localizeKey("merchantName"));
        String shortTitle=source.optString(keyMapper.localizeKey("offerTitleDescription"));
        String tagLine=data.optString(keyMapper.localizeKey("offerTitle"));
        String category=source.optString(keyMapper.localizeKey("categoryName"));
        String vat=data.optString("vatPercentage");

        // Left text joins merchant and type, e.g. merchant "Cafe" and type "Voucher" give "Cafe's
        // Voucher"; the other two texts are the localized currency word plus price, and points
        // plus the localized abbreviation.
        summaryCell.setTexts( subtitle+"'s "+title ,  localize("aed") + " " + price, pts + " "+ localize("point_abbreviation"));
        // ".00" is appended only when the text has no decimal part, so a cost of "25" is shown as "25.00".
        continueButton.setFirstFooterText(price.contains(".") ? price : price +".00");
        // A VAT value of "5" gives "5% " followed by the localized VAT-included text.
        continueButton.setSecondFooterText(vat +"% "+ localize("vat_included"));

    }

    public OrderSummaryView(Context cx) {
        super(cx);
    }
}
