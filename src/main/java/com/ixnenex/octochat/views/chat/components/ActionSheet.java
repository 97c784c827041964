/*
 * Builds a bottom-sheet style panel with a header row, a confirm row and a cancel row stacked in
 * one vertical container, and forwards taps on the rows to an optional listener. initContext
 * builds the container first, then the header, then the rows. This order matters because the
 * header and rows are added into the container and appear in the order they are added. After
 * construction a caller fills the header and confirm text through setTitles and assigns listener.
 * The cancel row's text comes from the theme strings instead.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;

import app.config.ThemeHelper;

public class ActionSheet extends BaseView {

    protected FrameLayout headerContainer;
    protected LinearLayout contentLayout;
    protected LabeledButton confirmRow, cancelRow;
    protected LabelView headerLabel;
    /**
     * Receives confirm and cancel taps; while it is null, taps on either row are ignored. Both
     * callbacks are passed null as their argument.
     */
    public PopupFactory.PopupListener2 listener;

    /**
     * Tap handler for confirmRow, wired in buildRows; the tapped view argument is not used.
     */
    private void onConfirmTapped(BaseView v) {
        if (listener != null) {
            listener.onConfirm(null);
        }
    }

    private void onCancelTapped(BaseView v) {
        if (listener != null) {
            listener.onCancel(null);
        }
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Spans the parent's width and wraps the rows' height. The gravity centres the sheet when
        // the parent is a FrameLayout that honours it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        // buildHeader and buildRows add into contentLayout, so it must exist first. The header is
        // added before the rows so it sits on top.
        buildContainer();
        buildHeader();
        buildRows();

        // Being clickable makes the sheet consume touches on its own area, so they do not fall
        // through to views underneath.
        setClickable(true);
    }

    /**
     * Adds, below the header, a full-width separator, the confirm row, a separator inset by 30dp
     * on both sides, and the cancel row. Each row is 60dp tall with its label inset 30dp from the
     * start. Must run after buildContainer because it writes into contentLayout.
     */
    protected void buildRows() {
        int horizontalMargin = dpToPx(30);
        int rowHeight = dpToPx(60);

        int separatorHeight = getSeparatorHeight();

        View separator = new View(getContext());
        separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight));
        separator.setBackgroundColor(getColor("attachment_sep_bg"));
        contentLayout.addView(separator);

        confirmRow = new LabeledButton(getContext());
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        confirmRow.setLayoutParams(confirmParams);
        confirmRow.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);
        confirmRow.setLabelFont(0, 16, getColor("settings_title"));
        contentLayout.addView(confirmRow);

        View cancelSeparator = new View(getContext());
        LinearLayout.LayoutParams cancelSeparatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        cancelSeparatorParams.setMarginStart(horizontalMargin);
        cancelSeparatorParams.setMarginEnd(horizontalMargin);
        cancelSeparator.setLayoutParams(cancelSeparatorParams);
        cancelSeparator.setBackgroundColor(getColor("attachment_sep_bg"));
        contentLayout.addView(cancelSeparator);

        cancelRow = new LabeledButton(getContext());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        cancelRow.setLayoutParams(cancelParams);
        cancelRow.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);
        // Only the cancel row's text is fixed here; the confirm row stays blank until setTitles
        // supplies it.
        cancelRow.setText(ThemeHelper.getString("cancel_small"));
        contentLayout.addView(cancelRow);
        cancelRow.setLabelFont(1, 16, getColor("gochat_blue"));

        // Tap handlers are attached once both rows exist. The handlers check listener for null at
        // tap time, so listener may be assigned after construction.
        confirmRow.setOnTapListener(this::onConfirmTapped);
        cancelRow.setOnTapListener(this::onCancelTapped);
    }

    protected void buildContainer() {
        contentLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(containerParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(getColor("bottom_sheet_bg"));
        addView(contentLayout);
    }

    /**
     * Adds a 60dp header to contentLayout with a selector background, and a label inset 30dp from
     * the start and vertically centred. The label stays empty until setTitles.
     */
    protected void buildHeader() {
        int rowHeight = dpToPx(60);

        headerContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams headerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        headerContainer.setLayoutParams(headerParams);
        headerContainer.setBackground(PopupFactory.PopupBuilder.createSelectorDrawable(getColor( "selector_bg")));
        contentLayout.addView(headerContainer);

        headerLabel = new LabelView(getContext());
        FrameLayout.LayoutParams labelParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        labelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        labelParams.setMarginStart(dpToPx(30));
        headerLabel.setLayoutParams(labelParams);
        applyFont(headerLabel.getLabel(), 0, 14, getColor("about_color"));
        headerLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerContainer.addView(headerLabel);
    }
    /**
     * The first argument becomes the header text and the second the confirm row's label. Both
     * views are created in initContext, so this only works after it has run.
     */
    public void setTitles(String headerTitle, String cameraTitle) {
        headerLabel.setText(headerTitle);
        confirmRow.setText(cameraTitle);
    }

    public ActionSheet(@NonNull Context context) {
        super(context);
    }
}
