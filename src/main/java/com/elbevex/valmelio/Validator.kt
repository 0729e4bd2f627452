/*
 * Checks user input: web URLs via Patterns.WEB_URL, emails into a three-state result, Taiwanese
 * mobile numbers by prefix and length, and ROC IDs by format and checksum.
 */
package com.elbevex.valmelio

import android.util.Patterns
import java.util.Arrays
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.validator.routines.EmailValidator

fun String.isValidWebUrl(): Boolean = Patterns.WEB_URL.matcher(this).matches()

object Validator {

    @JvmStatic
    fun isValidWebUrl(webUrl: String): Boolean {
        return webUrl.isValidWebUrl()
    }

    @JvmStatic
    fun validateEmail(email: String): EmailValidationResult {
        // Empty input is checked first, so it is reported apart from malformed input.
        if (email.isEmpty()) {
            return EmailValidationResult.EMPTY
        }

        if (!EmailValidator.getInstance().isValid(email)) {
            return EmailValidationResult.WRONG_FORMAT
        }

        return EmailValidationResult.OK
    }

    fun isValidTaiwaneseMobilePhoneNumber(mobilePhone: String): Boolean {
        if (mobilePhone.isEmpty()) {
            return false
        }
        if (!mobilePhone.startsWith("09")) {
            return false
        }
        // Passes only ten digits starting with 09, for example 0912345678; matches() must span the
        // whole string.
        return Pattern.compile("\\d{10}").matcher(mobilePhone).matches()
    }

    @JvmStatic
    fun validateROCId(id: String): Boolean {
        // 10個字元，首字為英文字，第二字為1或2，其餘為數字
        val re = Regex("[a-zA-Z][1-2][0-9]{8}")
        if (!re.matches(id)) {
            return false
        }

        val capId = id.uppercase(Locale.ROOT)
        val headTable = intArrayOf(
            1,
            10,
            19,
            28,
            37,
            46,
            55,
            64,
            39,
            73,
            82,
            2,
            11,
            20,
            48,
            29,
            38,
            47,
            56,
            65,
            74,
            83,
            21,
            3,
            12,
            30
        )

        val charTable = charArrayOf(
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
            'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
        )
        // The regex guarantees a letter, so binarySearch on the sorted charTable gives an index
        // from 0 to 25.
        val headIndex = Arrays.binarySearch(charTable, capId[0])
        var idSum = headTable[headIndex]
        var weight = 8
        // Positions 1 to 8 get weights 8 down to 1; position 9 gets weight 0.
        for (i in 1..9) {
            idSum += capId[i].toString().toInt() * weight
            weight -= 1
        }

        // If idSum is 123, lastDigit is 7, so the check digit must be 7; a sum ending in 0 gives
        // 10, and % 10 makes it 0.
        val lastDigit = 10 - idSum % 10
        return lastDigit % 10 == capId[9].toString().toInt()
    }

}
