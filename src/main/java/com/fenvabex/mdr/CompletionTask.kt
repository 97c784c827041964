/*
 * Runnable that passes a scan's status, output and message to the completion handler when run, and
 * does nothing if that handler is null.
 */
package com.fenvabex.mdr

import com.fenvabex.mdr.enums.FeedbackStatus
import com.fenvabex.mdr.handler.DocumentReaderCompletionHandler

internal class CompletionTask(
    private val handler: DocumentReaderCompletionHandler?,
    private val status: FeedbackStatus,
    private val output: MDROutput?,
    private val message: String
): Runnable {

    override fun run() {
        handler?.onCompleted(status, output, message)
    }
}
