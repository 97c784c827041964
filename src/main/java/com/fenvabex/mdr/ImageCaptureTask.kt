/*
 * Runnable that passes a captured bitmap, its step index and the document type stored for the
 * current scan to the scan-state listener.
 */
package com.fenvabex.mdr

import android.graphics.Bitmap

internal class ImageCaptureTask(
    private val bitmap: Bitmap,
    private val index: Int
): kotlinx.coroutines.Runnable {
    override fun run() {
        DocumentReaderSDK.documentScanStateListener?.onImageCaptured(
            bitmap,
            DocumentReaderSDK.documentType!!,
            index
        )
    }
}
