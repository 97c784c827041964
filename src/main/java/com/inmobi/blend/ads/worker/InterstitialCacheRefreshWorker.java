/*
 * WorkManager job that checks the interstitial ad cache. If caching is on and the cache has
 * expired, it drops the cached interstitial and asks the cache to load a fresh ad for the key
 * passed as input. The reload is posted to the main thread, so it runs after doWork has returned.
 */
package com.inmobi.blend.ads.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ads.cache.AdsViewCache;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdSdk;
import ads.core.AdUtils;

public class InterstitialCacheRefreshWorker extends Worker {
    private static final String TAG = "InterstitialCacheRefreshWorker";
    private final AdsViewCache cacheManager;
    private final AdLogger adLogger;
    private final Context context;

    public InterstitialCacheRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.cacheManager = AdsViewCache.getInstance(context);
        this.adLogger = AdSdk.getInstance().getLogger();
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // The ad key comes from the worker's input data under "adName" and is null when the
        // request supplied none.
        String adKey =  getInputData().getString("adName");

        if (AdUtils.isCacheEnabled(context) &&
                AdUtils.isCacheExpired(context)) {
            AdLog.debug(adLogger, TAG, "Interstitial cache ad is expired: " + adKey);
            cacheManager.destroyInterstitial();

            new Handler(Looper.getMainLooper()).post(() -> showCachedAd(adKey));
        }
        // Success is reported whether or not a refresh happened, so WorkManager does not retry
        // this job.
        return Result.success();
    }

    private void showCachedAd(String adKey) {
        cacheManager.loadAds(adKey);
    }
}
