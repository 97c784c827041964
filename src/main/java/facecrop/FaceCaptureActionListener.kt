package facecrop

import com.fenvabex.mfl.face.SDK
import crop.FaceCrop

/**
 * How a liveness capture ends, reported to the SDK.
 */
interface FaceCaptureActionListener {
    fun onFaceCaptureSuccess(faceCrops: ArrayList<FaceCrop>, filePaths: ArrayList<String>)

    fun onFaceCaptureCompleted2(bestFaceResult: SDK.CaptureBestFaceResult)

    fun onFaceCaptureCancelled2()

    fun onFaceCaptureFailed2()
}
