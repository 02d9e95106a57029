/*
 * Logs every action to logcat with the current thread id, then turns it into one named event with
 * a parameter bundle sent to the application's logging manager. The event name defaults to the
 * action's class name and is overridden for some actions. Failed finished deliveries and delivery
 * failures are also recorded as exceptions in Crashlytics. Logging happens before the action is
 * passed on.
 */
package com.galmevex.sec.android.middleware

import android.os.Bundle
import android.util.Log
import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.actions.DeliveryFailed
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.PhoneSeConnected
import com.galmevex.sec.android.actions.PhoneSeError
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.rekotlin.Action
import org.rekotlin.Middleware
import org.rekotlin.ReKotlinInit

// This is just a simple middleware to dispatch critical app specific actions to firebase analytics & crashlytics
val loggingMiddleware: Middleware<AppState> = { _, _ ->
    { next ->
        { action ->
            Log.d("New Action dispatched:",  (Thread.currentThread().id).toString() + "-" + action)
            registerAction(action)
            next(action)
        }
    }
}

fun registerAction(action: Action) {

    // The store's init action is never logged.
    if ( action is ReKotlinInit)
        return

    // With no logging manager, nothing is logged, including the Crashlytics records below.
    GalmevexApplication.loggingManager?.let {

        val bundle = Bundle()
        // For example, a StartDelivery action is logged as "StartDelivery" unless a branch below
        // renames it.
        var eventName: String = action.javaClass.simpleName

        when {
            action is SetDeviceDescription -> {
                val deviceDescription = action.payload
                when (deviceDescription) {
                    is Result.Ok -> {
                        bundle.putString("deviceCin", deviceDescription.value.cin)
                    }
                    is Result.Err -> {
                        // An error without a message stores a null value.
                        bundle.putString("readError", deviceDescription.error.localizedMessage)
                    }
                    else -> {}
                }
            }

            action is StartDelivery -> {
                bundle.putString("appId", action.appId)
                bundle.putString("serviceId", action.serviceId)
            }

            // Only Finished updates add parameters; other updates are logged under the class name
            // with an empty bundle.
            action is UpdateDelivery -> {
                when{
                    action.response is DeliveryUpdate.Finished -> {
                        val success = action.response.status.success
                        bundle.putString("result", if (success) "successful" else "failed" )
                        if (! action.response.status.success ) {
                            // The recorded exception combines the status message and script status
                            // so failed runs can be told apart.
                            FirebaseCrashlytics.getInstance().recordException((Throwable("${action.response.status.message}, scriptStatus: ${action.response.status.scriptStatus}")))
                        }
                        eventName = "DeliveryFinished"
                    }

                }
            }

            action is DeliveryFailed -> {
                var reason = action.reason.localizedMessage ?: "Unknown reason"
                // Messages over 100 characters are cut to their first 99; a 150-character message
                // becomes 99 characters, while a 100-character one is kept whole.
                if (reason.length > 100)
                    reason = reason.substring(0, 99)
                bundle.putString("reason", reason)
                // Crashlytics receives the full original throwable, not the shortened text.
                FirebaseCrashlytics.getInstance().recordException(action.reason)
            }

            action is PhoneSeConnected -> {
                // Stored as the text "true" or "false".
                bundle.putString("Success", action.connected.toString() )
                eventName = "PhoneSeConnected"
            }

            action is PhoneSeError -> {
                eventName = "Failed connecting to phone eSE for unknown reason"
            }
            action is NavigateTo -> {
                // Only the three connection steps are renamed to ConnectDevice with a type; other
                // NavigateTo actions keep their class name and an empty bundle.
                if (action.step == NavigationStep.ConnectNfcDevice || action.step == NavigationStep.ConnectBleDevice || action.step == NavigationStep.ConnectPhone) {
                    bundle.putString("type", when(action.step){
                        NavigationStep.ConnectNfcDevice -> "NFC"
                        NavigationStep.ConnectBleDevice -> "BLE"
                        NavigationStep.ConnectPhone -> "eSEPhone"
                        else -> null
                    })
                    eventName = "ConnectDevice"
                }
            }

            else -> {
            }
        }
        // Exactly one event is sent per logged action, even when the bundle is empty.
        it.logEvent(eventName, bundle)
    }


}
