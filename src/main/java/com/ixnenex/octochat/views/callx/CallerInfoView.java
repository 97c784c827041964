/*
 * Builds the caller header of a call screen: a vertical column holding an avatar, a one-line
 * caller name and a status line, placed below the status bar. initContext creates and styles the
 * three children, and updateLayout then sets their layout params, choosing the avatar size from
 * the state reported by callControls. hideAvatar reruns updateLayout, while the other show and
 * hide helpers only change visibility. showContent leaves the column untouched while the activity
 * is in picture-in-picture mode.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import app.config.ThemeHelper;
import avatar.AvatarView;

public class CallerInfoView extends BaseView {
    protected AvatarView   avatarView;
    protected LabelView    callerNameLabel;
    /**
     * Source of call state for updateLayout; it is never assigned in this class, and while it is
     * null the avatar gets a size of zero.
     */
    protected ConferenceCallView callControls;
    protected LabelView    callStatusLabel;
    /**
     * Holds the avatar, the caller name and the status label in that order; showContent and
     * hideContent toggle all three at once.
     */
    private   LinearLayout contentLayout;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        /* Content layout */
        {
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            addView(contentLayout);
        }

        /* Avatar view */
        {
            avatarView = new AvatarView(context);
            avatarView.setBackgroundColor(Color.TRANSPARENT);

            avatarView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
            contentLayout.addView(avatarView);
        }

        /* Caller name label */
        {
            callerNameLabel = new LabelView(context);
            // A zero shadow radius with a 4,4 offset gives a hard shadow in the overlay colour.
            callerNameLabel.getLabel().setShadowLayer(0, 4, 4, getColor("overlay"));
            callerNameLabel.getLabel().setSingleLine(false);
            callerNameLabel.getLabel().setLetterSpacing(0);
            callerNameLabel.getLabel().setLineSpacing(spToPx(2), 1);
            callerNameLabel.getLabel().setMaxLines(1);
            callerNameLabel.applyLabelFont(5, 34, getColor("white"));
            contentLayout.addView(callerNameLabel);
            callerNameLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        /* Call status label */
        {
            callStatusLabel = new LabelView(context);
            callStatusLabel.getLabel().setShadowLayer(0, 4, 4, getColor("overlay"));
            callStatusLabel.applyLabelFont(Typeface.NORMAL, 16, getColor("call_status_color"));
            callStatusLabel.getLabel().setLetterSpacing(0.03f);
            callStatusLabel.getLabel().setLineSpacing(spToPx(8), 1);

            // setLineHeight exists only from API 28, so older devices keep only the spacing set
            // through setLineSpacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                callerNameLabel.getLabel().setLineHeight(spToPx(36));
                callStatusLabel.getLabel().setLineHeight(spToPx(24));
            }

            contentLayout.addView(callStatusLabel);
        }
    }

    protected void hideAvatar() {
        avatarView.setVisibility(View.GONE);
        updateLayout();
    }

    /**
     * Builds fresh layout params for all three children on every call, so it can be rerun whenever
     * the call state or the avatar visibility changes.
     */
    protected void updateLayout() {
        // calculate avatar size and the space below it
        int spaceSize = dpToPx(10);
        int avatarSize = 0, avatarTopOffset = 0;
        // The avatar is sized only before the call is answered: an incoming video call gets 150dp,
        // and a voice call gets 128dp if the avatar is visible. For example, an unanswered
        // outgoing video call matches neither branch and keeps a 0x0 avatar.
        if (callControls != null && !callControls.isCallAnswered()) {
            if (callControls != null && callControls.isVideoCall() && callControls.isIncomingCall()) {
                avatarSize = dpToPx(150);
                avatarTopOffset = spaceSize;
            } else if (callControls != null && !callControls.isVideoCall() && !isAvatarHidden()) {
                avatarSize = dpToPx(128);
                avatarTopOffset = spaceSize;
            }
        }

        // change content layout params
        var contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 56dp plus the status bar inset keeps the column clear of the status bar.
        contentLayoutParams.topMargin = dpToPx(56) + getStatusBarTop();
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        // change avatar layout params
        var avatarLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        // The offset becomes the avatar's bottom margin, which is the 10dp gap above the name; it
        // stays 0 whenever the avatar size is 0.
        avatarLayoutParams.bottomMargin = avatarTopOffset;
        avatarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarView.setLayoutParams(avatarLayoutParams);

        // change caller name layout params
        var callerNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callerNameLayoutParams.setMarginStart(spaceSize);
        callerNameLayoutParams.setMarginEnd(spaceSize);
        callerNameLabel.setLayoutParams(callerNameLayoutParams);
        callerNameLabel.setTextGravity(Gravity.CENTER);

        // change call status layout params
        var statusLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLabelLayoutParams.setMarginStart(spaceSize);
        statusLabelLayoutParams.setMarginEnd(spaceSize);
        statusLabelLayoutParams.topMargin = spaceSize;
        callStatusLabel.setLayoutParams(statusLabelLayoutParams);
        callStatusLabel.setTextGravity(Gravity.CENTER);
    }

    protected void showContent() {
        // The cast throws ClassCastException if the view was created with a context that is not a
        // BaseActivity.
        BaseActivity activity = (BaseActivity) getContext();
        // isInPictureInPictureMode needs API 24, so older devices always count as not in
        // picture-in-picture; in that mode the column keeps its current visibility.
        boolean   isInPIP    = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
        if (isInPIP) {
            return;
        }
        contentLayout.setVisibility(View.VISIBLE);
    }

    public CallerInfoView(@NonNull Context context) {
        super(context);
    }

    /**
     * Unlike hideAvatar, this does not rerun updateLayout, so the avatar size computed earlier is
     * left as it is.
     */
    protected void hideAvatarView() {
        avatarView.setVisibility(View.GONE);
    }

    public void hideCallerName() {
        // INVISIBLE keeps the name's space, so the status label does not move up.
        callerNameLabel.setVisibility(View.INVISIBLE);
    }

    protected void hideContent() {
        contentLayout.setVisibility(View.INVISIBLE);
    }

    public boolean isContentHidden() {
        // Both INVISIBLE and GONE count as hidden.
        return contentLayout.getVisibility() != View.VISIBLE;
    }

    protected boolean isAvatarHidden() {
        return avatarView.getVisibility() != View.VISIBLE;
    }

    public void showCallStatus() {
        callStatusLabel.show();
    }

    protected void showAvatar() {
        avatarView.setVisibility(View.VISIBLE);
    }

    protected void setCallerNameText(String callerName) {
        callerNameLabel.setText(callerName);
    }

    public void setCallingStatusText(String status) {
        callStatusLabel.setText(status);
    }
}
