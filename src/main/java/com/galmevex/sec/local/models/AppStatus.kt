package com.galmevex.sec.local.models

/**
 * State of an app on a device.
 */
enum class AppStatus {
    INSTALLED,
    DEFECT,
    INVALID_STATE
}

/**
 * An app found on a device (read from it, or from GET v2/devices/{cin}/apps); appId is lowercase hex.
 */
data class InstalledApplication(val appId: String, val status: AppStatus)
