/*
 * Folds device-manager actions into a new DeviceManagerState, which holds a list of DeviceModel
 * entries identified by a CIN (matched ignoring case) and a selected index where -1 means no
 * selection. deviceListReducer copies the device list, finds the device an action names, swaps
 * that entry for a modified copy and returns a copied state. Only DeviceAddedByCin and
 * DeviceConnected can add devices; most other per-device actions naming an unknown CIN leave the
 * list as it was. Private extension helpers merge per-app data into a device's appModels, matching
 * appId ignoring case and appending a new AppModel when none matches. selectedDevice and
 * getModelByCin read entries back.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.AddAppDescription
import com.galmevex.sec.android.actions.AddAppDescriptions
import com.galmevex.sec.android.actions.AddServiceDescription
import com.galmevex.sec.android.actions.AddServiceDescriptions
import com.galmevex.sec.android.actions.DeviceAddedByCin
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.InitialServicesFetch
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.actions.SetAppExtraInfo
import com.galmevex.sec.android.actions.SetAvailableApps
import com.galmevex.sec.android.actions.SetAvailableServices
import com.galmevex.sec.android.actions.SetDeviceApps
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.UnsetActiveDevice
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.model.ResultError
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.InstanceElement

import java.util.Date

import org.rekotlin.Action

/**
 * Builds the next state from the action and the previous state without modifying the old list.
 * Most branches only edit newDeviceList or newSelectedIndex and then fall through to the shared
 * copy at the end. SetInitialState, UnsetActiveDevice and a successful SetActiveDeviceFromUI or
 * ForgetActiveDevice return early with their own copies.
 */
fun deviceListReducer(action: Action, state: DeviceManagerState?): DeviceManagerState {
    // A null state, as on the first dispatch, starts from the empty initial state.
    var currentState = state ?: initialDeviceManagerState()
    // toMutableList makes a new list, so replacing or adding entries below never alters the list
    // held by the previous state.
    val newDeviceList = currentState.deviceList.toMutableList()
    var newSelectedIndex = currentState.selectedDeviceIndex

    when (action) {
        is SetInitialState -> {
            // Replaces the whole device-manager state. If the action carries no initial state, or
            // that state has no device-manager part, the reducer falls back to an empty state.
            return action.initialState?.deviceManagerState ?: initialDeviceManagerState()
        }

        is DeviceAddedByCin -> {
            // CIN lookups here and in every other branch use equals with ignoreCase = true, so
            // "ab12" and "AB12" name the same device.
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            // An unknown CIN gets a placeholder whose installedApps is already an error, while its
            // description stays Loading.
            if (index == -1) {
                // Unknown device: add a placeholder entry marked with a fetch error
                val emptyDeviceModel = DeviceModel(
                    lastSync = Date(),
                    description = Result.Loading,
                    installedApps = Result.Err(
                        ResultError("Couldn't fetch wearable data. Please scan your Device again.", "")
                    ),
                    cin = action.cin,
                    connectionType = ConnectionType.Nfc
                )
                newDeviceList.add(emptyDeviceModel)
                // Selects the entry just appended; with two devices already listed, the new one
                // lands at index 2 and becomes selected.
                newSelectedIndex = newDeviceList.size - 1
            } else {
                // A known CIN only changes the selection; the device's stored data is left as it
                // is.
                newSelectedIndex = index
            }
        }

        is DeviceConnected -> {
            val cin = action.connection.cin
            // If the connection has no usable CIN (any non-Ok result), the state is returned with
            // the same list and selection.
            if (cin is Result.Ok) {
                val index = newDeviceList.indexOfFirst { it.cin.equals(cin.value, true) }

                if (index == -1) {
                    val newDeviceModel = DeviceModel(
                        lastSync = Date(),
                        description = Result.Loading,
                        installedApps = Result.Loading,
                        cin = cin.value,
                        connectionType = action.connection.connectionType
                    )
                    newDeviceList.add(newDeviceModel)
                    newSelectedIndex = newDeviceList.size - 1
                } else {
                    val oldDeviceModel = newDeviceList[index]
                    // A reconnecting device keeps its description and apps; only the sync time and
                    // connection type are refreshed.
                    newDeviceList[index] = oldDeviceModel.copy(
                        lastSync = Date(),
                        connectionType = action.connection.connectionType
                    )
                    newSelectedIndex = index
                }
            }
        }

        is SetDeviceApps -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }

            // Payloads for a CIN that isn't in the list are dropped.
            if (index != -1) {
                val oldDeviceModel = newDeviceList[index]
                newDeviceList[index] = oldDeviceModel.copy(installedApps = action.payload)
            }
        }

        is SetAvailableServices -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }

            if (index != -1) {
                val oldDeviceModel = newDeviceList[index]
                newDeviceList[index] = oldDeviceModel.updateAvailableServices(
                    availableServices = action.payload,
                    appId = action.appId
                )
            }
        }

        is AddAppDescriptions -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            if (index != -1) {
                // Only an Ok payload changes the device; Err and any other result leave it
                // untouched.
                when (action.payload) {
                    is Result.Ok -> {
                        val oldDeviceModel = newDeviceList[index]
                        newDeviceList[index] = oldDeviceModel.updateAppDescriptions(
                            appDescriptions = action.payload.value
                        )
                    }
                    is Result.Err -> {
                        // Do nothing for now...
                    }
                    else -> {}
                }
            }
        }

        is AddAppDescription -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            if (index != -1) {
                // A single description goes through the same merge as a list with one element.
                when (action.payload) {
                    is Result.Ok -> {
                        val oldDeviceModel = newDeviceList[index]
                        newDeviceList[index] = oldDeviceModel.updateAppDescriptions(
                            appDescriptions = listOf(action.payload.value)
                        )
                    }
                    is Result.Err -> {
                        // Do nothing for now...
                    }
                    else -> {}
                }
            }
        }

        is AddServiceDescription -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            // Fetches the already-stored description of this app on this device, used to classify
            // services. getOrElse yields null when index is -1, and a description that is missing,
            // Loading or Err becomes null.
            val applicationDescription = newDeviceList
                .getOrElse(index) { null }?.appModels
                ?.find { it.appId.equals(action.appId, true) }?.description.let {
                    if (it is Result.Ok) {
                        it.value
                    } else {
                        null
                    }
                }

            // The description lookup above is null-safe, so running it before this check is
            // harmless when the device is unknown.
            if (index != -1) {
                when (action.payload) {
                    is Result.Ok -> {
                        val serviceId = action.payload.value.serviceId
                        val description = action.payload.value.description
                        // The service type comes from getServiceType, given the service id and the
                        // app description, which may be null.
                        val serviceType = getServiceType(serviceId, applicationDescription)
                        val serviceModels = listOf(
                            ServiceModel(
                                appId = action.appId,
                                serviceId = serviceId,
                                description = description,
                                type = serviceType
                            )
                        )
                        val oldDeviceModel = newDeviceList[index]
                        newDeviceList[index] = oldDeviceModel.updateServiceModels(
                            serviceList = serviceModels,
                            appId = action.appId
                        )
                    }
                    is Result.Err -> {
                        // Do nothing for now...
                    }
                    else -> {}
                }
            }
        }

        is AddServiceDescriptions -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            val applicationDescription = newDeviceList
                .getOrElse(index) { null }?.appModels
                ?.find { it.appId.equals(action.appId, true) }?.description.let {
                    if (it is Result.Ok) {
                        it.value
                    } else {
                        null
                    }
                }

            if (index != -1) {
                when (action.payload) {
                    is Result.Ok -> {
                        // Each returned service description becomes a ServiceModel tagged with
                        // this appId and a type resolved against the same app description.
                        val serviceModels = action.payload.value.map {
                            val description = it.description
                            ServiceModel(
                                appId = action.appId,
                                serviceId = it.serviceId,
                                description = description,
                                type = getServiceType(it.serviceId, applicationDescription)
                            )
                        }

                        val oldDeviceModel = newDeviceList[index]
                        newDeviceList[index] = oldDeviceModel.updateServiceModels(
                            serviceList = serviceModels,
                            appId = action.appId
                        )
                    }
                    is Result.Err -> {
                        // Do nothing for now...
                    }
                    else -> {}
                }
            }
        }

        is InitialServicesFetch -> {
            // The flag is set on a copy, so the incoming state keeps its value and subscribers see
            // the change; the final copy below carries it into the new state.
            currentState = currentState.copy(servicesUpdated = true)
        }

        is SetAppExtraInfo -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            if (index != -1) {
                val oldDeviceModel = newDeviceList[index]
                // The extra info replaces the app's stored extra info; it is not merged with it.
                newDeviceList[index] = oldDeviceModel.updateExtraData(
                    instanceElements = action.payload,
                    appId = action.appId
                )
            }
        }

        is SetDeviceDescription -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            if (index != -1) {
                val oldDeviceModel = newDeviceList[index]
                // The payload Result is stored as-is, so an Err or Loading result overwrites an
                // earlier Ok description.
                newDeviceList[index] = oldDeviceModel.copy(description = action.payload)
            }
        }

        is SetAvailableApps -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.cin, true) }
            if (index != -1) {
                val oldDeviceModel = newDeviceList[index]
                newDeviceList[index] = oldDeviceModel.copy(availableApps = action.payload)
            }
        }

        is SetActiveDeviceFromUI -> {
            val index = newDeviceList.indexOfFirst { it.cin.equals(action.deviceModel.cin, true) }
            // Picking the device that is already selected, or one not in the list, falls through
            // to the shared exit and leaves servicesUpdated as it was. Switching to another device
            // resets servicesUpdated to false.
            if (index != -1 && index != currentState.selectedDeviceIndex) {
                newSelectedIndex = index
                return currentState.copy(
                    deviceList = newDeviceList,
                    selectedDeviceIndex = newSelectedIndex,
                    servicesUpdated = false
                )
            }
        }

        is UnsetActiveDevice -> {
            // Only the selection is cleared; the device list and servicesUpdated are kept.
            newSelectedIndex = -1
            return currentState.copy(
                deviceList = newDeviceList,
                selectedDeviceIndex = newSelectedIndex
            )
        }

        is ForgetActiveDevice -> {
            // With no valid selection, selectedDevice returns null and the action changes nothing.
            val device = selectedDevice(currentState)
            if (device != null) {
                val index = newDeviceList.indexOfFirst { it.cin.equals(device.cin, true) }
                // Removes the first entry whose CIN matches the selected device's CIN, ignoring
                // case, and then clears the selection.
                newDeviceList.removeAt(index)
                return currentState.copy(
                    deviceList = newDeviceList,
                    selectedDeviceIndex = -1
                )
            }
        }
    }

    // Shared exit for every branch that didn't return early, carrying both the edited list and the
    // possibly changed selection.
    return currentState.copy(
        deviceList = newDeviceList,
        selectedDeviceIndex = newSelectedIndex
    )
}

/**
 * Merges descriptions by appId. For example, with appModels [A] and descriptions [a, b], A's
 * description becomes a, and a new AppModel for b is appended, giving [A', B].
 */
private fun DeviceModel.updateAppDescriptions(appDescriptions: List<AppDescription>): DeviceModel {
    val newApplicationList = this.appModels.toMutableList()

    appDescriptions.forEach { item ->

        val containsDescription = newApplicationList.any {
            it.appId.equals(
                item.appId,
                true
            )
        }

        // A new AppModel is given only its appId and description; every other field takes the
        // constructor's defaults.
        if (!containsDescription) {

            val appModel = AppModel(
                appId = item.appId,
                description = Result.ok(item)
            )
            newApplicationList.add(appModel)

        } else {

            val containerIndex = newApplicationList.indexOfFirst {
                it.appId.equals(item.appId, true)
            }
            // Only the description is replaced; the app's services, extra info and available
            // services are kept.
            newApplicationList[containerIndex] = newApplicationList[containerIndex].copy(
                description = Result.ok(item)
            )
        }
    }

    return this.copy(appModels = newApplicationList)
}

/**
 * Merges services into one app's serviceModels by serviceId, ignoring case. For example, existing
 * [s1, s2] merged with [S2', s3] gives [s1, S2', s3]. If two incoming items share an id, the later
 * one wins.
 */
private fun DeviceModel.updateServiceModels(serviceList: List<ServiceModel>, appId: String): DeviceModel {
    val newApplicationList = appModels.toMutableList()
    val containsAppDescription = newApplicationList.any { it.appId.equals(appId, true) }

    if (containsAppDescription) {

        val index = newApplicationList.indexOfFirst { it.appId.equals(appId, true) }
        // Reads from the original appModels at the same index; the copy is still identical here,
        // so both lists give the same app.
        val newServiceModels = appModels[index].serviceModels.toMutableList()

        serviceList.forEach { item ->
            val containsService = newServiceModels.any { it.serviceId.equals(item.serviceId, true) }
            if (!containsService) {
                newServiceModels.add(item)
            } else {
                val serviceIndex = newServiceModels.indexOfFirst { it.serviceId.equals(item.serviceId, true) }
                newServiceModels[serviceIndex] = item
            }
        }

        val appModel = newApplicationList[index]
        newApplicationList[index] = appModel.copy(serviceModels = newServiceModels)

    } else {

        // For an app not yet known, the incoming list is stored as given, without the by-id merge.
        val newAppModel = AppModel(
            appId = appId,
            serviceModels = serviceList
        )
        newApplicationList.add(newAppModel)
    }

    return this.copy(appModels = newApplicationList)
}

/**
 * Sets an app's extra info, creating the AppModel if the appId is new.
 */
private fun DeviceModel.updateExtraData(instanceElements: List<InstanceElement>, appId: String): DeviceModel {
    val newApplicationList = appModels.toMutableList()
    val containsAppDescription = newApplicationList.any { it.appId.equals(appId, true) }

    if (containsAppDescription) {
        val index = newApplicationList.indexOfFirst { it.appId.equals(appId, true) }
        val appModel = appModels[index]
        newApplicationList[index] = appModel.copy(extraInfo = instanceElements)
    } else {
        val newAppModel = AppModel(
            appId = appId,
            extraInfo = instanceElements
        )
        newApplicationList.add(newAppModel)
    }

    return this.copy(appModels = newApplicationList)
}

/**
 * Stores the available-services result for one app. An Err result also overwrites an earlier Ok
 * list.
 */
private fun DeviceModel.updateAvailableServices(availableServices: Result<List<String>, Throwable>, appId: String): DeviceModel {
    val newApplicationList = this.appModels.toMutableList()
    val containsAppDescription = this.appModels.any { it.appId.equals(appId, true) }

    if (!containsAppDescription) {

        val newAppModel = AppModel(
            appId = appId,
            availableServices = availableServices
        )
        newApplicationList.add(newAppModel)

    } else {

        val index = newApplicationList.indexOfFirst { item ->
            item.appId.equals(appId, true)
        }
        val containerModel = this.appModels[index]
        newApplicationList[index] = containerModel.copy(availableServices = availableServices)
    }

    return this.copy(appModels = newApplicationList)
}

/**
 * Empty list, no selection (-1), and both flags false. deviceListReducer uses it for a null state
 * and as the SetInitialState fallback.
 */
fun initialDeviceManagerState(): DeviceManagerState {
    return DeviceManagerState(
        deviceList = mutableListOf(),
        selectedDeviceIndex = -1,
        servicesUpdated = false,
        debugData = false
    )
}

/**
 * Looks a device up by CIN ignoring case; getOrNull turns the -1 from indexOfFirst into null.
 */
fun List<DeviceModel>.getModelByCin(cin: String): DeviceModel? {
    val index = this.indexOfFirst {
        it.cin.equals(
            cin,
            true
        )
    }
    return this.getOrNull(index)
}

fun selectedDevice(state: DeviceManagerState): DeviceModel? {
    // Returns null when nothing is selected (-1) or the index is stale; for example, an index of 3
    // with two devices yields null rather than throwing.
    val index = if (state.selectedDeviceIndex != -1 && state.deviceList.size > state.selectedDeviceIndex) {
        state.selectedDeviceIndex
    } else {
        return null
    }
    return state.deviceList[index]
}
