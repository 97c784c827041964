package app.scanner

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.scanner.DetectDocumentLambda

/**
 * Turns each camera frame into an upright bitmap and runs document detection on it.
 */
class FrameAnalyzer(private val cameraFragment: DocumentScanFragment) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        if (!DocumentReaderSDK.isAutoCaptureEnabled() || cameraFragment.captureTriggered) {
            image.close()
            return
        }
        val frame = image.toBitmap()
        val rotation = image.imageInfo.rotationDegrees
        val bitmap = if (rotation == 0) frame else Bitmap.createBitmap(
            frame, 0, 0, frame.width, frame.height, Matrix().apply { postRotate(rotation.toFloat()) }, true
        )
        DetectDocumentLambda(cameraFragment, bitmap, image).invokeSuspend()
    }
}
