/*
 * Pairs an app id with the AppStatus found on a device.
 */
package com.galmevex.sec.android.model

import com.galmevex.sec.local.models.AppStatus

data class InstalledApp(val appId: String, val appStatus: AppStatus)
