// Stand-in for the PureLive liveness SDK (not served): an accepted licence's terms.
package com.pure.live.security.model

class LicensePayload(val expires: String?)
