/*
 * Extends the contacts-permission view with an outlined invite button added to its inherited
 * container. A tap records analytics and dispatches an INVITE_FRIEND notification carrying the
 * source string given at construction. initContext creates the button before running the inherited
 * setup, because layoutViews dereferences it. updateButtonStyle sets the outline and label
 * colours, and theme changes call it again.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;
import app.events2.NotificationHub;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;

public class InviteFriendView extends ContactsPermissionView {
    GradientDrawable buttonBackground;

    public InviteFriendView(@NonNull Context context, String source) {
        super(context);
        this.source = source;
    }

    protected LabeledButton inviteButton;
    /**
     * Read only when the button is tapped, so it must be non-null by then, since contains is
     * called on it.
     */
    protected String source;

    /**
     * Does nothing until buttonBackground exists; draws a transparent fill with a 1dp
     * secondary_button outline and gives the label the same colour.
     */
    private void updateButtonStyle() {
        if (buttonBackground != null) {
            buttonBackground.setStroke(dpToPx(1), getColor("secondary_button"));
            buttonBackground.setColor(Color.TRANSPARENT);
            if(inviteButton != null) {
                applyFont(inviteButton.getLabel(), 2, 14, getColor("secondary_button"));
                inviteButton.setBackground(buttonBackground);
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        inviteButton = new LabeledButton(context);

        buttonBackground = new GradientDrawable();
        buttonBackground.setCornerRadius(dpToPx(10));

        inviteButton.setText(localize("invite_a_friend_title"));
        super.initContext(context);
        container.addView(inviteButton);

        inviteButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                EventTracker.trackInviteFriends(source, false);
                // A source containing "Calls" gets one adjust event token, and any other source
                // gets the other.
                EventTracker.trackAdjustEvent(source.contains("Calls") ? "w5n6zg" : "w7m1yk");
                NotificationHub.dispatch("INVITE_FRIEND", source);
            }
        });

        layoutViews();
        updateButtonStyle();
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();

        int padding = dpToPx(15);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.topMargin = dpToPx(30);

        // The vertical padding is half the horizontal, taken in pixels; for example, 45px
        // horizontal gives 22px vertical by integer division.
        inviteButton.setPadding(padding, padding / 2, padding, padding / 2);
        inviteButton.setLayoutParams(params);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        updateButtonStyle();
    }
}
