/*
 * Enumerates three section kinds: FAQ, terms and conditions, and support.
 */
package com.ixnenex.octochat.views.RewardEngine

enum class Sections {
    FAQ,
    TERMS_AND_CONDITIONS,
    SUPPORT
}
