/*
 * Finds one face in a bitmap with android.media.FaceDetector. When a face is found, it stores a
 * crop around it in croppedBitmap, sized from the eye distance and placed around the face
 * midpoint. When no face is found, croppedBitmap keeps its previous value and an error is logged.
 * The single-thread executor and main-thread handler let CropTask run cropFace off the main thread
 * and post the result back.
 */
package app.scanner

import android.graphics.Bitmap
import android.graphics.PointF
import android.media.FaceDetector
import android.os.Handler
import android.os.Looper
import app.util.AppLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceCropper {
    var croppedBitmap: Bitmap? = null
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler: Handler = Handler(Looper.getMainLooper())

   fun cropFace(bitmap: Bitmap) {
       val bmWidth = bitmap.width
       val bmHeight = bitmap.height
       // Create scaled bitmap with even dimensions for processing
       val scaledBitmap = Bitmap.createScaledBitmap(
           bitmap,
           if (bmWidth % 2 == 1) bmWidth - 1 else bmWidth,
           if (bmHeight % 2 == 1) bmHeight - 1 else bmHeight,
           true
       )

       // Initialize FaceDetector
       val faceDetector =
           FaceDetector(scaledBitmap.width, scaledBitmap.height, 1)
       val faces =
           arrayOfNulls<FaceDetector.Face>(1)

       // Detect faces
       faceDetector.findFaces(scaledBitmap, faces)

       val face = faces[0]
       if (face != null) {
           // Define Cropped Area
           var cropWidth = (face.eyesDistance() / 0.25).toFloat()
           val midPoint = PointF()
           face.getMidPoint(midPoint)
           // Worked example: eyesDistance 50 gives cropWidth 200 and cropHeight 266.67; with
           // midpoint (300, 400), left is 200 and top is 400 - (120 + 1) = 279, and any negative
           // value is clamped to 0.
           val cropLeft = (midPoint.x - cropWidth / 2).toInt().coerceAtLeast(0)
           val cropTop = (midPoint.y - ((cropWidth * 0.6).toInt() + 1)).toInt().coerceAtLeast(0)
           var cropHeight = (cropWidth / 0.75).toFloat()
           // Ensure crop stays within bounds
           if (cropLeft + cropWidth > scaledBitmap.width) cropWidth = scaledBitmap.width.toFloat()
           if (cropTop + cropHeight > scaledBitmap.height) cropHeight = scaledBitmap.height.toFloat()
           // Adjust crop dimensions if they exceed the bitmap size
           val adjustedHeight =
               if (cropHeight + cropTop > scaledBitmap.height) cropHeight - (cropHeight + cropTop - scaledBitmap.height) else cropHeight
           // A size that still overruns is cut to end at the bitmap edge; e.g. width 1000, left
           // 900, cropWidth 200 first becomes 1000, then 1000 - 900 = 100.
           val adjustedWidth =
               if (cropWidth + cropLeft > scaledBitmap.width) cropWidth - (cropWidth + cropLeft - scaledBitmap.width) else cropWidth
           // Crop Bitmap
           try {
               // If createBitmap rejects the bounds, for example a size that truncates to 0, the
               // error is logged and croppedBitmap keeps its old value.
               croppedBitmap = Bitmap.createBitmap(
                   scaledBitmap,
                   cropLeft,
                   cropTop,
                   adjustedWidth.toInt(),
                   adjustedHeight.toInt()
               )
           } catch (e: IllegalArgumentException) {
               e.printStackTrace()
               AppLogger.error("cropFace-> " + e.message)
           }
       } else {
           AppLogger.error("cropFace-> no face detected from document")
       }
   }
    /**
     * CropTask calls this on the main thread, with null when cropFace produced no new bitmap.
     */
    interface CropCallback {
        fun onFaceCropped(croppedBitmap: Bitmap?)
    }
}
