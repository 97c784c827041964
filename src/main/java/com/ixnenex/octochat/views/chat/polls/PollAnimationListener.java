/*
 * Listens to the poll date picker's slide-out animation, and when it ends removes the picker from
 * the popup overlay and resets the end switch if no end date is set.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.view.animation.Animation;

import com.ixnenex.octochat.core.popup.PopupOverlay;

class PollAnimationListener implements Animation.AnimationListener {
    final PollView pollView;

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hide date picker

        PopupOverlay.getInstance().removePopup(pollView.datePicker);
        // A value of -1 means no end date is set, so the poll end switch is turned back off.
        if(pollView.remainingDays == -1) {
            pollView.pollEndsSwitch.setSwitchValue(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    PollAnimationListener(PollView pollView) {
        this.pollView = pollView;
    }
}
