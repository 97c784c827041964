package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

/**
 * What the client hands to SDK.initialize: its signed configuration and its HMAC secret key.
 */
@Keep
data class EFRSDKConfigurationData(val configuration: EFRSDKResponseData, val secretKey: SecretKey?)
