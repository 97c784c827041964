package feedback

import net.gochat.app.R

/**
 * String resources of the scanner's hints.
 */
object HintMessage {
    val alignDocument = R.string.mdr_align_document
    val moveCloser = R.string.mdr_move_closer
    val moveAway = R.string.mdr_move_away
    val holdStill = R.string.mdr_hold_still
    val showFrontSide = R.string.mdr_show_front_side
    val showBackSide = R.string.mdr_show_back_side
    val placePassport = R.string.mdr_place_passport
    val placeVisa = R.string.mdr_place_visa
    val processing = R.string.mdr_processing
}
