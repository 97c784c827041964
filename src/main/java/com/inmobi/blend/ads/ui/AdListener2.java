package com.inmobi.blend.ads.ui;

import com.inmobi.blend.ads.model.AdData;

/**
 * Ad lifecycle callbacks for an app that wants them.
 */
public interface AdListener2 {
    void onAdLoaded(AdData adData);

    void onAdFailed(AdData adData, String reason);

    void onAdRendered(AdData adData);

    void onAdImpression(AdData adData);

    void onAdClicked(AdData adData);

    void onAdOpened(AdData adData);

    void onAdClosed(AdData adData);

    void onUserRewarded(int amount, AdData adData);

    void onRewardedAdDismissed(AdData adData, boolean rewarded);
}
