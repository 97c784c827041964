// Stand-in for the PaddleOCR4Android engine (not served): the model initialisation callback.
package engine

interface InitCallback {
    fun onInitSuccess()
    fun onInitFailure(e: Throwable)
}
