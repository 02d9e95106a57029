/*
 * An action carrying a single cin string as its only data.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class DeviceAddedByCin(val cin: String) : Action
