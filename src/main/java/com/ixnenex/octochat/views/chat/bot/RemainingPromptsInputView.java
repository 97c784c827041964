/*
 * Replaces the standard chat input bar layout with a row holding the message field and the send
 * button, above a label showing how many prompts remain. initContext detaches the base views and
 * rebuilds the tree. setSendMode and onThemeChanged share the inputDisabled flag and draw the
 * field and send button either enabled or greyed, on a rounded stroked background.
 * setHighlightedLabel picks singular or plural wording, fills in the count and highlights the
 * number, and setUnavailableMessage can replace that text with a styled message.
 */
package com.ixnenex.octochat.views.chat.bot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.util.CommonUtils;

import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.core.components.LabelView;

public class RemainingPromptsInputView extends ChatInputBar
{
    protected LinearLayout promptRow;
    protected LabelView remainingLabel;
    /**
     * Set only by setSendMode; onThemeChanged reads it to redraw the matching state after a theme
     * switch.
     */
    private boolean inputDisabled = false;

    public RemainingPromptsInputView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Overridden empty so base enable/disable handling does not run; setSendMode drives
     * the disabled look instead.
     */
    @Override
    public void setButtonsEnabled(boolean enabled) {
    }

    @Override
    protected void initContext(Context context) {
        // The base setup must run first to create contentLayout, messageInput and sendButton,
        // which are rearranged below.
        super.initContext(context);

        // The base views are detached so that messageInput and sendButton can be moved into
        // promptRow; a view can have only one parent.
        this.removeAllViews();
        contentLayout.removeAllViews();
        promptRow = new LinearLayout(context);
        promptRow.setOrientation(LinearLayout.HORIZONTAL);
        remainingLabel = new LabelView(context);

        // The text starts as the plural template until setHighlightedLabel fills in a number.
        remainingLabel.setText(localize("remaining_prompts_label"));
        // At most two lines, ending with an ellipsis when the text is longer.
        remainingLabel.getLabel().setMaxLines(2);
        remainingLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        remainingLabel.getLabel().setSingleLine(false);
        applyFont(remainingLabel.getLabel(),0,16,getColor("voucher_discount"));

        // The button is detached from any parent it still has before it goes into promptRow, and
        // it is shown whatever its earlier visibility.
        sendButton.removeFromParent();
        sendButton.show();

        promptRow.addView(messageInput);
        promptRow.addView(sendButton);
        // promptRow is added before remainingLabel, so the input row comes first and the count
        // label follows.
        contentLayout.addView(promptRow);
        contentLayout.addView(remainingLabel);
        addView(contentLayout);

        // Layout params are applied now that every view sits in its new parent.
        layoutViews();
    }

    private void setMessageInputFieldEnabled(GradientDrawable gridentStrokeBackground)
    {
        // Restores the themed send icon. The field gets a transparent fill so only the 1dp stroke
        // shows.
        sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"),0);
        if(messageInput != null) {
            gridentStrokeBackground.setColor(Color.TRANSPARENT);
            messageInput.setBackground(gridentStrokeBackground);
        }
    }

    /**
     * messageInput must be non-null; both callers check it first.
     */
    private void setMessageInputFieldDisabled(GradientDrawable gridentStrokeBackground)
    {
        gridentStrokeBackground.setColor(getColor("disabled_input"));
        messageInput.setBackground(gridentStrokeBackground);
    }

    @Override
    public void setSendMode(boolean enabled) {
        sendButton.setEnabled(enabled);
        inputDisabled = !enabled;

        // A new background is built on each call with a 1dp stroke and 16dp corners; only the fill
        // differs between the enabled and disabled states.
        GradientDrawable gridentStrokeBackground = new GradientDrawable();
        gridentStrokeBackground.setStroke(dpToPx(1),getColor("separator_top"));
        int radius = dpToPx(16);
        gridentStrokeBackground.setCornerRadius(radius);

        if (inputDisabled)
        {
            if(sendButton != null){
                sendButton.setFilterColor(getColor("disabled_send"));
            }
            if(messageInput != null )
            {
                setMessageInputFieldDisabled(gridentStrokeBackground);
            }
        }
        else {
            setMessageInputFieldEnabled(gridentStrokeBackground);
        }
    }

    @Override
    public void layoutViews() {
        int padding_8dp = dpToPx(8);
        int paddingHoriz16dp = dpToPx(16);
        int paddingHoriz15dp = dpToPx(15);
        int paddingVert20dp = dpToPx(20);
        int buttonSize = dpToPx(24);

        // The field width is the screen width minus the 24dp button and the 15dp, 16dp and 15dp
        // margins around the field and button. For example, a 360dp screen at density 2 gives 720
        // - 48 - 30 - 32 - 30 = 580px.
        int formattedScreenWidth = getScreenWidth() - buttonSize - paddingHoriz15dp - paddingHoriz16dp -paddingHoriz15dp;
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Skipped while remainingLabel has not been created yet.
        if(remainingLabel != null) {
            labelParams.gravity = Gravity.CENTER;
            labelParams.setMargins(0, padding_8dp, 0, padding_8dp);
            remainingLabel.setLayoutParams(labelParams);
        }
        LinearLayout.LayoutParams inputFieldParams = new LinearLayout.LayoutParams(
                formattedScreenWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputFieldParams.setMarginStart(paddingHoriz16dp);
        inputFieldParams.setMarginEnd(paddingHoriz15dp);
        inputFieldParams.topMargin = padding_8dp;
        inputFieldParams.bottomMargin = padding_8dp;
        messageInput.setMinimumHeight(dpToPx(32));
        messageInput.setLayoutParams(inputFieldParams);

        LinearLayout.LayoutParams sendButtonParams =
                new LinearLayout.LayoutParams(buttonSize, buttonSize);
        sendButtonParams.gravity = Gravity.CENTER;
        sendButtonParams.setMarginEnd(paddingHoriz15dp);
        sendButton.setLayoutParams(sendButtonParams);
        sendButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, padding_8dp, 0, padding_8dp);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The bar is at least 80dp tall, even when the label is empty.
        contentLayout.setMinimumHeight(dpToPx(80));
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // A theme change reapplies the send icon, the field's theme and the label colour before
        // the background is rebuilt.
        sendButton.setIconResource(ThemeHelper.getThemedIcon("send_button"),0);
        messageInput.onThemeChanged(theme);

        remainingLabel.setTextColor(getColor("voucher_discount"));

        GradientDrawable gridentStrokeBackground = new GradientDrawable();
        gridentStrokeBackground.setStroke(dpToPx(1),getColor("separator_top"));
        int radius = dpToPx(16);
        gridentStrokeBackground.setCornerRadius(radius);

        if (inputDisabled)
        {
            if(sendButton != null){
                sendButton.setFilterColor(getColor("disabled_send"));
            }
            // In the "dark" theme, the disabled fill is not applied on a theme change, so the
            // field keeps the background it already had.
            if(messageInput != null && !theme.equalsIgnoreCase("dark") )
            {
                setMessageInputFieldDisabled(gridentStrokeBackground);
            }
        }
        else {
            setMessageInputFieldEnabled(gridentStrokeBackground);
        }
    }

    public void setHighlightedLabel(int count)
    {
        String formattedRemaining = CommonUtils.formatInt(count);
        String fullMessage ;
        int uiState = 2;
        // Exactly 1 selects the singular key; 0 and every other count use the plural key. For a
        // count of 3, "$number" in the plural text becomes the formatted "3".
        if(count == 1){
            fullMessage = localize("remaining_prompt_label");
        }else {
            fullMessage = localize("remaining_prompts_label");
        }
        fullMessage = fullMessage.replace("$number",formattedRemaining);
        // Only the formatted count inside the message gets the voucher colour highlight.
        highlightText(remainingLabel.getLabel(),formattedRemaining,fullMessage,getColor("voucher_discount"),uiState);
    }

    public void setInputFieldHint(String hintText) {
        messageInput.setHintText(hintText);
    }

    public void setUnavailableMessage(SpannableStringBuilder unavailableMessage) {
        // Replaces the whole label, including any count highlight set earlier.
        remainingLabel.setText(unavailableMessage);
    }
}
