/*
 * Builds fixed-length random strings by drawing each character from a symbol set with a Random;
 * the public constructor defaults to SecureRandom, the 62 alphanumeric symbols and length 21.
 */
package com.elbevex.valmelio

import java.security.SecureRandom
import java.util.Locale
import java.util.Random

/**
 * For generating random strings.
 *
 */
class RandomString private constructor(length: Int, private val random: Random, symbols: String = alphanum) {

    private val symbols: CharArray
    private val buf: CharArray

    init {
        // A length below 1 or fewer than 2 symbols is rejected with IllegalArgumentException.
        if (length < 1) {
            throw IllegalArgumentException()
        }
        if (symbols.length < 2) {
            throw IllegalArgumentException()
        }
        this.symbols = symbols.toCharArray()
        this.buf = CharArray(length)
    }

    /**
     * For generating random strings.
     *
     * @param length
     * the length of random string
     */
    @JvmOverloads
    constructor(length: Int = 21) : this(length, SecureRandom())

    /**
     * Generate a random string.
     */
    fun nextString(): String {
        // buf is reused, so each call overwrites it and String(buf) copies the result out.
        for (i in buf.indices) {
            buf[i] = symbols[random.nextInt(symbols.size)]
        }
        return String(buf)
    }

    companion object {
        private const val upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        private val lower = upper.lowercase(Locale.ROOT)

        private const val digits = "0123456789"

        /**
         * 26 upper + 26 lower + 10 digits gives 62 symbols.
         */
        private val alphanum = upper + lower + digits
    }
}
