/*
 * Configures AdSdk from a Builder and, when ads are enabled, starts the ad stack. Building runs
 * everything at once: the constructor fetches the AdsCore and A9 cache singletons and calls
 * initialize. That method first writes the app ID, user info, logger and mediation config to
 * AdSdk, then stops if ads are disabled. Otherwise it initializes AdsCore, sets up A9 dependencies
 * and registration only when the app key is non-empty, passes consent to InneractiveAdManager, and
 * logs library versions.
 */
package ads.sdk;

import android.content.Context;
import android.text.TextUtils;

import ads.a9.cache.A9CacheManager;

import ads.config.BlendConfigInitializer;

import ads.core.AdLog;
import ads.core.AdLogger;
import ads.core.AdSdk;

public class AdsSdkInitializer {
    private final A9CacheManager configLoader;
    private final AdsCore adsCore;

    public AdsSdkInitializer(Context context, Builder builder) {
        adsCore = AdsCore.getInstance(context);
        configLoader = A9CacheManager.getInstance();
        initialize(context, builder);
    }

    public void initialize(Context context, Builder builder) {
        AdSdk settings = AdSdk.getInstance();
        settings.setAppId(builder.appId);
        settings.setUserInfo(builder.userInfo);
        settings.setLogger(builder.logSink);
        settings.setMediationConfig(builder.mediationConfig);
        // Stored only when setUserInfo was called on the builder.
        if (builder.userInfo != null) {
            SdkStringHolder.setStoredValue(builder.userInfo.getValue());
        }

        // The settings above are stored even when ads are disabled; everything below is skipped.
        if (!settings.isAdsEnabled()) {
            return;
        }

        adsCore.initialize(null);
        if (!TextUtils.isEmpty(builder.appKey)) {
            configLoader.initDependencies(builder.mediationConfig);
            configLoader.initAdRegistration(context, builder.appKey);
        }

        AdLog.log(builder.logSink, "BlendAdsSdk", "SDK Initialized");

        // AdSdk's consent flag is passed on as the GDPR consent value.
        InneractiveConsent inneractiveConsent = new InneractiveConsent();
        inneractiveConsent.setGdprConsent(settings.getConsentFlag());

        SdkVersionLogger.logSdkVersions();
    }

    /**
     * Only appId is required. Fields left unset stay null and reach AdSdk as null.
     */
    public static class Builder {
        private final String appId;
        private AdListenerFactory userInfo;
        private BlendConfigInitializer mediationConfig;
        private String appKey;
        private AdLogger logSink;

        public Builder(String appId) {
            this.appId = appId;
        }

        public AdsSdkInitializer build(Context context) {
            return new AdsSdkInitializer(context, this);
        }

        public Builder setMediationConfig(BlendConfigInitializer mediationConfig) {
            this.mediationConfig = mediationConfig;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setUserInfo(AdListenerFactory userInfo) {
            this.userInfo = userInfo;
            return this;
        }
    }
}
