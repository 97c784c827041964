/*
 * Turns raw OCR text lines into an MDRMRZResult for TD-1 ID cards (three lines) or TD-3 passports
 * (two lines), or just reports whether those lines are aligned. detectMrz hands a bitmap to the
 * ocr engine, and the engine's callback routes the lines to parseIdCard or parsePassport. Each of
 * those keeps the first lines, sorts them, checks alignment with linesAligned, then normalizes
 * each line and passes it to its per-line parser. The per-line parsers all write into one shared
 * MDRMRZResult, so a failure in one line only clears flags and leaves fields set by the other
 * lines in place.
 */
package app.ocr.mrz

import android.graphics.Bitmap
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.ocr.MDRMRZResult
import com.fenvabex.mdr.ocr.OcrException
import com.lorvonex.paddleocr4android.c_2
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import app.util.AppLogger
import ocrcallback.OcrCallback
import ocrmodel.OcrTextLine
import app.ocr.result.OcrResult

/**
 * Parses the MRZ of TD-1 ID cards and TD-3 passports from OCR results
 *
 */
class MrzParser2 {

    /**
     * Must be assigned before detectMrz is called, because reading an unset lateinit property
     * throws UninitializedPropertyAccessException.
     */
    lateinit var ocr: c_2
    /**
     * Largest allowed gap, in the units of the OCR points' x coordinates, between a line's left or
     * right edge and the anchor line's edge; a gap equal to this value already fails. It is a
     * public var, so it can be tuned per instance.
     */
    var xTolerance = 12

    /**
     * Returns the OCR label with carriage returns removed, in upper case; an empty label gives "".
     * Locale.ENGLISH keeps the case mapping independent of the device locale, so letters like 'i'
     * do not become locale-specific capitals and fail the A-Z validators.
     */
    fun normalizeMrzLine(mrzLine: OcrTextLine): String {
        val line = StringBuilder("")
        if (mrzLine.label.isNotEmpty()) {
            line.append(mrzLine.label)
        }
        return line.toString().replace("\r", "").uppercase(Locale.ENGLISH)
    }

    fun linesAligned(lines: List<OcrTextLine>): Boolean {
        // TD-1 (ID CARD): lines.size == 3 -> expected length 30
        // TD-3 (PASSPORT): otherwise -> expected length 44
        val expectedMRZLineSize = if (lines.size == 3) 30 else 44

        // Edges of the anchor line, taken from points[0].x and points[1].x of the OcrTextLine.
        var alignedXLeft = 0
        var alignedXRight = 0
        // Stays -1 when no line has the expected character count, which makes the method return
        // false.
        var alignedIndex = -1

        // Find the first line with the expected length
        for (i in lines.indices) {
            // Counts OCR characters rather than the label's length, so the label may still differ
            // from the expected width.
            if (lines[i].characters.size == expectedMRZLineSize) {
                alignedXLeft = lines[i].points[0].x
                alignedXRight = lines[i].points[1].x
                alignedIndex = i
                break
            }
        }

        if (alignedIndex == -1) return false

        // Compare all other lines to the aligned line
        for (i in lines.indices) {
            // The anchor is skipped because it would always match itself with diffs of 0.
            if (i != alignedIndex) {
                val diffX1 = abs(lines[i].points[0].x - alignedXLeft)
                val diffX2 = abs(lines[i].points[1].x - alignedXRight)
                if (diffX1 >= xTolerance || diffX2 >= xTolerance) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Reads the TD-1 top line by fixed offsets: type 0-2, country 2-5, document number 5-14, its
     * check digit at 14, and optional data 15-30. All field writes come after every validation, so
     * any OcrException leaves the result untouched apart from hasValidCharacters.
     */
    fun parseTd1FirstLine(line: String, mdrmrzResult: MDRMRZResult) {
        AppLogger.debug("invoked")

        // Offsets below assume exactly 30 characters; any other length only clears
        // hasValidMRZLineLength.
        if (line.length != 30) {
            mdrmrzResult.hasValidMRZLineLength = false
            AppLogger.debug("TD-1 FIRST line has invalid size: size->${line.length}")
            return
        }

        try {
            val parser = MrzParser

            // 1- DOC_TYPE
            var substr = line.substring(0, 2)
            // The validator returns its input on success or throws, so chaining it keeps the
            // converted value.
            substr = parser.replaceDigitsWithLetters(substr).validateOnlyHas_Alphabets_SpecialChar("DOC_TYPE")

            // 2- ISSUING_COUNTRY
            val issuingCountry = parser.replaceDigitsWithLetters(line.substring(2, 5))
            issuingCountry.validateOnlyHas_Alphabets_SpecialChar("ISSUING_COUNTRY")

            // 3- DOC_NUMBER
            val docNumber = line.substring(5, 14)
            docNumber.validateOnlyHas_Alphabets_Numbers_SpecialChar("DOC_NUMBER")

            // 4- DOC_NUM_CHK_DIGIT
            val docNumChkDigit = parser.replaceLettersWithDigits(line.substring(14, 15))
            // Unlike the other check digits, this one also accepts the filler '<'.
            if (!Pattern.matches("[0-9<]+", docNumChkDigit)) {
                throw OcrException(
                    "DOC_NUM_CHK_DIGIT contains invalid characters" +
                        "{allowed=numbers,<}.[$docNumChkDigit]"
                )
            }

            // 5- OPTIONAL_1
            val optional1 = line.substring(15, 30)
            optional1.validateOnlyHas_Alphabets_Numbers_SpecialChar("OPTIONAL_1")

            // Any 'L' in the two-character type becomes 'I', so "LD" is stored as "ID".
            mdrmrzResult.documentType = if (substr.contains('L')) {
                substr.replace('L', 'I')
            } else {
                substr
            }
            mdrmrzResult.issuingCountry = issuingCountry
            mdrmrzResult.documentNumber = docNumber
            mdrmrzResult.personalNumber = optional1
            // Both the document number and the check digit are used here just as sliced, so a
            // number padded with '<' is checked with its fillers.
            mdrmrzResult.validDocumentNumber = parser.checkDigit(docNumChkDigit, docNumber)
        } catch (ex: OcrException) {
            mdrmrzResult.hasValidCharacters = false
            AppLogger.error("TD-1 FIRST line: ${ex.message}")
        }
    }

    /**
     * Splits the TD-1 name line into surname and given names on the first "<<". Example:
     * "DOE<<JOHN<PAUL<<<<" gives surname "DOE" and given names "JOHN PAUL", because the later
     * empty pieces are ignored.
     */
    fun parseTd1ThirdLine(line: String, mdrmrzResult: MDRMRZResult) {
        AppLogger.debug("invoked")

        // Lines of 26 characters or fewer are rejected; longer ones go on to be parsed.
        if (line.length <= 26) {
            mdrmrzResult.hasValidMRZLineLength = false
            AppLogger.debug("TD-1 THIRD line has invalid size: size->${line.length}")
            return
        }

        try {
            // 1- NAMES
            line.validateOnlyHas_Alphabets_SpecialChar("NAMES")

            // 2- SURNAME and GIVEN NAMES
            val names = line.split("<<")
            if (names.size > 1) {
                val surname = names[0].replace("<", " ")
                val givenNames = names[1].replace("<", " ")
                val parser = MrzParser
                mdrmrzResult.surname = parser.replaceDigitsWithLetters(surname)
                mdrmrzResult.givenNames = parser.replaceDigitsWithLetters(givenNames)
            } else {
                // Without a "<<" separator the whole line is stored as given names, and surname
                // keeps whatever value it had before.
                val givenNames = names[0].replace("<", " ")
                mdrmrzResult.givenNames = MrzParser.replaceDigitsWithLetters(givenNames)
                AppLogger.debug("TD-1 THIRD line filler characters not found")
            }
        } catch (ex: OcrException) {
            mdrmrzResult.hasValidCharacters = false
            AppLogger.error("TD-1 THIRD line: ${ex.message}")
        }
    }

    /**
     * Reads the TD-1 middle line by fixed offsets: birth date 0-6, its check digit 6, sex 7,
     * expiry 8-14, its check digit 14, nationality 15-18. Characters after offset 18 are not read,
     * which is why only the first 18 are required.
     */
    private fun parseTd1SecondLine(line: String, mdrmrzResult: MDRMRZResult) {
        AppLogger.debug("invoked")

        if (line.length < 18) {
            mdrmrzResult.hasValidMRZLineLength = false
            AppLogger.debug("TD-1 SECOND line has invalid size: size->${line.length}")
            return
        }

        try {
            val parser = MrzParser

            // 1- DOB
            var substr = line.substring(0, 6)
            substr = parser.replaceLettersWithDigits(substr).validateOnlyHas_Numbers("DOB")
            val dob = substr

            // 2- DOB_CHK_DIGIT
            substr = line.substring(6, 7)
            substr = parser.replaceLettersWithDigits(substr).validateOnlyHas_Numbers("DOB_CHK_DIGIT")
            val dobChkDigit = substr

            // 3- SEX
            substr = line.substring(7, 8)
            substr = parser.replaceDigitsWithLetters(substr).validateOnlyHas_Alphabets_SpecialChar("SEX")
            val sex = substr

            // 4- DOC_EXPIRY
            substr = line.substring(8, 14)
            substr = parser.replaceLettersWithDigits(substr).validateOnlyHas_Numbers("DOC_EXPIRY")
            val docExpiry = substr

            // 5- DOC_EXPIRY_CHK_DIGIT
            substr = line.substring(14, 15)
            substr = parser.replaceLettersWithDigits(substr).validateOnlyHas_Numbers("DOC_EXPIRY_CHK_DIGIT")
            val docExpiryChkDigit = substr

            // 6- NATIONALITY
            substr = line.substring(15, 18)
            substr = parser.replaceDigitsWithLetters(substr).validateOnlyHas_Alphabets_SpecialChar("NATIONALITY")
            val nationality = substr

            // Each check digit is tested against the raw six-digit date before any date
            // conversion.
            val validDob = parser.checkDigit(dobChkDigit, dob)
            val validDocExpiry = parser.checkDigit(docExpiryChkDigit, docExpiry)

            // A date is converted only when its check digit matches; otherwise the unconverted six
            // digits are stored and the matching valid flag is false.
            mdrmrzResult.dateOfBirth = if (validDob) parser.parseBirthDate(dob) else dob
            mdrmrzResult.sex = parser.parseSex(sex)
            // The expiry goes through parseBirthDate as well, but its year may lie up to twenty
            // years ahead.
            mdrmrzResult.expirationDate = if (validDocExpiry) parser.parseBirthDate(docExpiry, 20) else docExpiry
            mdrmrzResult.nationality = nationality
            mdrmrzResult.validDateOfBirth = validDob
            mdrmrzResult.validExpirationDate = validDocExpiry
        } catch (ex: OcrException) {
            mdrmrzResult.hasValidCharacters = false
            AppLogger.error("TD-1 SECOND line: ${ex.message}")
        }
    }

    /**
     * Reads the TD-3 top line: type 0-2, issuing country 2-5, and names 5-44. As in the other
     * parsers, nothing is written until all validations pass.
     */
    fun parsePassportFirstLine(line: String, mdrmrzResult: MDRMRZResult) {
        AppLogger.debug("invoked")

        if (line.length != 44) {
            mdrmrzResult.hasValidMRZLineLength = false
            AppLogger.debug("TD-3 FIRST line has invalid size: size->${line.length}")
            return
        }

        try {
            val parser = MrzParser

            // 1- DOC_TYPE "PASSPORT"
            val docType = parser.replaceDigitsWithLetters(line.substring(0, 2))
            // Fillers are removed from the type, so "P<" is stored as "P".
            val regexMatchDocType = docType.validateOnlyHas_Alphabets_SpecialChar("DOC_TYPE").replace("<", "")

            // 2- ISSUING_COUNTRY
            var issuingCountry = line.substring(2, 5)
            issuingCountry = parser.replaceDigitsWithLetters(issuingCountry)
            val regexMatchIssuingCountry = issuingCountry.validateOnlyHas_Alphabets_SpecialChar("ISSUING_COUNTRY")

            // 3- NAMES
            var names = line.substring(5, 44)
            names = parser.replaceDigitsWithLetters(names)
            val regexMatchNames = names.validateOnlyHas_Alphabets_SpecialChar("NAMES")

            // 4- Parse names (SURNAME & GIVEN NAMES)
            val arrNames = regexMatchNames.split("<<")
            // If the name field has no "<<", the whole field becomes the surname with spaces for
            // fillers, and givenNames stays "".
            val surname = arrNames[0].replace("<", " ")
            var givenNames = ""
            if (arrNames.size > 1) {
                val tempgivenNames = StringBuilder()
                val arrGivenNames = arrNames[1].split("<")
                for (name in arrGivenNames) {
                    tempgivenNames.append(name.replace("<", "")).append(" ")
                }
                tempgivenNames.dropLast(1)
                givenNames = tempgivenNames.toString().trim()
            }

            mdrmrzResult.documentType = regexMatchDocType
            mdrmrzResult.issuingCountry = regexMatchIssuingCountry
            mdrmrzResult.surname = surname
            mdrmrzResult.givenNames = givenNames
        } catch (ex: OcrException) {
            mdrmrzResult.hasValidCharacters = false
            AppLogger.error("TD-3 FIRST line: ${ex.message}")
        }
    }

    /**
     * Reads the TD-3 bottom line: number 0-9, its check digit 9, nationality 10-13, birth date
     * 13-19 with check digit 19, sex 20, expiry 21-27 with check digit 27, and personal number
     * 28-42. Offsets 42 and 43 are not read.
     */
    fun parsePassportSecondLine(line: String, mdrmrzResult: MDRMRZResult) {
        AppLogger.debug("invoked")

        if (line.length != 44) {
            mdrmrzResult.hasValidMRZLineLength = false
            AppLogger.debug("TD-3 SECOND line has invalid size: size->${line.length}")
            return
        }

        try {
            // 1- PASSPORT_NUMBER
            var firstField = line.substring(0, 9)
            // Fillers are removed before validation, so "AB123<<<<" becomes "AB123", and that
            // shortened value is what goes to checkDigit.
            firstField = firstField.replace("<", "")
            firstField = firstField.validateOnlyHas_Alphabets_Numbers_SpecialChar("PASSPORT_NUMBER")
            val documentNumber = firstField

            // 2- PASSPORT_NUM_CHK_DIGIT
            var secondField = line.substring(9, 10)
            val parser = MrzParser
            secondField = parser.replaceLettersWithDigits(secondField)
            secondField = secondField.validateOnlyHas_Numbers("PASSPORT_NUM_CHK_DIGIT")
            val secondChkDigit = secondField

            // 3- NATIONALITY
            secondField = line.substring(10, 13)
            secondField = parser.replaceDigitsWithLetters(secondField)
            secondField = secondField.validateOnlyHas_Alphabets_SpecialChar("NATIONALITY")
            val nationality = secondField

            // 4- DOB
            secondField = line.substring(13, 19)
            secondField = parser.replaceLettersWithDigits(secondField)
            secondField = secondField.validateOnlyHas_Numbers("DOB")
            val dob = secondField

            // 5- DOB_CHK_DIGIT
            secondField = line.substring(19, 20)
            secondField = parser.replaceLettersWithDigits(secondField)
            secondField = secondField.validateOnlyHas_Numbers("DOB_CHK_DIGIT")
            val dobChkDigit = secondField

            // 6- SEX
            secondField = line.substring(20, 21)
            secondField = parser.replaceDigitsWithLetters(secondField)
            secondField = secondField.validateOnlyHas_Alphabets_SpecialChar("SEX")
            val sex = secondField

            // 7- PASSPORT_EXPIRY
            secondField = line.substring(21, 27)
            secondField = parser.replaceLettersWithDigits(secondField)
            secondField = secondField.validateOnlyHas_Numbers("PASSPORT_EXPIRY")
            val passpExpiry = secondField

            // 8- PASSPORT_EXP_CHK_DIGIT
            secondField = line.substring(27, 28)
            secondField = parser.replaceLettersWithDigits(secondField)
            secondField = secondField.validateOnlyHas_Numbers("PASSPORT_EXP_CHK_DIGIT")
            val passpExpChkDigit = secondField

            // 9- PERSONAL_NUMBER
            secondField = line.substring(28, 42)
            secondField = secondField.validateOnlyHas_Alphabets_Numbers_SpecialChar("PERSONAL_NUMBER")

            // A personal number that is all '<' from its second character on is stored as "".
            var onlyFillerChars = true
            for (i in 1 until secondField.length) {
                if (secondField[i] != '<') {
                    onlyFillerChars = false
                    break
                }
            }

            secondField = if (onlyFillerChars) "" else secondField

            // All three check digits are computed from the unconverted strings before any date
            // conversion.
            val validDocNumber = parser.checkDigit(secondChkDigit, documentNumber)
            val validDob = parser.checkDigit(dobChkDigit, dob)
            val validPassExpiry = parser.checkDigit(passpExpChkDigit, passpExpiry)

            mdrmrzResult.documentNumber = documentNumber
            mdrmrzResult.nationality = nationality
            mdrmrzResult.dateOfBirth = if (validDob) parser.parseBirthDate(dob) else dob
            mdrmrzResult.sex = parser.parseSex(sex)
            mdrmrzResult.expirationDate = if (validPassExpiry) parser.parseBirthDate(passpExpiry, 20) else passpExpiry
            mdrmrzResult.personalNumber = secondField
            mdrmrzResult.validDocumentNumber = validDocNumber
            mdrmrzResult.validDateOfBirth = validDob
            mdrmrzResult.validExpirationDate = validPassExpiry
        } catch (ex: OcrException) {
            mdrmrzResult.hasValidCharacters = false
            AppLogger.error("TD-3 SECOND line: ${ex.message}")
        }
    }

    /**
     * Needs at least three lines; extra lines are ignored. The failure paths return a fresh result
     * with only hasValidMRZLineLength or isMRZLineVisible cleared.
     */
    fun parseIdCard(lines: ArrayList<OcrTextLine>): MDRMRZResult {
        AppLogger.debug("invoked")

        val mdrmrzResult = MDRMRZResult()
        if (lines.size < 3) {
            mdrmrzResult.hasValidMRZLineLength = false
            return mdrmrzResult
        }

        // subList is a view, so the sort below also reorders the first three entries of the
        // caller's list in their natural OcrTextLine order.
        val linesToProcess = lines.subList(0, 3)
        linesToProcess.sort()
        if (!linesAligned(linesToProcess)) {
            mdrmrzResult.isMRZLineVisible = false
            return mdrmrzResult
        }

        // Each line parser runs even if an earlier line failed, so fields from good lines survive
        // next to cleared flags.
        for (i in linesToProcess.indices) {
            val normalizedMRZLine = normalizeMrzLine(linesToProcess[i])
            mdrmrzResult.mrzText += "$normalizedMRZLine\n"

            when (i) {
                0 -> {
                    // Parse TD-1 first line
                    parseTd1FirstLine(normalizedMRZLine, mdrmrzResult)
                }
                1 -> {
                    // Parse TD-1 second line
                    parseTd1SecondLine(normalizedMRZLine, mdrmrzResult)
                }
                2 -> {
                    // Parse TD-1 third line
                    mdrmrzResult.mrzText = mdrmrzResult.mrzText.dropLast(1)
                    parseTd1ThirdLine(normalizedMRZLine, mdrmrzResult)
                }
            }
        }
        return mdrmrzResult
    }

    /**
     * Works like parseIdCard but with two lines and the TD-3 parsers, and it also sorts the
     * caller's first two entries in place.
     */
    fun parsePassport(lines: ArrayList<OcrTextLine>): MDRMRZResult {
        AppLogger.debug("invoked")

        val mdrmrzResult = MDRMRZResult()
        if (lines.size < 2) {
            mdrmrzResult.hasValidMRZLineLength = false
            return mdrmrzResult
        }

        val linesToProcess = lines.subList(0, 2)
        linesToProcess.sort()
        if (!linesAligned(linesToProcess)) {
            mdrmrzResult.isMRZLineVisible = false
            return mdrmrzResult
        }

        for ((i, line) in linesToProcess.withIndex()) {
            val normalizedMRZLine = normalizeMrzLine(line)
            mdrmrzResult.mrzText += "$normalizedMRZLine\n"

            when (i) {
                0 -> {
                    // Parse TD-3 first line
                    parsePassportFirstLine(normalizedMRZLine, mdrmrzResult)
                }
                1 -> {
                    // Parse TD-3 second line
                    mdrmrzResult.mrzText = mdrmrzResult.mrzText.dropLast(1)
                    parsePassportSecondLine(normalizedMRZLine, mdrmrzResult)
                }
            }
        }
        return mdrmrzResult
    }

    /**
     * Detect MRZ data from the provided {@code bitmap}. The results are provided back on the given {@code resultCallback}.
     *
     * @param bitmap                        the input data to detect MRZ on
     * @param docType                       the type of document whose MRZ to parse
     * @param resultCallback                the listener to receive the MRZ detection result
     */
    fun detectMrz(
        bitmap: Bitmap,
        docType: DocumentType,
        resultCallback: (MDRMRZResult, Bitmap) -> Unit
    ) {
        // Detection is asynchronous: the result arrives through the callback handed to ocr.run,
        // together with the same bitmap.
        AppLogger.debug("Detection Started...")
        ocr.run(bitmap, object : OcrCallback {
            override fun onResult(result: OcrResult) {
                AppLogger.debug("Detection Completed...")
                val outputLines = result.outputRawResult
                // For any other document type resultCallback is never invoked, so a caller waiting
                // on it gets no reply.
                when (docType) {
                    DocumentType.ID_CARD -> {
                        val mdrmrzResult = parseIdCard(outputLines)
                        resultCallback.invoke(mdrmrzResult, bitmap)
                    }

                    DocumentType.PASSPORT -> {
                        val mdrmrzResult = parsePassport(outputLines)
                        resultCallback.invoke(mdrmrzResult, bitmap)
                    }

                    else -> {
                        // No other document types are accepted
                    }
                }
            }

            // An engine failure still answers the caller, with an empty result whose
            // hasValidMRZLineLength is false.
            override fun onError(throwable: Throwable) {
                AppLogger.debug("runDetection-> OCR engine detection failed: ${throwable.message}")

                // Report the failure with an empty result flagged as invalid
                val emptyResult = MDRMRZResult(hasValidMRZLineLength = false)
                resultCallback.invoke(emptyResult, bitmap)
            }
        })
    }

    /**
     * Does the same cut, sort and alignment check as parseIdCard without parsing, and also
     * reorders the caller's list. Fewer than three lines gives false.
     */
    fun hasAlignedIdLines(line: ArrayList<OcrTextLine>): Boolean {
        var aligned = false
        if (line.size >= 3) {
            val linesToProcess = line.subList(0, 3)
            linesToProcess.sort()
            aligned = linesAligned(linesToProcess)
        }
        return aligned
    }

    /**
     * Passport version of the alignment check, using the first two lines and the 44-character
     * anchor width.
     */
    fun hasAlignedPassportLines(line: ArrayList<OcrTextLine>): Boolean {
        var aligned = false
        if (line.size >= 2) {
            val linesToProcess = line.subList(0, 2)
            linesToProcess.sort()
            aligned = linesAligned(linesToProcess)
        }
        return aligned
    }
}
