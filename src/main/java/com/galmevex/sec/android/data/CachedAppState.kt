/*
 * Converts between the live AppState and a persistable snapshot of it. from() keeps the device
 * list, payment card settings, manual delivery state and logging fields. toAppState() rebuilds the
 * devices and fills every other slice with its initial value. Device descriptions or installed-app
 * lists that were not yet loaded become null in the snapshot and come back as Result.Loading.
 * Per-app statuses, deviceId and deviceType do not survive a round trip.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.model.DeviceType
import com.galmevex.sec.android.model.InstalledApp
import com.galmevex.sec.android.model.RegisteredPaymentCard
import com.galmevex.sec.android.reducers.initialLoggingState
import com.galmevex.sec.android.reducers.initialNavigationState
import com.galmevex.sec.android.reducers.initialSelectedAppState
import com.galmevex.sec.android.reducers.initialSettingsState
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.state.ManualDeliveryState
import com.galmevex.sec.android.state.PhoneSeState
import com.galmevex.sec.local.models.AppStatus

/**
 * selectedDeviceIndex is never set by from() and never read by toAppState(), so it keeps its
 * default of -1 here.
 */
data class CachedAppState(
    val devices: List<CachedDevice>,
    @Deprecated("Required for state migration from v0.47.2", ReplaceWith("Remove after prudential time"))
    val apps: List<CachedApp>? = null,
    val selectedDeviceIndex: Int = -1,
    val selectedPaymentCard: RegisteredPaymentCard?,
    val paymentCards: List<RegisteredPaymentCard>,
    val manualDeliveryState: ManualDeliveryState,
    val logContentList: List<String>? = emptyList(),
    val shouldLog: Boolean = false,
) {
    companion object {
        /**
         * Only values that can be rebuilt are stored: a missing description CIN becomes an empty
         * string, and a missing platformVersion becomes 0. Of all the capabilities, only
         * platformVersion is copied.
         */
        fun from(state: AppState) = CachedAppState(
            devices = state.deviceManagerState.deviceList.map { device ->
                CachedDevice(
                    description = device.description.getOrNull()?.let { description ->
                        CachedDeviceDescription(
                            cin = description.cin.orEmpty(),
                            name = description.name.translations,
                            description = description.description?.translations,
                            imageUrl = description.imageUrl,
                            siteUrl = description.siteUrl,
                            capabilities = CachedCapabilities(
                                platformVersion = description.capabilities?.platformVersion ?: 0
                            ),
                            batch = CachedDeviceBatch(batchId = description.batch.batchId)
                        )
                    },
                    lastSync = device.lastSync,
                    // Cached apps carry no status, so they are restored as INVALID_STATE
                    installedApps = device.installedApps.getOrNull()?.map {
                        InstalledApp(
                            appId = it,
                            appStatus = AppStatus.INVALID_STATE
                        )
                    },
                    cin = device.cin,
                    connectionType = device.connectionType,
                    deviceId = null,
                    deviceType = null
                )
            },
            selectedPaymentCard = state.settingsState.selectedPaymentCard,
            paymentCards = state.settingsState.paymentCards,
            manualDeliveryState = state.manualDeliveryState,
            logContentList = state.loggingState.logContentList,
            shouldLog = state.loggingState.shouldLog,
        )

        /**
         * Device entries are rebuilt first because the navigation state below is derived from the
         * finished DeviceManagerState.
         */
        fun toAppState(cache: CachedAppState): AppState {
            val deviceManagerState = DeviceManagerState(
                // Devices without a known CIN cannot be restored and are skipped
                cache.devices.mapNotNull { device ->
                    (device.cin ?: device.description?.cin)?.let {
                        // The device's own CIN wins; the description's CIN is only a fallback for
                        // entries that stored none.
                        DeviceModel(
                            cin = it,
                            lastSync = device.lastSync,
                            description = if (device.description == null)
                                Result.Loading
                            else
                                Result.ok(device.description.toLibraryDescription()),
                            installedApps = if (device.installedApps == null) {
                                // A null list means it had not loaded when cached, so it is marked
                                // as still loading rather than as empty.
                                Result.Loading
                            } else {
                                // Only app IDs are restored, matching the plain ID list that
                                // from() read through getOrNull().
                                Result.ok(device.installedApps.map { it.appId })
                            },
                            connectionType = device.connectionType ?: when(device.deviceType) {
                                DeviceType.PhoneEse -> ConnectionType.PhoneEse
                                DeviceType.Nfc -> ConnectionType.Nfc
                                else -> ConnectionType.Nfc
                            }
                        )
                    }
                },
                -1,
                false,
                false
            )
            // Settings and logging start from their initial values, and only the cached fields are
            // overwritten. A null log list becomes empty; phone SE, delivery and selected-app
            // state always start fresh.
            return AppState(
                navigationState = initialNavigationState(deviceManagerState),
                deviceManagerState = deviceManagerState,
                settingsState = initialSettingsState().copy(
                    selectedPaymentCard = cache.selectedPaymentCard,
                    paymentCards = cache.paymentCards
                ),
                manualDeliveryState = cache.manualDeliveryState,
                phoneSeState = PhoneSeState(),
                loggingState = initialLoggingState().copy(
                    shouldLog = cache.shouldLog,
                    logContentList = cache.logContentList ?: emptyList()
                ),
                deliveryState = DeliveryState.NotStarted,
                selectedAppState = initialSelectedAppState()
            )
        }
    }
}
