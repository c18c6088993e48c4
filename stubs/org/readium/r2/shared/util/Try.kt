/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.util.Try, which no registry
 * serves: only the members that the project calls.
 */
package org.readium.r2.shared.util

/**
 * Either a success value or a failure exception.
 */
sealed class Try<out S, out F : Throwable> {

    class Success<out S>(val value: S) : Try<S, Nothing>()
    class Failure<out F : Throwable>(val exception: F) : Try<Nothing, F>()

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F : Throwable> failure(exception: F): Try<Nothing, F> = Failure(exception)
    }

    val isSuccess: Boolean get() = this is Success

    val isFailure: Boolean get() = this is Failure

    fun getOrThrow(): S = when (this) {
        is Success -> value
        is Failure -> throw exception
    }

    fun exceptionOrNull(): F? = (this as? Failure)?.exception
}
