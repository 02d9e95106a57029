package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.state.DeviceManagerState

/**
 * Extension form of selectedDevice(state), as most callers use it.
 */
fun DeviceManagerState.selectedDevice(): DeviceModel? = selectedDevice(this)
