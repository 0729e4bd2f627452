/*
 * Validation outcome: the singleton Ok, or Error carrying a message.
 */
package com.elbevex.valmelio.model

sealed class FieldValidationResult {
    object Ok: FieldValidationResult()
    data class Error (val message: String): FieldValidationResult()
}
