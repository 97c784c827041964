// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a video frame; no capture device runs, so none is produced.
package org.webrtc;

public class VideoFrame {
}
