package com.fenvabex.mdr.handler

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.fenvabex.mdr.enums.DocumentType

@Keep
interface DocumentScanStateListener {
    fun feedbackMessage(message: String)
    fun onImageCaptured(image: Bitmap, documentType: DocumentType, steps: Int)
    fun onStateChange(documentType: DocumentType, state: Int)
}
