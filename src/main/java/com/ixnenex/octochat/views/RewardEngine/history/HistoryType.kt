package com.ixnenex.octochat.views.RewardEngine.history

/**
 * The coin history tabs; the lower-case name is the type the history service takes.
 */
enum class HistoryType {
    COLLECTED,
    REDEEMED,
    EXPIRED;

    companion object {
        /**
         * Unknown ids fall back to the collected tab.
         */
        fun fromMenuId(menuId: String?): HistoryType {
            return entries.firstOrNull { it.name.equals(menuId, ignoreCase = true) } ?: COLLECTED
        }
    }
}
