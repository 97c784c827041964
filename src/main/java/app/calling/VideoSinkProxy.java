/*
 * Forwards video frames to a swappable sink and, for frames from a remote peer, marks that peer as
 * having sent video on the current conference call session.
 */
package app.calling;

import app.call.CallSession;
import app.util.Logger2;

import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.callx.ConferenceCallView;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoSinkProxy implements VideoSink {
    private VideoSink target;
    private String tag = "";
    public String peerId = "";

    /**
     * Synchronized with onFrame, so a target swap waits for any frame still being delivered.
     */
    synchronized void setTarget(VideoSink target) {
        this.target = target;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // Frames arriving before a target is set, or after it is set to null, are dropped.
        if (this.target == null) {
            Logger2.debug("VideoCallActivity", "Dropping frame in proxy because target is null.");
            return;
        }
        // Marking is skipped for a null peerId, the current user or a null frame; the frame is
        // still forwarded.
        if (!(this.peerId == null || ChatContactManager.getInstance().isCurrentUserId(this.peerId) || frame == null)) {
            CallSession baseClient = ConferenceCallView.getWebRtcClient();
            if (baseClient != null) {
                baseClient.markPeerWithFrame(this.peerId);
            }
        }
        this.target.onFrame(frame);
    }
}
