/*
 * Acts on whether the MRZ shows on the last captured frame. If it does, the frame counts as the
 * front side, and its edge-corrected crop is reported and processed. If not, the frame is marked
 * as the back side and captureTriggered is cleared so scanning continues.
 */
package com.fenvabex.mdr.scanner

import com.fenvabex.mdr.DocumentReaderSDK
import feedback.HintMessage
import app.util.AppLogger
import app.scanner.DocumentScanFragment

/**
 * Handles the result of the MRZ visibility check on the last captured frame.
 */
internal class MrzVisibilityCallback(private val fragment: DocumentScanFragment) : (Boolean) -> Unit {

    override fun invoke(isVisible: Boolean) {
        AppLogger.debug("invoked")
        if (isVisible) {
            fragment.apply {
                isBackSide = false
                val crop = getEdgeCorrectedImage(lastCapture!!.bitmap, lastCapture!!.rect, true)
                captureAttempts = 0
                showFeedback(getLocalizedString(HintMessage.processing))
                DocumentReaderSDK.notifyCapture(crop, requiredPageCount)
                processCapturedImage(crop)
            }
        } else {
            fragment.apply {
                isBackSide = true
                captureTriggered = false
            }
        }
    }
}
