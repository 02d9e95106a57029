/*
 * Computes the next delivery state from an incoming org.rekotlin Action, the current DeliveryState
 * and the current device connection, and returns it. A delivery starts in SettingUp, where ids,
 * app and service models, requirements, answers and connection flags are gathered by copying the
 * state. DeliverySetupReady then hands over to server-driven updates that switch between IsIdle
 * reasons, Going, Finished and Failed. Connection events move idle states toward
 * WaitingForResponseAfterConnect or WaitingForReconnect. updateRequirements merges user answers
 * and removes the requirements they answer, and several setup branches share it.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.ActionPerformed
import com.galmevex.sec.android.actions.AddAppDescription
import com.galmevex.sec.android.actions.AddAppDescriptions
import com.galmevex.sec.android.actions.AddServiceDescription
import com.galmevex.sec.android.actions.AddServiceDescriptions
import com.galmevex.sec.android.actions.ConfirmedServiceDescription
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.DeliveryFailed
import com.galmevex.sec.android.actions.DeliverySetupReady
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.DeviceConnectionLost
import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.actions.SetDeliveryParams
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.SetGenericServiceModel
import com.galmevex.sec.android.actions.SetSingleUserAnswer
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.UiActionRequirement
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.requirementsFromServiceDesc
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.android.model.ServiceType
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.SetupRequirementIds
import org.rekotlin.Action
import java.util.Date

// Computes the next delivery state for the given action, starting from NotStarted when there is no state yet.
fun deliveryReducer(
    action: Action,
    state: DeliveryState?,
    connection: DeviceConnection?,
): DeliveryState {
    // With no state yet the reducer starts from NotStarted. Any action not matched below returns
    // this state unchanged, because the when has no else branch.
    var s = state ?: DeliveryState.NotStarted
    when (action) {
        is StartDelivery -> {
            // serviceModel may be null, so description, and with it the requirements handed to
            // requirementsFromServiceDesc, can be null.
            val serviceDesc = action.serviceModel?.description
            val requirements = requirementsFromServiceDesc(serviceDesc)
            // StartDelivery replaces whatever state came before, even a running or failed
            // delivery, with a fresh SettingUp.
            s = DeliveryState.SettingUp(
                action.appId,
                action.serviceId,
                action.cin,
                action.connectionType,
                serviceModel = action.serviceModel,
                appModel = action.appModel,
                deviceDescription = action.deviceDescription,
                requirements = requirements,
                isDeviceConnected = action.isDeviceConnected,
            )
        }

        is SetActiveDeviceFromUI -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // The device is accepted if no cin is set yet or if the cins match ignoring
                    // case. For example, a stored "ab12" matches a device cin of "AB12", while a
                    // stored "ab12" and a device cin of "cd34" leave the state as it was.
                    if (s.cin.let { cin ->
                            cin == null || cin.equals(
                                action.deviceModel.cin,
                                true,
                            )
                        }
                    ) {
                        // Choosing a device from the UI marks it as connected and takes its
                        // description. When the description result has no value, getOrNull can
                        // leave deviceDescription null.
                        s = s.copy(
                            cin = action.deviceModel.cin,
                            deviceDescription = action.deviceModel.description.getOrNull(),
                            isDeviceConnected = true,
                        )
                    }
                }

                else -> {}
            }
        }

        is ConnectPhoneSe -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // This flag only records that a phone SE connection is wanted. A later
                    // DeviceConnected with a matching cin clears it.
                    s = s.copy(needsPhoneConnection = true)
                }

                else -> {}
            }
        }

        is ConnectNfcWearable -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    s = s.copy(needsNfcWearableConnection = true)
                }

                else -> {}
            }
        }

        is DeviceConnected -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // A connection whose cin is not Result.Ok cannot be matched against the
                    // delivery, so the setup state is left as it was.
                    when (action.connection.cin) {
                        is Result.Ok -> {
                            val sCin = s.cin
                            val newCin = action.connection.cin.value
                            // This uses the same cin rule as SetActiveDeviceFromUI: either no cin
                            // is set yet or the cins match ignoring case. A match marks the device
                            // as connected and clears both pending-connection flags.
                            if (sCin == null || sCin.equals(newCin, ignoreCase = true)) {
                                s = s.copy(
                                    cin = action.connection.cin.value,
                                    isDeviceConnected = true,
                                    needsPhoneConnection = false,
                                    needsNfcWearableConnection = false,
                                )
                            }
                        }

                        else -> {}
                    }
                }

                is DeliveryState.IsIdle -> {
                    val reason = s.reason
                    // Only a stable connection with a known cin can resume an idle delivery.
                    // Anything else goes to the else branch further down.
                    if (action.connection.cin is Result.Ok && action.connection.stable) {
                        when (reason) {
                            is DeliveryState.Idle.WaitingForConnectionVerification -> {
                                s = DeliveryState.IsIdle(
                                    DeliveryState.Idle.WaitingForResponseAfterConnect(
                                        action.connection.cin.value,
                                    ),
                                )
                            }

                            is DeliveryState.Idle.WaitingForReconnect -> {
                                // A reconnect resumes only when the same device comes back. The
                                // device ids are compared ignoring case.
                                val savedDeviceId =
                                    reason.deviceId
                                if (savedDeviceId.equals(
                                        action.connection.connection.deviceId,
                                        true,
                                    )
                                ) {
                                    s = DeliveryState.IsIdle(
                                        DeliveryState.Idle.WaitingForResponseAfterConnect(
                                            action.connection.cin.value,
                                        ),
                                    )
                                }
                            }

                            is DeliveryState.Idle.WaitingForFirstConnection -> {
                                // While waiting for the first connection, the cin saved when the
                                // delivery was parked must match the new connection's cin,
                                // ignoring case.
                                val firstConnectionCin =
                                    reason.cin
                                if (firstConnectionCin.equals(
                                        action.connection.cin.value,
                                        ignoreCase = true,
                                    )
                                ) {
                                    s = DeliveryState.IsIdle(
                                        DeliveryState.Idle.WaitingForResponseAfterConnect(
                                            action.connection.cin.value,
                                        ),
                                    )
                                }
                            }

                            else -> {}
                        }

                        // The BLE check runs after the reason check above and does not depend on
                        // it. If that check already moved s to WaitingForResponseAfterConnect, the
                        // cast below gives null.
                        when (action.connection.connectionType) {
                            is ConnectionType.IfxBle -> {
                                // The cast gives null unless the reason is
                                // WaitingForBleWearableConnection. A null only equals a null
                                // address. The address match is case-sensitive, unlike the cin and
                                // device id checks.
                                if ((s.reason as? DeliveryState.Idle.WaitingForBleWearableConnection)?.address.equals(
                                        action.connection.connectionType.address,
                                        ignoreCase = false,
                                    )
                                ) {
                                    s = DeliveryState.IsIdle(
                                        DeliveryState.Idle.WaitingForResponseAfterConnect(
                                            action.connection.cin.value,
                                        ),
                                    )
                                }
                            }

                            else -> {}
                        }
                    } else {
                        // When the connection is unstable or has no cin, states already waiting on
                        // the user, the server or the session keep their reason. Any other idle
                        // reason, such as WaitingForReconnect, falls back to
                        // WaitingForConnectionVerification.
                        when (reason) {
                            is DeliveryState.Idle.WaitingForUserInteraction,
                            is DeliveryState.Idle.WaitingForUserAction,
                            is DeliveryState.Idle.WaitingForUserData,
                            is DeliveryState.Idle.WaitingForServerResponse,
                            is DeliveryState.Idle.WaitingForResponseAfterConnect,
                            is DeliveryState.Idle.WaitingForDeliverySession,
                                -> {
                            }

                            else -> {
                                s = DeliveryState.IsIdle(DeliveryState.Idle.WaitingForConnectionVerification)
                            }
                        }
                    }
                }

                is DeliveryState.Going -> {
                    // Error: we should be idle if transitioning to going
                    s = DeliveryState.Failed(Throwable("Device connection un-managed."))
                }

                else -> {}
            }
        }

        is AddAppDescription -> {
            // App description results only apply during setup. Later states ignore them.
            when (s) {
                is DeliveryState.SettingUp -> {
                    val appId = s.appId
                    // The description is used only if it loaded and its appId matches the
                    // delivery's appId ignoring case.
                    if (action.payload is Result.Ok && action.payload.value.appId.equals(
                            appId,
                            ignoreCase = true,
                        )
                    ) {
                        val sApp = s.appModel
                        // A new app model is built only when none exists yet. Otherwise only the
                        // description of the existing model is replaced.
                        if (s.appModel == null) {
                            s = s.copy(
                                appModel = AppModel(appId, action.payload),
                            )
                        } else {
                            // sApp is non-null in this branch, so the copy always runs and keeps
                            // the other fields of the existing app model.
                            val updatedApp = sApp?.copy(description = action.payload)
                            s = s.copy(
                                appModel = updatedApp,
                            )
                        }
                    }
                }

                else -> {}
            }
        }

        is AddAppDescriptions -> {
            // This is the list form of AddAppDescription. It applies only during setup and only
            // when the list loaded.
            when (s) {
                is DeliveryState.SettingUp -> {
                    val appId = s.appId
                    if (action.payload is Result.Ok) {
                        // The first description whose appId matches ignoring case is used. Later
                        // duplicates are ignored, and with no match nothing changes.
                        val found = action.payload.value.find { item ->
                            item.appId.equals(
                                appId,
                                ignoreCase = true,
                            )
                        }

                        if (found != null) {
                            val sApp = s.appModel
                            if (s.appModel == null) {
                                s = s.copy(
                                    appModel = AppModel(
                                        appId = appId,
                                        description = Result.ok(found),
                                    ),
                                )
                            } else {
                                val updatedApp = sApp?.copy(description = Result.ok(found))
                                s = s.copy(
                                    appModel = updatedApp,
                                )
                            }
                        }
                    }
                }

                else -> {}
            }
        }

        is AddServiceDescription -> {
            // A single service description result only changes the state during setup.
            when (s) {
                is DeliveryState.SettingUp -> {
                    // The description applies only to this delivery: appId, serviceId and cin must
                    // all match ignoring case.
                    if (action.appId.equals(
                            s.appId,
                            ignoreCase = true,
                        ) && action.serviceId.equals(
                            s.serviceId,
                            ignoreCase = true,
                        ) && action.cin.equals(
                            s.cin,
                            ignoreCase = true,
                        )
                    ) {
                        // Only the first successful description is stored. Once serviceModel is
                        // set, later Ok payloads are ignored, but an Err payload still fails the
                        // delivery.
                        if (action.payload is Result.Ok && s.serviceModel == null) {
                            val reqs =
                                requirementsFromServiceDesc(action.payload.value.description)
                            // Answers given before the description arrived are replayed as new
                            // responses, so the requirements they already answer are dropped. Only
                            // the requirement list from the pair is kept; userResponse stays as it
                            // was.
                            val reqsAndResponse =
                                if (s.userResponse?.isNotEmpty() == true) {
                                    updateRequirements(
                                        reqs,
                                        s.userResponse,
                                        s.deliveryParams,
                                        s.userResponse,
                                    ).first
                                } else {
                                    reqs
                                }

                            s = s.copy(
                                serviceModel = ServiceModel(
                                    action.appId,
                                    action.payload.value.serviceId,
                                    action.payload.value.description,
                                    type = ServiceType.Regular,
                                ),
                                requirements = reqsAndResponse,
                            )
                        } else if (action.payload is Result.Err) {
                            // TODO: Better error
                            s = DeliveryState.Failed(action.payload.error)
                        }
                    }
                }

                else -> {}
            }
        }

        is AddServiceDescriptions -> {
            // This is the list form of AddServiceDescription, matched on serviceId inside the
            // list.
            when (s) {
                is DeliveryState.SettingUp -> {
                    val serviceId = s.serviceId
                    if (action.payload is Result.Ok) {
                        val descriptions = action.payload.value
                        // any checks that a matching entry exists, including for a null list, so
                        // that first below cannot throw. The serviceIds are compared ignoring
                        // case.
                        if (descriptions?.any { desc -> desc.serviceId.equals(serviceId, true) } == true) {
                            val description = descriptions.first { desc ->
                                desc.serviceId.equals(
                                    serviceId,
                                    ignoreCase = true,
                                )
                            }
                            // The appId and cin must match ignoring case, and an existing
                            // serviceModel blocks the update, the same as for the single
                            // description.
                            if (action.appId.equals(
                                    s.appId,
                                    ignoreCase = true,
                                ) &&
                                action.cin.equals(s.cin, true) &&
                                s.serviceModel == null
                            ) {
                                // The answer replay works as in AddServiceDescription: stored
                                // answers remove the requirements they cover before the new list
                                // is saved.
                                val reqs = requirementsFromServiceDesc(description.description)
                                val reqsAndResponse =
                                    if (s.userResponse?.isNotEmpty() == true) {
                                        updateRequirements(
                                            reqs,
                                            s.userResponse,
                                            s.deliveryParams,
                                            s.userResponse,
                                        ).first
                                    } else {
                                        reqs
                                    }

                                s = s.copy(
                                    serviceModel = ServiceModel(
                                        appId = action.appId,
                                        serviceId = description.serviceId,
                                        description = description.description,
                                        type = ServiceType.Regular,
                                    ),
                                    requirements = reqsAndResponse,
                                )
                            }
                        }
                    }
                }

                else -> {}
            }
        }

        is SetGenericServiceModel -> {
            // A generic service model only applies during setup.
            when (s) {
                is DeliveryState.SettingUp -> {
                    // Unlike the other branches, these ids are compared with ==, so case matters
                    // here.
                    if (s.appId == action.appId &&
                        s.serviceId == action.serviceId
                    ) {
                        // When getOrNull gives null, the reducer returns the current state at once
                        // and skips the rest of the when.
                        val desc = action.payload.getOrNull() ?: return s
                        // The Confirmation requirement is filtered out, so the user is not asked
                        // to confirm this description. A null result from
                        // requirementsFromServiceDesc leaves reqs null.
                        val reqs = requirementsFromServiceDesc(desc.description)?.filter {
                            it.id != SetupRequirementIds.Confirmation.value
                        }

                        // Both the service and the app model are overwritten even if they were
                        // already set, and the requirements are replaced without replaying earlier
                        // answers.
                        s = s.copy(
                            serviceModel = ServiceModel(
                                appId = action.appId,
                                serviceId = action.serviceId,
                                description = desc.description,
                                type = ServiceType.Regular,
                            ),
                            appModel = AppModel(
                                appId = action.appId,
                                description = Result.ok(desc.app),
                            ),
                            requirements = reqs,
                        )
                    }
                }

                else -> {}
            }
        }

        is ConfirmedServiceDescription -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // This only sets the flag. Nothing here checks that a service description
                    // exists.
                    s = s.copy(confirmedServiceDescription = true)
                }

                else -> {}
            }
        }

        is SetDeliveryParams -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // The params are stored as given. updateRequirements merges them with the
                    // answers the next time an answer arrives.
                    s = s.copy(deliveryParams = action.deliveryParams)
                }

                else -> {}
            }
        }

        is SetUserAnswer -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // The new answers are merged into the stored ones and the requirements they
                    // answer are removed. If delivery params are set, the returned map also holds
                    // the params, with answers winning on equal keys, and that merged map becomes
                    // userResponse.
                    val requirements = updateRequirements(
                        s.requirements,
                        s.userResponse,
                        s.deliveryParams,
                        action.responses,
                    )
                    s = s.copy(
                        requirements = requirements.first,
                        userResponse = requirements.second,
                    )
                }

                is DeliveryState.IsIdle -> {
                    // Once a delivery is idle, an answer only moves it on from the data-entry or
                    // interaction waits. Any other idle reason stays as it is.
                    if (
                        (s.reason is DeliveryState.Idle.WaitingForUserData) ||
                        (s.reason is DeliveryState.Idle.WaitingForUserInteraction)
                    ) {
                        s = DeliveryState.IsIdle(DeliveryState.Idle.WaitingForServerResponse)
                    }
                }

                else -> {}
            }
        }

        is ActionPerformed -> {
            // A performed action counts only while the delivery waits for a user action. In every
            // other state it is ignored.
            if ((s is DeliveryState.IsIdle) && (s.reason is DeliveryState.Idle.WaitingForUserAction)) {
                s = DeliveryState.IsIdle(DeliveryState.Idle.WaitingForServerResponse)
            }
        }

        is SetSingleUserAnswer -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // A single answer goes through the same merge as a full answer set, wrapped as
                    // a one-entry map.
                    val reqs = updateRequirements(
                        existingRequirements = s.requirements,
                        existingResponses = s.userResponse,
                        deliveryParams = s.deliveryParams,
                        newResponses = mapOf(action.id to action.response),
                    )

                    s = s.copy(
                        requirements = reqs.first,
                        userResponse = reqs.second,
                    )
                }

                else -> {}
            }
        }

        is SetDeviceDescription -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // s.cin may be null, and then it matches only a null action.cin. The
                    // description is taken only from an Ok payload.
                    if (s.cin.equals(
                            action.cin,
                            ignoreCase = true,
                        ) &&
                        action.payload is Result.Ok
                    ) {
                        s = s.copy(
                            deviceDescription = action.payload.value,
                        )
                    }
                }

                else -> {}
            }
        }

        is DeliverySetupReady -> {
            // DeliverySetupReady moves to waiting for the delivery session from any state. The
            // setup data in SettingUp is discarded here and only the cin is kept.
            s = DeliveryState.IsIdle(
                DeliveryState.Idle.WaitingForDeliverySession(
                    cin = action.cin,
                ),
            )
        }

        is UpdateDelivery -> {
            // Every DeliveryUpdate case below replaces the state outright, whatever the current
            // state is.
            when (action.response) {
                is DeliveryUpdate.NotStarted -> {
                    s = DeliveryState.NotStarted
                }

                is DeliveryUpdate.NeedsUserAction -> {
                    // Each server action is converted to a UiActionRequirement in order, so the UI
                    // gets one entry per action.
                    val actions = action.response.actions
                    val uiRequirements =
                        actions.map { requirement -> UiActionRequirement.from(requirement) }
                    s = DeliveryState.IsIdle(DeliveryState.Idle.WaitingForUserAction(uiRequirements))
                }

                is DeliveryUpdate.NeedsUserInteraction -> {
                    // FIXME: multiple requirements can be in a list, and can have multiple of the same type.. Not handled here.
                    val reqs = action.response.requirements.firstOrNull {
                        // Only the first interaction-type requirement is chosen, in list order.
                        // For example, with [OpenUrl, FpAppStepupAndroid], the state waits on the
                        // OpenUrl alone.
                        it is DataRequirement.FpAppStepupAndroid
                            || it is DataRequirement.FpAppUrlStepupAndroid
                            || it is DataRequirement.OpenUrl
                    }

                    s = if (reqs == null) {
                        // No interaction requirement, just plain data-input (or other type of requirement not -yet- handled explicitly).
                        DeliveryState.IsIdle(
                            DeliveryState.Idle.WaitingForUserData(
                                action.response.requirements,
                            ),
                        )
                    } else {
                        // Has some kind of interaction requirement.
                        DeliveryState.IsIdle(DeliveryState.Idle.WaitingForUserInteraction(reqs))
                    }
                }

                is DeliveryUpdate.OperationInProgress -> {
                    // connection is the reducer's connection argument, not the connection inside
                    // the action.
                    val cin = action.cin
                    val dev = connection?.cin?.getOrNull()
                    // The cins are compared ignoring case. With no connection, dev is null, so the
                    // check fails for any non-null cin. APDUs for a device that is not attached
                    // park the delivery instead of going on.
                    if (!dev.equals(cin, true) && action.response.dataFlow == DeliveryUpdate.DataFlow.apdusToDevice) {
                        // APDUs must go to a device that is not the connected one: wait for it to connect
                        s = when (action.connectionType) {
                            is ConnectionType.IfxBle -> {
                                DeliveryState.IsIdle(
                                    DeliveryState.Idle.WaitingForBleWearableConnection(
                                        action.connectionType.address,
                                    ),
                                )
                            }

                            else -> {
                                DeliveryState.IsIdle(
                                    DeliveryState.Idle.WaitingForFirstConnection(
                                        action.cin,
                                        Date(),
                                    ),
                                )
                            }
                        }
                    } else {
                        // APDUs are sent only when the connected cin matches. Any other data flow
                        // proceeds to Going whether or not a device is attached.
                        s = DeliveryState.Going(
                            action.response.progress,
                            action.response.sessionId.toString(),
                            action.response.dataFlow,
                        )
                    }
                }

                is DeliveryUpdate.Finished -> {
                    // Finished keeps the server's status. Only RestartDelivery or StartDelivery
                    // leave it.
                    s = DeliveryState.Finished(action.response.status)
                }
            }
        }

        is DeliveryFailed -> {
            // A reported failure replaces any state, including Finished, with Failed carrying the
            // given reason.
            s = DeliveryState.Failed(action.reason)
        }

        is DeviceConnectionLost -> {
            when (s) {
                is DeliveryState.SettingUp -> {
                    // The lost device is compared with the current connection's device id,
                    // ignoring case. Without a current connection the saved id is null, and it
                    // only matches a null device id.
                    val savedDeviceId = connection?.connection?.deviceId
                    if (savedDeviceId.equals(action.connection.deviceId, true)) {
                        // During setup a lost device only clears isDeviceConnected and stamps the
                        // time. The setup data is kept so that a reconnect can resume it.
                        s = s.copy(
                            isDeviceConnected = false,
                            connectionUpdatedAt = Date(),
                        )
                    }
                }

                is DeliveryState.Going, is DeliveryState.IsIdle -> {
                    // A running or idle delivery parks until the same device id reconnects.
                    // startedAt records when the wait began, and DeviceConnected later compares
                    // the ids ignoring case.
                    s = DeliveryState.IsIdle(
                        DeliveryState.Idle.WaitingForReconnect(
                            deviceId = action.connection.deviceId,
                            startedAt = Date(),
                        ),
                    )
                }

                is DeliveryState.Finished, is DeliveryState.NotStarted, is DeliveryState.Failed -> {
                    // Nothing to do: no delivery is running, and a failure keeps its own reason
                }

                else -> {
                    // Any other state is reported as a new failure.
                    s = DeliveryState.Failed(
                        Throwable("Device lost not managed correctly"),
                    )
                }
            }
        }

        is RestartDelivery -> {
            // A restart drops all delivery data. The next StartDelivery must set it up again.
            s = DeliveryState.NotStarted
        }
    }
    return s
}

// Adds the new responses to the existing ones, drops the requirements they answer,
// and lays the responses over the delivery params when those are given.
private fun updateRequirements(
    existingRequirements: List<DataRequirement>?,
    existingResponses: Map<String, String>?,
    deliveryParams: Map<String, String>? = null,
    newResponses: Map<String, String>?,
): Pair<List<DataRequirement>?, Map<String, String>?> {
    // A new mutable map is made, so the caller's stored responses are not changed in place. A null
    // map starts empty.
    val userResponse = existingResponses?.toMutableMap() ?: mutableMapOf()
    // When there are no requirements they stay null. Removing answered ids is then skipped.
    val requirements = existingRequirements?.toMutableList()

    // Each new answer overwrites any earlier answer with the same id and removes every requirement
    // with that id. For example, answering "pin" removes all requirements whose id is "pin".
    newResponses?.forEach { (id, data) ->
        userResponse[id] = data
        requirements?.removeAll { it.id == id }
    }

    // In the map sum the right side wins. With params {a:1, b:2}, stored answers {b:x} and new
    // {c:y}, the result is {a:1, b:x, c:y}. With no params, the merged answers are returned as
    // they are.
    val params = deliveryParams?.let { params ->
        (params + userResponse).toMutableMap()
    } ?: userResponse

    // The first value is the remaining requirements and the second is the merged answers. Callers
    // store the second as userResponse, or use only the first when replaying.
    return Pair(requirements, params)
}
