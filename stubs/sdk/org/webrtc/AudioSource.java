// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a microphone source that captures nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
