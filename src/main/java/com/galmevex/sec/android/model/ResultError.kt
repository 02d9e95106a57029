/*
 * Holds a failure's message and localized message; toError converts any Throwable, turning null
 * texts into empty strings.
 */
package com.galmevex.sec.android.model

data class ResultError(
    val message: String,
    val localizedMessage: String
)

fun Throwable.toError() =
    ResultError(
        this.message.orEmpty(),
        this.localizedMessage.orEmpty()
    )
