/*
 * An action wrapping a DeviceConnection, whereas DeviceConnectionLost carries a plain Device.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.model.DeviceConnection

import org.rekotlin.Action

class DeviceConnected(val connection: DeviceConnection) : Action
