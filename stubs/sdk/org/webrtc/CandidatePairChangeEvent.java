// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a change of the selected candidate pair; the stand-in raises none.
package org.webrtc;

public final class CandidatePairChangeEvent {
}
