/*
 * Tracks the selected app, the selected service and the push-provisioning schema. Each set action
 * replaces one field, RestartDelivery clears the schema, and restoring initial state swaps in the
 * whole saved state. getServiceType classifies a service id against an app description.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.SetPushProvisioning
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.model.ServiceType
import com.galmevex.sec.android.state.SelectedAppState
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.utils.GalmevexUrlSchemaType

import org.rekotlin.Action

fun selectedAppReducer(action: Action, state: SelectedAppState?): SelectedAppState {
    val appState = state ?: initialSelectedAppState()

    var appId = appState.selectedApp
    var serviceId = appState.selectedService
    var pushProvisioningSchema = appState.pushProvisioningSchema

    when (action) {
        is SetInitialState -> {
            // Returns directly, so any restored state replaces all three fields at once; without
            // one, everything resets to null.
            return action.initialState?.selectedAppState ?: initialSelectedAppState()
        }

        is SetApp -> appId = action.appId

        is SetSelectedService -> serviceId = action.serviceId

        is SetPushProvisioning -> pushProvisioningSchema = action.schema

        is RestartDelivery -> pushProvisioningSchema = null
    }

    return appState.copy(
        selectedApp = appId,
        selectedService = serviceId,
        pushProvisioningSchema = pushProvisioningSchema
    )
}

fun initialSelectedAppState() =
    SelectedAppState(selectedApp = null, selectedService = null, pushProvisioningSchema = null)

/**
 * Checks install first, then uninstall, suspend and unsuspend. With a null description every
 * comparison is against null, so the result is Regular.
 */
fun getServiceType(serviceId: String, appDesc: AppDescription?) =
    when {
        serviceId == appDesc?.installServices?.find { it.equals(serviceId, ignoreCase = true) } -> ServiceType.Install

        serviceId == appDesc?.uninstallService -> ServiceType.Uninstall
        serviceId == appDesc?.suspendService -> ServiceType.Suspend
        serviceId == appDesc?.unsuspendService -> ServiceType.Unsuspend
        else -> ServiceType.Regular
    }
