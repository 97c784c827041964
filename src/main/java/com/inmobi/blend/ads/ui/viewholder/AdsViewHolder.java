/*
 * Shows one ad inside a recycled list row. The row's root view acts as a FrameLayout container,
 * and bindView moves the AdItem's BlendAdView into it, detaching the ad from any earlier parent
 * first.
 */
package com.inmobi.blend.ads.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.model.AdItem;
import com.inmobi.blend.ads.ui.BlendAdView;

public class AdsViewHolder extends RecyclerView.ViewHolder {
    private BlendAdView             adView;
    private FrameLayout             adFragmeLayout;

    public AdsViewHolder(View itemView) {
        super(itemView);
        // The item view must be a FrameLayout, because any other root view makes this cast throw
        // ClassCastException.
        adFragmeLayout = (FrameLayout) itemView;
    }
    
    public void bindView(AdItem adItem) {
        // An item without an ad view leaves the row's old content and the last bound adView
        // untouched.
        if (adItem.getAdView() == null) return;
        adView = adItem.getAdView();
        ViewGroup adParent = adFragmeLayout;
        if (adParent.getChildCount() > 0)
            adParent.removeAllViews();

        // A view can have only one parent, so the ad is pulled out of any earlier row before
        // addView.
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        adParent.addView(adView);
    }
    public BlendAdView getAdView() {
        return this.adView;
    }
}
