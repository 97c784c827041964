package app.listener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.callx.CallParticipantView;

/**
 * Call controls: hangup, resume, speaker and mute toggles, and attaching a participant view with
 * its layout info.
 */
public interface CallControlListener {
    void onCallHangup();
    void onCallResumed();
    void setSpeaker(boolean mSpeaker);
    void setMuted(boolean mute);

    void onCallAttached(CallParticipantView mCardView, BaseView.LayoutInfo mInfo);
}
