// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): an ICE gathering error; the stand-in gathers from the configured servers without network and raises none.
package org.webrtc;

public final class IceCandidateErrorEvent {
}
