// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the hardware-or-software video encoders; there is no hardware codec.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
