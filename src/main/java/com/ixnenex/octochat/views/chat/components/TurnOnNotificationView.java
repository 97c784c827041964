/*
 * Shows a single-line warning banner with a themed icon, a localized message that ellipsizes at
 * the end, and a close button at the end edge. Colors come from the current theme, and the close
 * icon keeps its own colors only in the dark theme. layoutViews fixes the sizes and margins once
 * at creation. The view handles no taps itself; callers get the close button through getCloseIcon.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

public class TurnOnNotificationView extends BaseView {

    protected ImageView warningIcon;
    protected TextView messageLabel;
    protected IconButton closeButton;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        warningIcon = new ImageView(context);
        warningIcon.setImageResource(ThemeHelper.getThemedIcon("warning_mark"));
        addView(warningIcon);

        messageLabel = new TextView(context);
        messageLabel.setText(localize("turn_on_notif_for_gochat"));
        applyFont(messageLabel, 0, 16, getColor("turn_notification_text_color"));
        messageLabel.setMaxLines(1);
        messageLabel.setEllipsize(TextUtils.TruncateAt.END);
        addView(messageLabel);

        closeButton = new IconButton(context);
        closeButton.setImageDrawable(ThemeHelper.getThemedIcon("gochat_close_icon"));
        // In the dark theme the icon's own colors are kept; other themes tint it with the
        // video_time_label color.
        if ("dark".equals(ThemeHelper.theme))
            closeButton.getIcon().clearColorFilter();
        else
            closeButton.getIcon().setColorFilter(getColor("video_time_label"));
        addView(closeButton);

        setBackgroundColor(getColor("turn_notification_bg"));
        layoutViews();
    }
    public void layoutViews() {
        int height = dpToPx(38);
        int iconSize = dpToPx(22);
        int imageLeft = dpToPx(16);
        // Half of the 16dp side inset, which gives 8dp of spacing and the banner's vertical
        // margins.
        int padding = imageLeft / 2;

        FrameLayout.LayoutParams warningIconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        warningIconParams.setMarginStart(imageLeft);
        warningIconParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        warningIcon.setLayoutParams(warningIconParams);

        FrameLayout.LayoutParams messageLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label starts at 16 + 22 + 8 = 46dp, and its end margin is 16 × 5 / 2 = 40dp, equal
        // to the close button's width, so long text ellipsizes before reaching the button.
        messageLabelParams.setMarginStart(imageLeft + iconSize + padding);
        messageLabelParams.setMarginEnd(imageLeft * 5 / 2);
        messageLabelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        messageLabel.setLayoutParams(messageLabelParams);

        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(dpToPx(40), FrameLayout.LayoutParams.MATCH_PARENT);
        closeButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.layoutIconWithGravity(imageLeft, imageLeft, padding, Gravity.CENTER_VERTICAL | Gravity.START);

        // A fixed 38dp-tall banner with 8dp of margin above and below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.topMargin = padding;
        params.bottomMargin = padding;
        setLayoutParams(params);
    }

    public TurnOnNotificationView(@NonNull Context context) {
        super(context);
    }
    /**
     * No click listener is set on the button here; callers take it from this getter to handle
     * taps.
     */
    public IconButton getCloseIcon() {
        return closeButton;
    }
}
