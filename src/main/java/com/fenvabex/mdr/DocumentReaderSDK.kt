/*
 * Holds the process-wide state of the document reader and drives it from license check to scan
 * result. initializeDocumentReader checks the license configuration, records a version with any
 * expiry date, starts the OCR engine and sets the ready flag. showDocumentReader then stores the
 * scan options and callbacks and starts the scan on the view given to setMdrScannerView, which
 * must be set first. Scanner code reports progress and results through the notify methods, which
 * wrap each event in a Runnable task and hand it to that view's post. The task classes read the
 * listener and document type back from this object, so these fields stay set until the next
 * showDocumentReader resets them.
 */
package com.fenvabex.mdr

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup

import androidx.annotation.Keep

import com.fenvabex.mdr.data.model.MDRLicenseConfig
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.enums.FeedbackStatus
import com.fenvabex.mdr.handler.DocumentReaderCompletionHandler
import com.fenvabex.mdr.handler.DocumentScanStateListener
import com.fenvabex.mdr.handler.MDRInitializationHandler
import com.fenvabex.mdr.scanner.MDRScannerView

import liveness.ConfigurationVerifier

import app.ocr.mrz.OcrInitListener
import app.ocr.mrz.MrzParser2 as MrzParser

import ocrconfig.OcrConfig

import upload.UploadRequest

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.util.AppLogger

import com.google.gson.Gson
import org.json.JSONObject

@Keep
object DocumentReaderSDK {

    /**
     * document type that needs to be scanned.
     */
    internal var documentType: DocumentType? = null

    /**
     * Scan options copied in by showDocumentReader; they keep the previous scan's values until the
     * next successful call replaces them.
     */
    internal var forceMRZ: Boolean = false
    internal var readMRZPageOnly: Boolean = false
    internal var hintImage: MutableList<Bitmap>? = null
    /**
     * Defaults to 1500; setHintAnimationDuration never stores a value below 800.
     */
    internal var hintAnimationDuration: Long = 1500

    /**
     * Completion callback for the current scan; notifyClient reads it, showDocumentReader replaces
     * it, and resetDocumentReader clears it together with the scan-state listener.
     */
    private var documentReaderCompletion: DocumentReaderCompletionHandler? = null
    internal var documentScanStateListener: DocumentScanStateListener? = null

    /**
     * locale used by the SDK, defaults to English.
     */
    internal var locale: java.util.Locale = java.util.Locale.ENGLISH

    private var result: String? = null

    /**
     * scanner timeout in seconds.
     */
    internal var timeoutInSec: Long = 0

    /**
     * False until initializeDocumentReader sees a verified, unexpired license; any later failed
     * initialization sets it back to false.
     */
    private var documentReaderIsInitialized = false

    private val executionCommand = ConfigurationVerifier()
    private val dateFormat = SimpleDateFormat("dd MMM, yyyy", Locale.ROOT)
    /**
     * Null until initializeDocumentReader runs; after that it carries the SDK version and, for a
     * valid license, the expiry date formatted with dateFormat.
     */
    private var version: MDRVersion? = null
    private const val sdkVersion = "5.2.1"

    /**
     * Wall-clock start of the current scan in milliseconds, used only for the elapsed times that
     * notifyClient logs.
     */
    private var scannerStart: Long = 0

    private var mdrScannerView: MDRScannerView? = null

    /**
     * Auto capture is on by default and is read through isAutoCaptureEnabled; manual capture stays
     * off until enableManualCapture(true), which captureDocument requires.
     */
    private var enableAutoCapture = true
    private var enableManualCapture = false

    internal var strokeWidth: Int = 14

    //PaddleOCR engine
    internal var ocrEngine: MrzParser? = null

    /**
     * Builds the OCR engine once per process: a non-null ocrEngine means an earlier call got this
     * far, whether or not its models finished loading. Model loading is launched on the IO
     * dispatcher, so this returns before the models are ready.
     */
    private fun initializeOCREngine(context: Context) {
        if (ocrEngine == null) {
            AppLogger.logger.debug("initializeOCREngine() creating new ocr engine instance and initializing")
            ocrEngine = MrzParser()
            ocrEngine!!.ocr = com.lorvonex.paddleocr4android.c_2(
                context.applicationContext
            )
            // Model folder and the classification, detection and recognition model files, with all
            // three stages enabled and OpenCL turned off.
            val ocrInitConfig = OcrConfig().apply {
                modelPath = "models/ch_PP-OCRv2"
                clsModelFilename = "ch_ppocr_mobile_v2.0_cls_slim_opt.nb"
                detModelFilename = "ch_ppocr_mobile_v2.0_det_slim_opt.nb"
                recModelFilename = "ch_ppocr_mobile_v2.0_rec_slim_opt.nb"
                isRunDet = true
                isRunCls = true
                isRunRec = true
                isUseOpencl = false
            }
            val ocr = ocrEngine!!.ocr
            val ocrInitListener = OcrInitListener()
            // start the model initialization in a coroutine
            val initScope = CoroutineScope(Dispatchers.IO)
            initScope.launch(
                Dispatchers.IO,
                block = com.lorvonex.paddleocr4android.b_2(ocr, ocrInitConfig, initScope, ocrInitListener, null)
            )
        } else {
            AppLogger.logger.debug("initializeOCREngine() ocr engine is already initialized")
        }
    }

    /**
     * Initialize the SDK before use.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Verifies the license configuration, then reads the expiry from it and decides readiness.
     * Worked case: verification is OK and the payload has expires = 90, so the calendar is set to
     * 90000 ms after the epoch; now is later, validExpDate stays null, the version gets no date,
     * ready becomes false and the handler gets false with the expired message. If verification is
     * not OK, the handler gets the result's enum name as its message. Errors from Base64 decoding
     * or JSON parsing propagate to the caller.
     */
    fun initializeDocumentReader(
        context: Context,
        config: MDRLicenseConfig?,
        handler: MDRInitializationHandler?
    ) {
        AppLogger.logger.debug("invoked")
        // requireNotNull throws IllegalArgumentException with this message before any handler
        // callback is made.
        requireNotNull(config) { "SDK initialize called with null configuration data." }

        val result = executionCommand.verifyConfiguration(context, config.data).name
        if (result == "OK") {
            AppLogger.logger.debug("ExecutionCommand.verifyLicense() invoked.")
            var validExpDate: Calendar? = null
            // The verified configuration is round-tripped through Gson into a JSONObject so its
            // nested license can be read by key; getJSONObject throws rather than returning null
            // when the key is absent, so the null branch below covers only a null configuration.
            val livenessConfigurationJsonObject = executionCommand.configuration?.let { JSONObject(Gson().toJson(it)) }
            val licenseJsonObject =
                livenessConfigurationJsonObject?.getJSONObject(("license"))
            if (licenseJsonObject != null) {
                val payloadOfJSONObject = JSONObject(
                    android.util.Base64
                        .decode(licenseJsonObject.getString("payload_b64"), android.util.Base64.DEFAULT)
                        .toString(Charsets.UTF_8)
                )
                // expires is in seconds, hence the multiplication by 1000 for Calendar's
                // millisecond time.
                val expDate = payloadOfJSONObject.getLong("expires")
                val calendar = Calendar.getInstance(Locale.ENGLISH).apply {
                    timeInMillis = expDate * 1000
                }
                val expDateDD = calendar.time.toString()
                val currentDate = Calendar.getInstance()
                AppLogger.logger.debug("ExecutionCommand.verifyLicense() expiry: $expDateDD,current date: ${currentDate.time}")
                // Strictly before: an expiry equal to the current instant counts as expired.
                if (Calendar.getInstance().before(calendar)) {
                    validExpDate = calendar
                }
            } else {
                AppLogger.logger.debug("ExecutionCommand.verifyLicense() -> livenessConfiguration or license is NULL.")
                AppLogger.logger.debug("verifyLicense-> null license object from configuration object.")
            }
            // The version is recorded even for an expired license, only without the date.
            setVersion(validExpDate)
            if (validExpDate != null) {
                AppLogger.logger.debug("initializeDocumentReader() license is valid")
                // Success is reported to the handler while the OCR models may still be loading in
                // the background.
                initializeOCREngine(context) // initialize ocr engine
                setDocumentReaderIsReady(true)
                handler?.onInitialisationCompleted(true, "Initiation success")
            } else {
                AppLogger.logger.debug("initializeDocumentReader() license is expired")
                setDocumentReaderIsReady(false)
                handler?.onInitialisationCompleted(false, "Document reader license expired")
            }
        } else {
            setDocumentReaderIsReady(false)
            handler?.onInitialisationCompleted(false, result)
        }
    }

    /**
     * returns the current status of SDK initialization.
     */
    fun getDocumentReaderIsReady(): Boolean = documentReaderIsInitialized

    /**
     * Returns version details of DocumentReaderSDK.
     */
    fun getVersion(): MDRVersion? = version

    fun setSDKEnableLogs(enabled: Boolean) {
        AppLogger.enabled = enabled
    }

    fun setTimeout(timeoutInSec: Long) {
        AppLogger.logger.debug("invoked")
        this.timeoutInSec = timeoutInSec
    }

    fun setHintAnimationDuration(duration: Long) {
        // Clamps to a floor of 800: 500 becomes 800, while 1200 stays 1200.
        this.hintAnimationDuration = if (duration < 800) 800 else duration
    }

    fun setLanguage(language: java.util.Locale) {
        AppLogger.logger.debug("invoked-> language: ${language.language}")
        this.locale = language
    }

    fun setStrokeWidth(strokeWidth: Int) {
        AppLogger.logger.debug("invoked")
        this.strokeWidth = strokeWidth
    }

    fun enableManualCapture(enable: Boolean) {
        AppLogger.logger.debug("invoked")
        this.enableManualCapture = enable
    }

    private fun enableAutoCapture(enable: Boolean) {
        this.enableAutoCapture = enable
    }

    fun setMdrScannerView(scannerView: MDRScannerView) {
        AppLogger.logger.debug("invoked")
        mdrScannerView = scannerView
    }

    /**
     * Null when no scanner view has been set.
     */
    fun getScannerOverlayView(): ViewGroup? = mdrScannerView?.getOverlayView()

    /**
     * Does nothing but log unless manual capture was enabled first.
     */
    fun captureDocument() {
        AppLogger.logger.debug("invoked")
        if (enableManualCapture)
            mdrScannerView?.capture()
        else
            AppLogger.logger.debug("captureDocument-> enable manual capture option before invoking captureDocument()")
    }

    fun go() {
        AppLogger.logger.debug("invoked")
        mdrScannerView?.go()
    }

    fun closeDocumentReader() {
        AppLogger.logger.debug("invoked")
        mdrScannerView?.removeView()
    }

    /**
     * Clears the previous scan's callbacks; showDocumentReader calls this before validating its
     * arguments, so even a call that fails a check leaves no old listeners in place.
     */
    private fun resetDocumentReader() {
        AppLogger.logger.debug("invoked")
        documentReaderCompletion = null
        documentScanStateListener = null
        result = null
    }

    @JvmOverloads
    fun showDocumentReader(
        context: Context?,
        documentType: DocumentType?,
        forceMRZ: Boolean = false,
        readMRZPageOnly: Boolean = false,
        hintImage: MutableList<Bitmap>? = null,
        documentScanStateListener: DocumentScanStateListener?,
        documentReaderCompletion: DocumentReaderCompletionHandler?
    ) {
        AppLogger.logger.debug("invoked")
        resetDocumentReader()
        // These checks throw IllegalArgumentException, so a missing argument is reported by
        // exception, never through a callback.
        requireNotNull(context) { "Context cannot be null." }
        requireNotNull(documentType) { "DocumentType cannot be null." }
        requireNotNull(documentScanStateListener) { "DocumentScanStateListener cannot be null." }
        requireNotNull(documentReaderCompletion) { "DocumentReaderCompletionHandler cannot be null." }

        require(mdrScannerView != null) {
            "MDRScannerView cannot be null, set MDRScannerView by calling 'DocumentReaderSDK.setMdrScannerView(view)'"
        }

        // Only a ready SDK stores the options and starts the scan; otherwise the error goes to the
        // completion handler directly on the calling thread instead of through the view's post.
        if (getDocumentReaderIsReady()) {
            this.documentType = documentType
            this.forceMRZ = forceMRZ
            this.readMRZPageOnly = readMRZPageOnly
            this.hintImage = hintImage
            this.documentScanStateListener = documentScanStateListener
            this.documentReaderCompletion = documentReaderCompletion
            scannerStart = System.currentTimeMillis()

            this.mdrScannerView?.startDocumentScan()
        } else {
            AppLogger.logger.error("showDocumentReader-> The sdk is not initialized, initialize sdk before showing document reader.")
            documentReaderCompletion.onCompleted(
                FeedbackStatus.ERROR,
                null,
                "The sdk is not initialized, initialize sdk before showing document reader."
            )
        }
    }

    private fun uploadAndAnalyze(
        context: Context,
        uploadRequest: UploadRequest,
        handler: DocumentReaderCompletionHandler
    ) {
        AppLogger.logger.debug("invoked")
        if (!getDocumentReaderIsReady()) {
            AppLogger.logger.error("showDocumentReader-> The sdk is not initialized, initialize sdk before showing document reader.")
            handler.onCompleted(
                FeedbackStatus.ERROR,
                null,
                "The sdk is not initialized, initialize sdk before showing document reader."
            )
        } else {
            CoroutineScope(Dispatchers.Default)
            AppLogger.logger.debug("invoked")
            AppLogger.logger.debug("invoked")
            throw (NullPointerException())
        }
    }

    private fun setDocumentReaderIsReady(isReady: Boolean) {
        documentReaderIsInitialized = isReady
    }

    private fun setVersion(validExpDate: Calendar?) {
        version = if (validExpDate == null) {
            MDRVersion(sdkVersion)
        } else {
            MDRVersion(sdkVersion, dateFormat.format(validExpDate.time))
        }
    }

    internal fun isAutoCaptureEnabled(): Boolean = enableAutoCapture

    /**
     * Each notify method wraps the event in a task and posts it to the scanner view; with no view
     * set, the event is dropped and no listener is called.
     */
    internal fun notifyScannerFeedback(message: String) {
        AppLogger.logger.debug("invoked")
        mdrScannerView?.post(FeedbackTask(message))
    }

    internal fun notifyCapture(image: Bitmap, steps: Int) {
        AppLogger.logger.debug("invoked")
        mdrScannerView?.post(ImageCaptureTask(image, steps))
    }

    internal fun notifyScannerState(documentType: DocumentType, state: Int) {
        AppLogger.logger.debug("invoked")
        mdrScannerView?.post(StateChangeTask(documentType, state))
    }

    /**
     * Reports the scan outcome. TIMEOUT, CANCEL and ERROR remove the scanner view before the
     * completion task is posted, COMPLETE leaves the view in place, and any other status only
     * posts. Every named status logs the time elapsed since scannerStart.
     */
    internal fun notifyClient(action: FeedbackStatus, output: MDROutput?, message: String) {
        AppLogger.logger.debug("invoked")
        // The handler is captured now, so the posted task calls the handler current at this moment
        // even if a later showDocumentReader or reset replaces the field before the task runs.
        val completionHandler: DocumentReaderCompletionHandler? = this.documentReaderCompletion

        when (action) {
            FeedbackStatus.TIMEOUT -> {
                AppLogger.logger.debug("TIMEOUT in: ${System.currentTimeMillis() - scannerStart} ms")
                this.mdrScannerView?.removeView()
            }

            FeedbackStatus.CANCEL -> {
                AppLogger.logger.debug("CANCELED in: ${System.currentTimeMillis() - scannerStart} ms")
                this.mdrScannerView?.removeView()
            }

            FeedbackStatus.COMPLETE -> {
                AppLogger.logger.debug("COMPLETED in: ${System.currentTimeMillis() - scannerStart} ms")
            }

            FeedbackStatus.ERROR -> {
                this.mdrScannerView?.removeView()
                AppLogger.logger.debug("ERROR in: ${System.currentTimeMillis() - scannerStart} ms")
            }

            else -> {}
        }

        // Posted through the same view even after removeView; if no view is set, the client never
        // hears the outcome.
        this.mdrScannerView?.post(CompletionTask(completionHandler, action, output, message))
    }
}
