/*
 * Models a result as one of three sealed states, so a when over them needs no else branch, as
 * toString shows. Loading and Error are typed Nothing, and with the out variance either can serve
 * as a StatefulResult of any T.
 */
package valmelio.core

/**
 * The state of a piece of work that a view watches: still loading, done with its data, or failed.
 */
sealed class StatefulResult<out T> {

    object Loading : StatefulResult<Nothing>()

    data class Success<out T>(
        val data: T
    ) : StatefulResult<T>()

    data class Error(
        val throwable: Throwable,
    ) : StatefulResult<Nothing>() {
        /**
         * Throws NullPointerException when the throwable's localized message is null.
         */
        val localizedMessage: String get() = throwable.localizedMessage!!

        override fun toString(): String = throwable.toString()
    }

    fun isLoading() = this is Loading

    fun isSuccess() = this is Success<*>

    fun isError() = this is Error

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[throwable=$throwable]"
            is Loading -> "Loading"
        }
    }
}
