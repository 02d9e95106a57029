/*
 * Extracts or chains values out of Result, treating Err and Loading alike as having no value.
 */
package com.galmevex.sec.android.helpers

fun <V, E> Result<List<V>, E>.asList(): List<V> {
    return when (this) {
        is Result.Ok -> value
        is Result.Err -> emptyList()
        is Result.Loading -> emptyList()
    }
}

fun <V, E> Result<V, E>.getOrElse(defaultValue: V): V {
    return when (this) {
        is Result.Ok -> value
        is Result.Err -> defaultValue
        is Result.Loading -> defaultValue
    }
}

/**
 * A null return is ambiguous when V itself is nullable, since Ok(null) also yields null.
 */
fun <V, E> Result<V, E>.getOrNull(): V? {
    return when (this) {
        is Result.Ok -> value
        is Result.Err -> null
        is Result.Loading -> null
    }
}

/**
 * Unlike map, the transform returns a Result itself, so an Ok can become an Err or Loading.
 */
fun <V, V2, E> Result<V, E>.flatMap(transformValue: (V) -> Result<V2, E>): Result<V2, E> {
    return when (this) {
        is Result.Ok -> transformValue(value)
        is Result.Err -> this
        is Result.Loading -> this
    }
}
