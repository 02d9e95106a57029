/*
 * Result with two cases: Failed, holding an ErrorType and an optional cause, or the singleton
 * Succeeded.
 */
package com.galmevex.sec.perso

sealed class PersoStatus {
    class Failed(
        val type: ErrorType,
        val error: Throwable?,
    ) : PersoStatus()

    object Succeeded : PersoStatus()
}
