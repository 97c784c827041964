package app.listener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.callx.CallParticipantView;

/**
 * Call screen layout events: a participant view laid out with its frame, the caller avatar
 * collapsed, a layout refresh after a participant left, the caller info shown or hidden and
 * dragging of the front view locked or unlocked.
 */
public interface CallControlListener {
    void onAvatarCollapse();
    void onLayoutRefresh();
    void onCallerInfoToggled(boolean hideContent);
    void onDragLockChanged(boolean locked);

    void onParticipantLayout(CallParticipantView remoteView, BaseView.LayoutInfo layoutInfo);
}
