/*
 * Builds the whole application state for one action by handing that action to each slice reducer
 * along with its slice of the previous state, then collecting the results into a new AppState. A
 * null previous state is forwarded as null slices, so each slice reducer supplies its own starting
 * value. Most slices are reduced independently of each other. The delivery reducer also receives
 * the previous device connection, and the navigation reducer receives a slice already reduced for
 * this action.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.state.LoggingState
import com.galmevex.sec.android.state.ManualDeliveryState
import com.galmevex.sec.android.state.NavigationState
import com.galmevex.sec.android.state.PhoneSeState
import com.galmevex.sec.android.state.SelectedAppState
import com.galmevex.sec.android.state.SettingsState

import org.rekotlin.Action

fun appReducer(action: Action, appState: AppState?): AppState {

    val deviceManagerState = deviceListReducer(action, appState?.deviceManagerState)
    val deviceConnectionState = deviceConnectionReducer(action, appState?.deviceConnection)
    val selectedAppState = selectedAppReducer(action, appState?.selectedAppState)
    // Takes the connection as it was before this action: on DeviceConnectionLost the reduced one
    // is already cleared, and the lost device must be compared with the one that was connected.
    val deliveryState = deliveryReducer(action, appState?.deliveryState, appState?.deviceConnection)
    val manualDeliveryState = manualDeliveryReducer(action, appState?.manualDeliveryState)
    val settingsState = settingsReducer(action, appState?.settingsState)
    val phoneSeState = phoneSeReducer(action, appState?.phoneSeState)
    // Must stay after the device list reduction, because it reads the device manager state as
    // reduced for this action rather than the old one.
    val navigationState = navigationReducer(action, appState?.navigationState, deviceManagerState)
    val loggingState = loggingReducer(action, appState?.loggingState)

    return AppState(
            navigationState = navigationState,
            deviceConnection = deviceConnectionState,
            deviceManagerState = deviceManagerState,
            selectedAppState = selectedAppState,
            deliveryState = deliveryState,
            manualDeliveryState = manualDeliveryState,
            settingsState = settingsState,
            phoneSeState = phoneSeState,
            loggingState = loggingState
    )

}
