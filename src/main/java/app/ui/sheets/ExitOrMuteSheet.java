/*
 * Bottom-sheet view with two action options and a cancel option: a vertical container holding a
 * title header, then the options separated by thin lines. The caller sets the title and the first
 * label with setTexts, and can hide the second option with setOptionsEnabled. Each tap first
 * dismisses the top popup through PopupOverlay and then calls choiceListener: the primary option
 * calls onRetry, the secondary calls onConfirm, and cancel calls onCancel.
 */
package app.ui.sheets;

import android.content.Context;
import android.graphics.Typeface;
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
import com.ixnenex.octochat.core.popup.PopupOverlay;

import app.config.ThemeHelper;
import app.listener.ConfirmListener;

public class ExitOrMuteSheet extends BaseView {

    protected FrameLayout headerContainer;
    protected LinearLayout optionsContainer;

    protected LabelView titleView;

    protected LabeledButton primaryOption;
    protected LabeledButton secondaryOption;
    protected LabeledButton cancelOption;

    protected View separator;


    /**
     * Left null here; with no listener assigned, a tap only dismisses the top popup.
     */
    public ConfirmListener choiceListener;

    public ExitOrMuteSheet(@NonNull Context context) { super(context); }

    /**
     * buildContainer must run first, because buildHeader and addOptions both add into
     * optionsContainer, and the header goes in before the options so it sits on top. Being
     * clickable, the sheet consumes touches that would otherwise pass to views behind it.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        this.setLayoutParams(params);

        this.buildContainer();
        this.buildHeader();
        this.addOptions();

        this.setClickable(true);
    }

    /**
     * Builds, from top to bottom: a full-width separator, the primary option, an inset separator
     * kept in the separator field, the secondary option, another inset separator, and cancel. Rows
     * are 60dp high with labels 30dp from the start edge. 0x10 is a text size of 16. Both actions
     * use the delete-button colour, while cancel is bold blue.
     */
    protected void addOptions() {

        int marginStartPx = dpToPx(30);
        int optionHeightPx = dpToPx(60);
        int sepHeight = getSeparatorHeight();

        View firstSep = new View(getContext());
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight
        );
        firstSep.setLayoutParams(sepParams);
        firstSep.setBackgroundColor(this.getColor("attachment_sep_bg"));
        optionsContainer.addView(firstSep);

        this.primaryOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.primaryOption.setLayoutParams(itemParams);
        this.primaryOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        // Default label, replaced by setTexts.
        this.primaryOption.setText(ThemeHelper.getString("exit_game"));
        optionsContainer.addView(this.primaryOption);
        this.primaryOption.setLabelFont(Typeface.NORMAL, 0x10, this.getColor("delete_button"));

        // Kept in a field, unlike the other separators, so that setOptionsEnabled can hide or show
        // it together with the secondary option.
        this.separator = new View(this.getContext());
        LinearLayout.LayoutParams sepParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight
        );
        // The inset uses left and right margins rather than start and end, so it stays on the same
        // physical sides in right-to-left layouts.
        sepParams2.leftMargin = marginStartPx;
        sepParams2.rightMargin = marginStartPx;
        this.separator.setLayoutParams(sepParams2);
        this.separator.setBackgroundColor(this.getColor("attachment_sep_bg"));
        optionsContainer.addView(this.separator);

        this.secondaryOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.secondaryOption.setLayoutParams(weekParams);
        this.secondaryOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.secondaryOption.setText(ThemeHelper.getString("mute_instead"));
        optionsContainer.addView(this.secondaryOption);
        this.secondaryOption.setLabelFont(Typeface.NORMAL, 0x10, this.getColor("delete_button"));

        // This separator above cancel stays visible even when the secondary option is hidden.
        View firstSep2 = new View(getContext());
        LinearLayout.LayoutParams sepParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight
        );
        sepParams3.leftMargin = marginStartPx;
        sepParams3.rightMargin = marginStartPx;
        firstSep2.setLayoutParams(sepParams3);
        firstSep2.setBackgroundColor(this.getColor("attachment_sep_bg"));
        optionsContainer.addView(firstSep2);


        this.cancelOption = new LabeledButton(this.getContext());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                optionHeightPx
        );
        this.cancelOption.setLayoutParams(cancelParams);
        this.cancelOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStartPx);
        this.cancelOption.setText(ThemeHelper.getString("cancel_small"));
        optionsContainer.addView(this.cancelOption);
        this.cancelOption.setLabelFont(Typeface.BOLD, 0x10, this.getColor("gochat_blue"));

        primaryOption.setOnTapListener( (v) -> { this.onPrimaryTapped(v); });
        secondaryOption.setOnTapListener((v) -> { this.onSecondaryTapped(v); });
        cancelOption.setOnTapListener((v) -> { this.onCancelTapped(v); });

    }

    /**
     * No background is set on this container; only the header gets one, in buildHeader.
     */
    protected void buildContainer() {
        optionsContainer = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        optionsContainer.setLayoutParams(params);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        this.addView(optionsContainer);
    }

    protected void buildHeader() {
        int headerHeight = dpToPx(60);
        headerContainer = new FrameLayout(this.getContext());
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                headerHeight
        );
        headerContainer.setLayoutParams(headerParams);
        headerContainer.setBackground(PopupFactory.PopupBuilder.createBackground(this.getColor("selector_bg")));

        optionsContainer.addView(headerContainer);

        titleView = new LabelView(this.getContext());
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleParams.setMarginStart(dpToPx(30));
        titleView.setLayoutParams(titleParams);
        // Starts with the mute-messages text, which setTexts overwrites.
        titleView.setText(ThemeHelper.getString("mute_messages_for"));
        this.applyFont(titleView.getLabel(), Typeface.NORMAL, 14, this.getColor("about_color"));
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerContainer.addView(titleView);
    }

    /**
     * Needs initContext to have built titleView and primaryOption; the secondary and cancel labels
     * are left untouched.
     */
    public void setTexts(String title, String firstOption) {
        this.titleView.setText(title);
        this.primaryOption.setText(firstOption);
    }

    /**
     * When disabled, the separator becomes INVISIBLE, so its line of space remains, while the
     * secondary option goes through hide().
     */
    public void setOptionsEnabled(boolean enabled) {
        if (enabled) {
            this.separator.setVisibility(View.VISIBLE);
            this.secondaryOption.show();
        } else {
            this.separator.setVisibility(View.INVISIBLE);
            this.secondaryOption.hide();
        }
    }

    /**
     * The dismiss call happens even when no listener is set, and always before the listener runs.
     */
    private void onPrimaryTapped(BaseView v) {
        PopupOverlay.getInstance().dismissTopPopup();
        if (choiceListener != null) choiceListener.onRetry();
    }

    private void onSecondaryTapped(BaseView v) {
        PopupOverlay.getInstance().dismissTopPopup();
        if (choiceListener != null) choiceListener.onConfirm();
    }

    /**
     * Cancel follows the same order: dismiss first, then report onCancel.
     */
    private void onCancelTapped(BaseView v) {
        PopupOverlay.getInstance().dismissTopPopup();
        if (choiceListener != null) choiceListener.onCancel();
    }

}
