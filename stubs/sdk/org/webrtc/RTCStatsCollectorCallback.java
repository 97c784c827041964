// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
