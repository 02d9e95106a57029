/*
 * Holds the persisted snapshot of one device: last sync time, optional description, installed
 * apps, identifier string and connection type. Nearly every field is nullable, so readers must
 * allow for absent values.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceType
import com.galmevex.sec.android.model.InstalledApp
import java.util.Date

/**
 * The deprecated fields are marked as needed for state migration; deviceType is to give way to
 * connectionType.
 */
data class CachedDevice(
        @Deprecated("Required for state migration from v1.5.2",
                replaceWith = ReplaceWith("Remove after prudential time"))
        val deviceId: String?,

        val lastSync: Date,

        val description: CachedDeviceDescription?,

        @Deprecated("Required for state migration from v0.47.2",
                replaceWith = ReplaceWith("Remove after prudential time"))
        val storeApps: List<AppModel>? = null,

        val installedApps: List<InstalledApp>?,

        val cin: String?,

        @Deprecated("Required for state migration from v2.3.1, to be substituted by ConnectionType",
                replaceWith = ReplaceWith("Remove after prudential time"))
        val deviceType: DeviceType?,

        val connectionType: ConnectionType?
)
