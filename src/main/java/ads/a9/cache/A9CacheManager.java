/*
 * Connects the Amazon DTB SDK to an A9BidCache that holds custom targeting parameters for each
 * placement. initDependencies must run before initAdRegistration. initAdRegistration reads
 * consent, measures the screen for video sizes, registers the SDK and then loads the Amazon
 * section of the remote config. When that section enables ads, limits per ad type are recorded and
 * a cache is built whose requester calls back into requestBid. Each request resolves the
 * placement's ad size, attaches the CCPA privacy string and, on success, stores the response
 * parameters with the cache's default lifetime.
 */
package ads.a9.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;

import ads.sdk.BuildFlags;
import ads.sdk.DimenIds;
import ads.sdk.SdkStringHolder;

import ads.config.BlendConfigInitializer;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdSdk;
import ads.core.AnalyticsTracker;
import ads.core.GsonHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class A9CacheManager implements A9CacheApi {
    private boolean debugLogging = BuildFlags.debugEnabled;
    private static A9CacheManager instance;
    /**
     * Filled by initAdRegistration before any cache exists and used only for video ad sizes.
     */
    private int screenWidthPx;
    private int videoHeightPx;
    private AdSdk consent;
    /**
     * Null until loadRemoteConfig builds the cache and again after stop; every use checks for
     * null.
     */
    private A9BidCache<Map<String, List<String>>> cache;
    private BlendConfigInitializer remoteConfig;
    private AnalyticsTracker analytics;
    /**
     * Passed by reference to the cache, which iterates this same set on its scheduler thread at
     * each refresh.
     */
    private HashSet<String> validSlotIds = new HashSet<>();
    /**
     * Maps placement id to its pooled-bid limit, chosen by ad type; also shared with the cache by
     * reference.
     */
    private Map<String, Integer> placementLimits = new HashMap<>();
    private AdsConfigModel.AmazonAdsConfigBean config;
    private AdLogger logger;

    /**
     * If the put fails, the settings are sent without the privacy entry.
     */
    private JSONObject buildPubSettings() {
        JSONObject pubSettings = new JSONObject();
        try {
            pubSettings.put("aps_privacy", this.getCcpaSignal());
        } catch (JSONException e) {
            AdLog.debug(this.logger, "A9CacheManager", "Exception while setting CCPA support to A9");
        }
        return pubSettings;
    }

    /**
     * An opted-out user yields "1YY-" and any other state yields "1YN-"; consent is read again on
     * every request.
     */
    private String getCcpaSignal() {
        boolean isCcpaOptOut = consent.isCcpaOptOut();
        String ccpaSignal = isCcpaOptOut ? "1YY-" : "1YN-";
        AdLog.debug(logger, "A9CacheManager", "Consent CCPA Opt-Out for A9 Bid: " + isCcpaOptOut + ", With Value: " + ccpaSignal);
        return ccpaSignal;
    }

    /**
     * Scans placements for the slot and keeps the ads type of the entry where it stops; if none
     * matches, the last placement's type is used, and with no placements the empty string matches
     * no case.
     */
    private DTBAdSize resolveAdSize(String slotId, AdsConfigModel.AmazonAdsConfigBean config) {
        String dtbAdSize = "";
        for (Map.Entry<String, InFeedAdsModel> entry : config.getPlacements().entrySet()) {
            InFeedAdsModel placementData = entry.getValue();
            dtbAdSize = placementData.getAds_type();
            if (slotId.equals(placementData.getPlacement_id())) {
                break;
            }
        }

        AdLog.debug(logger, "A9CacheManager", "Amazon ad dtbAdSize: " + dtbAdSize);

        DTBAdSize dtbAdSizeObj = null;
        // An unknown type leaves the size null.
        switch (dtbAdSize) {
            case "a9Video":
                // Video uses the full screen width and the dimension-based height read in
                // initAdRegistration.
                dtbAdSizeObj = new DTBAdSize.DTBVideo(
                        screenWidthPx,
                        videoHeightPx,
                        slotId
                );
                break;
            case "a9Small":
                dtbAdSizeObj = new DTBAdSize(
                        320,
                        50,
                        slotId
                );
                break;
            case "a9Medium":
                dtbAdSizeObj = new DTBAdSize(
                        300,
                        250,
                        slotId
                );
                break;
            case "a9Interstitial":
                dtbAdSizeObj = new DTBAdSize.DTBInterstitialAdSize(slotId);
                break;
        }
        return dtbAdSizeObj;
    }

    /**
     * Each placement id is registered once, so the first entry wins, and null placements are
     * skipped. Only the four known types get a limit; other ids stay in validSlotIds without one,
     * so the cache never refills them.
     */
    private void registerPlacementLimits(@NonNull AdsConfigModel.AmazonAdsConfigBean config) {
        this.validSlotIds.clear();
        for (Map.Entry<String, InFeedAdsModel> entry : config.getPlacements().entrySet()) {
            InFeedAdsModel placementData = entry.getValue();
            if (placementData != null && !this.validSlotIds.contains(placementData.getPlacement_id())) {
                this.validSlotIds.add(placementData.getPlacement_id());
                String adsType = placementData.getAds_type();

                switch (adsType) {
                    case "a9Medium":
                        this.placementLimits.put(placementData.getPlacement_id(), config.getMrec_ad_limit());
                        break;
                    case "a9Video":
                        this.placementLimits.put(placementData.getPlacement_id(), config.getVideo_ad_limit());
                        break;
                    case "a9Interstitial":
                        this.placementLimits.put(placementData.getPlacement_id(), config.getInt_ad_limit());
                        break;
                    case "a9Small":
                        this.placementLimits.put(placementData.getPlacement_id(), config.getBanner_ad_limit());
                }
            }
        }

    }

    /**
     * Reached through the cache's requester, either on its scheduler thread or on the thread
     * calling getBid or releaseBid. When ads are disabled or no cache exists, caching is stopped
     * instead of making a request.
     */
    private void requestBid(@NonNull Context context, @NonNull final String slotId, @NonNull AdsConfigModel.AmazonAdsConfigBean config) {
        if (consent.isAdsEnabled() && cache != null) {
            AdLog.info(logger, "A9CacheManager", "Requesting A9 Bid >>>>>>>>>>>>>>>>>> : [SlotID: " + slotId + "]");
            // Any exception while building or starting the request is logged and ends this
            // attempt; a later refresh may ask again.
            try {
                DTBAdRequest loader = new DTBAdRequest();
                final DTBAdSize dtbAdSize = this.resolveAdSize(slotId, config);
                dtbAdSize.setPubSettings(this.buildPubSettings());
                loader.setSizes(dtbAdSize);
                HashMap<String, String> placement = new HashMap<>();
                placement.put("placement_name", slotId);
                analytics.logEvent("A9_BID_REQUESTED", placement);
                loader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        AdLog.debug(logger, "A9CacheManager", "Amazon A9 Bid FAILED: " + adError.getMessage() + " [SlotID: " + slotId + "]");
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        // The cache is checked again because stop may have cleared it while the
                        // request was in flight.
                        if (dtbAdResponse != null && cache != null) {
                            // Exact class match: video responses carry single-valued params, which
                            // are converted to lists; display params are stored as returned.
                            if (DTBAdSize.DTBVideo.class.equals(dtbAdSize.getClass())) {
                                cache.putBidWithDefaultTtl(slotId, toMultiValueMap(dtbAdResponse.getDefaultVideoAdsRequestCustomParams()));
                                AdLog.debug(logger, "A9CacheManager", "Amazon A9 Bid SUCCESS: " + toMultiValueMap(dtbAdResponse.getDefaultVideoAdsRequestCustomParams()) + " [SlotID: " + slotId + "]");
                            } else {
                                cache.putBidWithDefaultTtl(slotId, dtbAdResponse.getDefaultDisplayAdsRequestCustomParams());
                                AdLog.debug(logger, "A9CacheManager", "Amazon A9 Bid SUCCESS: " + dtbAdResponse.getDefaultDisplayAdsRequestCustomParams() + " [SlotID: " + slotId + "]");
                            }
                            HashMap<String, String> placement = new HashMap<>();
                            placement.put("placement_name", slotId);
                            analytics.logEvent("A9_BID_RECEIVED", placement);
                        }
                    }
                });
            } catch (Exception e) {
                AdLog.error(logger, "A9CacheManager", "Amazon A9 Bid FAILED: " + e.getMessage() + " [SlotID: " + slotId + "]");
            }

        } else {
            this.stop();
        }
    }

    /**
     * Reads the JSON stored under the SdkStringHolder key, parses it with the shared Gson and
     * builds the cache only when the Amazon section exists and enables ads.
     */
    private void loadRemoteConfig(@NonNull Context context) {
        // An empty value is logged and no cache is built.
        String rawJson = this.remoteConfig.getValue(SdkStringHolder.getStoredValue(), String.class);
        if (TextUtils.isEmpty(rawJson)) {
            AdLog.error(logger, "A9CacheManager", "firebase remote config key name(" + SdkStringHolder.getStoredValue() + ") is mismatching. So please give correct key name.");
            return;
        }

        AdsConfigModel model = GsonHolder.getInstance().getGson().fromJson(rawJson, AdsConfigModel.class);
        this.config = model != null ? model.getAmazon_ads() : null;
        if (this.config != null && this.config.isAds_enabled()) {
            this.registerPlacementLimits(this.config);
            // The requester lambda captures this context, so every later bid request uses it; the
            // refresh rate from config is in seconds.
            this.cache = (new A9BidCache.BidCacheBuilder(context, this.validSlotIds, (slotId) -> requestBidForSlot(context,slotId)))
                    .setRefreshRate(this.config.getA9_refresh_rate())
                    .setLogger(this.logger)
                    .setSlotLimits(this.placementLimits)
                    .build();
        }
    }





    /**
     * Lazily creates the single shared instance on first call.
     */
    public static A9CacheManager getInstance() {
        if (instance == null) {
            synchronized (A9CacheManager.class) {
                if (instance == null) {
                    instance = new A9CacheManager();
                }
            }
        }

        return instance;
    }



    /**
     * Wraps each value in an immutable one-element list, so {"k":"v"} becomes {"k":["v"]}.
     */
    private Map<String, List<String>> toMultiValueMap(Map<String, String> singleMap) {
        Map<String, List<String>> multiMap = new HashMap<>();

        for (Map.Entry<String, String> entry : singleMap.entrySet()) {
            multiMap.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }

        return multiMap;
    }

    @Override
    public void releaseBid(A9Bid<Map<String, List<String>>> bid) {
        if (bid != null && cache != null) {
            cache.removeBid(bid);
        }
    }

    @Override
    public A9Bid getBid(String slotId) {
        return cache != null ? cache.getBid(slotId) : null;
    }

    /**
     * Must run before initAdRegistration and any bid request, because those read the consent,
     * analytics and logger set here.
     */
    public void initDependencies(BlendConfigInitializer remoteConfig) {
        this.remoteConfig = remoteConfig;
        this.consent = AdSdk.getInstance();
        this.analytics = AnalyticsTracker.getInstance();
        this.logger = consent.getLogger();
    }

    public void initAdRegistration(@NonNull Context context, String appID) {
        // When ads are disabled, this returns before any registration, so no cache is ever built.
        if (!consent.isAdsEnabled()) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidthPx = displayMetrics.widthPixels;
        this.videoHeightPx = context.getResources().getDimensionPixelSize(DimenIds.dimen231dp);

        // Registers the app with the SDK, reports Google Ad Manager as the ad network and allows
        // MRAID 1.0 to 3.0 under a custom policy, all before any bid is requested.
        AdRegistration.getInstance(appID, context);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

        if (debugLogging) {
            AdRegistration.enableLogging(debugLogging);
        }

        // Runs last, so the cache's immediate first refresh finds the SDK and display sizes
        // already set.
        this.loadRemoteConfig(context);
    }

    /**
     * Clearing the field turns later requests and lookups into no-ops; only loadRemoteConfig
     * builds a new cache.
     */
    public void stop() {
        AdLog.info(logger, "A9CacheManager", "Stopping A9 Cache >>>>>>>>>>>>>>>>>>");
        if (cache != null) {
            cache.shutdown();
            cache = null;
        }
    }

    /**
     * Reads the config field when called, not when the cache was built.
     */
    private void requestBidForSlot(Context context, String slotId) {
        this.requestBid(context, slotId, this.config);
    }

    @Override
    public AdsConfigModel.AmazonAdsConfigBean getConfig() {
        return this.config;
    }
}
