/*
 * Finds and crops one face from encoded image bytes on a background thread, then reports the
 * outcome on the main thread. startCrop stores the request in cropResult and queues cropFace on a
 * single-thread executor, so crops run one at a time in submission order. cropFace decodes the
 * bytes, rotates them by the EXIF orientation, detects a face on a downscaled copy, maps a crop
 * box back to full resolution and writes the crop into the FaceCrop. onFaceCropFinished then
 * either hands the crop and a best-shot video path to the SDK listener and the callback, or
 * records a partial-face failure and sends failed liveness feedback.
 */
package facecrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.media.FaceDetector
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.pl.VideoPhotoLivenessFragment
import com.pure.live.core.model.PureLiveAbstractMedia
import crop.FaceCrop
import util.Logger2
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class FaceCropExecutor {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Carries the finished FaceCrop back to the main looper, where onFaceCropFinished works with
     * the fragment and the SDK listeners.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var cropResult: FaceCrop? = null

    /**
     * -1 means the orientation is not read yet. Once cropFace reads a value, it is kept for every
     * later crop by this instance, so later images reuse the first image's rotation. A missing tag
     * is kept as ORIENTATION_NORMAL. Only a failed read leaves -1, so the next crop tries again.
     */
    var exifOrientation = -1

    fun startCrop(r: FaceCrop, l: FaceCropListener) {
        // This is shared state. It is set to null if the final crop
        // throws.
        cropResult = r
        executor.execute { cropFace(l, r) }
    }

    private fun cropFace(l: FaceCropListener, faceCrop: FaceCrop) {
        val imageBytes = faceCrop.imageBytes
        var croppedBitmap: Bitmap?
        var orientedBitmap: Bitmap?

        try {
            val ops = BitmapFactory.Options()
            // android.media.FaceDetector only works on RGB_565 bitmaps.
            ops.inPreferredConfig = Bitmap.Config.RGB_565
            croppedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, ops)

            if (exifOrientation == -1) {
                try {
                    // The tags are read from the same bytes that were decoded.
                    val ei = ExifInterface(ByteArrayInputStream(imageBytes))
                    exifOrientation = ei.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                    Logger2.debug("Exif rotation - Exception")
                }
            }

            // Only the three pure rotations are mapped. Flipped or transposed orientations fall to
            // 0 degrees.
            val degree: Int = when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_90  -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

            try {
                val matrix = Matrix()
                matrix.postRotate(degree.toFloat())
                // For 90 or 270 degrees the width and height of the copy swap, and filter true
                // smooths the rotated pixels.
                orientedBitmap = Bitmap.createBitmap(
                    croppedBitmap, 0, 0,
                    croppedBitmap.width, croppedBitmap.height, matrix, true
                )
            } catch (ie: IllegalArgumentException) {
                ie.printStackTrace()
                orientedBitmap = null
            } catch (ne: NullPointerException) {
                ne.printStackTrace()
                orientedBitmap = null
            }
        } catch (ie: IllegalArgumentException) {
            ie.printStackTrace()
            orientedBitmap = null
        } catch (ne: NullPointerException) {
            ne.printStackTrace()
            orientedBitmap = null
        }

        // orientedBitmap is null when decoding or rotation threw. Every branch below still reaches
        // the post at the end, so the listener is called even when there is no crop.
        if (orientedBitmap != null) {

            // Detection runs on a copy fitted inside 320x240 that keeps the aspect ratio. For
            // example, a 3000x4000 portrait becomes 180x240.
            val scaledBitmapW = 320
            val scaledBitmapH = 240
            var scaledBitmap: Bitmap = scaleBitmap(orientedBitmap, scaledBitmapW, scaledBitmapH)

            var face = detectFace(scaledBitmap)
            //Face not detected in low res image
            if (face != null) {

                // Converts the low-res eye distance to full-res pixels by dividing by the shrink
                // factor: 30 px at 180 wide from a 3000-wide image gives 30/(180/3000) = 500.
                var eyeDistance = face.eyesDistance() / (scaledBitmap.width.toFloat() / orientedBitmap.width)
                //image is too zoomed, zoom out a bit
                if (eyeDistance > 120) {
                    // The image is shrunk so the eyes end up about 115 px apart: 500/115 ≈ 4.35,
                    // so 3000x4000 becomes about 690x920. Detection then runs again on that whole
                    // image.
                    val scale = eyeDistance / 115f
                    orientedBitmap = scaleBitmap(
                        orientedBitmap,
                        (orientedBitmap.width.toFloat() / scale).toInt(),
                        (orientedBitmap.height.toFloat() / scale).toInt()
                    )
                    face = detectFace(orientedBitmap)
                    if (face != null) {
                        eyeDistance = face.eyesDistance()
                        // From here the shrunken image is both the detection space and the crop
                        // source, so the scale-back ratios below become 1.
                        scaledBitmap = orientedBitmap
                    } else {
                        // A miss here leaves face null, so no crop is made and the FaceCrop is
                        // posted unchanged.
                        val msg = "FaceCropExecutor.cropFace(), no face detected in croppedBitmap image."
                        Logger2.error(msg)
                    }
                }

                if (face != null) {
                    val finalFace: FaceDetector.Face = face

                    // perform crop
                    val desiredEyeDistance = (finalFace.eyesDistance() / 0.25).toFloat()
                    // The box is four eye distances wide and 4/0.75 eye distances tall. Its top
                    // edge sits 0.6 of the width (plus 1) above the eye midpoint. For eyes 30 px
                    // apart, the box is 120x160, starting 60 px left of and 73 px above the
                    // midpoint.
                    val fraction: Double

                    fraction = 0.6

                    val midPoint = PointF()
                    finalFace.getMidPoint(midPoint)

                    // Both corners are clamped at 0 without shifting the box, so a face near the
                    // left or top edge gets an off-center crop.
                    val x1 = Math.max((midPoint.x - desiredEyeDistance / 2).toInt(), 0)
                    val y1 = Math.max((midPoint.y - ((desiredEyeDistance * fraction).toInt() + 1)).toInt(), 0)

                    var side = desiredEyeDistance
                    var sideHeight = (desiredEyeDistance / 0.75).toFloat()

                    // A box running past the right or bottom edge takes the whole image dimension,
                    // not just the room left. The overshoot trim below cuts it back.
                    if (x1 + side > scaledBitmap.width) {
                        side = scaledBitmap.width.toFloat()
                    }
                    if (y1 + sideHeight > scaledBitmap.height) {
                        sideHeight = scaledBitmap.height.toFloat()
                    }

                    // align the crop size to multiples of 8
                    var modWidth = side % 8
                    var modHeight = sideHeight % 8

                    // Rounds each side down to a multiple of 8, e.g. a side of 125.3 loses 5.3 and
                    // becomes 120.
                    side -= modWidth
                    sideHeight -= modHeight

                    val scaledImageWidth = scaledBitmap.width
                    val scaledImageHeight = scaledBitmap.height
                    val origImageWidth = orientedBitmap.width
                    val origImageHeight = orientedBitmap.height

                    // Maps the box from detection pixels to orientedBitmap pixels with integer
                    // division for the offsets.
                    val finalX = x1 * origImageWidth / scaledImageWidth
                    var finalWidth = (side * origImageWidth / scaledImageWidth).toInt()
                    val finalY = y1 * origImageHeight / scaledImageHeight

                    var finalHeight = (sideHeight * origImageHeight / scaledImageHeight).toInt()

                    // Shrinks height and width so the box ends inside orientedBitmap. Without
                    // this, createBitmap throws IllegalArgumentException for an out-of-range area.
                    var overshoot = finalY + finalHeight - orientedBitmap.height
                    if (overshoot > 0) finalHeight -= overshoot

                    overshoot = finalX + finalWidth - orientedBitmap.width
                    if (overshoot > 0) finalWidth -= overshoot
                    try {
                        croppedBitmap =
                            Bitmap.createBitmap(orientedBitmap, finalX, finalY, finalWidth, finalHeight)
                        faceCrop.croppedBitmap = croppedBitmap
                        // scale is the eye distance as a fraction of the detection image width.
                        faceCrop.scale = finalFace.eyesDistance() / scaledImageWidth.toFloat()
                        faceCrop.face = finalFace
                    } catch (iae: IllegalArgumentException) {
                        // The FaceCrop itself is still posted. onFaceCropFinished decides success
                        // only by whether croppedBitmap is set.
                        cropResult = null
                        iae.printStackTrace()
                    }

                    // Eye positions are not located here; both are set to (-1, -1).
                    if (faceCrop.croppedBitmap != null) {
                        val leftEye = PointF(-1f, -1f)
                        val rightEye = PointF(-1f, -1f)
                        faceCrop.leftEye = leftEye
                        faceCrop.rightEye = rightEye
                    }
                }
            } else {
                val msg = "FaceCropExecutor.cropFace(), no face detected from given image."
                Logger2.error(msg)
            }
        } else {
            val msg = "FaceCropExecutor.cropFace(), unable to parse bitmap!."
            Logger2.error(msg)
        }

        // Posted on every path, so the callback always runs on the main thread.
        mainHandler.post { onFaceCropFinished(l, faceCrop) }
    }

    /**
     * Fits bitmap inside maxWidth x maxHeight, keeping its aspect ratio. It returns the input
     * unchanged when a limit is not positive or scaling throws.
     */
    fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        var maxWidthLocal = maxWidth
        var maxHeightLocal = maxHeight
        var newBitmap: Bitmap = bitmap

        if (maxHeightLocal > 0 && maxWidthLocal > 0) {
            try {
                val ratioBitmap = bitmap.width.toFloat() / bitmap.height.toFloat()
                val ratioMax = maxWidthLocal.toFloat() / maxHeightLocal.toFloat()

                var finalWidth = maxWidthLocal
                var finalHeight = maxHeightLocal

                // When the limit box is relatively wider than the image, height is the limit and
                // width shrinks. Otherwise width is the limit.
                if (ratioMax > ratioBitmap) {
                    finalWidth = (maxHeightLocal.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidthLocal.toFloat() / ratioBitmap).toInt()
                }

                // Odd sizes round up to even, so a result can be one pixel past the limit, e.g.
                // 179 becomes 180.
                if (finalWidth % 2 == 1) {

                    ++finalWidth
                }
                if (finalHeight % 2 == 1) {

                    ++finalHeight
                }

                newBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true)
            } catch (iaex: IllegalArgumentException) {
                iaex.printStackTrace()
            }
        }
        return newBitmap
    }

    fun detectFace(croppedBitmap: Bitmap): FaceDetector.Face? {
        // The detector is built for this exact size and finds at most one face. faces[0] stays
        // null when none is found.
        val fd = FaceDetector(croppedBitmap.width, croppedBitmap.height, 1)
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        fd.findFaces(croppedBitmap, faces)
        return faces[0]
    }

    companion object {
        /**
         * Runs on the main thread. callback must be a VideoPhotoLivenessFragment.FaceCropCallback,
         * or the cast throws ClassCastException. A FaceCrop counts only when croppedBitmap is set.
         */
        @JvmStatic
        fun onFaceCropFinished(callback: FaceCropListener, faceCrop: FaceCrop?) {
            val fragmentCallback = callback as VideoPhotoLivenessFragment.FaceCropCallback
            Logger2.debug("onFaceCropFinished-> face crop completed.")
            val faceCropList = ArrayList<FaceCrop>()
            if (faceCrop != null && faceCrop.croppedBitmap != null) {
                faceCrop.feedbackMessages = arrayOf(FeedbackMessage.OK)
                faceCropList.add(faceCrop)
            }

            if (faceCropList.size != 0) {

                // success scenario, return the selected face image & its info to
                // client as a result
                val faceCaptureActionListener = SDK.getInstance().faceCaptureActionListener

                val fragment = fragmentCallback.fragment

                val mediaList = fragment.sdkMediaResult

                val faceCaptureSuccess2 = faceCaptureActionListener
                Logger2.debug("faceCaptureActionListener-> onFaceCaptureSuccess().")

                var videoPath: String? = null

                // sdkMediaResult must not be null here. The first video with a bestShotPath
                // supplies the single path passed on; otherwise the path list is empty.
                for (media in mediaList!!) {
                    if (media is PureLiveAbstractMedia.PureLiveVideo) {
                        if (media.bestShotPath != null) {
                            videoPath = media.bestShotPath

                            break
                        }
                    }
                }

                val filePaths = ArrayList<String>()
                if (videoPath != null) {
                    filePaths.add(videoPath)
                }

                // Success is reported to both the SDK-wide listener and the callback, then the
                // method returns before the failure steps.
                faceCaptureSuccess2.onFaceCaptureSuccess(faceCropList, filePaths)
                callback.onSuccess(FaceCropResult(faceCropList, filePaths))
                return
            } else {
                // face crop size is zero, which is probably partial face in image.
                Logger2.debug("onFaceCropFinished-> face crop list size is zero,probably partial face in image")
            }
            // Failure marks the SDK result with a partial-face warning and a FAILED status, sends
            // the fragment failed liveness feedback and notifies the SDK listener.
            val sdkResultEntity = SDK.getInstance().result
            sdkResultEntity.lastWarningMessage = arrayOf(FeedbackMessage.PARTIAL_FACE_DETECTED)

            val fragment = fragmentCallback.fragment

            val feedbackBuilder = Feedback.newFeedback()

            // elapsedTimeSec is cut to whole seconds before it is passed as a float.
            feedbackBuilder.livenessCheckState = fragment.getLivenessCheckState(
                ProcessStatus.FAILED,
                fragment.elapsedTimeSec.toInt().toFloat()
            )
            fragment.sendFeedback(feedbackBuilder.build())

            SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED

            SDK.getInstance().faceCaptureActionListener.onFaceCaptureFailed2()
        }
    }
}
