package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

/**
 * Response data of a liveness session, held by the configuration verifier.
 */
@Keep
class LivenessResponseData
