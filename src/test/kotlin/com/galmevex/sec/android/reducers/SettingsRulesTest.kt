/*
 * Checks the settings and manual-delivery rules of appReducer. A dev-mode switch touches only its
 * own flag, and a new API address is stored. A finished delivery confirms payment cards, while a
 * restart drops unconfirmed ones. The manual delivery history is capped at five and holds no
 * repeats.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.actions.SaveManualDeliveryEntry
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.SetNewApiAddress
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.model.CardScheme
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.RegisteredPaymentCard
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsRulesTest {
    /**
     * Only the token and the confirmed flag vary between cards in these tests.
     */
    private fun card(token: String, confirmed: Boolean) =
        RegisteredPaymentCard(token, "XXXX", "XXXX", "12/30", confirmed, CardScheme.VISA)

    private fun storeWithCards(vararg cards: RegisteredPaymentCard) = newStore().apply {
        // Copies the fresh store's state and swaps in the cards, so everything else stays at its
        // defaults.
        dispatch(SetInitialState(state.copy(settingsState = state.settingsState.copy(paymentCards = cards.toList()))))
    }

    @Test
    fun aDevModeSwitchSetsOnlyItsOwnFlag() {
        val store = newStore()
        store.dispatch(SwitchDevModeOption(true, DevModeOption.BLE))
        store.dispatch(SwitchDevModeOption(true, DevModeOption.ManualDelivery))
        // Turning ManualDelivery off after on leaves it false, while BLE stays true.
        store.dispatch(SwitchDevModeOption(false, DevModeOption.ManualDelivery))
        val settings = store.state.settingsState
        assertEquals(
            listOf(false, false, false, true, false, false),
            with(settings) { listOf(devModeScreenshots, devModeDebugData, devModeDevApps, devModeBLE, devModeManualDelivery, devModeUseCustomURL) }
        )
    }

    @Test
    fun aNewServerAddressIsKept() {
        val store = newStore()
        store.dispatch(SetNewApiAddress("http://127.0.0.1:8080/"))
        assertEquals("http://127.0.0.1:8080/", store.state.settingsState.apiAddress)
    }

    @Test
    fun aSuccessfulDeliveryConfirmsTheCardsAndSelectsTheLast() {
        val store = storeWithCards(card("t1", true), card("t2", false))
        // A successful Finished marks t2 as confirmed and selects the last card in the list.
        store.dispatch(UpdateDelivery(CIN, ConnectionType.Nfc, DeliveryUpdate.Finished(ServiceStatus(true, null, null, null, null))))
        assertEquals(listOf(card("t1", true), card("t2", true)), store.state.settingsState.paymentCards)
        assertEquals(card("t2", true), store.state.settingsState.selectedPaymentCard)
    }

    @Test
    fun aRestartedDeliveryDropsUnconfirmedCards() {
        val store = storeWithCards(card("t1", true), card("t2", false))
        // Only t1 was confirmed, so it is kept and becomes the selected card.
        store.dispatch(RestartDelivery())
        assertEquals(listOf(card("t1", true)), store.state.settingsState.paymentCards)
        assertEquals(card("t1", true), store.state.settingsState.selectedPaymentCard)
    }

    @Test
    fun manualDeliveryHistoryKeepsTheNewestFiveWithoutRepeats() {
        val store = newStore()
        (1..6).forEach { store.dispatch(SaveManualDeliveryEntry("app0$it", "s")) }
        // An upper-case repeat of the newest entry adds nothing. The history stays app06 down to
        // app02, newest first, with app01 dropped at the cap of five.
        store.dispatch(SaveManualDeliveryEntry("APP06", "S"))
        assertEquals((6 downTo 2).map { "app0$it" to "s" }, store.state.manualDeliveryState.history)
    }
}
