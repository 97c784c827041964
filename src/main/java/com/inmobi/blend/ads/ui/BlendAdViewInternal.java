/*
 * Hosts one ad placement inside a FrameLayout. At construction it looks up the placement in
 * remote-config JSON, or falls back to the last cached placement id for the given ad type, and
 * builds the AdData that every later call reads. For template-based types it also inflates a
 * NativeAdView. loadAd dispatches on the ad type. Interstitial and rewarded ads are only fetched
 * and held until resume(Activity, String) shows them; native ads fill the template, and banner
 * views go through updateAdItem. pause and resume toggle the paused flag on adData, and a failure
 * or impression seen while paused makes the next resume schedule a reload after the refresh
 * interval. isAdLoaded stops repeat loads until a dismissal or a scheduled reload clears it.
 */
package com.inmobi.blend.ads.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.worker.InterstitialCacheRefreshWorker;

import ads.sdk.AdViewIds;
import ads.sdk.DimenIds;
import ads.sdk.LayoutIds;
import ads.sdk.AdManager;
import ads.sdk.SdkStringHolder;

import ads.cache.AdsViewCache;

import ads.config.BlendConfigInitializer;

import ads.core.AdSdk;
import ads.core.AnalyticsTracker;
import ads.core.AdLogger;
import ads.core.GsonHolder;
import ads.core.AdLog;
import ads.core.AdUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The view is only built in code through the three-argument constructor, so the lint check for the
 * standard View constructors is silenced.
 */
@SuppressLint("ViewConstructor")
public class BlendAdViewInternal extends FrameLayout {

    /**
     * Tag passed to every AdLog call in this class.
     */
    private static final String TAG = "BlendPublisherAdView";
    /**
     * Main-thread handler that is passed to every manager load call and used by resume() to post
     * delayed reloads; resume() and destroy() both clear all of its pending callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Ad type used only when remote config has no entry for the placement; it selects which cached
     * placement id to fall back to.
     */
    private final String fallbackAdType;
    /**
     * Reset to false before each rewarded show, set true by the reward callback, and passed to
     * onRewardedAdDismissed when the ad is dismissed.
     */
    private boolean rewarded = false;
    private String adPlacementName;
    private InFeedAdsModel inFeedAdsModel;
    private AdData adData;
    private AdRewardCallback blendUIListener;
    private AdLogger logger;
    BlendConfigInitializer configInitializer;
    AdsViewCache adsViewCache;
    AdManager blendAdManager;
    AdListener2 adCallbacks;
    private AdManagerAdView adView;
    private NativeAdView nativeAdView;
    AdSdk blendAdUtils;
    /**
     * Set true when a load failure or an impression arrives while adData is paused, and false when
     * one arrives while active; resume() reads it to decide whether to schedule a reload.
     */
    private boolean isCachedAdRequest;
    AnalyticsTracker eventLog;
    private AdManagerInterstitialAd mAdManagerInterstitialAd;
    /**
     * Guard for loadAd, set at the start of a request rather than on success. It is cleared only
     * by full-screen dismissal or the delayed reload posted in resume().
     */
    private boolean isAdLoaded = false;
    private NativeAd nativeInfeedAd;
    private RewardedAd mRewardedAd;
    private WorkManager mWorkManager;
    /**
     * Retry budget written into AdData at construction and reset on every loadAd call.
     */
    private static final int MAX_AD_RETRIES = 3;
    /**
     * Used when the placement comes from the cache fallback, or when config gives a refresh
     * interval of zero or less.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 15000; // 15 secs

    /**
     * init runs immediately and dereferences configInitializer, so the SDK config must be
     * available before this view is created.
     */
    public BlendAdViewInternal(@NonNull Context context, String adPlacementName, String adType) {
        super(context);
        this.context = context;
        this.adPlacementName = adPlacementName;
        this.fallbackAdType = adType;
        init();
    }

    /**
     * Logs instead of propagating failures from addView, such as a child that still has another
     * parent, so a render problem does not crash the host screen.
     */
    private void attachAdView(View view) {
        try {
            addView(view);
        } catch (Exception e) {
            AdLog.error(
                    logger, TAG, "Exception while rendering ad: " + e);
        }
    }

    /**
     * Builds a fresh map on each call so callers can add a failure_code without affecting other
     * events; adData must already be set.
     */
    @NonNull
    private HashMap<String, String> getAdEventParams() {
        HashMap<String, String> adParams = new HashMap<>();
        adParams.put("placement_id", adData.getPlacementId());
        adParams.put("placement_name", adPlacementName);
        return adParams;
    }

    /**
     * Tries the main image first and then the icon. Both must be BitmapDrawables, and any
     * exception, such as a failed cast, yields null. inflatedView is only checked for null.
     * Returns the swatch with its gradient, or null when neither image gives a swatch.
     */
    private Pair<Palette.Swatch, GradientDrawable> getAdsBackgroundColor(View inflatedView, NativeAd nativeAd) {
        try {
            if (nativeAd == null || inflatedView == null) return null;
            Bitmap bitmap;
            Palette.Swatch swatch = null;

            if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().getMainImage() != null) {
                BitmapDrawable drawable = (BitmapDrawable) nativeAd.getMediaContent().getMainImage();
                bitmap = drawable.getBitmap();
                swatch = AdUtils.getDominantSwatch(bitmap);
            }

            // The icon is consulted only when the main image produced no swatch, so a usable main
            // image always wins.
            if (swatch == null && nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) nativeAd.getIcon().getDrawable();
                bitmap = drawable.getBitmap();
                swatch = AdUtils.getDominantSwatch(bitmap);
            }
            if (swatch != null) {
                return new Pair<>(swatch, AdUtils.getGradientDrawable(swatch));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Full-size params centered in a RelativeLayout parent.
     */
    private RelativeLayout.LayoutParams getViewLayoutParams() {
        RelativeLayout.LayoutParams adLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return adLayoutParams;
    }

    /**
     * Chooses the template by ad type. A layout id from the client UI listener takes precedence
     * over the built-in layout, and the source decides how the child views are found. Built-in
     * layouts use SDK ids, while client layouts are looked up by resource name in the host
     * package, so client layouts must use the names checked in isAllNativeViewsPresent.
     */
    private void inflateNativeAdView() {
        // Doubles as a flag. After the switch, 1 means the layout came from the client and 0 means
        // it is built in. In the full_screen case it briefly holds a pixel height.
        int nativeFrameHeight = 0;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An ad type other than medium, full_screen or small matches no case, so nativeAdView
        // stays null and the view wiring below is skipped.
        switch (adData.getAdType()) {
            case "medium":
                if (blendUIListener != null && blendUIListener.getMediumLayoutId() != null) {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(blendUIListener.getMediumLayoutId(), null);
                    nativeFrameHeight = 1;
                } else {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(LayoutIds.ctvAdButtonLandscape, null);
                }
                break;
            case "full_screen":
                // Whether the layout came from the client; the minimum height is tracked separately.
                int fromClient;
                if (blendUIListener != null && blendUIListener.getFullScreenLayoutId() != null) {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(blendUIListener.getFullScreenLayoutId(), null);
                    fromClient = 1;
                } else {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(LayoutIds.ctvAdButton, null);
                    fromClient = 0;
                }
                // With full-screen height enabled, both the template and this container get the
                // value from AdUtils.getFullScreenHeight as a minimum height; otherwise both get a
                // minimum of 0.
                if (AdSdk.getInstance().isFullScreenHeightEnabled(adData)) {
                    nativeFrameHeight = AdUtils.getFullScreenHeight(context);
                }
                if (nativeAdView != null) {
                    nativeAdView.setMinimumHeight(nativeFrameHeight);
                }
                setMinimumHeight(nativeFrameHeight);
                // Restores the flag meaning for the wiring below. For example, a client layout
                // with a computed height of 1920 leaves nativeFrameHeight at 1, not 1920.
                nativeFrameHeight = fromClient;
                break;
            case "small":
                if (blendUIListener != null && blendUIListener.getSmallLayoutId() != null) {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(blendUIListener.getSmallLayoutId(), null);
                    nativeFrameHeight = 1;
                } else {
                    nativeAdView = (NativeAdView) layoutInflater.inflate(LayoutIds.ctvTwoRadioButtons, null);
                }
                break;
        }
        AdLog.debug(logger, TAG, "inflate native ad view " + "getting from client side: " + ((nativeFrameHeight == 1) + ", adType: " + adData.getAdType()));
        if (nativeAdView == null) return;
        // Built-in template: view slots come from the SDK's own id constants.
        if (nativeFrameHeight == 0) {
            nativeAdView.setHeadlineView(nativeAdView.findViewById(AdViewIds.adHeadline));
            nativeAdView.setBodyView(nativeAdView.findViewById(AdViewIds.adBody));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(AdViewIds.adCallToAction));
            nativeAdView.setIconView(nativeAdView.findViewById(AdViewIds.adAppIcon));
            nativeAdView.setMediaView(nativeAdView.findViewById(AdViewIds.adMedia));
        } else {
            // Client template: each id is resolved by name in the host package. A name the layout
            // lacks leaves that slot null, and isAllNativeViewsPresent reports it before
            // population.
            int resIdHeadline = getResources().getIdentifier("ad_headline", "id", blendAdUtils.getPackageName());
            nativeAdView.setHeadlineView(nativeAdView.findViewById(resIdHeadline));

            int resIdBody = getResources().getIdentifier("ad_body", "id", blendAdUtils.getPackageName());
            nativeAdView.setBodyView(nativeAdView.findViewById(resIdBody));

            int resIdAdCallToAction = getResources().getIdentifier("ad_call_to_action", "id", blendAdUtils.getPackageName());
            nativeAdView.setCallToActionView(nativeAdView.findViewById(resIdAdCallToAction));

            int resIdAppIcon = getResources().getIdentifier("ad_app_icon", "id", blendAdUtils.getPackageName());
            nativeAdView.setIconView(nativeAdView.findViewById(resIdAppIcon));

            int resIdMedia = getResources().getIdentifier("ad_media", "id", blendAdUtils.getPackageName());
            nativeAdView.setMediaView(nativeAdView.findViewById(resIdMedia));
        }
    }

    /**
     * Gets the SDK singletons, then reads the placement from the config JSON stored under the key
     * from SdkStringHolder. If nothing is found, it uses the cached placement id for
     * fallbackAdType and logs AD_NO_RC_ERROR. If that also fails, it returns with adData still
     * null. loadAd, pause, resume and the event helpers all dereference adData, so they depend on
     * one of the two paths succeeding.
     */
    private void init() {
        blendAdManager = AdManager.getInstance(context);
        blendAdUtils = AdSdk.getInstance();
        eventLog = AnalyticsTracker.getInstance();
        adsViewCache = AdsViewCache.getInstance(context);

        if (blendAdUtils != null) {
            adCallbacks = blendAdUtils.getAdCallbacks();
            configInitializer = blendAdUtils.getConfig();
            logger = blendAdUtils.getLogger();
            blendUIListener = blendAdUtils.getUiListener();
        }
        mWorkManager = WorkManager.getInstance(context);
        // Gson returns null for a null JSON string, which leaves adsConfigModel null and sends
        // init down the fallback path.
        String adsConfigJson = configInitializer.getValue(SdkStringHolder.getStoredValue(), String.class);
        AdsConfigModel adsConfigModel =
                GsonHolder.getInstance().getGson().fromJson(adsConfigJson, AdsConfigModel.class);
        if (adsConfigModel != null) {
            // The config map is keyed by lower-case placement name, so "Home_Feed" looks up
            // "home_feed".
            inFeedAdsModel = adsConfigModel.getInfeed_ads().get(adPlacementName.toLowerCase());
        }

        // If data is null
        if (inFeedAdsModel == null) {
            // Last placement id remembered in the view cache for this ad type; an empty or null
            // value means no fallback exists.
            String placementId = adsViewCache.getLastPlacement(fallbackAdType);

            if (TextUtils.isEmpty(placementId)) {
                AdLog.error(logger, TAG, fallbackAdType + " type of ads are not available in the remote config. So please check it.");
                return;
            } else {
                // The fallback passes true in the slot where the config path passes the mute flag,
                // and uses the default 15000 ms interval.
                adData =
                        new AdData(placementId, fallbackAdType, true, DEFAULT_REFRESH_INTERVAL, MAX_AD_RETRIES
                        );
                HashMap<String, String> config = new HashMap<>();
                config.put("placement_name", adPlacementName);
                eventLog.logEvent(
                        "AD_NO_RC_ERROR", config);

            }
        } else {
            // For example, a configured interval of 0 or -5 becomes 15000 ms, while 30000 is kept.
            long refreshInterval = inFeedAdsModel.getRefresh_interval();
            adData =
                    new AdData(
                            inFeedAdsModel.getPlacement_id(),
                            inFeedAdsModel.getAds_type(),
                            inFeedAdsModel.isIs_mute_enabled(),
                            refreshInterval <= 0 ? DEFAULT_REFRESH_INTERVAL : refreshInterval,
                            MAX_AD_RETRIES
                    );
        }

        // Interstitial and rewarded ads are shown full screen by the Google SDK and need no inline
        // template, so only other types inflate one.
        if (!adData.getAdType().equalsIgnoreCase("interstitial") && !adData.getAdType().equalsIgnoreCase("rewarded")) {
            inflateNativeAdView();
        }
    }

    /**
     * Checks headline, media, body, call-to-action and icon slots in that order, logs the first
     * missing one and returns false. The populate methods then return without filling the view,
     * but renderInfeedNativeAd still attaches it.
     */
    private boolean isAllNativeViewsPresent(NativeAdView adView) {
        if (adView.getHeadlineView() == null) {
            AdLog.error(logger, TAG, "HeadLineView (ad_headline) id not present in the layout.");
            return false;
        }
        if (adView.getMediaView() == null) {
            AdLog.error(logger, TAG, "Media view (ad_media) id not present in the layout.");
            return false;
        }
        if (adView.getBodyView() == null) {
            AdLog.error(logger, TAG, "Body view (ad_body) id not present in the layout.");
            return false;
        }
        if (adView.getCallToActionView() == null) {
            AdLog.error(logger, TAG, "CallToAction view (ad_call_to_action) id not present in the layout.");
            return false;
        }
        if (adView.getIconView() == null) {
            AdLog.error(logger, TAG, "Icon view (ad_app_icon) id not present in the layout.");
            return false;
        }
        return true;
    }

    /**
     * Fills the full_screen template. For a client layout, the background image view is found by
     * the name "img_bg" and may be missing; the built-in layout uses the SDK id.
     */
    private void populateFullScreenNativeAdView(NativeAdView adView, NativeAd nativeAd) {
        if(!isAllNativeViewsPresent(adView)) return;
        // Set the headline view from the native ad.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Set the media view.
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        ImageView imageView = null;
        if (blendUIListener != null && blendUIListener.getFullScreenLayoutId() != null) {
            int resIdAdImg = getResources().getIdentifier("img_bg", "id", blendAdUtils.getPackageName());
            imageView = nativeAdView.findViewById(resIdAdImg);
            if (imageView == null) {
                AdLog.error(logger, TAG, "Fullscreen Image background view (img_bg) id is missing. So background color not applicable based on the media content.");
            }
        } else {
            imageView = adView.findViewById(AdViewIds.imgBg);
        }

        // A null imageView is harmless here, because getAdsBackgroundColor returns null for a null
        // view and no background is set.
        if (AdSdk.getInstance().isBackgroundColorEnabled(adData)) {
            setAdsBackgroundColor(imageView, nativeAd);
        }

        // Show the body text if the ad has one, otherwise hide the body view.
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space in the layout, whereas a missing icon uses GONE and
            // gives up its space.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // Similar to the body, get and validate the call to action button.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Validate and render the icon.
        if (nativeAd.getIcon() == null || nativeAd.getIcon().getDrawable() == null) {
            // Both a missing icon and an icon without a drawable hide the icon view here.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Link the UI elements to the native ad to register it for view tracking.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Clears previous children, fills the template according to the ad type, then attaches it.
     * "small" and any other type use populateNativeAdView. Exceptions, including a missing
     * template, reach the try block in loadAd's native callback, which logs them.
     */
    private void renderInfeedNativeAd(NativeAd nativeAd) {
        if (nativeAd == null) return;
        if (getChildCount() > 0) {
            removeAllViews();
        }
        // The switch compares case-sensitively, and its default branch catches every type other
        // than "medium" and "full_screen".
        switch (adData.getAdType()) {
            case "medium":
                populateMrecNativeAdView(nativeAdView, nativeAd);
                break;
            case "full_screen":
                populateFullScreenNativeAdView(nativeAdView, nativeAd);
                break;
            default:
                populateNativeAdView(nativeAdView, nativeAd);
                break;
        }
        // Detach the ad view from any previous parent before attaching it here
        if (nativeAdView.getParent() != null) {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        }
        // On a refresh the same nativeAdView object is reused, which is why it was detached from
        // any earlier parent just above.
        attachAdView(nativeAdView);
        // Reports the render to the host callbacks, unless adData is paused.
        updateOnAdRender();
    }

    /**
     * Cancels work tagged with this placement name first, so at most one refresh job per placement
     * is pending from here. It then enqueues a one-time InterstitialCacheRefreshWorker that runs
     * 45 minutes later and receives the name as "adName". The same tag lets
     * onAdShowedFullScreenContent cancel the job once the ad is used.
     */
    private void scheduleInterstitialCacheWorker(String adPlacementName) {
        if (mWorkManager != null) {
            mWorkManager.cancelAllWorkByTag(adPlacementName);
            AdLog.debug(logger, TAG, "schedule interstitial cache "
                    + "ad expire time is 45 mins");
            Data.Builder builder = new Data.Builder();
            builder.putString("adName", adPlacementName);
            Data inputData = builder.build();
            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(InterstitialCacheRefreshWorker.class)
                            .setInitialDelay(45, TimeUnit.MINUTES)
                            .setInputData(inputData)
                            .addTag(adPlacementName)
                            .build();
            mWorkManager.enqueue(request);
        }
    }

    /**
     * Only the gradient half of the pair is applied; when no swatch is found, the view's
     * background is left unchanged.
     */
    private void setAdsBackgroundColor(View inflatedView, NativeAd ad) {
        Pair<Palette.Swatch, GradientDrawable> colorSwatchAndGradient = getAdsBackgroundColor(inflatedView, ad);
        if (colorSwatchAndGradient != null && colorSwatchAndGradient.second != null) {
            inflatedView.setBackground(
                    colorSwatchAndGradient.second);
        }
    }

    /**
     * Places a delivered Ad Manager view. For full_screen it is wrapped in a layout, either the
     * client's with the "ad_view" placeholder and "img_view" background, or the built-in layout.
     * Other types add the banner directly. The render callback fires at the end in both cases.
     */
    private void updateAdItem(AdManagerAdView adView) {
        if (adView == null) return;
        if (getChildCount() > 0) {
            removeAllViews();
        }
        // The Ad Manager view may still sit in another parent from an earlier render, and addView
        // would throw if it were not removed.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if ("full_screen".equals(adData.getAdType())) {
            RelativeLayout adViewPlaceholder = null;
            View inflatedView = null;
            if (blendUIListener != null && blendUIListener.getFullScreenBannerLayoutId() != null) {
                inflatedView = LayoutInflater.from(context).inflate(blendUIListener.getFullScreenBannerLayoutId(), null);
                if (inflatedView != null) {
                    int adResId = getResources().getIdentifier("ad_view", "id", blendAdUtils.getPackageName());
                    adViewPlaceholder = inflatedView.findViewById(adResId);
                    if (adViewPlaceholder == null) {
                        AdLog.error(logger, TAG, "Fullscreen placeHolder ad view (ad_view) id is missing");
                    }
                }
                int imgResId = getResources().getIdentifier("img_view", "id", blendAdUtils.getPackageName());
                ImageView bgImgView = inflatedView.findViewById(imgResId);
                if (bgImgView == null) {
                    AdLog.error(logger, TAG, "Fullscreen bg view (img_view) id is missing");
                }
                // The client receives the background view even when it was not found, so its
                // handler may get null.
                blendUIListener.onFullScreenBackgroundView(bgImgView);
            } else {
                inflatedView = LayoutInflater.from(context).inflate(LayoutIds.ctvTwoRadioButtonsLandscape, null);
                adViewPlaceholder = inflatedView.findViewById(AdViewIds.adView);
                adViewPlaceholder.setGravity(Gravity.CENTER);
            }

            // When no placeholder was found, the banner is not attached, yet updateOnAdRender
            // below still runs.
            if (adViewPlaceholder != null) {
                adViewPlaceholder.removeAllViews();
                adViewPlaceholder.addView(adView);
                adViewPlaceholder.setGravity(Gravity.CENTER);
                // Same minimum-height rule as the full_screen template: the full-screen height
                // when enabled, otherwise 0.
                int height = 0;
                if (AdSdk.getInstance().isFullScreenHeightEnabled(adData)) {
                    height = AdUtils.getFullScreenHeight(context);
                }
                if (nativeAdView != null) {
                    nativeAdView.setMinimumHeight(height);
                }
                setMinimumHeight(height);
                addView(inflatedView);
            }
        } else {
            addView(adView);
        }
        updateOnAdRender();
    }

    /**
     * Suppressed while paused, so a load started by loadAndPause does not report a render to the
     * host.
     */
    private void updateOnAdRender() {
        if (adData.isPaused()) return;
        if (adCallbacks != null) {
            adCallbacks.onAdRendered(adData);
        }
    }

    /**
     * Clears pending handler posts first so no delayed reload fires after teardown. It then
     * destroys the native and banner ads, empties this container and detaches it from its parent.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (nativeInfeedAd != null) nativeInfeedAd.destroy();
        if (adView != null) {
            adView.destroy();
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        AdLog.debug(logger, TAG, adPlacementName + " destroy Called() ");
    }

    /**
     * Returns early when ads are disabled or a load has already started. The retry count and
     * placement name on adData are refreshed before every request, so a reload after
     * updatePlacementName reports the new name.
     */
    public void loadAd() {
        AdLog.debug(logger, TAG, "Ad is Enabled: " + blendAdUtils.isAdsEnabled() + "");

        if (!blendAdUtils.isAdsEnabled() || isAdLoaded) {
            return;
        }
        // Set before the request so repeated calls made while it is in flight do not start a
        // second load.
        isAdLoaded = true;
        adData.setRetryCount(MAX_AD_RETRIES);
        adData.setAdPlacementName(adPlacementName);
        // Interstitial: the AdListener handles events and analytics. The load callback keeps the
        // ad for a later resume(Activity, String) and schedules the 45-minute cache refresh.
        if (adData.getAdType().equals("interstitial")) {
            blendAdManager.loadInterstitialAd(
                    context,
                    adData,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            AdLog.debug(logger, TAG, "Interstitial onAdFailedToLoad() :: " + loadAdError.getCode() +
                                    " for placement ::" + adPlacementName);

                            HashMap<String, String> params = getAdEventParams();
                            params.put("failure_code", String.valueOf(loadAdError.getCode()));
                            eventLog.logEvent("AD_FAILED", params);

                            // A failure while paused marks the request as cached, so the next
                            // resume() schedules a reload after the refresh interval.
                            if (adData.isPaused()) {
                                isCachedAdRequest = true;
                            } else {
                                isCachedAdRequest = false;
                            }

                            if (adCallbacks != null) {
                                adCallbacks.onAdFailed(adData, String.valueOf(loadAdError));
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            AdLog.debug(logger, TAG, adPlacementName + " onAdLoaded() :: " + isCachedAdRequest);
                            eventLog.logEvent("AD_LOADED", getAdEventParams());
                            if (adCallbacks != null) {
                                adCallbacks.onAdLoaded(adData);
                            }
                        }

                    },
                    new AdManagerInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            // Held until resume(Activity, "interstitial") shows it;
                            // onAdShowedFullScreenContent clears it afterwards.
                            mAdManagerInterstitialAd = interstitialAd;
                            scheduleInterstitialCacheWorker(adPlacementName);
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    }, mHandler);
        } else {
            if (adData.getAdType().equals("rewarded")) {
                // A rewarded ad that is already held is not reloaded. mRewardedAd is cleared once
                // the ad has been shown, so a fresh one loads after dismissal.
                if (mRewardedAd != null) {
                    return;
                }
                // Rewarded: same event handling as the interstitial path, and the loaded ad is
                // kept in mRewardedAd for resume(Activity, "rewarded").
                blendAdManager.loadRewardedAd(context, adData,
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                AdLog.debug(logger, TAG, "RewardAd onAdFailedToLoad() :: " + loadAdError.getCode() +
                                        " for placement ::" + adPlacementName);

                                HashMap<String, String> params = getAdEventParams();
                                params.put("failure_code", String.valueOf(loadAdError.getCode()));
                                eventLog.logEvent("AD_FAILED", params);

                                // Same paused bookkeeping as the interstitial failure path; the
                                // rewarded failure does not call onAdFailed.
                                if (adData.isPaused()) {
                                    isCachedAdRequest = true;
                                } else {
                                    isCachedAdRequest = false;
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                AdLog.debug(logger, TAG, adPlacementName + " onAdLoaded() :: " + isCachedAdRequest);
                                eventLog.logEvent("AD_LOADED", getAdEventParams());
                                if (adCallbacks != null) {
                                    adCallbacks.onAdLoaded(adData);
                                }
                            }

                        },
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                super.onAdLoaded(rewardedAd);
                                mRewardedAd = rewardedAd;
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                            }

                        }, mHandler);
                // Stops the rewarded path from falling through to the native request below.
                return;
            }

            // Every other type goes through loadNativeAd with three handlers: one for a native ad,
            // one for events, and one for an Ad Manager view. Either result lands in this
            // container.
            blendAdManager.loadNativeAd(adData,
                    nativeAd -> {
                        AdLog.debug(logger, TAG, "Loaded native ad view for placement " + adPlacementName);
                        // Each refresh delivers a new native ad, so the one it replaces is
                        // destroyed first.
                        if(nativeInfeedAd != null) nativeInfeedAd.destroy();
                        nativeInfeedAd = nativeAd;
                        if (nativeAd != null) {
                            try {
                                AdLog.debug(
                                        logger,
                                        TAG,
                                        "AdResponseInfo: " +
                                                nativeInfeedAd.getResponseInfo());
                                renderInfeedNativeAd(nativeInfeedAd);
                            } catch (Exception e) {
                                AdLog.error(
                                        logger,
                                        TAG,
                                        "Exception while adding rendering adView: " + e);
                            }
                        }
                    },
                    new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            AdLog.debug(logger, TAG, "onAdClicked() :: ");
                            if (adCallbacks != null) {
                                adCallbacks.onAdClicked(adData);
                            }
                            eventLog.logEvent("AD_CLICKED", getAdEventParams());
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            if (adCallbacks != null) {
                                adCallbacks.onAdClosed(adData);
                            }
                            AdLog.debug(logger, TAG, adPlacementName + " onAdClosed() :: " + isCachedAdRequest);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            AdLog.debug(logger, TAG, "infeedAd onAdFailedToLoad() :: " + loadAdError.getCode() +
                                    " for placement ::" + adPlacementName);
                            HashMap<String, String> params = getAdEventParams();
                            params.put("failure_code", String.valueOf(loadAdError.getCode()));
                            eventLog.logEvent("AD_FAILED", params);
                            if (adCallbacks != null) {
                                adCallbacks.onAdFailed(adData, String.valueOf(loadAdError));
                            }
                            // A native failure while paused marks the request as cached, so
                            // resume() reloads after the refresh interval.
                            if (adData.isPaused()) {
                                isCachedAdRequest = true;
                            } else {
                                isCachedAdRequest = false;
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            // For example, an impression recorded while paused sets the flag.
                            // After resume() and the default 15000 ms, isAdLoaded is cleared and
                            // loadAd runs again.
                            if (adData.isPaused()) {
                                isCachedAdRequest = true;
                            } else {
                                isCachedAdRequest = false;
                            }
                            if (adCallbacks != null) {
                                adCallbacks.onAdImpression(adData);
                            }
                            AdLog.debug(logger, TAG, adPlacementName + " onAdImpression() :: " + isCachedAdRequest);
                            eventLog.logEvent("AD_IMPRESSION", getAdEventParams());
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (adCallbacks != null) {
                                adCallbacks.onAdLoaded(adData);
                            }
                            AdLog.debug(logger, TAG, adPlacementName + " onAdLoaded() :: " + isCachedAdRequest);
                            eventLog.logEvent("AD_LOADED", getAdEventParams());
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            if (adCallbacks != null) {
                                adCallbacks.onAdOpened(adData);
                            }
                            AdLog.debug(logger, TAG, adPlacementName + " onAdOpened() :: " + isCachedAdRequest);
                        }
                    },
                    adView -> {
                        AdLog.debug(logger, TAG, "Loaded publisher ad view for placement " + adPlacementName);
                        // Only one banner is held at a time; the previous one is destroyed before
                        // the field is replaced.
                        if(this.adView != null) this.adView.destroy();
                        this.adView = adView;
                        AdLog.debug(logger, TAG, "AdResponseInfo: " + adView.getResponseInfo());
                        try {
                            updateAdItem(adView);
                            // A banner delivered while the view is paused is paused right away, to
                            // match the state that pause() would have set.
                            if (adData.isPaused()) {
                                this.adView.pause();
                            }
                        } catch (Exception e) {
                            AdLog.debug(logger, TAG, "Exception while adding rendering adView: " + e);
                        }
                    }, mHandler);
        }

    }

    /**
     * Starts the request and marks adData paused right away. Callbacks that arrive later see the
     * paused state, so the render is not reported and failures or impressions are recorded as
     * cached for the first resume(). Does nothing once a load has started.
     */
    public void loadAndPause() {
        if (isAdLoaded) return;
        loadAd();
        pause();
    }

    /**
     * Returns at once if already paused. Only the banner view has a pause call here; native and
     * full-screen ads just see the flag.
     */
    public void pause() {
        if (adData.isPaused()) return;
        adData.setPaused(true);
        if (adView != null) {
            adView.pause();
        }

        AdLog.debug(
                logger,
                TAG,
                adPlacementName + " pause Called() :: " + adData.isPaused());
    }

    /**
     * Fills the medium template. The media view is read from the nativeAdView field and the other
     * views from the parameter; renderInfeedNativeAd passes the same object for both. The media
     * scale type comes from SDK config, with CENTER_CROP as the default.
     */
    public void populateMrecNativeAdView(NativeAdView adView, NativeAd nativeNativeAd) {
        if(!isAllNativeViewsPresent(adView)) return;
        // Colour the media view background from the ad's images.
        MediaView mediaView = nativeAdView.getMediaView();
        if (mediaView != null && AdSdk.getInstance().isBackgroundColorEnabled(adData)) {
            setAdsBackgroundColor(mediaView, nativeNativeAd);
        }
        // Set the headline view from the nativeNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeNativeAd.getHeadline());

        // Set the media view.
        adView.getMediaView().setMediaContent(nativeNativeAd.getMediaContent());

        ImageView.ScaleType scaleType = AdSdk.getInstance().getImageScaleType(adData);
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        // The scale type is applied after setMediaContent, so it affects the content just
        // assigned.
        adView.getMediaView().setImageScaleType(scaleType);

        // Show the body text if the ad has one, otherwise hide the body view.
        if (nativeNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeNativeAd.getBody());
        }

        // Similar to the body, get and validate the call to action button.
        if (nativeNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeNativeAd.getCallToAction());
        }

        // Validate and render the icon.
        if (nativeNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(nativeNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Link the UI elements to the native ad to register it for view tracking.
        adView.setNativeAd(nativeNativeAd);
    }


    /**
     * Shows either the main image or the icon, never both. A BitmapDrawable main image is scaled
     * to a fixed size and written back into the media content before the media view receives it.
     */
    public void populateNativeAdView(NativeAdView adView, NativeAd nativeAd) {
        if(!isAllNativeViewsPresent(adView)) return;
        // Set the headline view from the native ad.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Set the media view.
        MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null && mediaContent.getMainImage() != null) {
            Drawable drawable = mediaContent.getMainImage();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap;
                if (bitmapDrawable.getBitmap() != null) {
                    bitmap = bitmapDrawable.getBitmap();
                    int height = getResources().getDimensionPixelSize(DimenIds.dimen35dp);
                    int weight = getResources().getDimensionPixelSize(DimenIds.dimen34dp);
                    // The dimen35dp value is the target width and dimen34dp the target height.
                    // With filter set to false, the bitmap is scaled without bilinear smoothing.
                    bitmap =
                            Bitmap.createScaledBitmap(bitmap, height, weight, false);
                    // Replacing the main image on the ad's own media content is what makes the
                    // setMediaContent call below show the scaled bitmap.
                    mediaContent.setMainImage(new BitmapDrawable(getResources(), bitmap));

                    ImageView.ScaleType scaleType = AdSdk.getInstance().getImageScaleType(adData);
                    if (scaleType == null) {
                        scaleType = ImageView.ScaleType.CENTER_CROP;
                    }
                    adView.getMediaView().setImageScaleType(scaleType);
                }
            }
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            adView.getMediaView().setVisibility(View.VISIBLE);
            // With media present, the icon is hidden so that only one image shows.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            // Validate and render the icon.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
            // With no main image, the media view is hidden and the icon, if any, is shown in its
            // place.
            adView.getMediaView().setVisibility(View.GONE);
        }

        // Show the body text if the ad has one, otherwise hide the body view.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // Similar to the body, get and validate the call to action button.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Link the UI elements to the native ad to register it for view tracking.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Acts only when paused. It clears the flag and resumes the banner. If a failure or impression
     * was recorded while paused, it replaces any pending post with a reload after the refresh
     * interval. For example, with a 30000 ms interval, loadAd runs 30 s later, and isAdLoaded is
     * cleared first so the guard lets it through.
     */
    public void resume() {
        if(adData.isPaused()) {
            adData.setPaused(false);
            if (adView != null) {
                adView.resume();
            }
            if (isCachedAdRequest) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(
                        () -> {
                            isAdLoaded = false;
                            loadAd();
                        },
                        adData.getRefreshInterval());
            }

            AdLog.debug(
                    logger,
                    TAG,
                    adPlacementName + " resume Called() :: " + adData.isPaused());
        }
    }

    /**
     * Changes the name used for config lookup, analytics events and WorkManager tags. A name with
     * no config entry sets inFeedAdsModel to null.
     */
    public void updatePlacementName(String placementName) {
        String adsConfigJson = configInitializer.getValue(SdkStringHolder.getStoredValue(), String.class);
        AdsConfigModel adsConfigModel = GsonHolder.getInstance().getGson().fromJson(adsConfigJson, AdsConfigModel.class);
        // adData is not rebuilt, so the placement id already in use does not change.
        if (adsConfigModel != null) {
            inFeedAdsModel = adsConfigModel.getInfeed_ads().get(placementName.toLowerCase());
        }
        adPlacementName = placementName;
    }

    /**
     * Shows the held full-screen ad. adType is the caller's argument and is compared
     * case-sensitively. An interstitial with no ad loaded does nothing, while a missing rewarded
     * ad reports onAdFailed with an empty message.
     */
    public void resume(Activity activity, String adType) {
        if (adType.equals("interstitial")) {
            if (mAdManagerInterstitialAd != null) {
                mAdManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                mAdManagerInterstitialAd.show(activity);
            }
        } else if (adType.equals("rewarded")) {
            // Cleared before each show so that a dismissal without a reward reports false.
            rewarded = false;
            if (mRewardedAd != null) {
                mRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                mRewardedAd.show(
                        activity,
                        rewardItem -> {
                            // Runs when the user earns the reward, before the dismissal callback
                            // reads the flag.
                            rewarded = true;
                            if (adCallbacks != null) {
                                adCallbacks.onUserRewarded(rewardItem.getAmount(), adData);
                            }
                        });
            } else {
                if (adCallbacks != null) {
                    adCallbacks.onAdFailed(adData, "");
                }
            }
        }
    }

    /**
     * Replaces the listener taken from AdSdk in init.
     */
    private void setBlendNativeAdViewInternalListener(AdListener2 adCallback) {
        adCallbacks = adCallback;
    }

    /**
     * Shared by interstitial and rewarded shows. After a dismissal it reports the outcome, clears
     * isAdLoaded and starts the next load at once, so a fresh ad is ready for the next show.
     */
    private FullScreenContentCallback fullScreenContentCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    AdLog.debug(logger, TAG, "onAdDismissedFullScreenContent: " + adPlacementName);
                    // The branch follows adData's type, not the adType given to resume(Activity,
                    // String).
                    if (adData.getAdType().equalsIgnoreCase("rewarded")) {
                        if (adCallbacks != null) {
                            adCallbacks.onRewardedAdDismissed(adData, rewarded);
                        }
                    } else {
                        if (adCallbacks != null) {
                            adCallbacks.onAdClosed(adData);
                        }
                    }
                    isAdLoaded = false;
                    // For rewarded ads, mRewardedAd was already nulled when the ad was shown, so
                    // this reload passes the early return in loadAd.
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    HashMap<String, String> params = getAdEventParams();
                    params.put("failure_code", String.valueOf(adError.getCode()));
                    eventLog.logEvent("AD_FAILED", params);
                    if (adCallbacks != null) {
                        adCallbacks.onAdFailed(adData, String.valueOf(adError.getCode()));
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    AdLog.debug(logger, TAG, "onAdShowedFullScreenContent: " + adPlacementName);
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mAdManagerInterstitialAd = null;
                    // Both references are cleared whichever kind was shown, because one callback
                    // object serves both.
                    mRewardedAd = null;
                    if (mWorkManager != null) {
                        // The ad has been used, so its pending 45-minute refresh job is cancelled;
                        // the next interstitial load schedules a new one.
                        mWorkManager.cancelAllWorkByTag(adPlacementName);
                    }
                    eventLog.logEvent("AD_IMPRESSION", getAdEventParams());
                    if (adCallbacks != null) {
                        adCallbacks.onAdImpression(adData);
                    }
                }
            };
}
