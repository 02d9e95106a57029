/*
 * Kinds of service operation: install, uninstall, regular, suspend and unsuspend.
 */
package com.galmevex.sec.android.model

enum class ServiceType {
    Install,
    Uninstall,
    Regular,
    Suspend,
    Unsuspend
}
