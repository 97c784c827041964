package ads.core;

import android.widget.ImageView;

import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.ui.AdListener2;
import com.inmobi.blend.ads.ui.AdRewardCallback;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;

import java.util.Collections;
import java.util.Map;

import ads.config.BlendConfigInitializer;
import ads.sdk.AdListenerFactory;

/**
 * Process-wide ad settings filled by AdsSdkInitializer. Ads run only while Core allows them, which
 * is never for VIP users.
 */
public class AdSdk {
    private static AdSdk instance;

    private String appId;
    private AdListenerFactory userInfo;
    private AdLogger logger;
    private BlendConfigInitializer config;

    public static synchronized AdSdk getInstance() {
        if (instance == null) {
            instance = new AdSdk();
        }
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserInfo(AdListenerFactory userInfo) {
        this.userInfo = userInfo;
    }

    public void setLogger(AdLogger logger) {
        this.logger = logger;
    }

    public AdLogger getLogger() {
        return logger;
    }

    public void setMediationConfig(BlendConfigInitializer config) {
        this.config = config;
    }

    public BlendConfigInitializer getConfig() {
        return config;
    }

    public boolean isAdsEnabled() {
        return Core.INSTANCE.isAdsEnabled();
    }

    /**
     * Restricted data processing; the app asks for no consent, so it is off.
     */
    public boolean getConsentFlag() {
        return false;
    }

    public boolean isCcpaOptOut() {
        return false;
    }

    public Map<String, String> getTargetingParams(String placementId, String adType) {
        return Collections.emptyMap();
    }

    /**
     * The app registers no ad callbacks and no custom layouts.
     */
    public AdListener2 getAdCallbacks() {
        return null;
    }

    public AdRewardCallback getUiListener() {
        return null;
    }

    public String getPackageName() {
        return ContextHost.INSTANCE.getContext().getPackageName();
    }

    public boolean isFullScreenHeightEnabled(AdData adData) {
        return false;
    }

    public boolean isBackgroundColorEnabled(AdData adData) {
        return false;
    }

    public ImageView.ScaleType getImageScaleType(AdData adData) {
        return null;
    }
}
