/*
 * Rekotlin state for eligibility and connection checks, both starting as Result.Loading; every
 * field is JVM-transient, so serializers that honor the modifier skip them all.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError
import org.rekotlin.StateType

data class PhoneSeState(
    @Transient val eligible: Result<Boolean, ResultError> = Result.Loading,
    @Transient val connected: Result<Boolean, ResultError> = Result.Loading,
    @Transient val statusMessageRes: Int? = null,
    @Transient val hasError: Boolean = false
) : StateType
