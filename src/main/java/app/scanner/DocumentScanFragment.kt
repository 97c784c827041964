package app.scanner

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ocr.mrz.MrzLineListener
import app.util.AppLogger
import classifier.DocumentClassifier
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.MDROutput
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.enums.FeedbackStatus
import com.fenvabex.mdr.ocr.MDRMRZResult
import com.fenvabex.mdr.scanner.MrzResultCallback
import com.fenvabex.mdr.scanner.MrzVisibilityCallback
import feedback.ScanEvent
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The document reader's camera screen: a CameraX preview with a framing overlay; frames go to the document
 * classifier and the MRZ reader, and the result goes back through DocumentReaderSDK.
 */
class DocumentScanFragment : Fragment() {

    lateinit var cameraProvider: ProcessCameraProvider
    lateinit var cameraPreview: PreviewView
    lateinit var camera: Camera
    val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    lateinit var vOverlay: FrameLayout
    lateinit var ivHintImage: ImageView
    val alphaAnimation: Animation = AlphaAnimation(1f, 0.3f).apply {
        duration = DocumentReaderSDK.hintAnimationDuration
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }
    private val frame = GradientDrawable().apply { setStroke(DocumentReaderSDK.strokeWidth, Color.WHITE) }

    val documentType: DocumentType? = DocumentReaderSDK.documentType
    val requiredPageCount = if (documentType == DocumentType.ID_CARD && !DocumentReaderSDK.readMRZPageOnly) 2 else 1
    var documentClassifier: DocumentClassifier? = DocumentClassifier()

    var faceCropDone = false
    var captureLocked = false
    var captureTriggered = false
    var captureAttempts = 0
    var pageIndex = 0
    var faceCropState = if (requiredPageCount == 1 && documentType == DocumentType.ID_CARD) 1 else -1
    var isBackSide = false

    var lastCapture: CurrentFrame? = null
    var mrzResult: MDRMRZResult? = null
    var frontImageBase64: String? = null
    var backImageBase64: String? = null
    private var facePortrait: String? = null
    private val faceCropper = FaceCropper()

    private val timeoutTask = Runnable {
        DocumentReaderSDK.notifyClient(FeedbackStatus.TIMEOUT, null, "Document scan timed out")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        cameraPreview = PreviewView(context)
        vOverlay = FrameLayout(context).apply { background = frame }
        ivHintImage = ImageView(context).apply { visibility = View.GONE }
        val margin = resources.displayMetrics.widthPixels / 12
        return FrameLayout(context).apply {
            addView(cameraPreview, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(vOverlay, FrameLayout.LayoutParams(MATCH, MATCH).apply { setMargins(margin, margin, margin, margin) })
            addView(ivHintImage, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DocumentReaderSDK.hintImage?.firstOrNull()?.let {
            ivHintImage.setImageBitmap(it)
            ivHintImage.visibility = View.VISIBLE
            ivHintImage.startAnimation(alphaAnimation)
        }
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener(
            CameraSetupTask(this, cameraProviderFuture),
            ContextCompat.getMainExecutor(requireContext())
        )
        if (DocumentReaderSDK.timeoutInSec > 0) view.postDelayed(timeoutTask, DocumentReaderSDK.timeoutInSec * 1000)
    }

    override fun onDestroyView() {
        view?.removeCallbacks(timeoutTask)
        unbindCamera()
        super.onDestroyView()
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    fun unbindCamera() {
        if (::cameraProvider.isInitialized) cameraProvider.unbindAll()
    }

    fun getLocalizedString(id: Int): String {
        val config = Configuration(resources.configuration).apply { setLocale(DocumentReaderSDK.locale) }
        return requireContext().createConfigurationContext(config).getString(id)
    }

    fun showFeedback(message: String) {
        DocumentReaderSDK.notifyScannerFeedback(message)
    }

    fun setFrameColor(event: ScanEvent) {
        vOverlay.post { frame.setStroke(DocumentReaderSDK.strokeWidth, event.color) }
        documentType?.let { DocumentReaderSDK.notifyScannerState(it, event.ordinal) }
    }

    fun hideHintImage() {
        ivHintImage.post {
            ivHintImage.clearAnimation()
            ivHintImage.visibility = View.GONE
        }
    }

    /**
     * Size of the classifier's box (320x320 space) in preview pixels.
     */
    fun getCropSize(bitmap: Bitmap, box: Rect): Pair<Int, Int> {
        val rect = toBitmapRect(bitmap, box)
        return Pair(
            (rect.width() * cameraPreview.width / bitmap.width).toInt(),
            (rect.height() * cameraPreview.height / bitmap.height).toInt()
        )
    }

    /**
     * Crops the document's box out of the frame; withMargin keeps a small border around it.
     */
    fun getEdgeCorrectedImage(bitmap: Bitmap, rect: RectF, withMargin: Boolean): Bitmap {
        val dx = if (withMargin) rect.width() * 0.03f else 0f
        val dy = if (withMargin) rect.height() * 0.03f else 0f
        val left = (rect.left - dx).toInt().coerceIn(0, bitmap.width - 1)
        val top = (rect.top - dy).toInt().coerceIn(0, bitmap.height - 1)
        val right = (rect.right + dx).toInt().coerceIn(left + 1, bitmap.width)
        val bottom = (rect.bottom + dy).toInt().coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    /**
     * Reads the MRZ lines of a well placed MRZ page; MrzVisibilityCallback goes on when they are aligned.
     */
    fun processAutoCapture(bitmap: Bitmap, imageProxy: ImageProxy, box: Rect?) {
        captureTriggered = true
        captureAttempts++
        lastCapture = CurrentFrame(bitmap, toBitmapRect(bitmap, box))
        imageProxy.close()
        val parser = DocumentReaderSDK.ocrEngine ?: return
        val crop = getEdgeCorrectedImage(bitmap, lastCapture!!.rect, true)
        parser.ocr.run(crop, MrzLineListener(parser, documentType!!, MrzVisibilityCallback(this)))
    }

    fun processCapturedImage(bitmap: Bitmap) {
        val parser = DocumentReaderSDK.ocrEngine ?: return
        val callback = MrzResultCallback(this)
        parser.detectMrz(bitmap, documentType!!) { result, capture -> cameraPreview.post { callback(result, capture) } }
    }

    /**
     * Captures a page without reading its MRZ: an ID card's front (then DocumentReaderSDK.go() for the back), a visa,
     * or a passport or ID back whose MRZ could not be read.
     */
    fun processFrame(bitmap: Bitmap, imageProxy: ImageProxy, box: Rect?) {
        captureTriggered = true
        lastCapture = CurrentFrame(bitmap, toBitmapRect(bitmap, box))
        imageProxy.close()
        val crop = getEdgeCorrectedImage(bitmap, lastCapture!!.rect, false)
        DocumentReaderSDK.notifyCapture(crop, requiredPageCount)
        when {
            documentType == DocumentType.ID_CARD && faceCropState == -1 -> {
                frontImageBase64 = toBase64(crop)
                faceCropState = 1
                startFaceCrop(crop)
            }
            documentType == DocumentType.ID_CARD -> {
                backImageBase64 = toBase64(crop)
                notifyResult(frontImageBase64, backImageBase64, null)
            }
            else -> {
                frontImageBase64 = toBase64(crop)
                if (documentType == DocumentType.PASSPORT) startFaceCrop(crop)
                notifyResult(frontImageBase64, null, null)
            }
        }
    }

    fun startFaceCrop(bitmap: Bitmap) {
        faceCropper.executor.execute(CropTask(faceCropper, bitmap, object : FaceCropper.CropCallback {
            override fun onFaceCropped(croppedBitmap: Bitmap?) {
                facePortrait = croppedBitmap?.let { toBase64(it) }
            }
        }))
    }

    /**
     * Completes the scan once a started face crop has delivered its portrait.
     */
    fun notifyResult(front: String?, back: String?, mrz: MDRMRZResult?) {
        AppLogger.debug("notifyResult-> scan complete")
        faceCropper.executor.execute {
            faceCropper.mainHandler.post {
                DocumentReaderSDK.notifyClient(FeedbackStatus.COMPLETE, MDROutput(front, back, mrz, facePortrait), "Document scan completed")
            }
        }
    }

    private fun toBitmapRect(bitmap: Bitmap, box: Rect?): RectF =
        if (box == null) RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        else RectF(
            box.left * bitmap.width / 320f, box.top * bitmap.height / 320f,
            box.right * bitmap.width / 320f, box.bottom * bitmap.height / 320f
        )

    private fun toBase64(bitmap: Bitmap): String = ByteArrayOutputStream().run {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this)
        Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
