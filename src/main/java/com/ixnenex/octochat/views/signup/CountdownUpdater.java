/*
 * Runs on the main thread once per resend-timer tick. It decrements the owning OtpView's
 * secondsLeft and rewrites the timer label as mm:ss with the time highlighted. When the count
 * reaches zero it stops the timer, hides the label and offers the resend button again.
 */
package com.ixnenex.octochat.views.signup;

import android.view.View;

import com.ixnenex.octochat.views.common.LoaderPopupView;

class CountdownUpdater implements Runnable {
    final ResendTimerTask task;

    @Override
    public void run() {
        task.owner.secondsLeft--;
        String timer = task.owner.localize("resending_code_timer");
        // Minutes and seconds are zero-padded; for example, 75 seconds left gives 75/60=1 and
        // 75%60=15, shown as 01:15.
        String time = String.format("%02d:%02d", task.owner.secondsLeft / 60, task.owner.secondsLeft % 60);
        String text = timer.replace("$time", time);
        task.owner.highlightText(task.owner.timerView, time, text, task.owner.getColor("gochat_orange"));

        // Countdown finished: hide the timer and offer the resend button again
        if (0 == task.owner.secondsLeft) {
            task.view.stopCountdown();
            task.view.timerView.setVisibility(View.INVISIBLE);
            task.owner.showResendButton();
            task.owner.layoutViews();
            if (null != LoaderPopupView.getInstance()) {
                LoaderPopupView.getInstance().hide();
            }

        }
    }

    CountdownUpdater(ResendTimerTask resendTimerTask) {
        this.task = resendTimerTask;
    }
}
