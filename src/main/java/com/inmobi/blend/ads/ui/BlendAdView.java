/*
 * Wraps a cached internal ad view inside a FrameLayout, keyed by a placement name and a fallback
 * size that defaults to "small" when none is supplied. On the first resume() the internal view is
 * looked up in AdsViewCache, detached from any earlier parent and added as this layout's child.
 * Later pause() and resume() calls pass through to it only while the SDK reports ads enabled.
 * destroy() tears down the internal view, clears the children and removes this view from its own
 * parent.
 */
package com.inmobi.blend.ads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.cache.AdsViewCache;

import ads.sdk.Styleable;

import ads.core.AdSdk;

/**
 * Ad View which takes input from the set attributes
 */
public class BlendAdView extends FrameLayout {


    private static final String TAG = "BlendAdView";
    private final String adPlacementName;
    private final String fallBackAdSize;
    AdsViewCache adsViewCache;
    /**
     * Stays null until a resume call pulls a view from the cache; loadFromCache looks it up only
     * while this is null.
     */
    private BlendAdViewInternal nativeBannerAdViewInternal;

    public BlendAdView(@NonNull Context context, String adPlacementName) {
        this(context, adPlacementName, "small");
    }

    public BlendAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlendAdView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.BlendAdView, defStyleAttr, 0);

        adPlacementName = a.getString(Styleable.BlendAdView_ad_placement_name);
        // Falls back to "small" when the attribute is absent, matching the constructor that takes
        // only a placement name.
        fallBackAdSize = a.getString(Styleable.BlendAdView_fall_back_ad_size) != null ? a.getString(Styleable.BlendAdView_fall_back_ad_size) : "small";
        adsViewCache = AdsViewCache.getInstance(context);
    }

    public BlendAdView(Context context, String adPlacementName, String fallBackAdSize) {
        super(context);
        this.adPlacementName = adPlacementName;
        this.fallBackAdSize = fallBackAdSize;
        this.adsViewCache = AdsViewCache.getInstance(context);
    }

    private void attachAdView(View blendAdViewInternal) {
        // Errors from addView, including the one thrown when the cache lookup returned no view,
        // are logged here instead of reaching the caller.
        try {
            addView(blendAdViewInternal);
        } catch (Exception e) {
            Log.e(TAG, "Exception while rendering ad: " + e);
        }
    }

    public void destroy() {
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.destroy();
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }

        // Detaches this view from its parent so a destroyed ad no longer occupies the layout.
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
    }

    /**
     * Pauses the internal ad view if ads are enabled.
     */
    public void pause() {
        if (!AdSdk.getInstance().isAdsEnabled()) return;
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.pause();
        }
    }

    /**
     * Loads the ad from cache and resumes it if ads are enabled.
     */
    public void resume() {
        if (!AdSdk.getInstance().isAdsEnabled()) return;
        loadFromCache();
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.resume();
        }
    }

    /**
     * Takes the ad view from the cache and resumes it with the given activity.
     */
    public void resume(Activity activity, String reason) {
        // Queries the cache on every call and replaces any held view, but unlike resume() it does
        // not add the result as a child of this layout.
        nativeBannerAdViewInternal = adsViewCache.getAdView(adPlacementName, fallBackAdSize);
        if (nativeBannerAdViewInternal != null) {
            nativeBannerAdViewInternal.resume(activity, reason);
        }
    }

    private void loadFromCache() {
        if (nativeBannerAdViewInternal == null && adsViewCache != null) {
            nativeBannerAdViewInternal = adsViewCache.getAdView(adPlacementName, fallBackAdSize);
            if (getChildCount() > 0) {
                removeAllViews();
            }
            // A view can have only one parent, so a cached view still held by another container is
            // removed from it first; otherwise addView would throw.
            if (nativeBannerAdViewInternal != null && nativeBannerAdViewInternal.getParent() != null) {
                ((ViewGroup) nativeBannerAdViewInternal.getParent()).removeView(nativeBannerAdViewInternal);
            }
            attachAdView(nativeBannerAdViewInternal);
        }
    }
}
