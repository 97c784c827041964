/*
 * Lazily created shared helper that reports whether the voice service is active. It returns false,
 * with a debug log, when the app has no voice service yet; otherwise it returns that service's
 * WebRTC active state.
 */
package app.voip;

import app.util.AppLogger;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.services.VoipService;

public class VoipServiceHelper {

    private static final String TAG = "a";
    private static VoipServiceHelper instance;

    public static VoipServiceHelper getInstance() {
        if (instance == null) {
            instance = new VoipServiceHelper();
        }
        return instance;
    }
    public boolean isVoipReady() {
        VoipService voipService = App.instance.voipService;
        if (voipService == null) {
            AppLogger.debug(TAG, "voipService not ready!!");
            return false;
        }
        return voipService.isWebRtcActive();
    }
}
