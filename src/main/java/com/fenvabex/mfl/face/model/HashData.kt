/*
 * Immutable value wrapping one non-null image string.
 */
package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

@Keep
data class HashData(val image : String)
