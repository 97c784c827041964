// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the shared GL context handle; no GL rendering takes place.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = {};

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }

    public interface Context {
    }
}
