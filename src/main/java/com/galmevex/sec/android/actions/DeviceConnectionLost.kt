/*
 * An action whose field is named connection but is typed as Device.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.devices.Device

import org.rekotlin.Action

class DeviceConnectionLost(val connection: Device) : Action
