/*
 * Immutable pairing of one Configuration with one License.
 */
package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

@Keep
data class LivenessConfiguration(val configuartion : Configuration, val license : License)
