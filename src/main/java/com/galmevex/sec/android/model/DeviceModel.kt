/*
 * Describes one device as of lastSync, with installed and available app ids and a list of per-app
 * AppModel entries.
 */
package com.galmevex.sec.android.model

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.local.models.DeviceDescription
import java.util.Date

/**
 * availableApps defaults to Result.Loading and appModels to an empty list.
 */
data class DeviceModel(
  val lastSync: Date,
  val description: Result<DeviceDescription, ResultError>,
  val installedApps: Result<List<String>, ResultError>,
  val availableApps: Result<List<String>, ResultError> = Result.Loading,
  val appModels: List<AppModel> = emptyList(),
  val cin: String,
  val connectionType: ConnectionType
)
