package common

/** The result of a call that returns nothing. */
typealias LivenessResultHolder = Unit
