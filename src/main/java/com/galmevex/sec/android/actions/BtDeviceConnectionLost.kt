/*
 * An action carrying only the address string of the lost connection.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class BtDeviceConnectionLost(val address: String) : Action
