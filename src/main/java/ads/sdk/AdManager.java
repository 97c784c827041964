/*
 * Builds Google Ad Manager requests and loads native, interstitial and rewarded ads, retrying
 * failed loads on a Handler the caller supplies. Each load method goes through buildAdRequest,
 * which merges bid targeting from the A9 cache with per-placement targeting from AdSdk, adds the
 * consent extra and logs an AD_REQUESTED event. On failure the AdData retry count drives an
 * exponential backoff through postDelayed. When it reaches zero, the listener hears the error and
 * a new cycle is scheduled after the refresh interval with the count reset. Each scheduling step
 * clears every pending message on the handler, so sharing one handler between ads would cancel
 * another ad's retries.
 */
package ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;

import ads.a9.cache.A9Bid;
import ads.a9.cache.A9CacheApi;
import ads.a9.cache.A9CacheManager;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdSdk;
import ads.core.AnalyticsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdManager {

    /**
     * The single process-wide instance created by getInstance. It keeps the Context passed on the
     * first call.
     */
    @SuppressLint("StaticFieldLeak")
    private static AdManager instance;
    /**
     * Context from the first getInstance call. Native loads use it, and so do the rewarded and
     * retry reloads that don't carry their own.
     */
    private final Context context;
    private final AdSdk settings;
    private final A9CacheApi configStore;
    private final AnalyticsTracker analytics;
    /**
     * Fetched once at construction. While it is null, getCustomTargeting returns null for every
     * placement.
     */
    private final AdsConfigModel.AmazonAdsConfigBean adsConfig;
    private final AdLogger logger;
    /**
     * The value a retry count is reset to when a new cycle starts. The backoff formulas hard-code
     * the same 3 as their exponent base, so changing one without the other changes the first retry
     * delay.
     */
    private final int maxRetries = 3;
    private AdDataProvider pendingLoader = null;


    private AdManager(Context context) {
        this.context = context;
        configStore = A9CacheManager.getInstance();
        adsConfig = configStore.getConfig();
        settings = AdSdk.getInstance();
        analytics = AnalyticsTracker.getInstance();
        logger = settings.getLogger();
    }

    // Exponential backoff: the delay doubles with each retry already used.
    private long computeRetryDelay(AdData data) {
        // Worked example with a 10,000 ms refresh interval: count 3 gives 2^0 × 10,000 = 10,000 ms
        // and leaves 2, count 2 gives 20,000 ms and leaves 1, and count 1 gives 40,000 ms and
        // leaves 0.
        int retriesLeft = data.getRetryCount();
        double multiplier = Math.pow(2, 3 - retriesLeft);
        // Decrements the count as a side effect, so it must run only once per failure. The log
        // below reports the already-decremented count.
        data.setRetryCount(retriesLeft - 1);

        long delay = (long) (multiplier * data.getRefreshInterval());
        AdLog.log(logger, "BlendAdManager",
                String.format("Retrying ad load %s for %s more times with delay interval %s",
                        data.getPlacementId(), data.getRetryCount(), delay));
        return delay;
    }

    /**
     * Slot 0 is always FLUID. Slot 1 is MEDIUM_RECTANGLE for "full_screen" or "medium", and BANNER
     * for "small" or any other non-empty text. It stays null when adType is null or empty, so null
     * gives {FLUID, null}.
     */
    public static AdSize[] getAdSizes(String adType) {
        AdSize[] adSizes = new AdSize[2];
        adSizes[0] = AdSize.FLUID;
        if (!TextUtils.isEmpty(adType)) {
            switch (adType) {
                case "full_screen":
                case "medium":
                    adSizes[1] = AdSize.MEDIUM_RECTANGLE;
                    break;
                case "small":
                default:
                    adSizes[1] = AdSize.BANNER;
                    break;
            }
        }
        return adSizes;
    }

    /**
     * Double-checked locking creates the instance once. A later call with a different Context
     * still gets the first instance.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(context);
                }
            }
        }
        return instance;
    }

    private void addFacebookNativeExtras(AdManagerAdRequest.Builder builder, String adType) {
        // Accepts a null adType, like getAdSizes.
        if ("small".equals(adType)) {
            builder.addNetworkExtrasBundle(FacebookAdapter.class, new FacebookExtras().setNativeBanner(true).build());
        }
    }

    /**
     * Called after a failed interstitial load, with the loading flag already cleared. With retries
     * left it posts a backoff reload. With none left it reports the error and, unless the ad is
     * paused, starts a new cycle through scheduleInterstitialRetry.
     */
    private void handleInterstitialFailure(Context context, AdData adData, AdListener adListener, AdManagerInterstitialAdLoadCallback callback,
                                           Handler handler, LoadAdError loadAdError) {
        int retries = adData.getRetryCount();
        if (retries <= 0) {
            adListener.onAdFailedToLoad(loadAdError);
            if (adData.isPaused())
                return;

            scheduleInterstitialRetry(handler, adData, adListener, callback);
        } else {
            // Clears every pending callback on this handler, so only one reload is queued at a
            // time.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> reloadInterstitialAd(context, adData, adListener, callback, handler), computeRetryDelay(adData));
        }
    }

    /**
     * Unlike the interstitial path, exhaustion here resets the count to maxRetries itself and
     * always reposts after the refresh interval, with no pause check.
     */
    private void handleRewardedFailure(AdData data, AdListener listener, RewardedAdLoadCallback callback, Handler handler, LoadAdError error) {
        // Returns without scheduling anything while a load is marked in progress.
        if (data.isLoading()) return;

        // This default delay is used only when retries are exhausted. Otherwise computeRetryDelay
        // replaces it and decrements the count.
        long delay = data.getRefreshInterval();
        int retries = data.getRetryCount();

        if (retries <= 0) {
            listener.onAdFailedToLoad(error);
            data.setRetryCount(maxRetries);
        } else {
            delay = computeRetryDelay(data);
        }

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> reloadRewardedAd(data, listener, callback, handler), delay);
    }

    /**
     * Restarts the interstitial cycle after one refresh interval with a full retry budget. It does
     * nothing if a load is already marked in progress.
     */
    private void scheduleInterstitialRetry(@NonNull Handler handler, @NonNull AdData adData, @NonNull AdListener adListener, @NonNull AdManagerInterstitialAdLoadCallback callback) {
        if (adData.isLoading())
            return;

        adData.setRetryCount(maxRetries);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> retryInterstitialAdLoad(adData, adListener, callback, handler), adData.getRefreshInterval());
    }

    /**
     * The same restart for native ads, but without the loading check. It also runs after each
     * impression to refresh the slot.
     */
    private void scheduleNativeRetry(@NonNull Handler handler, @NonNull AdData adData, @NonNull NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener, @NonNull AdListener adListener, @NonNull OnAdManagerAdViewLoadedListener onAdManagerAdViewLoadedListener) {
        adData.setRetryCount(maxRetries);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> retryNativeAdLoad(adData, onNativeAdLoadedListener, adListener, onAdManagerAdViewLoadedListener, handler), adData.getRefreshInterval());
    }

    @VisibleForTesting
    Map<String, List<String>> getCustomTargeting(String placementId) {
        Map<String, List<String>> customTargeting = null;
        if (adsConfig != null) {
            Map<String, InFeedAdsModel> placementMap = adsConfig.getPlacements();
            if (placementMap != null && placementMap.containsKey(placementId)) {
                InFeedAdsModel placement = placementMap.get(placementId);
                if (placement != null) {
                    A9Bid bid = configStore.getBid(placement.getPlacement_id());
                    if (bid != null) {
                        customTargeting = (Map<String, List<String>>) bid.getValue();
                        configStore.releaseBid(bid);
                    }
                }
            }
        }
        return customTargeting;
    }

    /**
     * Targeting is added in a fixed order: bid targeting from getCustomTargeting, then the
     * Facebook native-banner extra for "small", then AdSdk's params for this placement and type.
     * Every call, including each retry, logs one AD_REQUESTED event with placement_id and
     * placement_name.
     */
    public AdManagerAdRequest buildAdRequest(String placementId, String adType, String placementName) {
        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();
        Map<String, List<String>> customTargetingMap = getCustomTargeting(placementId);
        if (customTargetingMap != null) {
            for (Map.Entry<String, List<String>> entry : customTargetingMap.entrySet()) {
                adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        addFacebookNativeExtras(adRequestBuilder, adType);
        Map<String, String> customTargetMap = settings.getTargetingParams(placementId, adType);
        if (customTargetMap != null) {
            for (Map.Entry<String, String> entry : customTargetMap.entrySet()) {
                adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
            }
        }
        Bundle extras = new Bundle();
        // The rdp extra is 1 when AdSdk's consent flag is set and 0 otherwise. It is attached to
        // the AdMob adapter bundle below.
        if (settings.getConsentFlag()) {
            extras.putInt("rdp", 1);
        } else {
            extras.putInt("rdp", 0);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("placement_id", placementId);
        params.put("placement_name", placementName);
        analytics.logEvent("AD_REQUESTED", params);

        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdManagerAdRequest adRequest = adRequestBuilder.build();

        AdLog.log(logger, "BlendAdManager", "Request Google Ad :: " + placementId +
                " :: Custom Targeting params : " + adRequest.getCustomTargeting() +
                " :: RDP Flag: " + adRequest.getNetworkExtrasBundle(AdMobAdapter.class));
        return adRequest;
    }

    /**
     * Does nothing, and calls no listener, when the placement ID is null or empty. One AdLoader
     * accepts either a native ad or an Ad Manager banner sized by getAdSizes. Loaded ads go
     * straight to the two loaded listeners, while lifecycle events pass through the wrapper below.
     */
    public void loadNativeAd(@NonNull AdData data, @NonNull NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener, @NonNull AdListener listener, @NonNull OnAdManagerAdViewLoadedListener adViewLoadedListener, @NonNull Handler handler) {
        if (!TextUtils.isEmpty(data.getPlacementId())) {
            AdLoader.Builder adBuilder = new AdLoader.Builder(context, data.getPlacementId());
            adBuilder.forNativeAd(nativeAdLoadedListener);
            adBuilder.forAdManagerAdView(adViewLoadedListener, getAdSizes(data.getAdType()));
            boolean isMuteEnabled = data.isMuteEnabled();
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(isMuteEnabled).build();
            NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            adBuilder.withNativeAdOptions(nativeAdOptions);
            adBuilder.withAdManagerAdViewOptions(new AdManagerAdViewOptions.Builder().build());
            // Forwards each event to the caller's listener and adds the retry and refresh
            // handling.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    listener.onAdClicked();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    listener.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Clears the loading flag before deciding, so a load posted from here is not
                    // treated as still in progress.
                    data.setAdLoading(false);
                    int retries = data.getRetryCount();
                    if (retries <= 0) {
                        listener.onAdFailedToLoad(loadAdError);
                        if (data.isPaused())
                            return;
                        scheduleNativeRetry(handler, data, nativeAdLoadedListener, listener, adViewLoadedListener);
                    } else {
                        // The same backoff as computeRetryDelay, written inline. With 2 retries
                        // left and a 5,000 ms interval, the next load waits 2 × 5,000 = 10,000 ms
                        // and leaves 1.
                        double multiplier = Math.pow(2, 3 - retries);
                        data.setRetryCount(--retries);
                        handler.removeCallbacksAndMessages(null);
                        long delay = (long) (multiplier * data.getRefreshInterval());
                        AdLog.log(logger, "BlendAdManager",
                                String.format("Retrying ad load %s for %s more times with delay interval %s",
                                        data.getPlacementId(), data.getRetryCount(), delay));
                        handler.postDelayed(() -> reloadNativeAd(data, nativeAdLoadedListener, listener, adViewLoadedListener, handler), delay);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    listener.onAdImpression();
                    // Unless paused, each impression schedules a reload after the refresh interval
                    // with the retry count reset, so a shown slot keeps refreshing.
                    if (data.isPaused())
                        return;

                    scheduleNativeRetry(handler, data, nativeAdLoadedListener, listener, adViewLoadedListener);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    data.setAdLoading(false);
                    listener.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    listener.onAdOpened();
                }

                private void reloadNativeAd(AdData data, NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener, AdListener listener, OnAdManagerAdViewLoadedListener adViewLoadedListener, Handler handler) {
                    loadNativeAd(data, nativeAdLoadedListener, listener, adViewLoadedListener, handler);
                }
            };
            AdLoader adLoader = adBuilder.withAdListener(adListener).build();
            AdManagerAdRequest adRequest = buildAdRequest(data.getPlacementId(), data.getAdType(), data.getAdPlacementName());
            adLoader.loadAd(adRequest);
            // The loading flag is set only after loadAd has been called.
            data.setAdLoading(true);
            AdLog.log(logger, "BlendAdManager", String.format("Loading Ad for placement ID : %s and ad type %s", data.getPlacementId(), data.getAdType()));
        }
    }

    /**
     * Returns silently on an empty placement ID. On success the loaded ad goes to adLoadCallback
     * before adListener hears onAdLoaded. On failure the loading flag is cleared and
     * handleInterstitialFailure decides whether to retry.
     */
    public void loadInterstitialAd(Context context, AdData adData, AdListener adListener, AdManagerInterstitialAdLoadCallback adLoadCallback, Handler retryHandler) {
        if (TextUtils.isEmpty(adData.getPlacementId())) {
            return;
        }

        AdLog.log(logger, "BlendAdManager", String.format("Loading interstitial ads for placement ID : %s and ad type %s", adData.getPlacementId(), adData.getAdType()));

        AdManagerAdRequest adRequest = buildAdRequest(adData.getPlacementId(), adData.getAdType(), adData.getAdPlacementName());
        AdManagerInterstitialAd.load(context, adData.getPlacementId(), adRequest, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AdManagerInterstitialAd adManagerInterstitialAd) {
                super.onAdLoaded(adManagerInterstitialAd);
                adLoadCallback.onAdLoaded(adManagerInterstitialAd);
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adData.setAdLoading(false);
                handleInterstitialFailure(context, adData, adListener, adLoadCallback, retryHandler, loadAdError);
            }
        });
        adData.setAdLoading(true);
    }

    /**
     * Works like loadInterstitialAd, but every failure reaches adListener before
     * handleRewardedFailure schedules the next attempt, and no start message is logged.
     */
    public void loadRewardedAd(Context context, AdData adData, AdListener adListener, RewardedAdLoadCallback adLoadCallback, Handler retryHandler) {
        if (TextUtils.isEmpty(adData.getPlacementId())) {
            return;
        }

        AdManagerAdRequest adRequest = buildAdRequest(adData.getPlacementId(), adData.getAdType(), adData.getAdPlacementName());
        RewardedAd.load(context, adData.getPlacementId(), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adListener.onAdFailedToLoad(loadAdError);
                adData.setAdLoading(false);
                handleRewardedFailure(adData, adListener, adLoadCallback, retryHandler, loadAdError);
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                adListener.onAdLoaded();
                adLoadCallback.onAdLoaded(rewardedAd);
            }
        });
        adData.setAdLoading(true);
    }

    /**
     * The reload target for backoff retries. It keeps the Context that the original call used.
     */
    private void reloadInterstitialAd(Context context, AdData adData, AdListener listener, AdManagerInterstitialAdLoadCallback callback, Handler handler) {
        loadInterstitialAd(context, adData, listener, callback, handler);
    }

    /**
     * Uses the manager's stored Context, not the one passed to loadRewardedAd.
     */
    private void reloadRewardedAd(AdData adData, AdListener listener, RewardedAdLoadCallback callback, Handler handler) {
        loadRewardedAd(context, adData, listener, callback, handler);
    }

    /**
     * Runs when a new interstitial cycle starts, and loads with the manager's stored Context.
     */
    private void retryInterstitialAdLoad(AdData adData, AdListener listener, AdManagerInterstitialAdLoadCallback callback, Handler handler) {
        loadInterstitialAd(context, adData, listener, callback, handler);
    }

    /**
     * The entry point for native refreshes and new-cycle loads posted by scheduleNativeRetry.
     */
    private void retryNativeAdLoad(AdData data, NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener, AdListener listener, OnAdManagerAdViewLoadedListener adViewLoadedListener, Handler handler) {
        loadNativeAd(data, nativeAdLoadedListener, listener, adViewLoadedListener, handler);
    }
}
