/*
 * Turns the inherited voucher detail layout into a free-voucher header. After the parent's
 * initContext builds its views, the existing priceLabel is moved into a new rounded horizontal
 * row, struck through at half opacity and followed by a localized "free" label. A localized limit
 * label is then added to headerContainer. layoutViews runs last, because it reads and edits layout
 * params that the parent setup already assigned.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.components.LabelView;

public class FreeTagView extends VoucherDetailView2 {

    LabelView freeLabel2;
    LabelView limitLabel;
    LinearLayout freeTagRow;

    /**
     * Relies on the inherited setup having already given headerContainer LinearLayout params and
     * quantityCell FrameLayout params; the casts fail otherwise. Half of the 4dp selectWidth, 2dp,
     * pads each side of the header.
     */
    private void layoutViews() {
        int sideMargin  = dpToPx(16);
        int gapMargin   = dpToPx(24);
        int selectWidth = dpToPx(4);

        // (A) Header position
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        headerParams.topMargin = sideMargin;
        headerParams.bottomMargin = 0;
        headerContainer.setPaddingRelative(selectWidth/2, 0, selectWidth/2, 0);
        headerContainer.setLayoutParams(headerParams);

        // (B) Free tag row (Strike price + FREE label)
        FrameLayout.LayoutParams freeRowParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        freeRowParams.gravity = Gravity.START;
        freeTagRow.setLayoutParams(freeRowParams);

        // (C) “FREE” label inside
        LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Half of 16dp, giving 8dp between the struck-out price and the free label.
        freeParams.setMarginStart(dpToPx(16) / 2);
        freeLabel2.setLayoutParams(freeParams);

        // (D) "Only for Freedom customers" label
        FrameLayout.LayoutParams limitLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        limitLayoutParams.topMargin = gapMargin;
        limitLayoutParams.gravity = Gravity.BOTTOM;

        limitLabel.setLayoutParams(limitLayoutParams);

        // (E) Adjust quantity position (top alignment tweak)
        FrameLayout.LayoutParams qtyParams = (FrameLayout.LayoutParams) this.quantityCell.getLayoutParams();
        // The same 4dp value nudges the quantity cell down from the top.
        qtyParams.topMargin = selectWidth;
        quantityCell.setLayoutParams(qtyParams);
    }

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);
        aboutSection.styleSavingsRow();

        // ─── 1) Create a horizontal container at top ───
        freeTagRow = new LinearLayout(context);
        GradientDrawable headerBg = new GradientDrawable();
        headerBg.setShape(GradientDrawable.RECTANGLE);
        headerBg.setColor(getColor("headset_filter_color"));
        headerBg.setCornerRadius(dpToPx(8));
        freeTagRow.setBackground(headerBg);

        freeTagRow.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.addView(freeTagRow);

        // Add the crossed-out price at start
        priceLabel.applyLabelFont(Typeface.BOLD, 12, getColor("shortcut_bg_selected"));
        priceLabel.setAlpha(0.5f);
        priceLabel.getLabel().setPaintFlags(
                priceLabel.getLabel().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
        );
        // A view can have only one parent, and Android throws if a view that has one is added
        // again. So priceLabel is detached from where the parent view placed it before it goes
        // into the row.
        priceLabel.removeFromParent();
        freeTagRow.addView(priceLabel);

        // ─── 2) FREE label ───
        freeLabel2 = new LabelView(context);
        freeLabel2.setText(localize("free"));
        freeLabel2.applyLabelFont(Typeface.BOLD, 12, getColor("shortcut_bg_selected"));
        freeLabel2.getLabel().setLetterSpacing(-0.019f);
        freeLabel2.removeFromParent();
        freeTagRow.addView(freeLabel2);

        // ─── 3) “Only for Freedom customers” label ───
        limitLabel = new LabelView(context);
        limitLabel.setText(localize("only_for_freedom_customers"));
        limitLabel.applyLabelFont(Typeface.BOLD, 12, getColor("gochat_orange"));

        limitLabel.removeFromParent();
        headerContainer.addView(limitLabel);

        layoutViews();
    }

    /**
     * Empty: the free state is already built in initContext, so on this view the call changes
     * nothing.
     */
    @Override
    public void showFreeVoucherState() {

    }

    public FreeTagView(Context context) {
        super(context);
    }
}
