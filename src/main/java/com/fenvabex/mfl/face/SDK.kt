/*
 * Runs a face-capture liveness session through a single shared SDK instance. initialize checks for
 * a front camera and verifies the configuration with ConfigurationVerifier, then stores the HMAC
 * secret key, registers an activity lifecycle listener and starts PureLiveLivenessSDK with a local
 * or bundled license; the instance counts as initialized only in that init's success callback.
 * startProcess stores the completion and feedback handlers, resets the shared Result and launches
 * the liveness activity through the MFLView. Capture callbacks fill faceCropList and
 * faceImageFilePath. catchBestFace turns each crop into a Portrait holding an XMP-tagged,
 * HMAC-suffixed, hashed and encrypted image plus a thumbnail. The completed, cancelled, failed and
 * internal-verdict paths each hand Result to the completion handler and then set it to null.
 */
package com.fenvabex.mfl.face

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.os.Build
import android.util.Base64
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import com.fenvabex.mfl.face.bestface.Portrait
import com.fenvabex.mfl.face.command.ExecutionFeedback
import com.fenvabex.mfl.face.liveness.Liveness
import com.fenvabex.mfl.face.model.EFRSDKConfigurationData
import com.fenvabex.mfl.face.model.LivenessCheckState
import com.fenvabex.mfl.face.model.CaptureProcess
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.FeedbackMessageDescriptor
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.model.SecretKey
import com.pure.live.core.PureLiveLivenessSDK
import com.pure.live.core.StatusListener
import com.pure.live.core.exceptions.LicenseException
import com.pure.live.security.model.LicensePayload
import com.pure.live.security.model.LicenseSource
import crop.FaceCrop
import facecrop.CustomLocalizationImpl
import facecrop.FaceCaptureActionListener
import jpeg.StreamUtils
import license.LicenseAssetIds
import lifecycle.ClientActivityStateListener
import liveness.ConfigurationVerifier
import util.DeviceUtils
import util.HashUtils
import util.ImageHelper
import util.Logger2
import xmp.XmpDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * The private constructor makes getInstance in the companion the only way to obtain an SDK, so
 * every field below is state shared by all callers.
 */
@Keep
class SDK private constructor() {

    /**
     * Stays null until the license init succeeds; generateXMPData reads it with !!, so portraits
     * can only be built after a successful initialize.
     */
    var version: Version? = null
        private set
    /**
     * Set to true only in the license init's onSuccess; startProcess throws IllegalStateException
     * while it is false.
     */
    private var isInitialized = false
    /**
     * Assigned by setMflView and dereferenced with !! in startProcess, so setMflView must run
     * before startProcess.
     */
    private var mflView: MFLView? = null
    @JvmField
    val executionCommand: ConfigurationVerifier = ConfigurationVerifier()
    @JvmField
    var executionFeedback: ExecutionFeedback = ExecutionFeedback(executionCommand)
    /**
     * Registered on the application in initialize; stopProcess asks it for the current activity to
     * decide how to stop.
     */
    private val clientActivityStateListener = ClientActivityStateListener()
    /**
     * Receives the final verdict forwarded from outside, writes it into result and fires the
     * completion handler.
     */
    @JvmField
    val executionInternalCallback: ExecutionInternalCallback = SDKInternalCallbackImpl()

    /**
     * Taken from the configuration data only after the configuration verifies; its code seeds the
     * HMAC bytes, and 0 is used while it is null.
     */
    var hmacSecretKey: SecretKey? = null
        private set

    /**
     * One Result is reused for every run and reset in place by startProcess, so a client that
     * keeps the reference sees it change on the next run.
     */
    @JvmField
    val result = Result()

    val config = Config()

    /**
     * Every completion path sets this to null after calling it, so a run reports its Result once;
     * startProcess sets it again.
     */
    @JvmField
    var completionHandler: CompletionHandler? = null
    var feedbackHandler: FeedbackHandler? = null
        private set


    /**
     * Holds the first path from a successful capture; generateXMPData uses only its file name, as
     * the single media id.
     */
    @JvmField
    var faceImageFilePath: String? = null
    /**
     * Filled by onFaceCaptureSuccess and cleared in place by resetSDKState; catchBestFace reads it
     * with !!, so it needs a successful capture first.
     */
    @JvmField
    var faceCropList: ArrayList<FaceCrop>? = null

    /**
     * Both frame colors are parsed from hex strings when the instance is built and can be
     * overwritten by the client.
     */
    @field:ColorInt
    @JvmField
    var frameColorNeutralFeedbackMessage: Int = Color.parseColor("#4CAF50")

    @field:ColorInt
    @JvmField
    var frameColorWarningFeedbackMessage: Int = Color.parseColor("#F44336")

    /**
     * Stroke width and corner radius start at zero until the client sets them.
     */
    @JvmField
    var frameStrokeWidth: Float = 0.toFloat()
    @JvmField
    var frameCornerRadius: Float = 0.toFloat()
    @JvmField
    var enableDebug: Boolean = false

    @JvmField
    var frameShape: FrameStyle = FrameStyle.OVAL

    /**
     * The activity passed to initialize; it backs the private directories used for temp images and
     * media, and it is kept in a static singleton.
     */
    @JvmField
    var context: Activity? = null

    /**
     * Its processingLivenessChecks supply the Checks array written into each portrait's XMP.
     */
    @JvmField
    val liveness: Liveness = Liveness()

    fun getAvailableFeedbackMessages(): Array<FeedbackMessageDescriptor> {
        return FeedbackMessageDescriptor.getFeedbackMessageDescriptor()
    }

    /**
     * A null locale changes nothing; otherwise CustomLocalizationImpl is installed with the given
     * list before the core SDK's current locale is switched.
     */
    fun setLanguage(locale: Locale?, availableLocaleList: List<Locale>?) {
        if (locale != null) {
            val customLocalization = CustomLocalizationImpl()
            PureLiveLivenessSDK.setCustomLocalization(customLocalization, availableLocaleList)
            PureLiveLivenessSDK.config.currentLocale = locale
        }
    }

    /**
     * [setMflView] set mfl view in sdk object.
     *
     * @param view mfl view
     */
    fun setMflView(view: MFLView?) {

        // The parameter is nullable so platform callers can pass null, which is rejected here with
        // IllegalArgumentException.
        if (view == null) {
            throw IllegalArgumentException("MFLView should not be null.")
        }

        Logger2.log("setMflView() invoked with id= " + view.getId())

        // A later call replaces the view, and startProcess always uses the latest one.
        this.mflView = view
    }


    /**
     * [initialize] pass required parameters and set state of sdk.
     *
     * @param context           application main activity context
     * @param configurationData efr sdk configuration data
     * @param initialisationHandler  callback for initialisation state of sdk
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
     * Outcomes go to initialisationHandler: INCOMPATIBLE_HARDWARE without a front camera, the
     * verifier's message when it isn't OK, then OK or INVALID_LICENSE from the license step. Null
     * arguments throw instead of reaching the handler.
     */
    fun initialize(context: Activity?, configurationData: EFRSDKConfigurationData?, initialisationHandler: InitializationHandler) {

        Logger2.log("SDK.initialize() invoked from client application.")

        // The activity is stored before the configuration null check, so it stays set even when
        // initialize then throws for missing configuration data.
        if (context == null) {
            throw IllegalArgumentException("SDK initialize called with null activity context.")
        } else {
            this.context = context
        }

        if (configurationData == null) {
            throw IllegalArgumentException("SDK initialize called with null configuration data.")
        }

        if (DeviceUtils.hasFrontCamera()) {

            // The verifier returns a FeedbackMessage; only OK lets initialization go on.
            val validationMessage = executionCommand.verifyConfiguration(context, configurationData.configuration.data)

            if (validationMessage == FeedbackMessage.OK) {

                // The key, the lifecycle listener and the license are handled only after the
                // configuration passes, so a rejected configuration leaves them untouched.
                hmacSecretKey = configurationData.secretKey
                // register lifecycle callback to get activity instances
                this.context!!.application.registerActivityLifecycleCallbacks(clientActivityStateListener)

                // save and validate pure live license file and get path to initial pure live sdk
                val licenseFilePath = executionCommand.verifyLicense(context)

                // initial pure live sdk with license path of local
                initialPureLiveSDK(context, licenseFilePath, initialisationHandler)

            } else {
                // A rejected configuration is passed straight to the client, and isInitialized
                // stays false.
                initialisationHandler.onInitialisationCompleted(validationMessage)
            }

        } else {
            Logger2.log("initialize()-> This device doesn't have front camera.")
            // The configuration isn't even checked when no front camera exists.
            initialisationHandler.onInitialisationCompleted(FeedbackMessage.INCOMPATIBLE_HARDWARE)
        }
    }

    /**
     * [stopProcess] stop the liveness process.
     */
    fun stopProcess() {

        // Stopping takes one of two routes depending on which activity is in front.
        Logger2.log("stopProcess() invoked.")

        // check sdk's current activity
        val currentActivity: Activity? = clientActivityStateListener.currentActivity

        // Only when the tracked current activity is the core SDK's liveness screen is it finished,
        // which stops the camera. Otherwise the cancel path runs at once and reports STOPPED to
        // any waiting completion handler.
        if (currentActivity != null && currentActivity.localClassName.equals("com.pure.live.screens.LivenessActivity")) {
            Logger2.log("stopProcess-> pure live camera activity destroyed.")

            currentActivity.finish() // stops the pure live camera
        } else {
            Logger2.log("stopProcess-> pure live camera activity not active, closing SDK.")

            faceCaptureActionListener.onFaceCaptureCancelled2()
        }
    }

    /**
     * [faceCaptureActionListener] callback for face capture process.
     */
    val faceCaptureActionListener: FaceCaptureActionListener = object : FaceCaptureActionListener {
        // Success only records the crops and the first file path, and no client callback fires
        // here; an empty path list leaves faceImageFilePath null.
        override fun onFaceCaptureSuccess(faceCrops: ArrayList<FaceCrop>, filePaths: ArrayList<String>) {
            faceCropList = faceCrops
            faceImageFilePath = filePaths.firstOrNull()
        }

        // Media is removed first. PASSED is set on the object passed in, which is
        // result.bestFaceResult when it comes from catchBestFace, and OK on the shared result. A
        // missing completion handler throws NullPointerException through assertCompletionHandler
        // before any call.
        override fun onFaceCaptureCompleted2(bestFaceResult: CaptureBestFaceResult) {
            Logger2.log("faceCaptureActionListener-> onFaceCaptureCompleted().")
            deletePureliveMedia()
            bestFaceResult.status = ProcessStatus.PASSED
            SDK.getInstance().result.lastWarningMessage = arrayOf(FeedbackMessage.OK)
            assertCompletionHandler()
            SDK.getInstance().completionHandler!!.onCompleted(SDK.getInstance().result)
            SDK.getInstance().completionHandler = null
        }

        override fun onFaceCaptureCancelled2() {

            Logger2.log("faceCaptureActionListener-> onFaceCaptureCancelled().")

            deletePureliveMedia()

            // Cancelling drops any portraits already built, so the client gets an empty list with
            // ACTION_STOPPED and STOPPED.
            SDK.getInstance().result.bestFaceResult.portraits.clear()
            SDK.getInstance().result.lastWarningMessage = arrayOf(FeedbackMessage.ACTION_STOPPED)
            SDK.getInstance().result.bestFaceResult.status = ProcessStatus.STOPPED

            // Unlike the completed and failed paths, a null handler is tolerated here, so
            // stopProcess works even when no run is waiting.
            if (SDK.getInstance().completionHandler != null) {
                SDK.getInstance().completionHandler!!.onCompleted(SDK.getInstance().result)
            }
            SDK.getInstance().completionHandler = null
        }

        // Status and warning are left as they stand, so the client gets whatever the run last
        // recorded.
        override fun onFaceCaptureFailed2() {

            Logger2.log("faceCaptureActionListener-> onFaceCaptureFailed().")

            deletePureliveMedia()

            assertCompletionHandler()

            SDK.getInstance().completionHandler!!.onCompleted(SDK.getInstance().result)
            SDK.getInstance().completionHandler = null
        }

    }

    fun assertCompletionHandler() {
        // Throws NullPointerException with this message when no handler is set, and does nothing
        // otherwise.
        Objects.requireNonNull(SDK.getInstance().completionHandler, "SDK.getInstance().completionHandler is null.")
    }

    /**
     * [deletePureliveMedia] delete pure live media files.
     */
    fun deletePureliveMedia() {

        // The core SDK throws ExceptionInInitializerError when it was never initialized; catching
        // it lets the local media directory still be cleared.
        try {
            PureLiveLivenessSDK.clearActionVideos()
        } catch (ex: ExceptionInInitializerError) {
            Logger2.logWarning("deletePureliveMedia()-> core sdk is not initialized.")
        }

        // Without an activity only the core SDK's videos are cleared.
        if (context != null) {

            val contextWrapper = ContextWrapper(context)

            // getDir creates the private pl_media directory if it is missing, so listing it yields
            // names rather than failing.
            val directory = contextWrapper.getDir("pl_media", Context.MODE_PRIVATE)

            // Each file is deleted and the result only logged; a failed delete leaves the file in
            // place.
            val mediaList = directory.list()

            for (i in mediaList!!.indices) {
                val myFile = File(directory, mediaList[i])
                Logger2.log("deletePureliveMedia()-> media delete status, is deleted:" + myFile.delete())
            }
        }
    }

    /**
     * [initialPureLiveSDK] initial pure live sdk
     *
     * @param context      activity context
     * @param licensePath  pure live license file path
     * @param initialisationHandler
     */
    private fun initialPureLiveSDK(context: Activity, licensePath: String?, initialisationHandler: InitializationHandler) {

        Logger2.log("initialPureLiveSDK() invoked.")

        try {
            val licenseList = ArrayList<LicenseSource>()

            // Exactly one license source is passed: the bundled asset id when no usable local path
            // came back from verifyLicense, otherwise the local file.
            if (licensePath == null || licensePath.isEmpty()) // use default license from raw folder, for scenario that file do not exist
            {
                Logger2.log("initialLivenessSDK()-> file path is invalid, loading license from RAW folder.")
                licenseList.add(LicenseSource.LicenseAssetId(LicenseAssetIds.assetId))

            } else // use pure live license file from local storage
            {
                Logger2.log("initialLivenessSDK()-> loaded pure live license file from local storage.")
                licenseList.add(LicenseSource.LicenseFilePath(licensePath))
            }
            // The outcome arrives through the StatusListener: onSuccess leads to OK and onError
            // leads to INVALID_LICENSE.
            PureLiveLivenessSDK.init(context, licenseList, object : StatusListener<LicensePayload> {

                override fun onSuccess(licensePayload: LicensePayload?) {

                    Logger2.log("PureLiveLivenessSDK.init-> onSuccess().")

                    // The version is set before the flag and the handler, so once OK is delivered,
                    // generateXMPData can read version.
                    setVersion(licensePayload)
                    isInitialized = true

                    initialisationHandler.onInitialisationCompleted(FeedbackMessage.OK)
                }

                override fun onError(throwable: Throwable) {

                    Logger2.log("PureLiveLivenessSDK.init-> onFailure().")
                    initialisationHandler.onInitialisationCompleted(FeedbackMessage.INVALID_LICENSE)
                }
            })

        } catch (e: LicenseException) {

            // A LicenseException thrown by init itself is reported the same way as the listener's
            // onError.
            Logger2.log("initialLivenessSDK()-> EXCEPTION : " + e.message)
            e.printStackTrace()

            initialisationHandler.onInitialisationCompleted(FeedbackMessage.INVALID_LICENSE)
        }
    }

    /**
     * [setVersion] set sdk version with the pure live license expire date.
     */
    private fun setVersion(licensePayload: LicensePayload?) {
        // expires is treated as seconds since the epoch and multiplied by 1000 for milliseconds;
        // for example 86400 becomes 86,400,000 ms, which is formatted in the default locale's date
        // style.
        version = if (licensePayload == null) {
            // Without a payload the version still parses, but it has no expiry date.
            Version("4.1.9", null)
        } else {
            val dateFormat = DateFormat.getDateInstance()
            val expireDate = Date((licensePayload.expires!!.toFloat() * 1000.0f).toLong())
            Version("4.1.9", dateFormat.format(expireDate))
        }
    }

    /**
     * [resetSDKState] clear previous sdk's state data [data after each process cycle]
     */
    private fun resetSDKState() {
        // Runs at the start of each startProcess so nothing from an earlier run leaks into the new
        // portraits or status.
        Logger2.log("resetSDKState() invoked.")

        result.resetValues()

        // This clears the very list given to onFaceCaptureSuccess, because that callback stores
        // the reference it receives.
        if (faceCropList != null) {
            faceCropList!!.clear()
        }

        faceImageFilePath = null
    }

    /**
     * [startProcess] Start the liveness activity.
     *
     * @param completionHandler to provide back essential data for face liveness
     * @param feedbackHandler to provide back feedback messages
     */
    fun startProcess(completionHandler: CompletionHandler?, feedbackHandler: FeedbackHandler?) {

        // The initialization check comes first, and both handlers are stored before their null
        // checks, so a null handler still replaces the previous one before the exception is
        // thrown.
        Logger2.log("startProcess() invoked, initialisation state is=$isInitialized")

        if (!isInitialized) {
            throw IllegalStateException("SDK is not initialized.")
        }

        this.completionHandler = completionHandler
        this.feedbackHandler = feedbackHandler

        if (completionHandler == null) {
            throw IllegalStateException("CompletionHandler cannot not be null.")
        }

        if (feedbackHandler == null) {
            throw IllegalStateException("FeedbackHandler cannot not be null.")
        }

        // State is reset only after every check passes, so a rejected call leaves the previous
        // result intact.
        resetSDKState()

        // start liveness activity
        mflView!!.startLivenessActivity()
    }

    /**
     * Builds the result's portraits from the faces cropped out of the capture.
     */
    fun catchBestFace(metaData: CatchBestFaceMetaData): CaptureBestFaceResult {
        // A fresh random request id is shared by all portraits built in this call. The returned
        // object is the shared result.bestFaceResult the portraits were appended to.
        Logger2.log("catchBestFace() invoked for " + metaData.captureProcess)
        generateXMPData(faceCropList!!, UUID.randomUUID().toString())
        return result.bestFaceResult
    }

    /**
     * For each crop, builds the XMP text, copies faceDir/face_1.jpg into face_2.jpg with that text
     * embedded, and reads face_2.jpg back. HMAC bytes are then appended, and the hash, encrypted
     * image and thumbnail go on a new Portrait. Both temp files are deleted before the next crop.
     */
    fun generateXMPData(faceCrops: ArrayList<FaceCrop>, requestId: String) {

        Logger2.log("generateXMPData-> Generating meta data and hash for image(s).")

        val handle = ImageHelper.getInstance()

        // generate and embed xmp data
        val mediaIds = ArrayList<String>()
        // faceImageFilePath must be non-null here; every crop in this call lists the same single
        // media id.
        val bestFaceFile = File(faceImageFilePath!!)
        mediaIds.add(bestFaceFile.name)

        for (crop in faceCrops) {
            val portrait = Portrait()

            // add  feedback messages
            portrait.feedbackMessage = crop.feedbackMessages


            // sampleIndex restarts at 1 for each crop, so the two calls always receive face_1 and
            // face_2, and the file step below expects face_1.jpg to exist in faceDir.
            var sampleIndex = 1
            handle.embedMetadata(crop.croppedBitmap, "face_" + sampleIndex++, context)
            handle.embedMetadata(crop.croppedBitmap, "face_" + sampleIndex++, context)

            val xmpData: String

            val stringBuilder = StringBuilder()

            // XMP meta data tag open
            stringBuilder.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">")

            // EFR xmp tag open
            stringBuilder.append("<EFR>")

            // device info tag open
            stringBuilder.append("{\"Device\" :")

            // The manufacturer is prefixed unless the model already starts with it, ignoring case;
            // manufacturer Acme with model X1 gives Acme X1, while model acme X1 is kept as is.
            stringBuilder.append("\"")
            val manufacturer = Build.MANUFACTURER
            var model = Build.MODEL
            if (!model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
                model = "$manufacturer $model"
            }
            stringBuilder.append(model)
            stringBuilder.append("\"")
            // device info tag close

            // pose indexes: 1 = yaw, 2 = roll, 0 = pitch
            var yaw = crop.face.pose(1)
            var roll = crop.face.pose(2)
            var pitch = crop.face.pose(0)

            // Negative angles are shifted by 360 and later truncated by toInt; for example a yaw
            // of -15.5 becomes 344.5 and is written as 344.
            if (yaw < 0) {
                yaw += 360f
            }
            if (roll < 0) {
                roll += 360f
            }
            if (pitch < 0) {
                pitch += 360f
            }

            // face pose tag open
            stringBuilder.append(",\"FacePose\" : { \"Yaw\" :")
            stringBuilder.append("\"")
            stringBuilder.append(yaw.toInt())
            stringBuilder.append("\"")
            stringBuilder.append(",\"Pitch\" :")
            stringBuilder.append("\"")
            stringBuilder.append(pitch.toInt())
            stringBuilder.append("\"")
            stringBuilder.append(",\"Roll\" :")
            stringBuilder.append("\"")
            stringBuilder.append(roll.toInt())
            stringBuilder.append("\"}")
            // face pose tag close

            // phone pose tag open, values are written as -1
            stringBuilder.append(",\"PhonePose\" : { \"Yaw\" :")
            stringBuilder.append("\"")
            stringBuilder.append(-1)
            stringBuilder.append("\"")
            stringBuilder.append(",\"Pitch\" :")
            stringBuilder.append("\"")
            stringBuilder.append(-1)
            stringBuilder.append("\"")
            stringBuilder.append(",\"Roll\" :")
            stringBuilder.append("\"")
            stringBuilder.append(-1)
            stringBuilder.append("\"}")
            // phone pose tag close

            // FEEDBACK_MESSAGE tag open
            stringBuilder.append(",\"FeedbackMessage\" : [")
            // Each message becomes {"Code" :value} followed by a comma; values 3 and 7 give
            // [{"Code" :3},{"Code" :7}] once the last comma is cut.
            for (feedbackMessage in crop.feedbackMessages) {
                stringBuilder.append("{\"Code\" :").append(feedbackMessage.value).append("},")
            }
            // remove extra , appended
            stringBuilder.setLength(stringBuilder.length - 1)

            stringBuilder.append("]")
            // FEEDBACK_MESSAGE tag close

            val date = Calendar.getInstance().time
            // The space in the pattern lets the split below yield the yyyyMMdd part at index 0 and
            // the HHmmss part at index 1.
            val dateFormat = SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault())
            val formattedDate = dateFormat.format(date)

            val dateTime = formattedDate.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // CreatedDate tag open
            stringBuilder.append(", \"CreatedDate\" :")
            stringBuilder.append("\"")
            stringBuilder.append(dateTime[0])
            stringBuilder.append("\"")
            // CreatedDate tag close

            // CreatedTime tag open
            stringBuilder.append(", \"CreatedTime\" :")
            stringBuilder.append("\"")
            stringBuilder.append(dateTime[1])
            stringBuilder.append("\"")
            // CreatedTime tag close

            // Landmarks tag open

            stringBuilder.append(",\"Landmarks\" : { \"LeftEye\" : { \"X\" :")
            stringBuilder.append("\"")

            // Eye coordinates are written exactly as their string form, without rounding.
            stringBuilder.append(crop.leftEye.x)
            stringBuilder.append("\"")

            stringBuilder.append(",\"Y\" :")
            stringBuilder.append("\"")

            stringBuilder.append(crop.leftEye.y)
            stringBuilder.append("\"}")

            stringBuilder.append(",\"RightEye\" : { \"X\" :")

            stringBuilder.append("\"")
            stringBuilder.append(crop.rightEye.x)
            stringBuilder.append("\"")

            stringBuilder.append(",\"Y\" :")

            stringBuilder.append("\"")
            stringBuilder.append(crop.rightEye.y)
            stringBuilder.append("\"}}")

            // Landmarks tag close

            // checks tag open
            stringBuilder.append(",\"Checks\" :[")

            // The Checks array lists each processing check's code by its enum name.
            val processes = liveness.processingLivenessChecks
            for (process in processes) {
                stringBuilder.append("\"").append(process.code.name).append("\",")
            }

            // remove extra , appended
            stringBuilder.setLength(stringBuilder.length - 1)
            stringBuilder.append("]")
            // checks tag close

            // OverallStatus tag open
            stringBuilder.append(",\"OverallStatus\" :")
            stringBuilder.append("\"")
            // The first entry of lastWarningMessage becomes the overall status; startProcess
            // resets it to OK, and the run may change it before catchBestFace.
            stringBuilder.append(result.lastWarningMessage[0])
            stringBuilder.append("\"")
            // OverallStatus tag close

            // MediaID tag open

            stringBuilder.append(",\"MediaID\" :[")

            for (id in mediaIds) {
                stringBuilder.append("\"").append(id).append("\",")
            }

            // remove extra , appended
            stringBuilder.setLength(stringBuilder.length - 1)
            stringBuilder.append("]")


            stringBuilder.append(",\"RequestID\" :")
            stringBuilder.append("\"")
            // The same request id is written for every crop built by one catchBestFace call.
            stringBuilder.append(requestId)
            stringBuilder.append("\"")


            // DistanceFromPhone
            stringBuilder.append(",\"DistanceFromPhone\" :")
            stringBuilder.append("\"")
            // Distance is truncated to a whole number.
            stringBuilder.append(crop.distanceFromPhone.toInt())
            stringBuilder.append("\"")

            // Sharpness
            stringBuilder.append(",\"Sharpness\" :")
            stringBuilder.append("\"")
            // Sharpness is always written as -1.
            stringBuilder.append((-1.0f).toInt())
            stringBuilder.append("\"")

            // Tool tag open
            stringBuilder.append(",\"Tool\" :")

            // With version 4.1.9 the Tool value reads EFR MobileSDK 4.1.9; the !! needs a
            // successful license init.
            val majorV = SDK.getInstance().version!!.major.toInt().toString()
            val minorV = SDK.getInstance().version!!.minor.toInt().toString()
            val patchV = SDK.getInstance().version!!.patch.toInt().toString()

            stringBuilder.append("\"EFR MobileSDK " + majorV + "." + minorV + "." + patchV + "\" }")
            // Tool tag close

            // EFR xmp tag close
            stringBuilder.append("</EFR>")

            // XMP meta data tag close
            stringBuilder.append("</x:xmpmeta>")
            // finalized xmp meta data tag
            xmpData = stringBuilder.toString()

            // face_1.jpg is deleted in finally whether or not the copy succeeded, so one crop's
            // input never remains for the next. oldFile is still null only if getDir threw.
            var deleted: Boolean
            var i: InputStream? = null
            var o: OutputStream? = null
            var oldFile: File? = null

            try {
                val cw = ContextWrapper(context)

                val directory = cw.getDir("faceDir", Context.MODE_PRIVATE)

                val oldImage = File(directory, "face_1.jpg")
                oldFile = oldImage
                val newImage = File(directory, "face_2.jpg")

                i = FileInputStream(oldImage)
                o = FileOutputStream(newImage)

                val dataSource = XmpDataSource(xmpData)

                // The copy writes face_2.jpg with xmpData embedded, which the read below relies
                // on.
                StreamUtils.copy(i, o, dataSource)

                i!!.close()
                o!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                deleted = oldFile != null && oldFile.delete()
                Logger2.log("INFO-> best face input temp image deleted, is deleted: $deleted")
            }

            // The directory is resolved again because the values from the try block are out of
            // scope here.
            val cw = ContextWrapper(context)

            val directory = cw.getDir("faceDir", Context.MODE_PRIVATE)

            val newImage = File(directory, "face_2.jpg")

            // read image `face_2` which contains the embedded xmp data
            var inputStream: FileInputStream? = null

            try {
                inputStream = FileInputStream(newImage)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            val byteBuffer = ByteArrayOutputStream()

            // The file is read in 1024-byte chunks until read returns -1. face_2.jpg is deleted in
            // finally, so no temp image remains after each crop.
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)

            try {
                var dataRead: Int
                while (true) {
                    dataRead = inputStream!!.read(buffer)
                    if (dataRead == -1) {
                        break
                    }
                    byteBuffer.write(buffer, 0, dataRead)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                deleted = newImage.delete()
                Logger2.log("INFO-> best face image deleted after xmp generation, is deleted: $deleted")
            }

            // Without a secret key the HMAC bytes are built from code 0.
            var code: Long = 0

            if (SDK.getInstance().hmacSecretKey != null) {
                code = SDK.getInstance().hmacSecretKey!!.code
            }

            val faceData = byteBuffer.toByteArray()
            // append hmac bytes to the face image data
            val faceDataWithHmac = ByteArrayOutputStream()

            try {
                // The HMAC bytes are appended after the image data, so the hash, the encrypted
                // image and the thumbnail source all cover image plus suffix.
                val hmac = ImageHelper.buildHmacBytes(code)
                faceDataWithHmac.write(faceData)
                faceDataWithHmac.write(hmac)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val rawFaceData = faceDataWithHmac.toByteArray()
            // NO_WRAP keeps the Base64 on one line without newlines.
            portrait.imageHash = Base64.encodeToString(HashUtils.computeHash(rawFaceData), Base64.NO_WRAP)
            // The image field holds the encrypted form of the same bytes that were hashed,
            // Base64-encoded before encryption.
            portrait.image = executionCommand.encryptFaceImage(Base64.encodeToString(rawFaceData, Base64.NO_WRAP)) // encrypted face data base64

            val bitmap = BitmapFactory.decodeByteArray(rawFaceData, 0, rawFaceData.size)
            val output = ByteArrayOutputStream()
            // extractThumbnail scales and center-crops to 91 by 130 pixels, re-encoded as JPEG at
            // quality 100.
            ThumbnailUtils.extractThumbnail(bitmap, 91, 130).compress(Bitmap.CompressFormat.JPEG, 100, output)

            portrait.thumbnail = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)

            // One portrait is appended to the shared result per crop.
            SDK.getInstance().result.bestFaceResult.portraits.add(portrait)
        }
    }

    /**
     * Gets one of OK, INVALID_LICENSE, INCOMPATIBLE_HARDWARE or the configuration verifier's
     * message for an initialize call that doesn't throw.
     */
    @Keep
    interface InitializationHandler {
        // initialisation of sdk completion callback
        fun onInitialisationCompleted(feedbackMessage: FeedbackMessage)
    }
    /**
     * [CompletionHandler] :
     * Callback for liveness or execution completion cases for achieving final result and full completion state of sdk.
     */
    @Keep
    interface CompletionHandler {
        /**
         * Receives the shared Result, which the next startProcess resets in place.
         */
        fun onCompleted(result: Result)
    }

    /**
     * [FeedbackHandler] callback for feedback during the liveness process.
     */
    @Keep
    interface FeedbackHandler {
        fun onFeedback(feedback: Feedback)
    }

    /**
     * Implemented by SDKInternalCallbackImpl and exposed through executionInternalCallback.
     */
    interface ExecutionInternalCallback {
        fun handle(feedbackMessage: FeedbackMessage)
    }

    /**
     * Ends the process with the liveness verdict the client forwarded through ExecutionFeedback.
     */
    class SDKInternalCallbackImpl : ExecutionInternalCallback {
        /**
         * Any message other than OK marks the run FAILED; for example INVALID_LICENSE gives status
         * FAILED and lastWarningMessage holding only INVALID_LICENSE.
         */
        override fun handle(feedbackMessage: FeedbackMessage) {
            getInstance().result.lastWarningMessage = arrayOf(feedbackMessage)
            getInstance().result.bestFaceResult.status =
                if (feedbackMessage == FeedbackMessage.OK) ProcessStatus.PASSED else ProcessStatus.FAILED
            notifyCompletion()
        }

        /**
         * A missing handler is skipped rather than asserted, and clearing it afterwards stops a
         * second report for the same run.
         */
        fun notifyCompletion() {
            getInstance().completionHandler?.onCompleted(getInstance().result)
            getInstance().completionHandler = null
        }
    }

    @Keep
    class Result {
        @JvmField
        val bestFaceResult = CaptureBestFaceResult()
        @JvmField
        val livenessResult = LivenessResult()
        @JvmField
        var lastWarningMessage: Array<FeedbackMessage> = arrayOf(FeedbackMessage.OK)

        /**
         * Restores the construction-time defaults while keeping the same list objects, so
         * references held by clients stay valid but become empty.
         */
        fun resetValues() {
            bestFaceResult.portraits.clear()
            bestFaceResult.livenessKeyFrames.clear()
            bestFaceResult.status = ProcessStatus.PENDING
            bestFaceResult.elapsedSec = 0f
            livenessResult.livenessCheckResult.clear()
            lastWarningMessage = arrayOf(FeedbackMessage.OK)
        }
    }

    @Keep
    class CaptureBestFaceResult {
        @JvmField
        val portraits = ArrayList<Portrait>()
        @JvmField
        val livenessKeyFrames = ArrayList<String>()
        @JvmField
        var status = ProcessStatus.PENDING
        @JvmField
        var elapsedSec = 0f
    }

    @Keep
    class LivenessResult {
        @JvmField
        val livenessCheckResult = ArrayList<LivenessCheckState>()
    }

    /**
     * Only its captureProcess is read, and only for logging.
     */
    @Keep
    class CatchBestFaceMetaData(val captureProcess: CaptureProcess)

    @Keep
    class Config {
        var isLivenessIncludeImagesInResult = false
    }

    @Keep
    class Version(version: String, val expiryDate: String?) {
        /**
         * Splits on dots and parses each part; 4.1.9 gives major 4, minor 1, patch 9. Fewer than
         * three parts throw IndexOutOfBoundsException, and a non-numeric part throws
         * NumberFormatException.
         */
        private val parts = version.split(".").map { it.toInt() }
        val major = parts[0]
        val minor = parts[1]
        val patch = parts[2]
    }

    companion object {

        /**
         * The lint warning is suppressed because the singleton keeps an Activity in its context
         * field for its whole life.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SDK? = null

        /**
         * [getInstance] singleton behaviour of sdk instance
         */
        @JvmStatic
        fun getInstance(): SDK {

            // Every call takes the class lock; the first call creates the instance, and all later
            // calls return that same object.
            synchronized(SDK::class.java) {
                if (instance == null) {

                    // thread safe singleton behavior
                    synchronized(SDK::class.java) {

                        if (instance == null) {
                            instance = SDK()

                            Logger2.log("Pure Live SDK instance created.")
                        }
                    }
                }
                return instance!!
            }
        }
    }
}
