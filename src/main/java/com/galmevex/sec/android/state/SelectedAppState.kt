/*
 * Rekotlin state for the selected app, service and push provisioning schema; all three are
 * nullable, and none are transient, so they are serialized.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.utils.GalmevexUrlSchemaType
import org.rekotlin.StateType

data class SelectedAppState(
    val selectedApp: String?,
    val selectedService: String?,
    val pushProvisioningSchema: GalmevexUrlSchemaType.PushProvisioningUrl?
) : StateType
