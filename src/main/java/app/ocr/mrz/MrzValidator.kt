@file:JvmName("MrzValidator")

package app.ocr.mrz

import com.fenvabex.mdr.ocr.OcrException
import java.util.regex.Pattern

/**
 * Function to validate strings received from OCR engine
 *
 * @receiver the string to validate as alphanumeric
 * @param field the name of the field being validated
 * @return the input string if the input string contains only
 *                uppercase letters (A-Z), digits, and the less-than sign.
 * @throws OcrException with the message "<fieldname> contains invalid characters{allowed=alphabets,numbers,<}.[<value>]"
 *                if the input string contains characters other than
 *                uppercase letters, digits, and the less-than sign.
 */
@Throws(OcrException::class)
fun String.validateOnlyHas_Alphabets_Numbers_SpecialChar(field: String): String {
    // Pattern.matches must match the whole string, and the '+' rejects an empty string. Lower-case
    // letters fail, so input has to be upper-cased first.
    if (!Pattern.matches("[A-Z0-9<]+", this)) {
        throw OcrException("$field contains invalid characters" +
            "{allowed=alphabets,numbers,<}.[$this]")
    }
    return this
}

/**
 * Function to validate strings received from OCR engine
 *
 * @receiver the string to validate as alphabetic
 * @param field the name of the field being validated
 * @return the input string if the input string contains only
 *                uppercase letters (A-Z), and the less-than sign.
 * @throws OcrException with the message "<fieldname> contains invalid characters{allowed=alphabets,<}.[<value>]"
 *                if the input string contains characters other than
 *                uppercase letters, and the less-than sign.
 */
@Throws(OcrException::class)
fun String.validateOnlyHas_Alphabets_SpecialChar(field: String): String {
    // Digits are rejected here, so callers map digits to letters before calling this wherever OCR
    // might confuse them.
    if (!Pattern.matches("[A-Z<]+", this)) {
        throw OcrException("$field contains invalid characters" +
            "{allowed=alphabets,<}.[$this]")
    }
    return this
}

/**
 * Function to validate strings received from OCR engine
 *
 * @receiver the string to validate as numeric
 * @param field the name of the field being validated
 * @return the input string if the input string contains only numbers (0-9).
 * @throws OcrException with the message "<fieldname> contains invalid characters{allowed=numbers}.[<value>]"
 *                if the input string contains any non-numeric character
 */
@Throws(OcrException::class)
fun String.validateOnlyHas_Numbers(field: String): String {
    // No '<' filler is allowed, so a check digit or date field made of filler throws. The caller
    // catches this and sets hasValidCharacters to false.
    if (!Pattern.matches("[0-9]+", this)) {
        throw OcrException("$field contains invalid characters" +
            "{allowed=numbers}.[$this]")
    }
    return this
}
