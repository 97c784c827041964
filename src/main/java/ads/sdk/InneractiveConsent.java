/*
 * Wraps InneractiveAdManager's static GDPR consent setter so that it can be called through an
 * instance.
 */
package ads.sdk;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

public class InneractiveConsent {
    public void setGdprConsent(boolean gdpr) {
        InneractiveAdManager.setGdprConsent(gdpr);
    }
}
