/*
 * Voucher detail body laid out as one vertical column. It holds intro text, a row with a savings
 * cell and an alarm cell side by side, a "how it works" row between two dividers, a footer title
 * and a collapsible text with a "read more" link. Taps arrive through onTap and are told apart by
 * mIndex: 2 opens a VoucherDetailView3 in a popup and 3 toggles the text between one line and
 * several. applyTheme sets colours and icons at start-up and again on each theme change, which is
 * also passed to the child cells and any open popup content.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.widgets.ExpandableTextView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.smiles.components.cells.IconTitleCell;
import com.ixnenex.octochat.views.smiles.components.cells.VoucherRowCell;

public class VoucherDetailView extends NavBarMenuView implements LabeledButton.ButtonTapListener {

    protected LinearLayout contentLayout;
    protected LabelView introView;
    protected FrameLayout savingsContainer;
    protected IconTitleCell savingsRow;
    protected IconTitleCell alarmRow;
    protected View topDivider;
    protected VoucherRowCell howItWorksCell;
    protected View bottomDivider;
    protected LabelView footerLabel;
    protected ExpandableTextView readMoreButton;

    /**
     * Starts true, and each read-more tap flips it. While it is true, the next tap switches the
     * text to multi-line; while false, back to single-line.
     */
    protected Boolean expanded = true;
    /**
     * Created and prepared once in initContext; its content is replaced each time the how-it-works
     * popup opens.
     */
    PopupFactory.Popup popup;

    /**
     * The most recent how-it-works content, kept so that theme changes reach it once it exists.
     */
    protected VoucherDetailView3 detailView;

    public VoucherDetailView(Context context) {
        super(context);
    }

    /**
     * The same separator params object goes to both dividers, and the same header params to
     * introView and footerLabel, so a later edit to one also changes the other.
     */
    private void layoutAll() {

        int buttonHeight        = dpToPx(70);
        int sideMargin          = dpToPx(16);
        int logoSize            = dpToPx(42);
        int abbrGap             = dpToPx(24);
        int introHeight         = dpToPx(32);

        // Separators
        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        separatorLayoutParams.setMarginStart(sideMargin);
        separatorLayoutParams.topMargin = sideMargin;

        topDivider.setLayoutParams(separatorLayoutParams);
        bottomDivider.setLayoutParams(separatorLayoutParams);

        // Headers
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(48)
        );
        headerLayout.setMarginStart(sideMargin);
        headerLayout.topMargin = sideMargin;
        introView.setLayoutParams(headerLayout);
        footerLabel.setLayoutParams(headerLayout);

        LinearLayout.LayoutParams savingsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        savingsLayout.setMarginStart(sideMargin);
        // The container ends three side margins (48dp) before the end edge.
        savingsLayout.setMarginEnd(sideMargin * 3);
        savingsLayout.topMargin = sideMargin;
        savingsContainer.setLayoutParams(savingsLayout);

        FrameLayout.LayoutParams savingsRowLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        savingsRowLayout.gravity = Gravity.END;
        savingsRowLayout.setMarginEnd(sideMargin);
        savingsRow.setLayoutParams(savingsRowLayout);

        FrameLayout.LayoutParams explainLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        explainLayout.gravity = Gravity.START;
        alarmRow.setLayoutParams(explainLayout);

        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cellLayoutParams.setMarginStart(sideMargin);
        cellLayoutParams.topMargin = sideMargin;
        howItWorksCell.setLayoutParams(cellLayoutParams);

        LinearLayout.LayoutParams readMoreLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The top and bottom margins are a third and a half of the side margin in pixels, using
        // integer division. With a 48px margin, that gives 16px and 24px.
        readMoreLayoutParams.setMargins(sideMargin, sideMargin/3, sideMargin, sideMargin/2);
        readMoreButton.setLayoutParams(readMoreLayoutParams);

        FrameLayout.LayoutParams popupLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        popupLayout.gravity = Gravity.START | Gravity.BOTTOM;

        popup.setLayoutParams(popupLayout);

        // styleSavingsRow overrides the END gravity just given to savingsRow and makes it visible.
        // After start-up, the savings cell therefore sits at the start and the alarm cell at the
        // end.
        styleSavingsRow();
    }

    /**
     * The order matters: the popup is created first so layoutAll can set its params, and every
     * view must exist before applyTheme and layoutAll dereference them.
     */
    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        popup = PopupFactory.create(getContext());
        popup.prepare();

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        introView = new LabelView(context);
        introView.applyLabelFont(Typeface.NORMAL, 12, getColor("grey_color"));
        introView.getLabel().setLetterSpacing(0.09f);
        contentLayout.addView(introView);

        savingsContainer = new FrameLayout(context);
        contentLayout.addView(savingsContainer);

        savingsRow = new IconTitleCell(context);
        savingsRow.setTitle(localize("estimated_savings"));
        // Hidden at creation, but layoutAll ends by calling styleSavingsRow, which makes it
        // visible again.
        savingsRow.setVisibility(View.GONE);
        savingsContainer.addView(savingsRow);

        alarmRow = new IconTitleCell(context);
        savingsContainer.addView(alarmRow);

        topDivider = new View(context);
        contentLayout.addView(topDivider);

        howItWorksCell = new VoucherRowCell(context);
        howItWorksCell.setName(localize("how_it_works"));
        howItWorksCell.hideSeparator();
        // The mIndex tags let onTap tell this row (2) from the read-more text (3).
        howItWorksCell.mIndex = 2;
        howItWorksCell.setOnTapListener(this);
        contentLayout.addView(howItWorksCell);

        bottomDivider = new View(context);
        contentLayout.addView(bottomDivider);

        footerLabel = new LabelView(context);
        footerLabel.applyLabelFont(13, 15, getColor("navigation_title"));
        footerLabel.getLabel().setLetterSpacing(0.024f);
        contentLayout.addView(footerLabel);

        readMoreButton = new ExpandableTextView(context);
        readMoreButton.setTruncatedText(
                "",
                2,
                localize("read_more"),
                true,
                getColor("gochat_orange")
        );
        readMoreButton.applyFont(readMoreButton.getLabel(), Typeface.NORMAL, 12, getColor("about_color"));
        readMoreButton.getLabel().setLetterSpacing(0.021f);
        readMoreButton.getLabel().setEllipsize(TextUtils.TruncateAt.END);

        readMoreButton.mIndex = 3;
        contentLayout.addView(readMoreButton);

        applyTheme();

        layoutAll();
    }

    /**
     * Case 2 closes the current top popup, builds a fresh VoucherDetailView3 and shows it through
     * the shared popup. Its close and OK buttons both dismiss that popup through
     * ChatActionController. Case 3 flips the label between single-line and multi-line according to
     * expanded.
     */
    @Override
    public void onTap(BaseView btn) {

        switch (btn.mIndex) {
            case 2:
                // open how it works popup using detail view

                PopupOverlay.getInstance().dismissTopPopup();

                VoucherDetailView self = this;
                detailView = new VoucherDetailView3(getContext());
                detailView.closeButton.setOnTapListener(View -> self.closePopup(View));
                detailView.okButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                    @Override
                    public void onTap(BaseView btn) {
                        ChatActionController.getInstance().dismissPopup(popup);
                    }
                });

                popup.setContent(detailView);
                PopupOverlay.getInstance().showAttachment(popup.getContainer());
                break;

            case 3:

                if(expanded) {
                    readMoreButton.getLabel().setSingleLine(false);
                    expanded = Boolean.FALSE;
                } else {
                    readMoreButton.getLabel().setSingleLine(true);
                    expanded = Boolean.TRUE;
                }

            default:
                break;
        }

    }

    /**
     * Colours the views that initContext built, so it must not run before they exist. It is called
     * from initContext and from onThemeChanged.
     */
    protected void applyTheme() {

        int separatorColor = getColor("gochat_separator");

        howItWorksCell.setBackgroundColor(getColor("bottom_sheet_bg"));

        howItWorksCell.setTitleFont(
                6,
                17,
                getColor("secondary_button")
        );

        introView.setTextColor(getColor("grey_color"));
        footerLabel.setTextColor(getColor("navigation_title"));

        bottomDivider.setBackgroundColor(separatorColor);
        topDivider.setBackgroundColor(separatorColor);
        savingsRow.setIcon(ThemeHelper.getThemedIcon("input_wallet"));
        alarmRow.setIcon(ThemeHelper.getThemedIcon("gochat_alarm"));
    }

    /**
     * Makes the savings cell visible and swaps the two cells' sides, savings to the start and
     * alarm to the end. It casts the existing params, so it only works once layoutAll has given
     * both cells FrameLayout params.
     */
    public void styleSavingsRow() {

        savingsRow.setVisibility(View.VISIBLE);  // show it

        // swap to start
        FrameLayout.LayoutParams savingsLp = (FrameLayout.LayoutParams) savingsRow.getLayoutParams();
        savingsLp.gravity = Gravity.START;
        savingsRow.setLayoutParams(savingsLp);

        // swap alarm to end
        FrameLayout.LayoutParams alarmLp = (FrameLayout.LayoutParams) alarmRow.getLayoutParams();
        alarmLp.gravity = Gravity.END;
        alarmRow.setLayoutParams(alarmLp);
    }

    /**
     * The child cells and any popup content are updated first; then applyTheme re-applies this
     * view's own colours and icons.
     */
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        alarmRow.onThemeChanged(themeName);
        savingsRow.onThemeChanged(themeName);
        howItWorksCell.onThemeChanged(themeName);

        if (detailView != null)
            detailView.onThemeChanged(themeName);

        applyTheme();
    }

    /**
     * Wired to the close button of the how-it-works content; it dismisses the shared popup.
     */
    private void closePopup(BaseView btn) {

        ChatActionController.getInstance().dismissPopup(popup);
    }
}
