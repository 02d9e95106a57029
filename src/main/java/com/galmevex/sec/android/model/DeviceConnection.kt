/*
 * Pairs a Device with its cin and batchId results and connection type; only stable is mutable.
 */
package com.galmevex.sec.android.model

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.devices.Device

data class DeviceConnection(
  val connection: Device,
  val cin: Result<String, ResultError>,
  val batchId: Result<Int, ResultError>,
  val connectionType: ConnectionType,
  var stable: Boolean
)
