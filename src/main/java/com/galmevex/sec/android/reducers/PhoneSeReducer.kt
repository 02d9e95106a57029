/*
 * Folds phone secure-element actions into PhoneSeState, starting from a default state when none
 * exists. Connection and eligibility results are stored as ok Results. A new ConnectPhoneSe
 * attempt clears the status message and the error flag. A later PhoneSeError sets the flag again.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.PhoneSeConnected
import com.galmevex.sec.android.actions.PhoneSeEligible
import com.galmevex.sec.android.actions.PhoneSeError
import com.galmevex.sec.android.actions.PhoneSeStatusMessage
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.state.PhoneSeState

import org.rekotlin.Action

fun phoneSeReducer(action: Action, state: PhoneSeState?): PhoneSeState {
    var phoneSeState = state ?: PhoneSeState()
    when (action) {
        is PhoneSeConnected -> phoneSeState =
            phoneSeState.copy(connected = Result.ok(action.connected))

        is PhoneSeEligible -> phoneSeState =
            phoneSeState.copy(eligible = Result.ok(action.eligible))

        is ConnectPhoneSe -> phoneSeState = phoneSeState.copy(statusMessageRes = null, hasError = false)

        is DeviceConnected -> {
            // Only a PhoneEse connection marks the phone as connected and clears the status
            // message; other connection types leave the state unchanged.
            when (action.connection.connectionType) {
                is ConnectionType.PhoneEse ->
                    phoneSeState = phoneSeState.copy(connected = Result.ok(true), statusMessageRes = null)

                else -> {}
            }
        }

        is PhoneSeStatusMessage -> phoneSeState = phoneSeState.copy(statusMessageRes = action.messageRes)

        is PhoneSeError -> phoneSeState = phoneSeState.copy(hasError = true)
    }
    return phoneSeState
}
