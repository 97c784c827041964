package app.ocr.compat

import platform.RandomProvider
import random.FallbackRandom
import kotlin.random.Random

/**
 * Supplies [FallbackRandom] when the SDK level is unknown or at least 34, otherwise the parent's [Random].
 */
open class SdkRandom : RandomProvider() {
    /**
     * An unknown SDK level counts as new enough.
     */
    private fun isAtLeast(version: Int): Boolean =
        SdkVersion.sdkInt == null || SdkVersion.sdkInt >= version

    override fun createRandom(): Random =
        if (isAtLeast(34)) FallbackRandom() else super.createRandom()

    private object SdkVersion {
        // Read by reflection; null when unavailable or not positive
        @JvmField
        val sdkInt: Int? = runCatching {
            // Reflection keeps this class loadable without the Android framework.
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
