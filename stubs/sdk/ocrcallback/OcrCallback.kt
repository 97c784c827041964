// Stand-in for the PaddleOCR4Android engine (not served): the recognition callback.
package ocrcallback

import app.ocr.result.OcrResult

interface OcrCallback {
    fun onResult(result: OcrResult)
    fun onError(throwable: Throwable)
}
