/*
 * Action with app id, CIN and a Result of string list or Throwable; init only stores the payload.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import org.rekotlin.Action

class SetAvailableServices(val appId: String, val cin: String, payload: Result<List<String>, Throwable>) : Action {
    val payload: Result<List<String>, Throwable>
    init {
        this.payload = payload
    }
}
