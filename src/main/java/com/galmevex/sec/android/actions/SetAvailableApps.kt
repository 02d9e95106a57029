/*
 * Action pairing a CIN with a Result of string list or ResultError; init merely stores the
 * payload.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError
import org.rekotlin.Action

class SetAvailableApps(val cin: String, payload: Result<List<String>, ResultError>) : Action {
    val payload: Result<List<String>, ResultError>
    init {
        this.payload = payload
    }
}
