// Stand-in for Amazon Publisher Services (not served): SDK registration and settings.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static boolean logging;
    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appId);
        }
        return instance;
    }

    public static String getVersion() {
        return "0.0.0 (stand-in)";
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }
}
