/*
 * Sealed outcome type with three states: Loading, Success carrying data, and Error carrying a
 * throwable. Nothing as the type argument lets Loading and Error fit any Result<T>.
 */
package com.elbevex.valmelio.core

@Deprecated("改用StatefulResult", replaceWith = ReplaceWith("valmelio.core.StatefulResult<T>"))
sealed class Result<out T> {

    object Loading : Result<Nothing>()

    data class Success<out T>(
        val data: T
    ) : Result<T>()

    data class Error(
        val throwable: Throwable,
    ) : Result<Nothing>() {
        /**
         * The !! throws a NullPointerException when the throwable has no localized message.
         */
        val localizedMessage: String get() = throwable.localizedMessage!!

        override fun toString(): String = throwable.toString()
    }

    val isLoading get() = this is Loading

    val isSuccess get() = this is Success<*>

    val isError get() = this is Error

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[throwable=$throwable]"
            is Loading -> "Loading"
        }
    }
}
