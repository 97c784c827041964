// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the software video decoders.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
