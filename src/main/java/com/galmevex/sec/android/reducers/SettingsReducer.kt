/*
 * Reduces settings actions into SettingsState: the API address, the dev-mode flags and the
 * registered payment cards. Every handled branch returns a new copy directly, and anything
 * unhandled returns the state unchanged. RestartDelivery and a successful finished delivery both
 * rebuild the card list and select its last card. The initial state depends on the build type.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.BuildConfig
import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.SetNewApiAddress
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.model.RegisteredPaymentCard
import com.galmevex.sec.android.state.SettingsState
import com.galmevex.sec.delivery.models.DeliveryUpdate

import org.rekotlin.Action

fun settingsReducer(action: Action, state: SettingsState?): SettingsState {
    val settingsState = state ?: initialSettingsState()

    // A restored settings state replaces the current one entirely; otherwise defaults are rebuilt.
    when (action) {
        is SetInitialState -> return action.initialState?.settingsState ?: initialSettingsState()

        is SetNewApiAddress -> return settingsState.copy(apiAddress = action.apiAddress)

        is SwitchDevModeOption -> when (action.option) {
            // Each option sets exactly one flag; an option not listed falls through to return the
            // state unchanged.
            DevModeOption.Screenshots -> return settingsState.copy(devModeScreenshots = action.newValue)
            DevModeOption.DebugData -> return settingsState.copy(devModeDebugData = action.newValue)
            DevModeOption.DevApps -> return settingsState.copy(devModeDevApps = action.newValue)
            DevModeOption.BLE -> return settingsState.copy(devModeBLE = action.newValue)
            DevModeOption.ManualDelivery -> return settingsState.copy(devModeManualDelivery = action.newValue)
            DevModeOption.UseCustomURL -> return settingsState.copy(devModeUseCustomURL = action.newValue)
            else -> {}
        }

        is RestartDelivery -> {
            // Unconfirmed cards are dropped, and the last confirmed card becomes selected. With
            // none left, selectedPaymentCard is null.
            val cards = settingsState.paymentCards.toMutableList()
            // Example: the cards are [A confirmed, B unconfirmed, C confirmed]. They become [A,
            // C], and C becomes selected.
            cards.removeAll { !it.confirmed }
            return settingsState.copy(
                selectedPaymentCard = cards.lastOrNull(),
                paymentCards = cards
            )
        }

        is UpdateDelivery -> {
            val response = action.response
            // Only a finished delivery with a successful status changes the cards. Running or
            // failed updates leave settings as they were.
            if (response is DeliveryUpdate.Finished) {

                if (response.status.success) {
                    // Every registered card is marked confirmed, so a following RestartDelivery
                    // keeps them all.
                    val cards = settingsState.paymentCards.map { card ->
                        card.copy(confirmed = true)
                    }
                    return settingsState.copy(
                        selectedPaymentCard = cards.lastOrNull(),
                        paymentCards = cards
                    )
                }
            }
        }
    }
    return settingsState
}

fun initialSettingsState(): SettingsState {

    val cards: List<RegisteredPaymentCard> =
        emptyList()

    // A staging build gets its own address and starts with the custom-URL flag on. Every other
    // build type uses the default address with the flag off.
    val apiAddress = when (BuildConfig.BUILD_TYPE) {
        "staging" -> "https://staging.service.example/"
        else -> "https://api.service.example/"
    }
    val isStaging = BuildConfig.BUILD_TYPE == "staging"
    return SettingsState(
        selectedPaymentCard = null,
        paymentCards = cards,
        apiAddress = apiAddress,
        devModeScreenshots = false,
        devModeDebugData = false,
        devModeDevApps = false,
        devModeBLE = false,
        devModeManualDelivery = false,
        devModeUseCustomURL = isStaging,
    )
}
