// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): one stats object of a report.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
