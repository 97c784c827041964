/*
 * Holds one recognition pass: extracted text, timing, annotated image and raw lines.
 */
package app.ocr.result

import android.graphics.Bitmap
import ocrmodel.OcrTextLine

data class OcrResult(
    val simpleText: String,
    val inferenceTime: Float,
    val imgWithBox: Bitmap,
    val outputRawResult: ArrayList<OcrTextLine>,
)
