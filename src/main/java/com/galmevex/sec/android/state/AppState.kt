/*
 * Combines each feature's sub-state into the one root state object that a ReKotlin store holds.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.android.model.DeviceConnection
import org.rekotlin.StateType

data class AppState(
    @Transient var navigationState: NavigationState,
    @Transient var deviceConnection: DeviceConnection? = null,
    var deviceManagerState: DeviceManagerState,
    @Transient var selectedAppState: SelectedAppState,
    @Transient var deliveryState: DeliveryState,
    var manualDeliveryState: ManualDeliveryState,
    var settingsState: SettingsState,
    var phoneSeState: PhoneSeState,
    var loggingState: LoggingState
) : StateType
