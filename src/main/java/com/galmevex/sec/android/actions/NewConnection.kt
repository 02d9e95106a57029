/*
 * An action pairing a Device with a ConnectionType value, both of which are required.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.devices.Device

import org.rekotlin.Action

class NewConnection(val connection: Device, val connectionType: ConnectionType) : Action
