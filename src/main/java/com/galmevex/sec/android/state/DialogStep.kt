/*
 * Enumerates the dialogs that NavigationState can list as active.
 */
package com.galmevex.sec.android.state

enum class DialogStep {
    PickConnectionType,
    NfcOff,
    NetworkOff,
    Maintenance
}
