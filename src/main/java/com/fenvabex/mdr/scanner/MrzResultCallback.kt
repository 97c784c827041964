/*
 * Receives the MRZ reading of a captured page and either finishes the scan or lets it retry. A
 * valid result stops the camera and edge-corrects the fragment's lastCapture. It stores the crop
 * as a Base64 JPEG, as the front image for a passport or the back image for an ID card, then
 * reports the capture and the result. An invalid one counts the failure in pageIndex and clears
 * captureTriggered so later frames are tried again. If the fragment has left its activity, only
 * mrzResult is stored.
 */
package com.fenvabex.mdr.scanner

import android.graphics.Bitmap
import android.util.Base64
import android.view.HapticFeedbackConstants
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.ocr.MDRMRZResult
import app.util.AppLogger
import app.scanner.DocumentScanFragment
import java.io.ByteArrayOutputStream

internal class MrzResultCallback(
    private val fragment: DocumentScanFragment
) : (MDRMRZResult, Bitmap) -> Unit {

    override fun invoke(mrzResult: MDRMRZResult, capture: Bitmap) {
        AppLogger.debug("invoked")
        fragment.mrzResult = mrzResult

        if (fragment.activity != null) {
            if (mrzResult.isDocumentValid()) {
                AppLogger.debug("MRZ is valid.")
                fragment.captureAttempts = 0
                fragment.unbindCamera()
                val cropped =
                    fragment.getEdgeCorrectedImage(fragment.lastCapture!!.bitmap, fragment.lastCapture!!.rect, true)
                when (fragment.documentType) {
                    DocumentType.PASSPORT -> {
                        AppLogger.debug("mrzResultCallback-> face crop started on passport page.")
                        // Only the passport page starts a face crop here, and its image is stored
                        // as the front image.
                        fragment.startFaceCrop(cropped)
                        ByteArrayOutputStream().apply {
                            cropped.compress(Bitmap.CompressFormat.JPEG, 100, this)
                            // NO_WRAP keeps the Base64 text on one line.
                            fragment.frontImageBase64 = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
                        }
                    }
                    DocumentType.ID_CARD -> {
                        ByteArrayOutputStream().apply {
                            cropped.compress(Bitmap.CompressFormat.JPEG, 100, this)
                            fragment.backImageBase64 = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
                        }
                    }
                    else -> AppLogger.error("Invalid document type: ${fragment.documentType}")
                }
                fragment.cameraPreview.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                DocumentReaderSDK.notifyCapture(capture, fragment.requiredPageCount)
                fragment.notifyResult(fragment.frontImageBase64, fragment.backImageBase64, mrzResult)
            } else {
                // pageIndex counts invalid reads, and DetectDocumentLambda switches from
                // auto-capture to processFrame once it reaches 6. A missing MRZ line marks the
                // frame as the back side.
                fragment.pageIndex++
                fragment.isBackSide = !mrzResult.isMRZLineVisible
                AppLogger.debug("MRZ is NOT valid: fail count is ${fragment.pageIndex}, Reason${mrzResult.failReason()}")
                fragment.captureTriggered = false
            }
        } else {
            AppLogger.error("mrzResultCallback -> the fragment is already detached from activity.")
        }
    }
}
