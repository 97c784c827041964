// Stand-in for the PureLive liveness SDK (not served): the face frame's look.
package com.pure.live.customizations

data class PureLiveFaceFrameCustomization(
    val geometryType: GeometryType = GeometryType.OVAL,
    val cornerRadius: Float = 0f,
    val strokeWidth: Float = 4f,
    val warningColor: Int = 0,
    val neutralColor: Int = 0
) {
    enum class GeometryType { OVAL, RECTANGLE }
}
