/*
 * Icon button for call screens that reports touch state to the current conference call view:
 * pressing sets its user-interacting flag to true and releasing sets it back to false.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Context;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;

public class CallButton extends com.ixnenex.octochat.core.components.IconButton {
    public CallButton(Context context) {
        super(context);
    }

    @Override
    protected void onPressed() {
        super.onPressed();

        // The activity or its callView may be null, in which case the press is handled by the base
        // class only and no flag changes.
        ConferenceCallActivity activity = App.instance.conferenceCallActivity;
        if (activity != null && activity.callView != null) {
            activity.callView.setIsUserInterActing(true);
        }
    }

    @Override
    protected void onReleased() {
        super.onReleased();

        ConferenceCallActivity activity = App.instance.conferenceCallActivity;
        if (activity != null && activity.callView != null) {
            activity.callView.setIsUserInterActing(false);
        }
    }
}
