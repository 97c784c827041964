/*
 * Cleans up and decodes MRZ fields. Two shared mutable maps swap look-alike digits and letters.
 * checkDigit validates a field against its check character. The parse functions turn a YYMMDD date
 * and a sex code into display strings.
 */
package app.ocr.mrz

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object MrzParser {
    @JvmField
    val digitToLetter = hashMapOf<String, String>().apply {
        put("0", "O")
        put("5", "S")
        put("8", "B")
        put("1", "I")
        put("6", "G")
        put("4", "A")
        put("2", "Z")
        put("×", "X")
    }

    @JvmField
    val letterToDigit = hashMapOf<String, String>().apply {
        put("O", "0")
        put("Q", "0")
        put("D", "0")
        put("S", "5")
        put("B", "8")
        put("I", "1")
        put("C", "6")
        put("G", "6")
        put("A", "4")
        put("Z", "2")
    }

    @JvmField
    val checkWeights = intArrayOf(7, 3, 1)

    // Weighted sum (7, 3, 1) modulo 10; a '<' filler always passes
    fun checkDigit(cDigitExpected: String, str: String): Boolean {
        if (cDigitExpected[0] == '<') return true
        if (!Character.isDigit(cDigitExpected[0])) return false
        var value = 0
        val upperStr: String = str.uppercase(Locale.ENGLISH)
        for (i in upperStr.indices) {
            // Letters count 10 to 35. For "AB" the sum is 10*7 + 11*3 = 103, so the expected digit
            // is 3. Any character other than '<', 0-9 or A-Z makes getFieldValue throw.
            value += getFieldValue(upperStr[i]) * checkWeights[i % checkWeights.size]
        }
        return value % 10 == cDigitExpected.toInt()
    }

    @Throws(Exception::class)
    private fun getFieldValue(c: Char): Int = when (c) {
        '<' -> 0
        in '0'..'9' -> c.code - '0'.code
        in 'A'..'Z' -> c.code - 'A'.code + 10
        else -> throw RuntimeException("Invalid character in MRZ record: $c")
    }

    fun replaceDigitsWithLetters(str: String): String {
        var replacedStr = str
        // No replacement value is also a key, so the HashMap's unspecified iteration order does
        // not change the result.
        for ((key, value) in digitToLetter) {
            replacedStr = replacedStr.replace(key, value, false)
        }
        return replacedStr
    }

    fun replaceLettersWithDigits(str: String): String {
        var replacedStr = str
        // The maps are not inverses: C becomes 6 here, but 6 becomes G in the other direction.
        for ((key, value) in letterToDigit) {
            replacedStr = replacedStr.replace(key, value, false)
        }
        return replacedStr
    }

    fun parseBirthDate(date: String, yearsAhead: Int = 0): String {
        // Input shorter than six characters throws here or below.
        val shortYear: String = date.substring(0, 2)
        // The "yy" pattern resolves the two-digit year into the hundred years that end yearsAhead
        // years after today, so a birth date (0) never lies in a later year.
        val centuryStart = Calendar.getInstance().apply { add(Calendar.YEAR, yearsAhead - 100) }.time
        val century = SimpleDateFormat("yy", Locale.getDefault()).apply { set2DigitYearStart(centuryStart) }.parse(shortYear)!!
        val longYear = SimpleDateFormat("yyyy", Locale.getDefault()).format(century)
        // Month and day are copied without range checks.
        val month: String = date.substring(2, 4)
        val day: String = date.substring(4, 6)
        return "$longYear-$month-$day"
    }

    /**
     * Anything else, including lowercase input, gives an empty string.
     */
    fun parseSex(sex: String): String = when (sex) {
        "M" -> "Male"
        "F" -> "Female"
        "X" -> "Unspecified"
        "<" -> "Unspecified"
        else -> ""
    }
}
