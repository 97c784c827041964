package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

/**
 * The client's secret code for the HMAC appended to face images.
 */
@Keep
data class SecretKey(val code: Long)
