/*
 * Tests the string validators, the random string generator, FriendlyErrorMessage's mapping of
 * exceptions to user-facing text, and defines an assertThrows helper used by the other test
 * classes in this package. For FriendlyErrorMessage, known network and timeout failures get fixed
 * text, other exceptions fall back to their message or class name, and register adds a type to the
 * mapping.
 */
package com.elbevex.valmelio

import android.app.Application
import org.robolectric.RobolectricTestRunner
import com.elbevex.valmelio.experiments.FriendlyErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValidationTest {

    @Test
    fun webUrlAndEmail() {
        assertTrue(Validator.isValidWebUrl("https://www.example.com/books?id=3"))
        assertFalse("not a url".isValidWebUrl())
        // Empty input has its own result, apart from a malformed address.
        assertEquals(EmailValidationResult.EMPTY, Validator.validateEmail(""))
        assertEquals(EmailValidationResult.WRONG_FORMAT, Validator.validateEmail("reader@"))
        assertEquals(EmailValidationResult.OK, Validator.validateEmail("reader@example.com"))
    }

    @Test
    fun taiwaneseMobileNumbers() {
        // The accepted number is ten digits starting 09; changing the second digit or dropping one
        // digit rejects it.
        assertTrue(Validator.isValidTaiwaneseMobilePhoneNumber("0912345678"))
        assertFalse(Validator.isValidTaiwaneseMobilePhoneNumber("0812345678"))
        assertFalse(Validator.isValidTaiwaneseMobilePhoneNumber("091234567"))
        assertFalse(Validator.isValidTaiwaneseMobilePhoneNumber(""))
    }

    @Test
    fun rocIdChecksLetterSexDigitAndCheckDigit() {
        // With A as 10 and weights 1, 9, 8 down to 1, A123456789 sums to 130, a multiple of 10,
        // while ending in 8 gives 129; A323456789 also breaks the sum, at 146.
        assertTrue(Validator.validateROCId("A123456789"))
        assertFalse(Validator.validateROCId("A123456788"))
        assertFalse(Validator.validateROCId("A323456789"))
        assertFalse(Validator.validateROCId("A12345678"))
    }

    @Test
    fun randomStringsHaveTheLengthAndAlphabet() {
        val s = RandomString(8).nextString()
        assertTrue(s, s.matches(Regex("[A-Za-z0-9]{8}")))
        val generator = RandomString()
        val first = generator.nextString()
        // The no-argument generator makes 21-character strings.
        assertEquals(21, first.length)
        assertNotEquals(first, generator.nextString())
        // A length of zero is rejected when the generator is built.
        assertThrows<IllegalArgumentException> { RandomString(0) }
    }

    @Test
    fun friendlyErrorMessages() {
        // The fixed text is followed by a newline and the exception's message.
        assertEquals("網路連線異常，請檢查裝置網路設定後再試\nbooks.example", FriendlyErrorMessage.toFriendly(UnknownHostException("books.example")))
        // An empty or missing message drops the newline, leaving only the fixed text.
        assertEquals("操作逾時", FriendlyErrorMessage.toFriendly(java.util.concurrent.TimeoutException("")))
        assertEquals("操作逾時", FriendlyErrorMessage.toFriendly(java.util.concurrent.TimeoutException()))
        // An unregistered exception shows its message, or its class name when it has none.
        assertEquals("java.lang.IllegalStateException", FriendlyErrorMessage.toFriendly(IllegalStateException()))
        assertEquals("boom", FriendlyErrorMessage.toFriendly(IllegalStateException("boom")))
        assertFalse(FriendlyErrorMessage.isSupport(QuotaException("over")))
        // After register, this type's text is followed by a newline and the message, as for the
        // built-in cases.
        FriendlyErrorMessage.register(QuotaException::class.java, "超過用量")
        assertTrue(FriendlyErrorMessage.isSupport(QuotaException("over")))
        assertEquals("超過用量\nover", FriendlyErrorMessage.toFriendly(QuotaException("over")))
    }

    class QuotaException(message: String) : RuntimeException(message)
}

/**
 * Reified wrapper over JUnit's assertThrows that returns the caught exception typed as T, so
 * callers can check its message; crossinline is needed because the block runs inside another
 * lambda.
 */
internal inline fun <reified T : Throwable> assertThrows(crossinline block: () -> Unit): T =
    org.junit.Assert.assertThrows(T::class.java) { block() }
