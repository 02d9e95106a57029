/*
 * Models an outcome as success, failure or a still-loading state, with map and all combining
 * outcomes while passing failures and Loading through untouched.
 */
package com.galmevex.sec.android.helpers

sealed class Result<out V, out E> {
    data class Ok<out V>(val value: V) : Result<V, Nothing>() {
        override fun toString() = "Result.Ok($value)"
    }

    data class Err<out E>(val error: E) : Result<Nothing, E>() {
        override fun toString() = "Result.Err($error)"
    }

    object Loading : Result<Nothing, Nothing>()

    /**
     * Err and Loading are returned as they are, which type-checks because their unused type
     * parameter is Nothing.
     */
    fun <V2> map(transformValue: (V) -> V2): Result<V2, E> {
        return when (this) {
            is Ok -> Ok(transformValue(value))
            is Err -> this
            is Loading -> this
        }
    }

    companion object {
        fun <V> ok(value: V): Ok<V> {
            return Ok(value)
        }

        fun <E> err(error: E): Err<E> {
            return Err(error)
        }

        fun <V, E> all(vararg results: Result<V, E>): Result<List<V>, E> {
            return all(results.asIterable())
        }

        /**
         * Stops at the first Err or Loading and returns it; for example all(ok(1), err(x), ok(3))
         * gives Err(x), and an empty input gives Ok of an empty list.
         */
        fun <V, E> all(results: Iterable<Result<V, E>>): Result<List<V>, E> {
            val values = mutableListOf<V>()
            for (result in results) {
                when (result) {
                    is Ok -> values.add(result.value)
                    is Err -> return result
                    is Loading -> return result
                }
            }
            return ok(values)
        }
    }
}
