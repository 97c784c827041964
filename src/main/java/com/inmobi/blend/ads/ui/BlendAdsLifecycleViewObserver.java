package com.inmobi.blend.ads.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ads.core.AdSdk;

/**
 * Pauses and resumes a BlendAdView along with the lifecycle.
 */
public class BlendAdsLifecycleViewObserver implements LifecycleObserver {

    /**
     * Holds one shared instance for the whole process.
     */
    static BlendAdsLifecycleViewObserver adsLifecycleViewObserver;
    private final BlendAdView adView;
    private final AdSdk blendAdUtil;

    public BlendAdsLifecycleViewObserver(BlendAdView adView) {
        this.adView = adView;
        this.blendAdUtil = AdSdk.getInstance();
    }

    /**
     * Keeps the observer for the most recent adView. A call with a different view replaces the
     * kept observer with one bound to that view.
     */
    public static BlendAdsLifecycleViewObserver getInstance(BlendAdView adView) {

        if (adsLifecycleViewObserver == null || adsLifecycleViewObserver.adView != adView) {
            synchronized (BlendAdsLifecycleViewObserver.class) {
                if (adsLifecycleViewObserver == null || adsLifecycleViewObserver.adView != adView) {
                    adsLifecycleViewObserver = new BlendAdsLifecycleViewObserver(adView);
                }
            }
        }

        return adsLifecycleViewObserver;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // BlendAdView.pause rechecks the ads-enabled flag, so this check only skips the call.
        if (blendAdUtil.isAdsEnabled()) {
            if (adView != null) {
                adView.pause();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // When ads are disabled, the ad view is never loaded from the cache.
        if (blendAdUtil.isAdsEnabled()) {
            if (adView != null) {
                adView.resume();
            }
        }
    }
}
