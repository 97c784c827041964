// Stand-in for InMobi Blend's AdItem (not served): a list item that carries one ad view.
package com.inmobi.blend.ads.model;

import com.inmobi.blend.ads.ui.BlendAdView;

public class AdItem {
    private final BlendAdView adView;

    public AdItem(BlendAdView adView) {
        this.adView = adView;
    }

    public BlendAdView getAdView() {
        return adView;
    }
}
