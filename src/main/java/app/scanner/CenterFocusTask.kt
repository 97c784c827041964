/*
 * Sends a focus-and-metering request at the middle of the camera preview. When CameraX reports
 * completion, it waits 500 ms on the main thread, then sets faceCropDone and clears captureLocked.
 * Needs cameraFragment.camera to be bound.
 */
package app.scanner

import android.os.Handler
import android.os.Looper
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPoint
import androidx.core.content.ContextCompat
import app.util.AppLogger

class CenterFocusTask(val cameraFragment: DocumentScanFragment) : Runnable {
    override fun run() {
        // The view's x offset plus half its width; e.g. x 0, width 1080 gives 540.
        val centerX = cameraFragment.cameraPreview.x + cameraFragment.cameraPreview.width / 2
        val centerY = cameraFragment.cameraPreview.y + cameraFragment.cameraPreview.height / 2

        val centerPoint: MeteringPoint =
            cameraFragment.cameraPreview.meteringPointFactory.createPoint(centerX, centerY)
        val focusAction = FocusMeteringAction.Builder(centerPoint).build()
        val future = cameraFragment.camera.cameraControl.startFocusAndMetering(focusAction)

        // Without a context the request is still sent, but the flags are left unchanged.
        if (cameraFragment.context != null) {
            future.addListener({

                AppLogger.debug("requestFocusToCenterOfFrame-> FocusAndMetering completed.")
                Handler(Looper.getMainLooper()).postDelayed({
                    cameraFragment.faceCropDone = true
                    cameraFragment.captureLocked = false
                }, 500)

            }, ContextCompat.getMainExecutor(
                cameraFragment.context!!
            ))
        }
    }
}
