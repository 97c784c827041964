// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a video decoder factory; the stand-in's connections accept VP8 and VP9.
package org.webrtc;

public interface VideoDecoderFactory {
}
