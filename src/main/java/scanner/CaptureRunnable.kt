package scanner

import android.graphics.RectF
import app.scanner.CurrentFrame
import app.scanner.DocumentScanFragment
import com.fenvabex.mdr.DocumentReaderSDK

/**
 * Manual capture: reads the MRZ of what the preview shows now.
 */
class CaptureRunnable(private val fragment: DocumentScanFragment) : Runnable {
    override fun run() {
        val bitmap = fragment.cameraPreview.bitmap
        if (bitmap == null) {
            fragment.captureTriggered = false
            return
        }
        fragment.lastCapture = CurrentFrame(bitmap, RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()))
        DocumentReaderSDK.notifyCapture(bitmap, fragment.requiredPageCount)
        fragment.processCapturedImage(bitmap)
    }
}
