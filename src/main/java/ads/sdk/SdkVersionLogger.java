/*
 * Writes the library versions to the debug log under one tag. Two versions are hard-coded strings
 * and must be edited by hand, while the AdMob, Amazon and Inneractive versions are read from those
 * libraries at runtime.
 */
package ads.sdk;

import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;

class SdkVersionLogger {
    public static void logSdkVersions() {
        Log.d("BlendAdsSdk", "Ads SDK VERSIONS -");
        Log.d("BlendAdsSdk", "Blend SDK VERSION: " + "1.4.2.1.1");
        Log.d("BlendAdsSdk", "AdMob: " + MobileAds.getVersion());
        Log.d("BlendAdsSdk", "Facebook: " + "6.11.0");
        Log.d("BlendAdsSdk", "Amazon: " + AdRegistration.getVersion());
        Log.d("BlendAdsSdk", "Fyber: " + InneractiveAdManager.getVersion());
    }
}
