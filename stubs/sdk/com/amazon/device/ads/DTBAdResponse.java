// Stand-in for Amazon Publisher Services (not served): a bid's targeting key-values.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> displayParams;
    private final Map<String, String> videoParams;

    public DTBAdResponse(Map<String, List<String>> displayParams, Map<String, String> videoParams) {
        this.displayParams = displayParams;
        this.videoParams = videoParams;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return displayParams;
    }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        return videoParams;
    }
}
