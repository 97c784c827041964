/*
 * Immutable configuration values: nullable bundle ids, license and update strings, a status, and
 * image and video min/max counts.
 */
package com.fenvabex.mfl.face.model

import androidx.annotation.Keep

@Keep
data class Configuration(val bundleIds : List<String>?, val imageMaxCount : Int, val imageMinCount : Int,
                         val licenseUpdatedOn :String?, val licenseUrl: String?, val namespace : String?,
                         val status : String, val updatedOn: String?, val videoMaxCount : Int, val videoMinCount : Int)
