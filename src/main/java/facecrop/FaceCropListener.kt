package facecrop

/**
 * Result of a FaceCropExecutor run.
 */
interface FaceCropListener {
    fun onSuccess(result: FaceCropResult)

    fun onFailure(e: Exception)
}
