/*
 * Plain action carrying one DeviceModel that was picked from the UI.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.model.DeviceModel
import org.rekotlin.Action

class SetActiveDeviceFromUI(val deviceModel: DeviceModel) : Action
