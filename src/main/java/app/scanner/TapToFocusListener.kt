/*
 * Turns a finger lift on the camera preview into a CameraX focus-and-metering request at the touch
 * point. While focusing, it sets captureLocked and clears faceCropDone on the fragment, then
 * reverses both on the main thread when the request completes. ACTION_DOWN is consumed so the view
 * keeps getting the gesture through ACTION_UP, and other actions return false.
 */
package app.scanner

import android.view.MotionEvent
import android.view.View
import androidx.camera.core.FocusMeteringAction
import androidx.core.content.ContextCompat
import app.util.AppLogger

class TapToFocusListener(val cameraFragment: DocumentScanFragment ) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val x = event.x
                val y = event.y
                // The coordinates are copied first because the MotionEvent can be recycled before
                // the posted block runs.
                cameraFragment.cameraPreview.post {
                    cameraFragment.faceCropDone = false
                    cameraFragment.captureLocked = true
                    val point = cameraFragment.cameraPreview.meteringPointFactory.createPoint(
                        x, y
                    )
                    val action = FocusMeteringAction.Builder(point).build()
                    val future =
                        cameraFragment.camera.cameraControl.startFocusAndMetering(action)
                    future.addListener({

                        AppLogger.debug("setUpCameraTapToFocus-> FocusAndMetering completed.")
                        cameraFragment.faceCropDone = true
                        cameraFragment.captureLocked = false

                    }, ContextCompat.getMainExecutor(cameraFragment.context!!))
                }
                return true
            }

            MotionEvent.ACTION_DOWN -> return true
        }
        return false
    }
}
