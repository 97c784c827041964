package app.ocr.mrz

import com.fenvabex.mdr.enums.DocumentType
import app.util.AppLogger
import ocrcallback.OcrCallback
import app.ocr.result.OcrResult

/**
 * Implements {@link OcrCallback} to report whether the MRZ lines
 * found by the OCR are aligned
 *
 */
class MrzLineListener(
    // parser to use
    val parser: MrzParser2,
    // docType to detect
    val docType: DocumentType,
    // callback to call when the detection is all over
    val callback: (Boolean) -> Unit
) : OcrCallback {

    /**
     * The OCR has completed successfully
     */
    override fun onResult(result: OcrResult) {
        // The first three or two lines are sorted in place by the parser's alignment check.
        val lines = result.outputRawResult
        var result: Boolean = false
        when (docType) {
            DocumentType.ID_CARD -> result = parser.hasAlignedIdLines(lines)
            DocumentType.PASSPORT -> result = parser.hasAlignedPassportLines(lines)
            else -> return
        }

        // Finally, let's send the results
        callback.invoke(result)
    }

    /**
     * The OCR failed
     */
    override fun onError(throwable: Throwable) {
        // An OCR failure is reported as not aligned.
        AppLogger.debug("runMRZLineDetection-> OCR engine detection failed: " + throwable.message)
        callback.invoke(false)
    }
}
