// Stand-in for the PureLive liveness SDK (not served): the capture screen's look.
package com.pure.live.customizations

data class PureLiveCustomization(
    val cancelButtonCustomization: Any? = null,
    val centerHintCustomization: Any? = null,
    val dialogCustomization: Any? = null,
    val frameCustomization: PureLiveFaceFrameCustomization = PureLiveFaceFrameCustomization(),
    val ovalCustomization: Any? = null,
    val versionTextCustomization: Any? = null
)
