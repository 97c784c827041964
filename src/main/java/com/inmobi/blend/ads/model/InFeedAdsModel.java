/*
 * Stores the settings for one in-feed ad placement: its type, placement id, mute flag and refresh
 * interval, plus a per-session count, an interval between ads and a screen count. Every field is a
 * plain value with a matching getter and setter and no checks.
 */
package com.inmobi.blend.ads.model;

import androidx.annotation.VisibleForTesting;

public class InFeedAdsModel {
    private int ads_per_session;
    private long interval_between_ads;
    private int screen_count;
    private String ads_type;
    private String placement_id;
    private boolean is_mute_enabled;
    /**
     * Held as a long, like interval_between_ads; this class fixes no unit for either.
     */
    private long refresh_interval;

    /**
     * The only constructor; ads_per_session, interval_between_ads and screen_count are not taken
     * here and stay 0 until their setters are called.
     */
    @VisibleForTesting
    public InFeedAdsModel(String ads_type, String placement_id, boolean is_mute_enabled, long refresh_interval) {
        this.ads_type = ads_type;
        this.placement_id = placement_id;
        this.is_mute_enabled = is_mute_enabled;
        this.refresh_interval = refresh_interval;
    }

    public int getAds_per_session() {
        return ads_per_session;
    }

    public String getAds_type() {
        return ads_type;
    }

    public long getInterval_between_ads() {
        return interval_between_ads;
    }

    public String getPlacement_id() {
        return placement_id;
    }

    public long getRefresh_interval() {
        return refresh_interval;
    }

    public int getScreen_count() {
        return screen_count;
    }

    public boolean isIs_mute_enabled() {
        return is_mute_enabled;
    }

    public void setAds_per_session(int ads_per_session) {
        this.ads_per_session = ads_per_session;
    }

    public void setAds_type(String ads_type) {
        this.ads_type = ads_type;
    }

    public void setInterval_between_ads(long interval_between_ads) {
        this.interval_between_ads = interval_between_ads;
    }

    public void setIs_mute_enabled(boolean is_mute_enabled) {
        this.is_mute_enabled = is_mute_enabled;
    }

    public void setPlacement_id(String placement_id) {
        this.placement_id = placement_id;
    }

    public void setRefresh_interval(long refresh_interval) {
        this.refresh_interval = refresh_interval;
    }

    public void setScreen_count(int screen_count) {
        this.screen_count = screen_count;
    }

    @Override
    public String toString() {
        // Prints only the type, placement id and mute flag, leaving out the session count, screen
        // count and both intervals.
        return "InFeedAdsModel{" +
                ", ads_type='" + ads_type + '\'' +
                ", placement_id='" + placement_id + '\'' +
                ", is_mute_enabled=" + is_mute_enabled + '\'' +
                '}';
    }
}
