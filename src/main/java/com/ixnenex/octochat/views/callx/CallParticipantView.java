/*
 * Extends the shared participant view with call helpers: the call_bg background, the socket id
 * read from the participant's JSON data, and status changes forwarded to callStatusView when it
 * exists.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Context;

import androidx.annotation.NonNull;

import app.calling.ParticipantView;

import org.json.JSONObject;

public class CallParticipantView extends ParticipantView {

    public CallParticipantView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        setBackgroundColor(getColor("call_bg"));
    }

    public void clearData() {
        // After this, getSocketId returns null and the view no longer counts as pending in the
        // layout checks.
        data = null;
    }

    public void setBackground(int color) {
        setBackgroundColor(color);
    }

    public String getSocketId() {
        // Returns null without data; optString returns an empty string when the key is missing.
        return data != null ? data.optString("socketId") : null;
    }

    public void setVideoActive(boolean active) {
        if(callStatusView != null)
        callStatusView.updateStatusVisibility(active);
    }

    public void setAudioActive(boolean active) {
        if(callStatusView != null)
        callStatusView.setMuted(active);
    }

    public void startRendering() {
        if(callStatusView != null)
        callStatusView.setOnHold();
    }

    public void stopRendering() {
        if(callStatusView != null)
        callStatusView.clearOnHold();
    }


    public void setState(String state) {
        // Posted to the main thread so callers on other threads can set the text; the null checks
        // run when the task executes.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if(callStatusView != null && callStatusView.statusView != null)
                    callStatusView.statusView.setText(state);
            }
        });
    }

    @Override
    public void setData(JSONObject cachedOrNewObject) {
        // The data also goes to the status view so it shows the same participant.
        super.setData(cachedOrNewObject);

        if(callStatusView != null)
            callStatusView.setData(cachedOrNewObject);
    }
}
