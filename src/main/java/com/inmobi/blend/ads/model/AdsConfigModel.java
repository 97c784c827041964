/*
 * Carries ad configuration as plain fields with getters and setters: a global enable flag, a
 * nested block of per-format limits and placements, a map of in-feed ad settings keyed by name,
 * and a list of position ids. No method checks or derives values, so every field stays null, false
 * or 0 until a setter or the test constructor fills it. Getters return the stored collections
 * themselves, so changes made through them show up in this model.
 */
package com.inmobi.blend.ads.model;

import androidx.annotation.VisibleForTesting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdsConfigModel {

    private boolean ads_enabled;
    private AmazonAdsConfigBean amazon_ads;
    /**
     * Kept as a LinkedHashMap so iterating its entries follows insertion order; the setter accepts
     * only that type, while the getter exposes it as a plain Map.
     */
    private LinkedHashMap<String, InFeedAdsModel> infeed_ads;
    private List<Integer> position_ids;

    public AmazonAdsConfigBean getAmazon_ads() {
        return amazon_ads;
    }

    public Map<String, InFeedAdsModel> getInfeed_ads() {
        return infeed_ads;
    }

    /**
     * Returns null when no list has been set.
     */
    public List<Integer> getPositionIds() {
        return position_ids;
    }

    public boolean isAds_enabled() {
        return ads_enabled;
    }

    public void setAds_enabled(boolean ads_enabled) {
        this.ads_enabled = ads_enabled;
    }

    public void setAmazon_ads(AmazonAdsConfigBean amazon_ads) {
        this.amazon_ads = amazon_ads;
    }

    public void setInfeed_ads(LinkedHashMap<String, InFeedAdsModel> infeed_ads) {
        this.infeed_ads = infeed_ads;
    }

    public void setPositionIds(List<Integer> position_ids) {
        this.position_ids = position_ids;
    }

    public static class AmazonAdsConfigBean {
        /**
         * Whether or not ads are enabled.
         */
        private boolean ads_enabled;

        /**
         * The refresh rate for the a9 ads.
         */
        private int a9_refresh_rate;

        /**
         * The ad limits per ad format.
         */
        private int banner_ad_limit, mrec_ad_limit, video_ad_limit, int_ad_limit;

        /**
         * The placements configured for rendering the ads.
         */
        private Map<String, InFeedAdsModel> placements;

        /**
         * Builds an empty bean, leaving the flag false, every limit and the refresh rate 0, and
         * placements null until the setters run.
         */
        public AmazonAdsConfigBean() {
        }

        /**
         * Only the banner limit is set here; the mrec, video and int limits stay 0, so
         * getVideo_ad_limit() on a bean built this way returns 0.
         */
        @VisibleForTesting
        public AmazonAdsConfigBean(boolean ads_enabled, int a9_refresh_rate, int banner_ad_limit, Map<String, InFeedAdsModel> placements) {
            this.ads_enabled = ads_enabled;
            this.a9_refresh_rate = a9_refresh_rate;
            this.banner_ad_limit = banner_ad_limit;
            this.placements = placements;
        }

        public int getA9_refresh_rate() {
            return a9_refresh_rate;
        }

        public int getBanner_ad_limit() {
            return banner_ad_limit;
        }

        public int getInt_ad_limit() {
            return int_ad_limit;
        }

        public int getMrec_ad_limit() {
            return mrec_ad_limit;
        }

        public Map<String, InFeedAdsModel> getPlacements() {
            return placements;
        }

        public int getVideo_ad_limit() {
            return video_ad_limit;
        }

        public boolean isAds_enabled() {
            return ads_enabled;
        }

        public void setA9_refresh_rate(int a9_refresh_rate) {
            this.a9_refresh_rate = a9_refresh_rate;
        }

        public void setAds_enabled(boolean ads_enabled) {
            this.ads_enabled = ads_enabled;
        }

        public void setBanner_ad_limit(int banner_ad_limit) {
            this.banner_ad_limit = banner_ad_limit;
        }

        public void setInt_ad_limit(int int_ad_limit) {
            this.int_ad_limit = int_ad_limit;
        }

        public void setMrec_ad_limit(int mrec_ad_limit) {
            this.mrec_ad_limit = mrec_ad_limit;
        }

        public void setPlacements(Map<String, InFeedAdsModel> placements) {
            this.placements = placements;
        }

        public void setVideo_ad_limit(int video_ad_limit) {
            this.video_ad_limit = video_ad_limit;
        }
    }
}
