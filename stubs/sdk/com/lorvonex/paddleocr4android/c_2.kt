// Stand-in for the PaddleOCR4Android engine (not served): recognition is a model engine, so every frame reports no text found.
package com.lorvonex.paddleocr4android

import android.content.Context
import android.graphics.Bitmap
import app.ocr.result.OcrResult
import ocrcallback.OcrCallback

class c_2(val context: Context) {
    fun run(bitmap: Bitmap, callback: OcrCallback) {
        callback.onResult(OcrResult("", 0f, bitmap, ArrayList()))
    }
}
