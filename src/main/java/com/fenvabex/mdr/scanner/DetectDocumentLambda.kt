/*
 * Checks one camera frame for a document and decides what to do with it. The frame is scaled to
 * 320×320 for the fragment's classifier, and the first result's box is measured against the
 * on-screen preview. The user gets a positioning hint until size, margins and confidence all pass.
 * Before faceCropDone, the first passing frame locks capture and posts a centre-focus task. After
 * it, the label must match the fragment's documentType and side before the frame goes to
 * processFrame or processAutoCapture. Every branch either closes imageProxy or hands it to one of
 * those two calls, and frames are dropped while fragment.captureTriggered is true.
 */
package com.fenvabex.mdr.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.enums.DocumentType
import feedback.HintMessage
import feedback.ScanEvent
import kotlinx.coroutines.CoroutineScope
import app.util.AppLogger
import app.scanner.CenterFocusTask
import app.scanner.DocumentScanFragment

internal class DetectDocumentLambda(
    private val fragment: DocumentScanFragment,
    private val bitmap: Bitmap?,
    private val imageProxy: ImageProxy
) {

    lateinit var scope: CoroutineScope

    /**
     * Runs on the caller's thread, since it is not a suspend function. A null bitmap leaves
     * nothing to classify, so the frame is only released.
     */
    fun invokeSuspend() {
        if (bitmap == null) {
            imageProxy.close()
            return
        }
        bitmap.let { bmp ->
            fragment.documentClassifier?.apply {
                // The classifier sees a 320×320 copy, so its bounding boxes are in 320-pixel
                // coordinates and are rescaled to bmp below.
                val result = classify(
                    Bitmap.createScaledBitmap(bmp, 320, 320, true)
                )
                result?.let {
                    // Only the first result is used. An empty list, or a capture already in
                    // progress, drops the frame.
                    if (it.isNotEmpty() && !fragment.captureTriggered) {
                        val dcResult = it[0]
                        // Preview bounds in screen coordinates, built from its on-screen top-left
                        // corner plus its width and height. The percentages below are relative to
                        // this rect.
                        val frameBounds = IntArray(2).run {
                            fragment.cameraPreview.getLocationOnScreen(this)
                            Rect(
                                this[0], this[1],
                                this[0] + fragment.cameraPreview.width,
                                this[1] + fragment.cameraPreview.height
                            )
                        }
                        val outerBounds = dcResult.boundingBox!!
                        // The size of the document crop as given by fragment.getCropSize, where
                        // first is the width and second the height.
                        val resolution = fragment.getCropSize(bmp, outerBounds)
                        // Percent of the preview taken by the crop. For example, a crop 700 wide
                        // on a 1080-wide preview gives 70000 / 1080, about 64, which is inside
                        // 57..84.
                        val widthPercent = (resolution.first * 100) / frameBounds.width()
                        val heightPercent = (resolution.second * 100) / frameBounds.height()
                        // Box edges are mapped from 320-space to bmp rows. For example, top = 32
                        // on a 1920-high bitmap gives 32 × 100 / 320 = 10%, then 10 × 1920 / 100 =
                        // 192.
                        val bottomOffset = ((outerBounds.bottom * 100f / 320f) * bmp.height / 100)
                        val topOffset = ((outerBounds.top * 100f / 320f) * bmp.height / 100)
                        // The document must fill 57-84% of the preview width and 57-79% of its height,
                        // keeping a 5% margin at the top and bottom.
                        val isTopAdequate = topOffset > (5 * frameBounds.height()) / 100
                        // With a 2000-high preview the margin limit is 100, so a top offset of 192
                        // passes. The bottom check measures the gap from bottomOffset down to the
                        // preview height.
                        val isBottomAdequate = (frameBounds.height() - bottomOffset) > (5 * frameBounds.height()) / 100
                        val isAdequate = 57 <= widthPercent && 84 >= widthPercent && 57 <= heightPercent
                                && 79 >= heightPercent && it[0].confidence >= 0.9 && isTopAdequate && isBottomAdequate
                        // The hint is shown only when isAdequate is false. Its branches are tried
                        // in order, so low confidence wins over size, and a too-small side wins
                        // over a too-large one.
                        val checkFrameResult = Pair(
                            isAdequate, when {
                                it[0].confidence < 0.9 -> HintMessage.alignDocument
                                widthPercent < 57 || heightPercent < 57 -> HintMessage.moveCloser
                                widthPercent > 84 || heightPercent > 79 -> HintMessage.moveAway
                                else -> HintMessage.alignDocument
                            }
                        )
                        if (checkFrameResult.first) {
                            fragment.apply {
                                // Until faceCropDone, a passing frame only starts focusing.
                                // captureLocked makes the hold-still hint and CenterFocusTask
                                // happen once, and later frames are released unused.
                                if (!faceCropDone) {
                                    if (!captureLocked) {
                                        captureLocked = true
                                        showFeedback(getLocalizedString(HintMessage.holdStill))
                                        AppLogger.debug("detectDocument-> requested focus and metering by the frame processor.")
                                        AppLogger.debug("invoked")
                                        fragment.cameraPreview.post(CenterFocusTask(fragment))
                                    }
                                    imageProxy.close()
                                } else {
                                    if (it[0].confidence < 0.9) {
                                        captureAttempts = 0
                                        showFeedback(getLocalizedString(HintMessage.alignDocument))
                                        setFrameColor(ScanEvent.NOT_ALIGNED)
                                        imageProxy.close()
                                    } else {
                                        // Labels that do not match the expected document fall through to the default hint.
                                        val hintId = when (it[0].label) {
                                            "eid_back" -> {
                                                // For an ID card, faceCropState -1 asks for the
                                                // front side, so a back side is rejected. Any other
                                                // state lets the back side through.
                                                if (fragment.documentType == DocumentType.ID_CARD) {
                                                    if (faceCropState == -1) {
                                                        setFrameColor(ScanEvent.WRONG_DOCUMENT)
                                                        HintMessage.showFrontSide
                                                    } else {
                                                        hideHintImage()
                                                        // Once pageIndex reaches 6 and MRZ is not forced,
                                                        // the frame goes to processFrame instead of
                                                        // auto-capture. MrzResultCallback raises pageIndex
                                                        // on each invalid MRZ. The return skips the close
                                                        // below because the proxy has been handed over.
                                                        if (!DocumentReaderSDK.forceMRZ && fragment.pageIndex >= 6) {
                                                            processFrame(bmp, imageProxy, it[0].boundingBox)
                                                        } else {
                                                            processAutoCapture(bmp, imageProxy, it[0].boundingBox)
                                                        }
                                                        return
                                                    }
                                                } else null
                                            }
                                            "eid_front" -> {
                                                if (fragment.documentType == DocumentType.ID_CARD) {
                                                    // faceCropState 1 asks for the back side, so a front
                                                    // side is rejected then. Otherwise the front side
                                                    // goes straight to processFrame.
                                                    if (faceCropState == 1) {
                                                        setFrameColor(ScanEvent.WRONG_DOCUMENT)
                                                        HintMessage.showBackSide
                                                    } else {
                                                        hideHintImage()
                                                        processFrame(bmp, imageProxy, it[0].boundingBox)
                                                        return
                                                    }
                                                } else null
                                            }
                                            "visa" -> {
                                                if (fragment.documentType == DocumentType.VISA) {
                                                    hideHintImage()
                                                    processFrame(bmp, imageProxy, it[0].boundingBox)
                                                    return
                                                } else null
                                            }
                                            "passport" -> {
                                                if (fragment.documentType == DocumentType.PASSPORT) {
                                                    hideHintImage()
                                                    if (!DocumentReaderSDK.forceMRZ && fragment.pageIndex >= 6) {
                                                        processFrame(bmp, imageProxy, it[0].boundingBox)
                                                    } else {
                                                        processAutoCapture(bmp, imageProxy, it[0].boundingBox)
                                                    }
                                                    return
                                                } else null
                                            }
                                            "other_id" -> {
                                                // other_id is marked unsupported whatever
                                                // documentType is expected, and it does not fall
                                                // through to the default hint below.
                                                captureAttempts = 0
                                                setFrameColor(ScanEvent.UNSUPPORTED_DOCUMENT)
                                                HintMessage.holdStill
                                            }
                                            else -> null
                                        } ?: run {
                                            captureAttempts = 0
                                            setFrameColor(ScanEvent.WRONG_DOCUMENT)
                                            when (documentType) {
                                                DocumentType.PASSPORT -> HintMessage.placePassport
                                                DocumentType.ID_CARD -> if (faceCropState == -1) HintMessage.showFrontSide else HintMessage.showBackSide
                                                DocumentType.VISA -> HintMessage.placeVisa
                                                else -> {
                                                    // Other document types have no hint, so the frame is
                                                    // released without feedback.
                                                    imageProxy.close()
                                                    return
                                                }
                                            }
                                        }
                                        showFeedback(getLocalizedString(hintId))
                                        imageProxy.close()
                                    }
                                }
                            }
                        } else {
                            // The frame check failed: show the positioning hint.
                            fragment.apply {
                                showFeedback(getLocalizedString(checkFrameResult.second))
                                setFrameColor(ScanEvent.NOT_ALIGNED)
                                imageProxy.close()
                            }
                        }
                    } else {
                        imageProxy.close()
                        // Logs the list size and captureTriggered so the two reasons for dropping
                        // the frame can be told apart.
                        AppLogger.error("detectDocument-> classifier result size is ${it.size}, frame process stopped=${fragment.captureTriggered}")
                    }
                } ?: run {
                    imageProxy.close()
                    AppLogger.error("detectDocument-> document classifier result is null.")
                }
            } ?: run {
                // The frame is released here as well.
                imageProxy.close()
                AppLogger.error("detectDocument-> document classifier is null.")
            }
        }
    }
}
