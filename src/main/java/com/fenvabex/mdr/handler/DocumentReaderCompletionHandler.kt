package com.fenvabex.mdr.handler

import androidx.annotation.Keep
import com.fenvabex.mdr.MDROutput
import com.fenvabex.mdr.enums.FeedbackStatus

@Keep
interface DocumentReaderCompletionHandler {
    fun onCompleted(status: FeedbackStatus, output: MDROutput?, message: String)
}
