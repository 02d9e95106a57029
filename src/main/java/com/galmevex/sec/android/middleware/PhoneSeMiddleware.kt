/*
 * Runs the phone embedded secure element flow as ReKotlin middleware. It matches each incoming
 * action, may dispatch follow-up actions, and then passes the original action on. A connect
 * request starts a personalization stream on the application's devices manager. Progress steps
 * become status-message actions, and success triggers the Samsung device connection. Failures or
 * stream errors become PhoneSeError. Helpers do nothing when GalmevexApplication.devicesManager is
 * null.
 */
package com.galmevex.sec.android.middleware

import android.util.Log

import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.PhoneSeEligible
import com.galmevex.sec.android.actions.PhoneSeError
import com.galmevex.sec.android.actions.PhoneSeStatusMessage
import com.galmevex.sec.android.helpers.DisposableManager
import com.galmevex.sec.android.helpers.asRemoteRequest
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.perso.PersoStatus
import com.galmevex.sec.perso.PersoStep
import com.galmevex.sec.perso.PersonalizationListener
import com.galmevex.sec.perso.PersonalizationUpdate
import com.galmevex.sec.samsung.SamsungPerso

import org.rekotlin.Action
import org.rekotlin.Middleware

import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.InitialPhoneSeConnection
import com.galmevex.sec.android.actions.PhoneSeConnected
import com.galmevex.sec.android.actions.RefreshPhoneSeEligible
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.reducers.selectedDevice

/**
 * The three nested lambdas form ReKotlin's curried middleware shape: dispatch and state, then
 * next, then the action handler.
 */
val phoneSeMiddleware: Middleware<AppState> = { dispatch, state ->
    { next ->
        { action ->
            when (action) {
                is ConnectPhoneSe -> connectPhoneSe(dispatch)
                is DeviceConnected -> if (action.connection.connectionType is ConnectionType.PhoneEse) {
                    dispatch(PhoneSeConnected(true))
                }
                is RefreshPhoneSeEligible -> checkPhoneSeEligible(dispatch)
                is InitialPhoneSeConnection -> {
                    // On startup, the phone SE counts as connected if any device in the list has a
                    // PhoneEse connection type.
                    val deviceManagerState = state()?.deviceManagerState
                    val devices = deviceManagerState?.deviceList
                    val phoneSeDevice = devices?.firstOrNull { it.connectionType is ConnectionType.PhoneEse }

                    if (phoneSeDevice != null) {
                        dispatch(PhoneSeConnected(true))

                        val selectedDevice = selectedDevice(deviceManagerState)
                        // Personalization starts only when that phone SE device is also the
                        // selected one; otherwise only the connected flag is set.
                        if (selectedDevice == phoneSeDevice) {
                            dispatch(ConnectPhoneSe())
                        }
                    } else {
                        dispatch(PhoneSeConnected(false))
                    }
                }

                is ForgetActiveDevice -> {
                    // Reads the selected device before the action reaches the reducers, so this is
                    // the device about to be forgotten.
                    val device = state()?.deviceManagerState?.let { selectedDevice(it) }
                    if (device?.connectionType is ConnectionType.PhoneEse) {
                        dispatch(PhoneSeConnected(false))
                    }
                }

                is SetActiveDeviceFromUI -> {

                    // The cin comparison ignores case, so "ab12" matches "AB12".
                    val device = state()?.deviceManagerState?.deviceList?.first {
                        it.cin.equals(action.deviceModel.cin, ignoreCase = true)
                    }
                    if (device?.connectionType is ConnectionType.PhoneEse) {
                        dispatch(ConnectPhoneSe())
                    }
                }
            }
            // Runs for every action, including those that triggered dispatches above, so any
            // follow-up actions are dispatched before the original is passed on.
            next(action)
        }
    }
}

private fun connectPhoneSe(dispatch: (Action) -> Unit) {

    val devicesManager = GalmevexApplication.devicesManager ?: return

    val disposable =
        devicesManager.personalizePhoneSe(object : PersonalizationListener {

            override fun onPersonalizationUpdate(update: PersonalizationUpdate) {
                Log.d(
                    "PhoneSeMiddleware",
                    "Update for Samsung personalization received, step ${update.step}, message: ${update.message}"
                )

                // Steps without a mapping produce a null message.
                dispatch(PhoneSeStatusMessage(getProgressMessage(update.step)))
            }
        })
            .compose(asRemoteRequest<PersoStatus>())
            .subscribe({ status ->
                if (status == PersoStatus.Succeeded) {
                    devicesManager.connectSamsungDevice()
                } else if (status is PersoStatus.Failed) {
                    Log.w(
                        "PhoneSeMiddleware",
                        "Samsung personalization failed: ${status.type}, with error ${status.error}"
                    )
                    dispatch(PhoneSeError())
                }
            }, {
                // The error callback turns any stream error into PhoneSeError, the same action a
                // reported Failed status produces.
                dispatch(PhoneSeError())
            })

    // The subscription is handed to DisposableManager rather than kept here.
    DisposableManager.add(disposable)
}

/**
 * Maps the known Samsung personalization steps to string resource ids; any other step yields null.
 */
private fun getProgressMessage(step: PersoStep) =
    when (step) {
        SamsungPerso.Companion.PersoSteps.InitialCheck -> R.string.waitingForSamsungResponse
        SamsungPerso.Companion.PersoSteps.SdCreation ->  R.string.initializingTheGalmevexConnection
        SamsungPerso.Companion.PersoSteps.PersoDelivery ->  R.string.testingSamsungConnection
        else -> null
    }

private fun checkPhoneSeEligible(dispatch: (Action) -> Unit) {
    val devicesManager = GalmevexApplication.devicesManager ?: return

    // The eligibility result is wrapped in PhoneSeEligible and dispatched.
    dispatch(PhoneSeEligible(devicesManager.checkPhoneSeEligible()))
}
