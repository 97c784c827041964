// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the engine's logger, writing to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
