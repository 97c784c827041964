// Stand-in for the PureLive liveness SDK (not served): where a licence is read from.
package com.pure.live.security.model

sealed class LicenseSource {
    class LicenseAssetId(val assetId: Int) : LicenseSource()

    class LicenseFilePath(val path: String) : LicenseSource()
}
