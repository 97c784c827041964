/*
 * Runnable that delivers a feedback message to the scan-state listener current at run time, if
 * any.
 */
package com.fenvabex.mdr

internal class FeedbackTask(
    private val message: String
) : Runnable {
    override fun run() {
        DocumentReaderSDK.documentScanStateListener?.feedbackMessage(message)
    }
}
