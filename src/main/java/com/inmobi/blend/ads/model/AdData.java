/*
 * Holds one ad placement's settings together with its runtime state. Placement id, refresh
 * interval and retry count come in through a constructor and can later be changed by setters,
 * while the mute flag and ad type are fixed once built. The placement name and the paused and
 * loading flags start as null or false and change only through their setters.
 */
package com.inmobi.blend.ads.model;

import androidx.annotation.VisibleForTesting;

public class AdData {
    private final boolean isMuteEnabled;
    private final String adType;
    private String adPlacementName;
    private long refreshInterval;
    private String placementId;
    private int retryCount;
    private boolean isPaused;
    private boolean isLoading;

    @VisibleForTesting
    public AdData(String placementId, boolean isMuteEnabled, String adType) {
        this.placementId = placementId;
        this.isMuteEnabled = isMuteEnabled;
        this.adType = adType;
        this.refreshInterval = 0;
        this.retryCount = 0;
    }

    public AdData(String placementId, boolean isMuteEnabled) {
        // Defaults the ad type to "interstitial" and sets both refresh interval and retry count to
        // 0, so AdData("p1", true) yields an interstitial with retryCount 0.
        this(placementId, "interstitial", isMuteEnabled, 0, 0);
    }

    public AdData(String placementId, String adType, boolean isMuteEnabled, long refreshInterval,
                  int retryCount) {
        this.placementId = placementId;
        this.adType = adType;
        this.isMuteEnabled = isMuteEnabled;
        this.refreshInterval = refreshInterval;
        this.retryCount = retryCount;
    }

    public String getAdPlacementName() {
        return adPlacementName;
    }

    public String getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isMuteEnabled() {
        return isMuteEnabled;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setAdLoading(boolean adLoading) {
        isLoading = adLoading;
    }

    public void setAdPlacementName(String adPlacementName) {
        this.adPlacementName = adPlacementName;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public String toString() {
        // Leaves out the placement id, refresh interval and the paused and loading flags, so two
        // instances for different placements can print the same text.
        return "AdData{" +
                "adType='" + adType + '\'' +
                ", retryCount=" + retryCount +
                ", adPlacementName='" + adPlacementName +
                "'}";
    }
}
