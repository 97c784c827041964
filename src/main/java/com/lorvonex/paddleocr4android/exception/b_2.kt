/*
 * Declares an exception type that carries only the message given to its constructor.
 */
package com.lorvonex.paddleocr4android.exception

class b_2(text: String): Exception(text)
