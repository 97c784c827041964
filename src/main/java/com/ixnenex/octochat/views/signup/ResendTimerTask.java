/*
 * Fires each second on the Timer's background thread and hands the tick to a CountdownUpdater
 * posted to the main thread.
 */
package com.ixnenex.octochat.views.signup;

import java.util.TimerTask;

class ResendTimerTask extends TimerTask {
    final OtpView owner;
    final OtpView view;

    ResendTimerTask(OtpView view1, OtpView view) {
        this.owner = view1;
        this.view = view;
    }

    @Override
    public void run() {
        owner.postToMainThread(new CountdownUpdater(this));
    }
}
