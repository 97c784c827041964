// Stand-in for Google Mobile Ads (not served): banner options of an AdLoader.
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    AdManagerAdViewOptions() {
    }

    public static final class Builder {
        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions();
        }
    }
}
