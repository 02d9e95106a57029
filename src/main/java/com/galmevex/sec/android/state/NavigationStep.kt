/*
 * Enumerates the screens that NavigationState can hold as its current or a past step.
 */
package com.galmevex.sec.android.state

enum class NavigationStep {
    DeviceSelection,
    ConnectNfcDevice,
    ConnectBleDevice,
    ConnectPhone,
    MainScreen,
    StoreApps,
    SelectedApp,
    Delivery,
    Settings,
    ManualDelivery
}
