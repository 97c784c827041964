/*
 * Holds front and back image strings plus an optional MRZ result and face portrait.
 */
package com.fenvabex.mdr

import androidx.annotation.Keep
import com.fenvabex.mdr.ocr.MDRMRZResult

@Keep
data class MDROutput(
        val imageFront: String?,
        val imageBack: String?,
        val mrzData: MDRMRZResult? = null,
        val facePortrait: String? = null
)
