// Stand-in for the Facebook mediation adapter (not served): only its class keys network extras.
package com.google.ads.mediation.facebook;

public final class FacebookAdapter {
}
