// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the hardware-or-software video decoders; there is no hardware codec.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
