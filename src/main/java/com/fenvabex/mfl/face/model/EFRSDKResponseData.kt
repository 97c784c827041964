package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

/**
 * A data string passed between the client application and the SDK.
 */
@Keep
data class EFRSDKResponseData(val data: String)
