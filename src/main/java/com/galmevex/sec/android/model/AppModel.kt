/*
 * Holds everything known about one app, keyed by appId: description, store and device state,
 * offered services and their per-service models.
 */
package com.galmevex.sec.android.model

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.InstanceElement
import com.galmevex.sec.local.models.AppStatus

/**
 * With only appId given, description and availableServices default to Result.Loading, and onDevice
 * pairs the same appId with AppStatus.DEFECT.
 */
data class AppModel(
    val appId: String,
    val description: Result<AppDescription, ResultError> = Result.Loading,
    val isSuspended: Boolean = false,
    val isVirtual: Boolean = false,
    val onStore: Boolean = false,
    val onDevice: InstalledApp = InstalledApp(appId, AppStatus.DEFECT),
    val availableServices: Result<List<String>, Throwable> = Result.Loading,
    val serviceModels: List<ServiceModel> = emptyList(),
    val extraInfo: List<InstanceElement>? = null
)
