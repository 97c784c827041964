// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a data channel; the stand-in opens none.
package org.webrtc;

public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
