// Stand-in for the AdMob mediation adapter (not served): only its class keys network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
