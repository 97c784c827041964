package ads.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the Google Mobile Ads SDK once for the process.
 */
public class AdsCore {
    @SuppressLint("StaticFieldLeak")
    private static AdsCore instance;
    private final Context context;

    private AdsCore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdsCore getInstance(Context context) {
        if (instance == null) {
            instance = new AdsCore(context);
        }
        return instance;
    }

    public void initialize(OnInitializationCompleteListener listener) {
        MobileAds.initialize(context, listener);
    }
}
