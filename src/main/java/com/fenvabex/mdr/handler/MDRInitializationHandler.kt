package com.fenvabex.mdr.handler

import androidx.annotation.Keep

@Keep
interface MDRInitializationHandler {
    fun onInitialisationCompleted(success: Boolean, message: String)
}
