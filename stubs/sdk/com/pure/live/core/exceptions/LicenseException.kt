// Stand-in for the PureLive liveness SDK (not served).
package com.pure.live.core.exceptions

class LicenseException(message: String) : Exception(message)
