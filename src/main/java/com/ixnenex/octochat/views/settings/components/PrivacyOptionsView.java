/*
 * Shows a popup-style picker for a privacy visibility level. One vertical container stacks a title
 * row, three mutually exclusive option toggles separated by lines, and a cancel button.
 * initContext creates the container first, then the title row, then the option rows, so the title
 * is the container's first child. Clicking an option clears all three toggles, selects the clicked
 * one and reports its id to the OptionListener; cancel reports "cancel". Theme-change
 * notifications from NotificationHub are posted to the main thread and repaint the separators and
 * label, then restore the selection from the stored JSON option.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;

import org.json.JSONObject;

public class PrivacyOptionsView extends BaseView implements NotificationHub.NotificationListener {

    protected FrameLayout labelContainer;
    protected LinearLayout optionsContainer;
    protected LabelView label;
    protected OptionToggleView everyoneOption;
    protected OptionToggleView myContactsOption;
    protected OptionToggleView nobodyOption;
    protected LabeledButton cancelButton;

    public OptionListener listener;
     /**
      * Null until buildOptionRows runs; applySeparatorColors checks each one before use.
      */
     private View firstSeparator;
    private View secondSeparator;
    private View thirdSeparator;
    private View fourthSeparator;
     /**
      * The last option passed to setSelectedOption, replayed after a theme change. Click handlers
      * do not update it.
      */
     JSONObject selectedOption;
    public PrivacyOptionsView(@NonNull Context context) {super(context);}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for theme-change broadcasts while attached; onDetachedFromWindow removes this
        // view from the hub.
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationHub.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);

        // Order matters. The options container must exist before the label row and option rows are
        // added to it, and the label row goes in first so it sits on top.
        createOptionsContainer();
        createLabelRow();
        buildOptionRows();
        // Also registers here, during construction and before the view is attached.
        NotificationHub.addListener("CHANGE_THEME", this);
        setClickable(true);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        // Clearing before re-applying is needed because setSelectedOption toggles rather than
        // sets. A null stored option leaves nothing selected.
        clearSelection();
        setSelectedOption(selectedOption);
        applySeparatorColors();
        applyLabelStyle();
    }
    protected void clearSelection(){
        everyoneOption.setSelected(false);
        myContactsOption.setSelected(false);
        nobodyOption.setSelected(false);
    }

    protected void buildOptionRows() {
        // Rows are 60dp tall. The first separator spans the full width; the later ones are inset
        // 30dp on both sides.
        int edgePadding = dpToPx(30);
        int rowHeight = dpToPx(60);
        int separatorHeight = getSeparatorHeight();

        // First separator
        firstSeparator = new View(getContext());
        LinearLayout.LayoutParams firstSepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        firstSeparator.setLayoutParams(firstSepParams);
        optionsContainer.addView(firstSeparator);

        // "Everyone" row
        everyoneOption = new OptionToggleView(getContext());
        LinearLayout.LayoutParams everyoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        everyoneOption.setLayoutParams(everyoneParams);
        everyoneOption.setText(ThemeHelper.getString("everyone"));
        everyoneOption.setSelected(false);
        optionsContainer.addView(everyoneOption);

        // Second separator
        secondSeparator = new View(getContext());
        LinearLayout.LayoutParams secondSepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        secondSepParams.setMarginStart(edgePadding);
        secondSepParams.setMarginEnd(edgePadding);
        secondSeparator.setLayoutParams(secondSepParams);
        optionsContainer.addView(secondSeparator);

        // "My Contacts" row
        myContactsOption = new OptionToggleView(getContext());
        LinearLayout.LayoutParams myContactsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        myContactsOption.setLayoutParams(myContactsParams);
        myContactsOption.setText(localize("my_contacts"));
        myContactsOption.setSelected(false);
        optionsContainer.addView(myContactsOption);

        // Third separator
        thirdSeparator = new View(getContext());
        LinearLayout.LayoutParams thirdSepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        thirdSepParams.setMarginStart(edgePadding);
        thirdSepParams.setMarginEnd(edgePadding);
        thirdSeparator.setLayoutParams(thirdSepParams);
        optionsContainer.addView(thirdSeparator);

        // "Nobody" row
        nobodyOption = new OptionToggleView(getContext());
        LinearLayout.LayoutParams nobodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        nobodyOption.setLayoutParams(nobodyParams);
        nobodyOption.setText(ThemeHelper.getString("nobody"));
        nobodyOption.setSelected(false);
        optionsContainer.addView(nobodyOption);

        // Fourth separator
        fourthSeparator = new View(getContext());
        LinearLayout.LayoutParams fourthSepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
        fourthSepParams.setMarginStart(edgePadding);
        fourthSepParams.setMarginEnd(edgePadding);
        fourthSeparator.setLayoutParams(fourthSepParams);
        optionsContainer.addView(fourthSeparator);

        // "Cancel" button
        cancelButton = new LabeledButton(getContext());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, edgePadding);
        cancelButton.setText(ThemeHelper.getString("cancel_small"));
        optionsContainer.addView(cancelButton);

        // Click listeners
        everyoneOption.setOnClickListener(this::onEveryoneClicked);
        myContactsOption.setOnClickListener(this::onMyContactsClicked);
        nobodyOption.setOnClickListener(this::onNobodyClicked);
        cancelButton.setOnTapListener(this::onCancelTapped);

        // Colours are applied only after every separator and the cancel button exist.
        applySeparatorColors();
    }

    /**
     * Also sets the cancel label's font and colour, so a theme change refreshes the cancel button
     * too.
     */
    private void applySeparatorColors() {
        int bg = getColor("attachment_sep_bg");
        if (firstSeparator != null) firstSeparator.setBackgroundColor(bg);
        if (secondSeparator != null) secondSeparator.setBackgroundColor(bg);
        if (thirdSeparator != null) thirdSeparator.setBackgroundColor(bg);
        if (fourthSeparator != null) fourthSeparator.setBackgroundColor(bg);

        if (cancelButton != null) cancelButton.setLabelFont(Typeface.BOLD, 16, getColor("secondary_button"));
    }

    protected void createOptionsContainer() {
        optionsContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        optionsContainer.setLayoutParams(lp);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        addView(optionsContainer);
    }

    protected void createLabelRow() {
        int rowHeight = dpToPx(60);
        // ── "Last Seen" label row ──
        labelContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams labelContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        labelContainer.setLayoutParams(labelContainerParams);
        optionsContainer.addView(labelContainer);

        label = new LabelView(getContext());
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        labelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        labelParams.setMarginStart(dpToPx(24));
        label.setLayoutParams(labelParams);
        label.setText(ThemeHelper.getString("last_seen"));
        label.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Styled before the label is added, and styled again from onThemeChanged.
        applyLabelStyle();
        labelContainer.addView(label);
    }
    private void applyLabelStyle(){
        if(label!=null)applyFont(label.getLabel(), Typeface.NORMAL, 14, getColor("about_color"));
        // The title row background is rebuilt from the separator colour on every style pass.
        if(labelContainer!=null)labelContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("separator_bottom")));
    }

    /**
     * Ignores null. It toggles rather than sets, so the caller must clear the selection first, as
     * onThemeChanged does. A missing or unknown id makes optString return a value that matches no
     * case, so nothing is selected, but the option is still stored.
     */
    public void setSelectedOption(JSONObject option){
        if (option == null) return;
        selectedOption= option;
        String optionId = selectedOption.optString("id");
        switch (optionId) {
            case "everyone": everyoneOption.toggle(); break;
            case "my_contacts": myContactsOption.toggle(); break;
            case "nobody": nobodyOption.toggle(); break;
        }
    }

    // ── Click handlers ────────────────────────────────────────────────────────────

    private void onEveryoneClicked(View v) {
        // Clearing first keeps exactly one option selected.
        clearSelection();
        everyoneOption.setSelected(true);
        if (listener != null) listener.onOptionSelected("everyone");
    }

    private void onMyContactsClicked(View v) {
        clearSelection();
        myContactsOption.setSelected(true);
        if (listener != null) listener.onOptionSelected("my_contacts");
    }

    private void onNobodyClicked(View v) {
        clearSelection();
        nobodyOption.setSelected(true);
        if (listener != null) listener.onOptionSelected("nobody");
    }

    private void onCancelTapped(BaseView view) {
        // Cancel reuses onOptionSelected with the id "cancel", so a listener must tell it apart
        // from a real choice.
        if (listener != null) listener.onOptionSelected("cancel");
    }

    @Override
    public void onNotification(String name, Object payload) {
        // Notifications may arrive off the main thread; posting keeps the view changes on the main
        // thread.
        postToMainThread( ()-> handleAction(name) );
    }

    private void handleAction(String action){
        switch (action){
            case "CHANGE_THEME":
                // Only CHANGE_THEME is handled; any other name is ignored.
                onThemeChanged(ThemeHelper.theme);
                break;
        }
    }
    /**
     * Receives everyone, my_contacts, nobody or cancel.
     */
    public interface OptionListener { void onOptionSelected(String id); }
}
