// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the send parameters of an RTP sender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding encoding : encodings) {
            list.add(encoding.copy());
        }
        RtpParameters parameters = new RtpParameters(list);
        parameters.degradationPreference = degradationPreference;
        return parameters;
    }

    public static class Encoding {
        public double bitratePriority = 1.0;
        public int networkPriority = 1;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Integer numTemporalLayers;
        public Double scaleResolutionDownBy;

        Encoding copy() {
            Encoding encoding = new Encoding();
            encoding.bitratePriority = bitratePriority;
            encoding.networkPriority = networkPriority;
            encoding.maxBitrateBps = maxBitrateBps;
            encoding.minBitrateBps = minBitrateBps;
            encoding.maxFramerate = maxFramerate;
            encoding.numTemporalLayers = numTemporalLayers;
            encoding.scaleResolutionDownBy = scaleResolutionDownBy;
            return encoding;
        }
    }

    public enum DegradationPreference {
        DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED
    }
}
