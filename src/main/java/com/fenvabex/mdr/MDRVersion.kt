/*
 * Splits a dotted version string into major, minor and patch numbers.
 */
package com.fenvabex.mdr

import androidx.annotation.Keep

@Keep
data class MDRVersion(private val version: String, private val expiryDate: String = "none") {
    val major: Short
    val minor: Short
    val patch: Short

    /**
     * For example, "2.10.3" gives 2, 10 and 3; fewer than three parts, or a non-numeric part,
     * throws.
     */
    init {
        val list = version.split(".")
        major = list[0].toShort()
        minor = list[1].toShort()
        patch = list[2].toShort()
    }

    fun getExpiryDate(): String = expiryDate
}
