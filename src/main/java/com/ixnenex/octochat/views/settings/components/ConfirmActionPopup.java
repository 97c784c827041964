package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;

/**
 * Represents a custom popup dialog in the app that contains a description label, two choice buttons and a cancel button.
 */
public class ConfirmActionPopup extends BaseView implements NotificationHub.NotificationListener {

    /**
     * Interface to notify clients of user choices from the popup buttons
     */
    public interface ConfirmListener {
        void onChoice(boolean yes);
        void onCancel();
    }


    protected LabelView descriptionLabel;
    protected LabeledButton primaryButton;
    protected LabeledButton secondaryButton;
    protected LabeledButton cancelButton;
    protected FrameLayout headerContainer;
    protected LinearLayout buttonContainer;

    protected View separatorTop, separatorMiddle, separatorBottom;

    /**
     * A reference to a delegate to notify user actions to
     */
    protected ConfirmListener delegate;


    //----------------------------
    // Initialization

    public ConfirmActionPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prms.gravity = Gravity.CENTER;
        setLayoutParams(prms);

        // The container has to be built before the header and buttons are added to it, and the
        // colors are set last because setColors dereferences buttonContainer.
        buildContainer();
        buildHeader();
        buildButtons();
        setColors();

        setClickable(true);

        // The popup listens for theme changes itself, and onNotification sends the handling to the
        // main thread.
        NotificationHub.addListener("CHANGE_THEME", this);
    }

    protected void buildButtons() {
        LinearLayout.LayoutParams prms;
        int margin = dpToPx(30);
        int height = dpToPx(60);
        int separatorHeight = getSeparatorHeight();

        // Create a primary separator and add it to the button container
        separatorTop = new View(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        separatorTop.setLayoutParams(prms);
        buttonContainer.addView(separatorTop);

        // Create and add the main button
        primaryButton = new LabeledButton(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        primaryButton.setLayoutParams(prms);
        primaryButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, margin);
        buttonContainer.addView(primaryButton);

        // Create and add the middle separator
        separatorMiddle = new View(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        prms.setMarginStart(margin);
        prms.setMarginEnd(margin);
        separatorMiddle.setLayoutParams(prms);
        buttonContainer.addView(separatorMiddle);

        // Create and add the secondary button
        secondaryButton = new LabeledButton(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        secondaryButton.setLayoutParams(prms);
        secondaryButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, margin);
        buttonContainer.addView(secondaryButton);

        // Create and add the secondary separator
        separatorBottom = new View(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        // Left and right margins are used here, unlike the start and end margins on the middle
        // separator, so in right-to-left layouts this separator is not mirrored.
        prms.leftMargin = margin;
        prms.rightMargin = margin;
        separatorBottom.setLayoutParams(prms);
        buttonContainer.addView(separatorBottom);

        // Create and add the cancel button
        cancelButton = new LabeledButton(getContext());
        prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        cancelButton.setLayoutParams(prms);
        cancelButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, margin);
        cancelButton.setText(ThemeHelper.getString("cancel_small"));
        buttonContainer.addView(cancelButton);

        // Configure button listeners
        primaryButton.setOnTapListener(this::notifyDeclined);
        secondaryButton.setOnTapListener(this::notifyConfirmed);
        cancelButton.setOnTapListener(this::notifyCancelled);
    }

    protected void buildContainer() {
        buttonContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonContainer.setLayoutParams(prms);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        addView(buttonContainer);
    }

    protected void buildHeader() {
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(30);

        headerContainer = new FrameLayout(getContext());
        headerContainer.setLayoutParams(prms);
        buttonContainer.addView(headerContainer);

        descriptionLabel = new LabelView(getContext());
        descriptionLabel.getLabel().setSingleLine(false);
        descriptionLabel.getLabel().setMaxLines(2);
        FrameLayout.LayoutParams fprms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fprms.gravity = Gravity.START;
        fprms.setMargins(margin, dpToPx(24), margin, dpToPx(16));
        descriptionLabel.setLayoutParams(fprms);
        descriptionLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        headerContainer.addView(descriptionLabel);
    }

    //------------------------
    // Getters and setters

    /**
     * Sets popup content with the specified description and main button label
     * @param descr the description text
     * @param button the main button label
     */
    public void setContent(String descr, String button) {
        // A null button label leaves the popup as it is. A non-null one is applied even when descr
        // is null.
        if (descriptionLabel == null || button == null) {
            return;
        }
        descriptionLabel.setText(descr);
        primaryButton.setText(button);

        // The "unblock" label uses the normal text color; every other label uses the delete color.
        if (button.equals(localize("unblock"))) {
            primaryButton.setTextColor(getColor("text_color"));
        } else {
            primaryButton.setTextColor(getColor("delete_button"));
        }
    }

    public void setDelegate(ConfirmListener listener) {
        delegate = listener;
    }

    public void setSecondaryVisible(boolean visible) {
        if (visible) {
            secondaryButton.show();
            separatorBottom.setVisibility(View.VISIBLE);
        } else {
            secondaryButton.hide();
            // INVISIBLE keeps the space of the hidden separator, so the popup's height stays the
            // same.
            separatorBottom.setVisibility(INVISIBLE);
        }
    }


    //-----------------------
    // Event processing

    private void notifyCancelled(BaseView baseView) {
        if (delegate != null) {
            delegate.onCancel();
        }
    }

    private void notifyConfirmed(BaseView baseView) {
        if (delegate != null) {
            delegate.onChoice(true);
        }
    }

    private void notifyDeclined(BaseView baseView) {
        if (delegate != null) {
            delegate.onChoice(false);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setColors();
    }

    @Override
    public void onNotification(final String event, final Object data) {
        postToMainThread(() -> handleNotification(event));
    }

    private void handleNotification(String event) {
        switch (event) {
            case "CHANGE_THEME": {
                onThemeChanged(ThemeHelper.theme);
                break;
            }
        }
    }

    private void setColors() {
        applyButtonColors();
        applyHeaderColors();
        buttonContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("bottom_sheet_bg")));
    }

    private void applyHeaderColors() {
        if (headerContainer != null) {
            headerContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("separator_bottom")));
        }
        if (descriptionLabel != null) {
            descriptionLabel.applyLabelFont(Typeface.NORMAL, 14, getColor("about_color"));
        }
    }

    private void applyButtonColors() {
        int separatorColor = getColor("attachment_sep_bg");
        int delete = getColor("delete_button");

        if (separatorTop != null) {
            separatorTop.setBackgroundColor(separatorColor);
        }
        if (primaryButton != null) {
            primaryButton.setLabelFont(Typeface.NORMAL, 16, delete);
            // setLabelFont gives the primary label the delete color, then setContent applies the
            // color again based on the current label so an "unblock" label keeps its normal color
            // after a theme change.
            setContent(descriptionLabel.getText(), primaryButton.getLabel().getText().toString());
        }
        if (separatorMiddle != null) {
            separatorMiddle.setBackgroundColor(separatorColor);
        }
        if (separatorBottom != null) {
            separatorBottom.setBackgroundColor(separatorColor);
        }
        // A hidden secondary button keeps its old font color until the next theme change in which
        // it is visible.
        if (secondaryButton != null && secondaryButton.getVisibility() == View.VISIBLE) {
            secondaryButton.setLabelFont(Typeface.NORMAL, 16, delete);
        }
        if (cancelButton != null) {
            cancelButton.setLabelFont(Typeface.BOLD, 16, getColor("secondary_button"));
        }
    }
}
