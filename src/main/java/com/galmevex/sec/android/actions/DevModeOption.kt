/*
 * An enum of six options; unlike its neighbours, it does not implement Action.
 */
package com.galmevex.sec.android.actions

enum class DevModeOption {
    Screenshots,
    DebugData,
    DevApps,
    BLE,
    ManualDelivery,
    UseCustomURL
}
