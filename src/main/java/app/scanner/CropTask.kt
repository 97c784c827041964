package app.scanner

import android.graphics.Bitmap

class CropTask(
    val cropper: FaceCropper,
    val bitmap: Bitmap,
    val callback: FaceCropper.CropCallback
) : Runnable {
    override fun run() {
        // Crops on the calling thread, then hands the result to the main thread for the callback.
        cropper.cropFace(bitmap)
        cropper.mainHandler.post {
            // Reads croppedBitmap when the post runs, so it may be null or left over from an
            // earlier crop.
            callback.onFaceCropped(cropper.croppedBitmap)
        }
    }
}
