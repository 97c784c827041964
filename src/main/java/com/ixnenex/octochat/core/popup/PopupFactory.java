package com.ixnenex.octochat.core.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;

import org.json.JSONArray;
import org.json.JSONObject;

import app.calling.FeedbackTextInputView;
import app.json.JsonUtils;
import app.popover.ArrowView;

/**
 * A popup shown through PopupOverlay: a card with a title, a message and two buttons, a list of
 * options, or any content view. The static create methods return a PopupItem, which is also a
 * PopupFactory, Popup, PopupButton, PopupBuilder and every other name the callers give it.
 * Setters return the popup itself so calls can be chained; build() lays it out and returns it.
 * The third text given to setTexts labels the first button, the fourth the second one.
 */
public class PopupFactory extends BaseView
{
    public interface PopupAnimationListener { void onAnimationEnd(); }
    public interface AnimationListener extends PopupAnimationListener { }
    public interface LengthListener { void onLengthChanged(int length); }
    public interface PopupHandler { }
    public interface PopupCallback { }

    /** Two-button and option listener. Implementations override one name for each button. */
    public interface PopupListener2
    {
        default void onConfirm(PopupItem item) { }
        default void onPositive(PopupItem item) { }
        default void onPrimaryClick(PopupItem item) { }
        default void onPositiveClick(PopupItem item) { }
        default void onPositiveClick(PopupButton item) { }
        default void onKeep(PopupItem item) { }
        default void onFirstButtonTap(PopupItem item) { }
        default void onFirstAction(PopupItem item) { }
        default void onContinue(PopupItem item) { }
        default void onItemSelected(PopupItem item) { }
        default void onSelect(PopupItem item) { }
        default void onDelete(PopupItem item) { }
        default void onAction(PopupItem item) { }
        default void onPrimaryAction(PopupItem item) { }

        default void onCancel(PopupItem item) { }
        default void onNegative(PopupItem item) { }
        default void onSecondaryClick(PopupItem item) { }
        default void onNegativeClick(PopupItem item) { }
        default void onNegativeClick(PopupButton item) { }
        default void onDiscard(PopupItem item) { }
        default void onSecondButtonTap(PopupItem item) { }
        default void onSecondAction(PopupItem item) { }
        default void onOpenSettings(PopupItem item) { }
        default void onItemCancelled(PopupItem item) { }
        default void onDismiss(PopupItem item) { }
        default void onSecondaryAction(PopupItem item) { }
    }

    /** For this listener the first button is the negative one and the second the positive one. */
    public interface PopupListener extends PopupListener2
    {
        default void onConfirm(Popup popup) { }
        default void onConfirm(PopupButton popup) { }
        default void onNegative(Popup popup) { }

        default void onCancel(Popup popup) { }
        default void onCancel(PopupButton popup) { }
        default void onPositive(Popup popup) { }

        @Override
        default void onConfirm(PopupItem item)
        {
            onConfirm((Popup) item);
            onConfirm((PopupButton) item);
            onNegative((Popup) item);
        }

        @Override
        default void onCancel(PopupItem item)
        {
            onCancel((Popup) item);
            onCancel((PopupButton) item);
            onPositive((Popup) item);
        }
    }

    public interface PopupActionListener extends PopupListener2
    {
        default void onConfirm(PopupButton button) { }
        default void onPrimary(PopupButton button) { }
        default void onPrimaryAction(PopupButton button) { }
        default void onPositive(PopupButton button) { }
        default void onRetry(PopupButton button) { }
        default void onOptionSelected(PopupButton button) { }

        default void onCancel(PopupButton button) { }
        default void onSecondary(PopupButton button) { }
        default void onSecondaryAction(PopupButton button) { }
        default void onNegative(PopupButton button) { }
        default void onDismiss(PopupButton button) { }

        @Override
        default void onConfirm(PopupItem item)
        {
            PopupButton button = item;
            onConfirm(button);
            onPrimary(button);
            onPrimaryAction(button);
            onPositive(button);
            onRetry(button);
            onOptionSelected(button);
        }

        @Override
        default void onCancel(PopupItem item)
        {
            PopupButton button = item;
            onCancel(button);
            onSecondary(button);
            onSecondaryAction(button);
            onNegative(button);
            onDismiss(button);
        }
    }

    public interface ButtonListener extends PopupListener2
    {
        default void onConfirm(PopupButton button) { }
        default void onConfirm(PopupView view) { }

        default void onDismiss(PopupButton button) { }
        default void onCancel(PopupView view) { }

        @Override
        default void onConfirm(PopupItem item)
        {
            onConfirm((PopupButton) item);
            onConfirm((PopupView) item);
        }

        @Override
        default void onCancel(PopupItem item)
        {
            onDismiss((PopupButton) item);
            onCancel((PopupView) item);
        }
    }

    public interface ConfirmListener extends PopupListener2
    {
        default void onConfirm(Popup popup) { }
        default void onConfirm(PopupDialog popup) { }

        default void onCancel(Popup popup) { }
        default void onCancel(PopupDialog popup) { }

        @Override
        default void onConfirm(PopupItem item)
        {
            onConfirm((Popup) item);
            onConfirm((PopupDialog) item);
        }

        @Override
        default void onCancel(PopupItem item)
        {
            onCancel((Popup) item);
            onCancel((PopupDialog) item);
        }
    }

    /** For this listener the first button is the negative answer and the second the positive. */
    public interface AnswerListener extends PopupListener2
    {
        void onNegative(Answer answer);
        void onPositive(Answer answer);

        @Override
        default void onConfirm(PopupItem item) { onNegative((Answer) item); }

        @Override
        default void onCancel(PopupItem item) { onPositive((Answer) item); }
    }

    public interface RatingListener
    {
        void onSubmit(InfoPopup popup, int rating, String description);
        void onDismiss(InfoPopup popup);
    }

    public interface PopupDismissListener
    {
        default void onDismissed(PopupTextView view) { }
        default void onAction(PopupTextView view) { }
        void onClose();
    }

    protected View overlayView;
    protected LinearLayout contentLayout;
    protected TextView titleView;
    protected TextView messageView;
    protected EditText inputView;
    protected FrameLayout listContainer;
    protected LinearLayout optionsLayout;
    protected LinearLayout buttonContainer;
    protected LabeledButton confirmButton;
    protected LabeledButton cancelButton;

    protected PopupListener2 popupListener;
    protected PopupAnimationListener dismissAction;

    protected JSONArray options;
    protected JSONObject selectedOption;
    protected View contentView;
    protected int sideMargin;
    protected boolean bottomSheet;

    public PopupFactory(Context context) { super(context); }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        sideMargin = dpToPx(40);

        overlayView = new View(context);
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(overlayView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setClickable(true);
        contentLayout.setBackground(createRoundedBackground(getColor("popup_background"), dpToPx(12)));
        addView(contentLayout);

        titleView = new TextView(context);
        applyFont(titleView, 1, 16, getColor("navigation_title"));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(titleView, textParams(dpToPx(24)));

        messageView = new TextView(context);
        applyFont(messageView, 0, 14, getColor("text_color"));
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(messageView, textParams(dpToPx(8)));

        inputView = new EditText(context);
        inputView.setSingleLine(true);
        inputView.setVisibility(GONE);
        contentLayout.addView(inputView, textParams(dpToPx(8)));

        listContainer = new FrameLayout(context);
        contentLayout.addView(listContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        buttonRowParams.topMargin = dpToPx(16);
        contentLayout.addView(buttonContainer, buttonRowParams);

        setupList();
        addButtons();
        layoutCard();
    }

    private LinearLayout.LayoutParams textParams(int top)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(20), top, dpToPx(20), 0);
        return params;
    }

    protected void setupList()
    {
        optionsLayout = new LinearLayout(getContext());
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        listContainer.addView(optionsLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    protected void addButtons()
    {
        confirmButton = new LabeledButton(getContext());
        confirmButton.setTextColor(getColor("gochat_blue"));
        confirmButton.setOnTapListener(sender -> onFirstTapped());
        confirmButton.setVisibility(GONE);
        buttonContainer.addView(confirmButton, buttonParams());

        cancelButton = new LabeledButton(getContext());
        cancelButton.setTextColor(getColor("gochat_blue"));
        cancelButton.setOnTapListener(sender -> onSecondTapped());
        cancelButton.setVisibility(GONE);
        buttonContainer.addView(cancelButton, buttonParams());
    }

    private LinearLayout.LayoutParams buttonParams()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 0.5f;
        return params;
    }

    private void layoutCard()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (bottomSheet)
        {
            params.gravity = Gravity.BOTTOM;
        }
        else
        {
            params.gravity = Gravity.CENTER;
            params.leftMargin = sideMargin;
            params.rightMargin = sideMargin;
        }
        contentLayout.setLayoutParams(params);
    }

    // Texts

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setTexts(String title, String message, String firstButton, String secondButton)
    {
        showText(titleView, title);
        showText(messageView, message);
        setButtonText(confirmButton, firstButton);
        setButtonText(cancelButton, secondButton);
        return (T) this;
    }

    private static void showText(TextView view, String text)
    {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private static void setButtonText(LabeledButton button, String text)
    {
        if (button == null) { return; }
        button.setText(text == null ? "" : text);
        button.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public <T extends PopupFactory> T setText(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T setContent(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T setMessages(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T setButtons(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T setLabels(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T withTexts(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T withConfirmation(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T setTextAndButtons(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T createAlert(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }
    public <T extends PopupFactory> T createTwoButtonPopup(String title, String message, String firstButton, String secondButton) { return setTexts(title, message, firstButton, secondButton); }

    /** A title over a list of options. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setHeader(String title, String message)
    {
        showText(titleView, title);
        showText(messageView, message);
        return (T) this;
    }
    public <T extends PopupFactory> T setTitle(String title, String message) { return setHeader(title, message); }
    public <T extends PopupFactory> T withTitle(String title, String message) { return setHeader(title, message); }
    public <T extends PopupFactory> T createPopup(String title, String message) { return setHeader(title, message); }

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setInputHint(String hint, String text)
    {
        inputView.setHint(hint);
        inputView.setText(text);
        inputView.setVisibility(VISIBLE);
        return (T) this;
    }

    public String getInputText() { return inputView.getText().toString(); }

    // Sizes and styles

    /** Space between the card and the sides of the screen, in pixels. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setMargin(int px)
    {
        sideMargin = px;
        layoutCard();
        return (T) this;
    }

    public <T extends PopupFactory> T setPadding(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setSpacing(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setTopMargin(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setMarginTop(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setWidth(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setMaxWidth(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setContentPadding(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setSideMargin(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setOffset(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setVerticalMargin(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setVerticalPadding(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setButtonHeight(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setCornerRadius(int px) { return setMargin(px); }
    public <T extends PopupFactory> T withMarginPx(int px) { return setMargin(px); }
    public <T extends PopupFactory> T setPaddingPx(int px) { return setMargin(px); }

    /**
     * Font index, size in dp and colour of a text. A value without alpha, such as the 1 some
     * callers pass, is not a colour and leaves the colour as it is.
     */
    private void styleText(TextView view, int font, int size, int color)
    {
        applyFont(view, font, size, (color >>> 24) == 0 ? view.getCurrentTextColor() : color);
    }

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setTitleStyle(int font, int size, int color)
    {
        styleText(titleView, font, size, color);
        return (T) this;
    }

    public <T extends PopupFactory> T withTitleStyle(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setMessageStyle(int font, int size, int color) { styleText(messageView, font, size, color); return self(); }
    public <T extends PopupFactory> T setPadding(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setStyle(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setItemSpacing(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setButtonLayout(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setTextGravity(int font, int size, int color) { return setTitleStyle(font, size, color); }
    public <T extends PopupFactory> T setMargins(int font, int size, int color) { return setTitleStyle(font, size, color); }

    /** Font, size and gravity of the title and the message. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setSizing(int font, int size, int maxLines, int gravity)
    {
        styleText(titleView, font, size, 0);
        titleView.setMaxLines(maxLines);
        titleView.setGravity(gravity);
        messageView.setGravity(gravity);
        return (T) this;
    }

    public <T extends PopupFactory> T setTextStyle(int font, int size, int maxLines, int gravity) { return setSizing(font, size, maxLines, gravity); }

    /** Gravity of the title and the message; 0 keeps them at the start. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setTextGravity(int gravity)
    {
        int g = gravity == 0 ? Gravity.START : gravity;
        titleView.setGravity(g);
        messageView.setGravity(g);
        return (T) this;
    }

    public <T extends PopupFactory> T setStyle(int gravity) { return setTextGravity(gravity); }

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setMessageStyle(int font, int size)
    {
        styleText(messageView, font, size, 0);
        return (T) this;
    }

    public <T extends PopupFactory> T setTextSize(int font, int size) { return setMessageStyle(font, size); }

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setFirstButtonStyle(int font, int size, int color)
    {
        styleText(confirmButton.getLabel(), font, size, color);
        return (T) this;
    }

    public <T extends PopupFactory> T withFirstButton(int font, int size, int color) { return setFirstButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setLeftButtonStyle(int font, int size, int color) { return setFirstButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setPrimaryTextStyle(int font, int size, int color) { return setFirstButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setCancelButtonFont(int font, int size, int color) { return setFirstButtonStyle(font, size, color); }

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setSecondButtonStyle(int font, int size, int color)
    {
        styleText(cancelButton.getLabel(), font, size, color);
        return (T) this;
    }

    public <T extends PopupFactory> T withSecondButton(int font, int size, int color) { return setSecondButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setRightButtonStyle(int font, int size, int color) { return setSecondButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setSecondaryTextStyle(int font, int size, int color) { return setSecondButtonStyle(font, size, color); }
    public <T extends PopupFactory> T setConfirmButtonFont(int font, int size, int color) { return setSecondButtonStyle(font, size, color); }

    public <T extends PopupFactory> T setButtonStyle(int font, int size, int color)
    {
        setFirstButtonStyle(font, size, color);
        return setSecondButtonStyle(font, size, color);
    }

    public <T extends PopupFactory> T setButtonStyle(int font, int size) { return setButtonStyle(font, size, 0); }

    /** Text colour of the first button, e.g. red for a destructive action. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setConfirmColor(int color)
    {
        confirmButton.setTextColor(color);
        return (T) this;
    }

    public <T extends PopupFactory> T setButtonColor(int color) { return setConfirmColor(color); }
    public <T extends PopupFactory> T setPositiveColor(int color) { return setConfirmColor(color); }
    public <T extends PopupFactory> T setPositiveButtonColor(int color) { return setConfirmColor(color); }
    public <T extends PopupFactory> T setDangerButton(int color) { return setConfirmColor(color); }
    public <T extends PopupFactory> T setHighlightColor(int color) { return setConfirmColor(color); }
    public <T extends PopupFactory> T setIconColor(int color) { return setConfirmColor(color); }

    // Listeners

    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setListener(PopupListener2 listener)
    {
        popupListener = listener;
        return (T) this;
    }

    public <T extends PopupFactory> T withListener(PopupListener2 listener) { return setListener(listener); }

    public <T extends PopupFactory> T setActionListener(PopupListener2 listener) { return setListener(listener); }
    public <T extends PopupFactory> T setButtonListener(PopupListener2 listener) { return setListener(listener); }

    @SuppressWarnings("unchecked")
    private <T extends PopupFactory> T self() { return (T) this; }

    /** The first button, or an option row, was tapped: the popup closes and the listener hears it. */
    protected void onFirstTapped()
    {
        PopupOverlay.getInstance().removePopup(this);
        if (popupListener != null)
        {
            PopupListener2 l = popupListener;
            PopupItem item = self();
            l.onConfirm(item);
            l.onPositive(item);
            l.onPrimaryClick(item);
            l.onPositiveClick(item);
            l.onPositiveClick((PopupButton) item);
            l.onKeep(item);
            l.onFirstButtonTap(item);
            l.onFirstAction(item);
            l.onContinue(item);
            l.onItemSelected(item);
            l.onSelect(item);
            l.onDelete(item);
            l.onAction(item);
            l.onPrimaryAction(item);
        }
    }

    protected void onSecondTapped()
    {
        PopupOverlay.getInstance().removePopup(this);
        if (popupListener != null)
        {
            PopupListener2 l = popupListener;
            PopupItem item = self();
            l.onCancel(item);
            l.onNegative(item);
            l.onSecondaryClick(item);
            l.onNegativeClick(item);
            l.onNegativeClick((PopupButton) item);
            l.onDiscard(item);
            l.onSecondButtonTap(item);
            l.onSecondAction(item);
            l.onOpenSettings(item);
            l.onItemCancelled(item);
            l.onDismiss(item);
            l.onSecondaryAction(item);
        }
    }

    // Options

    /** Each option is a JSONObject with "id" and "name" (or "title"); "isSelected" marks the current one. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setOptions(JSONArray array)
    {
        if (array == null) { return (T) this; }
        options = array;
        optionsLayout.removeAllViews();
        for (int i = 0; i < array.length(); i++)
        {
            final JSONObject option = array.optJSONObject(i);
            if (option == null) { continue; }
            TextView row = new TextView(getContext());
            row.setText(option.optString("name", option.optString("title")));
            boolean selected = option.optBoolean("isSelected");
            applyFont(row, selected ? 1 : 0, 16, getColor("navigation_title"));
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setPadding(dpToPx(24), 0, dpToPx(24), 0);
            row.setBackground(createSelectorDrawable(getColor("selector_bg")));
            row.setOnClickListener(v -> onOptionTapped(option));
            optionsLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50)));
        }
        return (T) this;
    }

    private void onOptionTapped(JSONObject option)
    {
        selectedOption = option;
        onFirstTapped();
    }

    public <T extends PopupFactory> T withOptionArray(JSONArray array) { return setOptions(array); }

    public <T extends PopupFactory> T withOptionKeys(String[] keys) { return withOptionKeysSelected(keys, null); }

    public <T extends PopupFactory> T withOptionKeysSelected(String[] keys, String selectedKey)
    {
        JSONArray array = new JSONArray();
        if (keys != null)
        {
            for (String key : keys)
            {
                JSONObject option = new JSONObject();
                JsonUtils.putString(option, "id", key);
                JsonUtils.putString(option, "name", localize(key));
                if (key.equals(selectedKey)) { JsonUtils.putObject(option, "isSelected", true); }
                array.put(option);
            }
        }
        return setOptions(array);
    }

    public <T extends PopupFactory> T withOptions(String[] keys, String selectedKey) { return withOptionKeysSelected(keys, selectedKey); }

    public JSONObject getSelectedOption() { return selectedOption; }

    // Content views

    /** Shows the view in place of the texts and buttons, as a sheet at the bottom of the screen. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T setContentView(View view)
    {
        contentView = view;
        if (view.getParent() instanceof ViewGroup) { ((ViewGroup) view.getParent()).removeView(view); }
        titleView.setVisibility(GONE);
        messageView.setVisibility(GONE);
        buttonContainer.setVisibility(GONE);
        optionsLayout.setVisibility(GONE);
        contentLayout.setBackground(null);
        listContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        bottomSheet = true;
        layoutCard();
        return (T) this;
    }

    /** As setContentView, on a background of the given colour with rounded top corners; a height of -2 wraps the view. */
    public <T extends PopupFactory> T setContentView(View view, int backgroundColor, int cornerRadius, int height)
    {
        setContentView(view);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        contentLayout.setBackground(background);
        view.getLayoutParams().height = height;
        return self();
    }

    public <T extends PopupFactory> T setContent(View view) { return setContentView(view); }
    public <T extends PopupFactory> T setView(View view) { return setContentView(view); }
    public <T extends PopupFactory> T addContent(View view) { return setContentView(view); }
    public <T extends PopupFactory> T setContent(View view, int backgroundColor, int cornerRadius, int height) { return setContentView(view, backgroundColor, cornerRadius, height); }
    public <T extends PopupFactory> T addContent(View view, int backgroundColor, int cornerRadius, int height) { return setContentView(view, backgroundColor, cornerRadius, height); }
    public <T extends PopupFactory> T addContentView(View view, int backgroundColor) { return setContentView(view, backgroundColor, 0, FrameLayout.LayoutParams.WRAP_CONTENT); }

    public View getContentView() { return contentView; }
    public View getContent() { return contentView; }

    /** Removes the content view, so the popup can be filled again. */
    @SuppressWarnings("unchecked")
    public <T extends PopupFactory> T reset()
    {
        listContainer.removeAllViews();
        listContainer.addView(optionsLayout);
        contentView = null;
        return (T) this;
    }

    // Showing and dismissing

    /** The button row takes no room when none of its buttons is shown. */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        boolean anyButton = false;
        for (int i = 0; i < buttonContainer.getChildCount(); i++)
        {
            if (buttonContainer.getChildAt(i).getVisibility() != GONE) { anyButton = true; }
        }
        if (contentView == null) { buttonContainer.setVisibility(anyButton ? VISIBLE : GONE); }
        setAlpha(1f);
    }

    public <T extends PopupFactory> T build() { return self(); }
    public <T extends PopupFactory> T create() { return build(); }
    public <T extends PopupFactory> T prepare() { return build(); }
    public <T extends PopupFactory> T setup() { return build(); }
    public <T extends PopupFactory> T buildContainer() { return build(); }
    public <T extends PopupFactory> T getView() { return build(); }
    public <T extends PopupFactory> T getPopupView() { return build(); }
    public <T extends PopupFactory> T getContainer() { return build(); }

    /** Dims the screen behind the popup. */
    public <T extends PopupFactory> T enableBackdrop()
    {
        overlayView.setBackgroundColor(getColor("attachment_popup_bg"));
        return self();
    }

    /**
     * The action runs once when the popup goes away. If the popup is on screen, it fades out now
     * and the action runs after; otherwise the action waits until the popup is removed.
     */
    public <T extends PopupFactory> T setOnDismiss(PopupAnimationListener action)
    {
        dismissAction = action;
        if (getParent() != null) { animateOut(() -> runDismissAction()); }
        return self();
    }

    public <T extends PopupFactory> T setOnDismissListener(PopupAnimationListener action) { return setOnDismiss(action); }
    public <T extends PopupFactory> T onDismiss(PopupAnimationListener action) { return setOnDismiss(action); }
    public <T extends PopupFactory> T setDismissAction(PopupAnimationListener action) { return setOnDismiss(action); }
    public <T extends PopupFactory> T dismissWithAction(PopupAnimationListener action) { return setOnDismiss(action); }
    public <T extends PopupFactory> T close(PopupAnimationListener action) { return setOnDismiss(action); }
    public <T extends PopupFactory> T animateDismiss(PopupAnimationListener action) { return setOnDismiss(action); }

    private void runDismissAction()
    {
        PopupAnimationListener action = dismissAction;
        dismissAction = null;
        if (action != null) { action.onAnimationEnd(); }
    }

    /** Fades the popup out, then tells the listener; removing it is left to the listener. */
    public void animateOut(PopupAnimationListener listener)
    {
        animate().alpha(0f).setDuration(150).withEndAction(() ->
        {
            if (listener != null) { listener.onAnimationEnd(); }
        }).start();
    }

    public void dismiss(PopupAnimationListener listener) { animateOut(listener); }
    public void dismissWithAnimation(PopupAnimationListener listener) { animateOut(listener); }
    public void setAnimationListener(PopupAnimationListener listener) { dismissAction = listener; }

    @Override
    public void viewWillDisappear(Boolean animated)
    {
        super.viewWillDisappear(animated);
        runDismissAction();
    }

    public void release()
    {
        PopupOverlay.getInstance().removePopup(this);
        dealloc();
    }

    // Static factories

    public static PopupItem create(Context context) { return new PopupItem(context); }
    public static PopupItem with(Context context) { return create(context); }
    public static PopupItem builder(Context context) { return create(context); }
    public static PopupItem newBuilder(Context context) { return create(context); }
    public static PopupItem getBuilder(Context context) { return create(context); }
    public static PopupItem forContext(Context context) { return create(context); }
    public static PopupItem createFor(Context context) { return create(context); }
    public static PopupItem createBuilder(Context context) { return create(context); }
    public static PopupItem createPopupBuilder(Context context) { return create(context); }
    public static PopupItem createPopup(Context context) { return create(context); }
    public static PopupItem createDialog(Context context) { return create(context); }
    public static PopupItem createAlert(Context context) { return create(context); }
    public static PopupItem createAlertPopup(Context context) { return create(context); }
    public static PopupItem createConfirmPopup(Context context) { return create(context); }
    public static PopupItem createConfirmDialog(Context context) { return create(context); }
    public static PopupItem createMessagePopup(Context context) { return create(context); }
    public static PopupItem createOptionsPopup(Context context) { return create(context); }
    public static PopupItem createMenu(Context context) { return create(context); }
    public static PopupItem createSheet(Context context) { return create(context); }
    public static PopupItem createActionSheet(Context context) { return create(context); }
    public static InfoPopup createRatingPopup(Context context) { return new InfoPopup(context); }

    private static GradientDrawable createRoundedBackground(int color, float radius)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** A background of the given colour with the popup's rounded corners. */
    public static Drawable createBackground(int color)
    {
        return createRoundedBackground(color, 12 * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Transparent, and the given colour while pressed. */
    public static Drawable createSelectorDrawable(int pressedColor)
    {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    // The names callers give the popup

    public static class Popup extends PopupFactory { public Popup(Context context) { super(context); } }
    public static class PopupButton extends Popup { public PopupButton(Context context) { super(context); } }
    public static class PopupBuilder extends PopupButton { public PopupBuilder(Context context) { super(context); } }
    public static class PopupDefinition extends PopupBuilder { public PopupDefinition(Context context) { super(context); } }
    public static class PopupView extends PopupDefinition { public PopupView(Context context) { super(context); } }
    public static class PopupDialog extends PopupView { public PopupDialog(Context context) { super(context); } }
    public static class Answer extends PopupDialog { public Answer(Context context) { super(context); } }
    public static class MessagePopup extends Answer { public MessagePopup(Context context) { super(context); } }
    public static class PopupItem extends MessagePopup { public PopupItem(Context context) { super(context); } }

    /** Asks for a star rating and an optional comment; the first button submits them. */
    public static class InfoPopup extends PopupItem
    {
        protected LinearLayout starsLayout;
        protected FeedbackTextInputView feedbackInput;
        protected RatingListener ratingListener;
        protected int rating;

        public InfoPopup(Context context) { super(context); }

        @Override
        protected void setupList()
        {
            super.setupList();
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            starsLayout = new LinearLayout(getContext());
            starsLayout.setOrientation(LinearLayout.HORIZONTAL);
            starsLayout.setGravity(Gravity.CENTER);
            for (int i = 1; i <= 5; i++)
            {
                final int value = i;
                TextView star = new TextView(getContext());
                star.setText("\u2605");
                star.setTextSize(32);
                star.setPadding(dpToPx(4), 0, dpToPx(4), 0);
                star.setOnClickListener(v -> setRating(value));
                starsLayout.addView(star);
            }
            layout.addView(starsLayout);

            feedbackInput = new FeedbackTextInputView(getContext());
            feedbackInput.setVisibility(GONE);
            layout.addView(feedbackInput);

            listContainer.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            setRating(0);
        }

        protected void setRating(int value)
        {
            rating = value;
            for (int i = 0; i < starsLayout.getChildCount(); i++)
            {
                ((TextView) starsLayout.getChildAt(i)).setTextColor(i < value ? getColor("gochat_orange") : getColor("track_off"));
            }
            feedbackInput.setVisibility(value > 0 ? VISIBLE : GONE);
        }

        public InfoPopup setListener(RatingListener listener)
        {
            ratingListener = listener;
            return this;
        }

        @Override
        protected void onFirstTapped()
        {
            if (rating == 0) { return; }
            if (ratingListener != null) { ratingListener.onSubmit(this, rating, feedbackInput.getTextValue()); }
        }

        @Override
        protected void onSecondTapped()
        {
            if (ratingListener != null) { ratingListener.onDismiss(this); }
        }
    }

    /** A card with an image, a title, a description, an action button and a close button. */
    public static class PopupTextView extends BaseView
    {
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView descriptionView;
        protected LabeledButton actionButton;
        protected TextView closeButton;
        protected PopupDismissListener dismissListener;
        protected LinearLayout card;

        public PopupTextView(Context context) { super(context); }

        @Override
        protected void initContext(Context context)
        {
            super.initContext(context);
            card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setClickable(true);
            card.setBackground(createBackground(getColor("popup_background")));
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cardParams.gravity = Gravity.CENTER;
            cardParams.leftMargin = dpToPx(16);
            cardParams.rightMargin = dpToPx(16);
            addView(card, cardParams);

            closeButton = new TextView(context);
            closeButton.setText("\u2715");
            closeButton.setTextSize(18);
            closeButton.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), 0);
            closeButton.setOnClickListener(v -> { if (dismissListener != null) { dismissListener.onClose(); } });
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            closeParams.gravity = Gravity.END;
            card.addView(closeButton, closeParams);

            imageView = new ImageView(context);
            imageView.setVisibility(GONE);
            card.addView(imageView, new LinearLayout.LayoutParams(dpToPx(168), dpToPx(168)));

            titleView = new TextView(context);
            applyFont(titleView, 1, 18, getColor("navigation_title"));
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            card.addView(titleView);

            descriptionView = new TextView(context);
            applyFont(descriptionView, 0, 14, getColor("text_color"));
            descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
            descriptionView.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0);
            card.addView(descriptionView);

            actionButton = new LabeledButton(context);
            actionButton.setTextColor(getColor("gochat_blue"));
            actionButton.setText(localize("ok"));
            actionButton.setOnTapListener(sender -> onActionTapped());
            card.addView(actionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56)));
        }

        private void onActionTapped()
        {
            if (dismissListener == null) { return; }
            dismissListener.onDismissed(this);
            dismissListener.onAction(this);
        }

        /** "title", "desc" (or "message") and "actionTitle" of the data fill the card. */
        public void setData(JSONObject data)
        {
            if (data == null) { return; }
            setTitleText(data.optString("title"));
            setDescriptionText(data.optString("desc", data.optString("message")));
            String action = data.optString("actionTitle");
            if (!action.isEmpty()) { actionButton.setText(action); }
        }

        public void setTitleText(String text) { titleView.setText(text); }
        public void setDescriptionText(String text) { descriptionView.setText(text); }

        public void setImageResource(int resId)
        {
            imageView.setImageResource(resId);
            imageView.setVisibility(resId == 0 ? GONE : VISIBLE);
        }

        public void setImageSize(int size)
        {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = size;
            params.height = size;
            imageView.setLayoutParams(params);
        }

        public void setDismissListener(PopupDismissListener listener) { dismissListener = listener; }

        public PopupTextView build() { return this; }
    }

    /** A bubble next to an anchor view, with an arrow pointing at it. */
    public static class PopOverView extends FrameLayout
    {
        public enum PathType { UNKNOWN, UP, UP_CENTER, LEFT, RIGHT, BOTTOM }

        protected ArrowView arrowView;
        protected View anchor;
        protected PathType pathType = PathType.UNKNOWN;
        protected View content;
        protected int contentWidth;
        protected int contentHeight;
        protected int gravity;

        public PopOverView(Context context)
        {
            super(context);
            arrowView = new ArrowView(context);
            addView(arrowView);
        }

        public void setAnchor(View anchor, PathType pathType)
        {
            this.anchor = anchor;
            this.pathType = pathType;
            arrowView.pathType = pathType == PathType.UP_CENTER ? PathType.UP : pathType;
        }

        /**
         * Sizes the bubble to the content; gravity START or END lines it up with that edge of the
         * anchor, otherwise it is centred on the anchor.
         */
        public void setContent(View view, int width, int height, int maxHeight, int gravity)
        {
            content = view;
            contentWidth = width;
            contentHeight = Math.min(height, maxHeight);
            this.gravity = gravity;
            addView(view, new FrameLayout.LayoutParams(width, contentHeight));
            if (view.getBackground() instanceof GradientDrawable && ((GradientDrawable) view.getBackground()).getColor() != null)
            {
                arrowView.setColorCode(((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
            }
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            post(this::place);
        }

        private void place()
        {
            if (anchor == null || content == null || !(getParent() instanceof View)) { return; }
            int arrowSize = (int) (12 * getResources().getDisplayMetrics().density);
            int[] anchorLocation = new int[2];
            int[] parentLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            ((View) getParent()).getLocationInWindow(parentLocation);
            int anchorX = anchorLocation[0] - parentLocation[0];
            int anchorY = anchorLocation[1] - parentLocation[1];

            int left;
            int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (absolute == Gravity.RIGHT) { left = anchorX + anchor.getWidth() - contentWidth; }
            else if (absolute == Gravity.LEFT) { left = anchorX; }
            else { left = anchorX + (anchor.getWidth() - contentWidth) / 2; }

            boolean above = pathType == PathType.BOTTOM;
            int top = above ? anchorY - contentHeight - arrowSize : anchorY + anchor.getHeight();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight + arrowSize);
            params.leftMargin = Math.max(0, left);
            params.topMargin = Math.max(0, top);
            setLayoutParams(params);

            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowSize * 2, arrowSize);
            arrowParams.gravity = (above ? Gravity.BOTTOM : Gravity.TOP) | Gravity.LEFT;
            arrowParams.leftMargin = Math.max(0, Math.min(contentWidth - arrowSize * 2, anchorX + anchor.getWidth() / 2 - params.leftMargin - arrowSize));
            arrowView.setLayoutParams(arrowParams);

            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(contentWidth, contentHeight);
            contentParams.gravity = above ? Gravity.TOP : Gravity.BOTTOM;
            content.setLayoutParams(contentParams);
        }
    }
}
