package com.inmobi.blend.ads.ui;

import android.widget.ImageView;

/**
 * App-supplied layouts that replace the bundled native ad layouts; a null id keeps the bundled
 * one.
 */
public interface AdRewardCallback {
    Integer getSmallLayoutId();

    Integer getMediumLayoutId();

    Integer getFullScreenLayoutId();

    Integer getFullScreenBannerLayoutId();

    void onFullScreenBackgroundView(ImageView backgroundView);
}
