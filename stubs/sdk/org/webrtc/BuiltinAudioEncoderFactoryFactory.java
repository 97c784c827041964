// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the built-in audio encoders (opus, G722, PCMU, PCMA).
package org.webrtc;

public class BuiltinAudioEncoderFactoryFactory {
}
