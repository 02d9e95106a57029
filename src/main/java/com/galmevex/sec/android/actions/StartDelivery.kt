/*
 * Action describing a delivery to start, with the app and service ids plus optional context about
 * the device. The factory from fills that context by reading the selected device and the current
 * connection out of an AppState. Callers therefore need only the two ids and the state.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.local.models.DeviceDescription
import org.rekotlin.Action

class StartDelivery(
        val appId: String,
        val serviceId: String,
        val cin: String? = null,
        val connectionType: ConnectionType,
        val serviceModel: ServiceModel? = null,
        val appModel: AppModel? = null,
        val deviceDescription: DeviceDescription? = null,
        val isDeviceConnected: Boolean = false)
    : Action {

    companion object {
        /**
         * Every lookup tolerates a missing selected device: each derived field then becomes null,
         * false or the Nfc default.
         */
        fun from(appId: String, serviceId: String, state: AppState): StartDelivery {
            val selectedDevice = state.deviceManagerState.selectedDevice()
            val connectedCin = state.deviceConnection?.cin?.getOrNull()
            // CINs are compared case-insensitively. With no connected CIN nothing is connected,
            // even when no device is selected either.
            val isDeviceConnected = connectedCin != null && connectedCin.equals(selectedDevice?.cin, true)
            // The match ignores case and the first match wins, so appId "abc" finds a model whose
            // id is "ABC".
            val appModel = selectedDevice?.appModels?.find {
                it.appId.equals(appId, true)
            }
            // This search runs only inside the app model that was found, so no app model means no
            // service model.
            val serviceModel = appModel?.serviceModels?.find {
                it.serviceId.equals(serviceId, true)
            }
            // Nfc is used when no device is selected or the device has no connection type.
            val connectionType = selectedDevice?.connectionType ?: ConnectionType.Nfc
            val deviceDescription = selectedDevice?.description?.getOrNull()

            // cin is the selected device's CIN, not the connected one, so it can be set while
            // isDeviceConnected is false.
            return StartDelivery(appId, serviceId, selectedDevice?.cin, connectionType, serviceModel, appModel, deviceDescription, isDeviceConnected)
        }
    }
}
