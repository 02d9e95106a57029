package com.galmevex.sec.local.models

import com.galmevex.sec.core.models.Translations
import java.io.Serializable

/**
 * A device as the backend describes it (GET v2/devices/{cin}); cin is uppercase hex.
 */
data class DeviceDescription(
    val cin: String?,
    val name: Translations,
    val description: Translations?,
    val batch: DeviceBatch,
    val imageUrl: String?,
    val siteUrl: String?,
    val capabilities: Capabilities?
) : Serializable

data class DeviceBatch(val batchId: Int) : Serializable

/**
 * platformVersion < 3: installed apps are read from the device; >= 3: from the backend.
 */
data class Capabilities(val platformVersion: Long) : Serializable
