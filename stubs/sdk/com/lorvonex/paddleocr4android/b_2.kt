// Stand-in for the PaddleOCR4Android engine (not served): the model initialisation block; there are no models to load.
package com.lorvonex.paddleocr4android

import engine.InitCallback
import kotlinx.coroutines.CoroutineScope
import ocrconfig.OcrConfig
import kotlin.coroutines.Continuation

class b_2(
    private val ocr: c_2,
    private val config: OcrConfig,
    private val scope: CoroutineScope,
    private val callback: InitCallback,
    private val completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        callback.onInitSuccess()
    }
}
