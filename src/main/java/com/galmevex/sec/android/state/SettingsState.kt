/*
 * Rekotlin settings state holding the chosen payment card, the card list, an API address and
 * developer-mode flags.
 */
package com.galmevex.sec.android.state

import com.galmevex.sec.android.model.RegisteredPaymentCard
import org.rekotlin.StateType

data class SettingsState(
    val selectedPaymentCard: RegisteredPaymentCard?,
    val paymentCards: List<RegisteredPaymentCard>,
    @Transient val apiAddress: String?,
    @Transient val devModeScreenshots: Boolean,
    @Transient val devModeDebugData: Boolean,
    @Transient val devModeDevApps: Boolean,
    @Transient val devModeBLE: Boolean,
    @Transient val devModeManualDelivery: Boolean,
    @Transient val devModeUseCustomURL: Boolean
) : StateType
