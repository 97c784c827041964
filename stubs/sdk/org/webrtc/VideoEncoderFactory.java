// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a video encoder factory; the stand-in's connections offer VP8 and VP9.
package org.webrtc;

public interface VideoEncoderFactory {
}
