/*
 * Tracks the known devices, an index for the selected one, and two transient flags.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.android.model.DeviceModel
import org.rekotlin.StateType

data class DeviceManagerState (
    var deviceList: List<DeviceModel>,
    var selectedDeviceIndex: Int,
    @Transient var debugData: Boolean,
    @Transient var servicesUpdated: Boolean
) : StateType
