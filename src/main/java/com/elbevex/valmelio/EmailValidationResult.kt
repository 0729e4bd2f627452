/*
 * Names the three outcomes of an e-mail check: blank, present but malformed, or accepted.
 */
package com.elbevex.valmelio

/**
 * What Validator.validateEmail found.
 */
enum class EmailValidationResult {
    EMPTY,
    WRONG_FORMAT,
    OK
}
