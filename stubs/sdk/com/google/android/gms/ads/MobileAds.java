// Stand-in for Google Mobile Ads (not served): SDK entry point.
package com.google.android.gms.ads;

public final class MobileAds {
    private MobileAds() {
    }

    public static String getVersion() {
        return "0.0.0 (stand-in)";
    }
}
