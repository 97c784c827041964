package facecrop

import crop.FaceCrop

/**
 * The faces cropped from the best shot, and the capture files they came from.
 */
class FaceCropResult(val faceCrops: List<FaceCrop>, val filePaths: List<String>)
