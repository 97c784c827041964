/*
 * Stores MRZ fields alongside their validation flags. The three internal line checks default to
 * true, while the three field checks default to false. So a freshly built result fails
 * isDocumentValid until every field check has been set true.
 */
package com.fenvabex.mdr.ocr

import androidx.annotation.Keep

/**
 * Fields read from a document's machine-readable zone, together with the
 * validation flags computed for them.
 */
@Keep
data class MDRMRZResult(var documentType: String? = "",
                        var issuingCountry: String? = "",
                        var documentNumber: String? = "",
                        var surname: String? = "",
                        var givenNames: String? = "",
                        var dateOfBirth: String? = "",
                        var sex: String? = "",
                        var expirationDate: String? = "",
                        var nationality: String? = "",
                        var personalNumber: String? = "",
                        var validDocumentNumber: Boolean = false,
                        var validDateOfBirth: Boolean = false,
                        var validExpirationDate: Boolean = false,
                        var mrzText: String = "",
                        internal var isMRZLineVisible: Boolean = true,
                        internal var hasValidMRZLineLength: Boolean = true,
                        internal var hasValidCharacters: Boolean = true) {
    /**
     * Puts all six flags into one bracketed string, so a caller can log which check made
     * isDocumentValid fail.
     */
    internal fun failReason(): String {
        return "[isMRZVisible:$isMRZLineVisible, validMRZLength:$hasValidMRZLineLength, validChars:$hasValidCharacters, validDocuNumber:$validDocumentNumber, " +
                "validDOB:$validDateOfBirth, validExpDate:$validExpirationDate]"
    }

    /**
     * True only when all six flags hold; for example, a visible, well-formed line with a bad birth
     * date still gives false.
     */
    internal fun isDocumentValid() =
            isMRZLineVisible && hasValidMRZLineLength && hasValidCharacters && validDocumentNumber && validDateOfBirth && validExpirationDate

}
