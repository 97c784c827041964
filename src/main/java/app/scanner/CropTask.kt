package app.scanner

import android.graphics.Bitmap

class CropTask(
    val cropper: FaceCropper,
    val bitmap: Bitmap,
    val callback: FaceCropper.CropCallback
) : Runnable {
    override fun run() {
        // Crops on the calling thread, then hands the result to the main thread for the callback.
        val previous = cropper.croppedBitmap
        cropper.cropFace(bitmap)
        // Only a bitmap produced by this crop is passed on; otherwise the callback gets null.
        val result = cropper.croppedBitmap.takeIf { it !== previous }
        cropper.mainHandler.post {
            callback.onFaceCropped(result)
        }
    }
}
