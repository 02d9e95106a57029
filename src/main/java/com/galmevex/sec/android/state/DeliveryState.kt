/*
 * Models the phases of a delivery as a sealed hierarchy of states for a ReKotlin store: not
 * started, setting up, in progress, idle, finished or failed. SettingUp gathers connection,
 * device, service and requirement details, and its idle() derives from them which Idle wait
 * applies. The nested Idle types list the reasons a delivery can wait, and some carry the
 * identifiers or requirements needed to resume.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.android.helpers.UiActionRequirement
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.DeliveryProgress
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceStatus
import com.galmevex.sec.local.models.DeviceDescription
import org.rekotlin.StateType
import java.util.Date

sealed class DeliveryState : StateType {
    object NotStarted : DeliveryState()

    /**
     * Only appId, serviceId and connectionType lack defaults, so a new setup starts with every
     * other detail empty and connectionUpdatedAt set to its construction time.
     */
    data class SettingUp(
        val appId: String,
        val serviceId: String,
        val cin: String? = null,
        val connectionType: ConnectionType,
        val serviceModel: ServiceModel? = null,
        val appModel: AppModel? = null,
        val confirmedServiceDescription: Boolean = false,
        val deviceDescription: DeviceDescription? = null,
        val requirements: List<DataRequirement>? = null,
        val userResponse: Map<String, String>? = null,
        val isDeviceConnected: Boolean = false,
        val connectionUpdatedAt: Date = Date(),
        val needsPhoneConnection: Boolean = false,
        val needsNfcWearableConnection: Boolean = false,
        val deliveryParams: Map<String, String>? = null
    ) : DeliveryState() {
        // Returns what the setup is still waiting for, or null when nothing is pending
        fun idle(): Idle? {
            // The two connection flags are checked first, so they win over every other wait, even
            // when cin and all other data are present.
            if (needsPhoneConnection) {
                return Idle.WaitingForPhoneSeConnection
            }
            if (needsNfcWearableConnection) {
                return Idle.WaitingForNfcWearableConnection
            }
            // Without a cin, confirmation is asked only when both models are loaded and not yet
            // confirmed; for example, serviceModel set but appModel null gives
            // WaitingForConnection.
            if (cin == null) {
                if (serviceModel != null && appModel != null && !confirmedServiceDescription) {
                    return Idle.WaitingForServiceDescriptionConfirmation
                }
                return Idle.WaitingForConnection
            } else if (deviceDescription == null) {
                return Idle.WaitingForDeviceInfo
            } else if (serviceModel != null && appModel != null) {
                requirements?.let {
                    if (it.isNotEmpty()) {
                        return Idle.WaitingForUserData(it)
                    }
                }
            } else {
                return Idle.WaitingForServerResponse
            }
            return null
        }
    }

    data class Going(val progress: DeliveryProgress?, val session: String? = null, val dataFlow: DeliveryUpdate.DataFlow) : DeliveryState()
    data class IsIdle(val reason: Idle) : DeliveryState()

    data class Finished(val status: ServiceStatus) : DeliveryState()

    data class Failed(val reason: Throwable) : DeliveryState()

    /**
     * idle() yields seven of these reasons; the data-carrying ones hold the cin, device id,
     * address or requirements the wait refers to.
     */
    sealed class Idle {
        object WaitingForConnection : Idle()
        data class WaitingForFirstConnection(val cin: String, val startedAt: Date) : Idle()
        data class WaitingForReconnect(val deviceId: String, val startedAt: Date) : Idle()
        object WaitingForConnectionVerification : Idle()
        object WaitingForServerResponse : Idle()
        data class WaitingForResponseAfterConnect(val cin: String) : Idle()
        data class WaitingForUserData(val requirements: List<DataRequirement>) : Idle()
        object WaitingForDeviceInfo : Idle()
        object WaitingForServiceDescriptionConfirmation : Idle()
        data class WaitingForUserInteraction(val requirements: DataRequirement) : Idle()
        data class WaitingForDeliverySession(val cin: String) : Idle()
        data class WaitingForUserAction(val uiRequirements: List<UiActionRequirement>): Idle()
        object WaitingForPhoneSeConnection: Idle()
        object WaitingForNfcWearableConnection: Idle()
        data class WaitingForBleWearableConnection(val address: String): Idle()
    }
}
