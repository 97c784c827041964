package rewards.history

/**
 * One coin history entry; time is the event time in seconds. An id of -1 marks the "view more"
 * footer row.
 */
data class RewardRecord(val id: Int, val desc: String, val coins: String, val time: Long)
