/*
 * Declares an Exception subclass that carries a message and no cause.
 */
package com.fenvabex.mdr.ocr

class OcrException(message: String) : Exception(message)
