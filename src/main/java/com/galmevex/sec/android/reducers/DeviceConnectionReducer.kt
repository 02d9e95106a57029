/*
 * Reduces the currently active device connection. A connect action stores the new connection.
 * Connection loss, an NFC wearable connect request or forgetting the active device clears it to
 * null.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.BtDeviceConnectionLost
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.DeviceConnectionLost
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceConnection

import org.rekotlin.Action

fun deviceConnectionReducer(action: Action, state: DeviceConnection?): DeviceConnection? {
    return when (action) {
        is DeviceConnected -> action.connection
        is DeviceConnectionLost -> null
        is BtDeviceConnectionLost -> {
            // For an IfxBle connection, its address is compared with the lost Bluetooth address,
            // and the connection is cleared only on a match. With no connection the result is null
            // either way.
            val currentlyConnected = state?.let { it.connectionType as? ConnectionType.IfxBle }?.address ?: state
            if (currentlyConnected == action.address) {
                null
            } else {
                state
            }
        }
        is ConnectNfcWearable -> null
        is ForgetActiveDevice -> null
        else -> state
    }
}
