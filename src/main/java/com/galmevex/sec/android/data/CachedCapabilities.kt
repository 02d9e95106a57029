/*
 * Holds cached device capabilities, but only platformVersion is carried into the library
 * Capabilities; the other optional fields are dropped on conversion.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.local.models.Capabilities

data class CachedCapabilities(
    val platformVersion: Long = 0,
    val mifareType: Int? = null,
    val uidSize: Int? = null,
    val jcVersion: Int? = null,
    val osTypeVersion: Int? = null,
    val globalPlatformVersion: Int? = null,
) {
    fun toLibraryCapabilities(): Capabilities = Capabilities(
        platformVersion,
    )
}
