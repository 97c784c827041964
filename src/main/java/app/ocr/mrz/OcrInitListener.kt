/*
 * Writes the outcome of OCR engine start-up to the app log, including any failure message.
 */
package app.ocr.mrz

import engine.InitCallback
import app.util.AppLogger

class OcrInitListener : InitCallback {
    override fun onInitSuccess() {
        AppLogger.log.write("OCR engine initialized successfully")
    }

    override fun onInitFailure(e: Throwable) {
        AppLogger.log.write("OCR engine initialized failed: ${e.message}")
    }
}
