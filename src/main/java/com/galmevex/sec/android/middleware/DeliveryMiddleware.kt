/*
 * Runs the side effects of a delivery from dispatched actions. Each action is checked against the
 * delivery state as it was before that action, and any calls to the application's delivery manager
 * or follow-up dispatches happen before the action is passed on. The file-level subscription
 * handle is set when a delivery starts and disposed on restart, so one running delivery stream is
 * owned at a time.
 */
package com.galmevex.sec.android.middleware

import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.actions.DeliveryFailed
import com.galmevex.sec.android.actions.ActionPerformed
import com.galmevex.sec.android.actions.BtDeviceConnectionLost
import com.galmevex.sec.android.actions.DeliverySetupReady
import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.helpers.asRemoteRequest
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.delivery.models.DeliveryUpdate
import io.reactivex.rxjava3.disposables.Disposable
import org.rekotlin.DispatchFunction
import org.rekotlin.Middleware

// This middleware takes care of the *delivery logic* and side effects.
private var startDeliveryObservable: Disposable? = null

val deliveryMiddleware: Middleware<AppState> = { dispatch, state ->
    { next ->
        { action ->

            val realState = state()
            // A null state leaves this null; then only ActionPerformed, BtDeviceConnectionLost and
            // the StepBack else branch still act.
            val deliveryStatus: DeliveryState? = realState?.deliveryState

            when(action) {
                is DeliverySetupReady -> if (deliveryStatus is DeliveryState.SettingUp && deliveryStatus.idle() == null)
                    // Runs only while setting up with idle() returning null.
                    startDelivery(deliveryStatus, dispatch)

                is SetUserAnswer -> if (deliveryStatus is DeliveryState.IsIdle && deliveryStatus.reason is DeliveryState.Idle.WaitingForUserData ||
                    deliveryStatus is DeliveryState.IsIdle && deliveryStatus.reason is DeliveryState.Idle.WaitingForUserInteraction
                )
                    // Answers are forwarded only while the state is idle waiting for user data or
                    // user interaction; otherwise they are silently dropped.
                    sendUserAnswer(action.responses)

                is ActionPerformed -> sendUserActionCompleted()

                is StepBack -> when(deliveryStatus) {
                    is DeliveryState.NotStarted -> {
                    } // nothing to restart
                    is DeliveryState.SettingUp -> {
                        // Nothing is running yet, so only the state needs resetting.
                        dispatch(RestartDelivery())
                    }
                    is DeliveryState.Finished,
                    is DeliveryState.Failed -> {
                        // The delivery already ended, so it is not cancelled; only its
                        // subscription is disposed and the manager reset.
                        restartDeliveryManager()
                        dispatch(RestartDelivery())
                    }
                    else -> {
                        // Any other state counts as a running delivery, so it is cancelled before
                        // the manager is reset.
                        cancelDelivery()
                        restartDeliveryManager()
                        dispatch(RestartDelivery())
                    }
                }

                is BtDeviceConnectionLost -> {
                    // A lost Bluetooth link is turned into an ordinary delivery failure with a
                    // readable message.
                    dispatch(DeliveryFailed(Throwable("Bluetooth device could not be reconnected. Please ensure it is turned on a try again.")))
                }

                else -> { }
            }
            // Every action reaches the next middleware, including those that triggered side
            // effects above.
            next(action)
        }
    }
}

/**
 * Does nothing, and dispatches nothing, when no delivery manager exists.
 */
private fun startDelivery(deliveryStatus: DeliveryState.SettingUp, dispatch: DispatchFunction) {
    GalmevexApplication.deliveryManager?.let { deliveryManager ->
        when {
            // All three fields must be set; the null checks also let them be passed as non-null
            // values below.
            deliveryStatus.deviceDescription != null && deliveryStatus.serviceModel != null && deliveryStatus.cin != null -> {
                // Kept so restartDeliveryManager can dispose this stream later. Each update is
                // tagged with the cin and connection type captured from the setup state at start
                // time, and a stream error becomes DeliveryFailed.
                startDeliveryObservable = deliveryManager.startDelivery(
                    appId = deliveryStatus.appId,
                    serviceId = deliveryStatus.serviceId,
                    serviceDesc = deliveryStatus.serviceModel.description,
                    deviceDesc = deliveryStatus.deviceDescription,
                    dataFromUser = deliveryStatus.userResponse)
                    .compose(asRemoteRequest())
                    .subscribe(
                        { update: DeliveryUpdate ->
                            dispatch(
                                UpdateDelivery(deliveryStatus.cin, deliveryStatus.connectionType, update)
                            )
                        },
                        { error ->
                            dispatch(DeliveryFailed(error))
                        }
                    )
            }
            else -> {
                // A setup state missing any required field fails the delivery at once instead of
                // starting it.
                dispatch(DeliveryFailed(Throwable("Wrong initial state")))
                null
            }
        }
    }
}

/**
 * This and the two wrappers below are no-ops when no delivery manager exists.
 */
private fun sendUserAnswer(responses: Map<String, String>) {
    GalmevexApplication.deliveryManager?.let {
        it.sendUserResponse(responses)
    }
}

private fun sendUserActionCompleted() {
    GalmevexApplication.deliveryManager?.let {
        it.actionCompleted()
    }
}

private fun cancelDelivery() {
    GalmevexApplication.deliveryManager?.let {
        it.cancelDelivery()
    }
}

private fun restartDeliveryManager() {
    GalmevexApplication.deliveryManager?.let {
        // The stored handle is disposed but not cleared.
        startDeliveryObservable?.dispose()
        it.resetDelivery()
    }
}
