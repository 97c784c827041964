package com.inmobi.blend.ads.ui;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.ui.viewholder.AdsViewHolder;

import ads.core.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks every ad view it owns in adViews and the ones currently on screen in visibleAdViews.
 * Subclasses must add to adViews themselves.
 */
public abstract class BaseAdEnabledAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<BlendAdView> adViews = new ArrayList<>();
    public List<BlendAdView> visibleAdViews = new ArrayList<>();
    public boolean shouldResumeAds = true;

    /**
     * Destroys the ad views held by the adapter.
     */
    public void destroyAds() {
        if (AdUtils.isEmpty(adViews)) {
            return;
        }

        // Every owned view is destroyed before both lists are cleared, so no list keeps a
        // destroyed view.
        for (BlendAdView adView : adViews) {
            adView.destroy();
        }

        visibleAdViews.clear();
        adViews.clear();
    }

    /**
     * Called when the view is visible on the screen.
     * Marks the ad view as visible and resumes it.
     * @param holder base ad view holder
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder instanceof AdsViewHolder) {
            AdsViewHolder baseAdViewHolder = (AdsViewHolder) holder;
            Log.d(this.getClass().getSimpleName(), "onViewAttachedToWindow() - AdViewHolder=" + holder);
            BlendAdView adView = baseAdViewHolder.getAdView();
            if (adView != null) {
                // Adding does not check for duplicates, so an attach without a matching detach
                // leaves the view in the list twice.
                visibleAdViews.add(adView);
                adView.resume();
            }
        }
    }

    /**
     * Called when the view is not visible on the screen.
     * Removes the ad view from the visible ones and pauses it.
     * @param holder base ad view holder
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder baseAdViewHolder = (AdsViewHolder) holder;
            Log.d(this.getClass().getSimpleName(), "onViewDetachedFromWindow() - AdViewHolder=" + holder);
            BlendAdView adView = baseAdViewHolder.getAdView();
            if (adView != null) {
                // Removes only one entry, which matters if the same view was added twice.
                visibleAdViews.remove(adView);
                adView.pause();
            }
        }
    }

    public void pauseAds() {
        if (AdUtils.isEmpty(adViews)) {
            return;
        }

        for (BlendAdView adView : adViews) {
            // Pauses every owned view, whether visible or not.
            adView.pause();
        }
    }

    public void resumeAds() {
        // With no owned views this returns before shouldResumeAds is set.
        if (AdUtils.isEmpty(adViews)) {
            return;
        }

        shouldResumeAds = true;

        // Only on-screen views are resumed, so off-screen ones stay paused until they are attached
        // again.
        for (BlendAdView adView : visibleAdViews) {
            adView.resume();
        }
    }
}
