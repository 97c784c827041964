/*
 * Runnable that waits for the camera provider future, stores the provider on the fragment and
 * clears earlier bindings. It then binds two use cases to the fragment's lifecycle: a preview
 * drawn into cameraPreview and an image analysis that feeds frames to a FrameAnalyzer on the
 * fragment's executor. Both share the preview's viewport. The bound camera is stored on the
 * fragment, and a TapToFocusListener that relies on it is attached to the preview. Errors after
 * the provider is obtained are logged, not thrown.
 */
package app.scanner

import android.util.Log
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import app.util.AppLogger

class CameraSetupTask(
    val cameraFragment: DocumentScanFragment,
    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // get() blocks until the provider is ready; it sits outside the try, so a failed future
        // escapes run() instead of being logged.
        cameraFragment.cameraProvider = cameraProviderFuture.get()
        try {
            // Clears earlier use cases so rerunning this task rebinds from scratch instead of
            // adding to an existing binding.
            cameraFragment.cameraProvider.unbindAll()

            // Preview use case
            AppLogger.debug("invoked")
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(cameraFragment.cameraPreview.surfaceProvider)

            // Image Analysis use case
            AppLogger.debug("invoked")
            // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
            // analysis always sees the newest frame rather than a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            imageAnalysis.setAnalyzer(
                cameraFragment.executor,
                FrameAnalyzer(cameraFragment)
            )

            // Use viewPort from cameraPreview
            val viewPort = cameraFragment.cameraPreview.viewPort

            // Bind use cases to lifecycle
            val useCaseGroup = UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(imageAnalysis)
                .setViewPort(viewPort!!)
                .build()

            // TapToFocusListener and CenterFocusTask read cameraFragment.camera, so it must be
            // assigned here before any focus request runs.
            cameraFragment.camera = cameraFragment.cameraProvider.bindToLifecycle(
                cameraFragment,
                cameraFragment.cameraSelector,
                useCaseGroup
            )
            AppLogger.debug("invoked")

            // Installed only after a successful bind, because the listener uses the camera
            // assigned above.
            setUpCameraTapToFocus()
        } catch (e: Exception) {
            // Logs only when AppLogger.enabled; the tag and method name come from the third frame
            // of a fresh stack trace.
            if (AppLogger.enabled) {
                val element = Exception().stackTrace[2]
                val tag = "[ " + element.className + ": DOC-LOG] "
                val element1 = Exception().stackTrace[2]
                Log.e(tag, "[" + element1.methodName + "] Use case binding failed", e)
            }
        }
    }


    // to focus to tapped area on camera

    private fun setUpCameraTapToFocus() {
        val tapToFocusListener: View.OnTouchListener = TapToFocusListener(cameraFragment)
        cameraFragment.cameraPreview.setOnTouchListener(tapToFocusListener)
    }
}
