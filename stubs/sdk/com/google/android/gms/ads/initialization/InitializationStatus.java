// Stand-in for Google Mobile Ads (not served): the outcome of SDK initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
