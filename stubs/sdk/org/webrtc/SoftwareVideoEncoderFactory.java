// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the software video encoders.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
