/*
 * Checks where StepBack leads after different navigation paths. From the main screen it reaches
 * device selection. From the NFC connect screen it returns to the screen that opened it. With a
 * dialog open, it closes the dialog before leaving the screen. From a delivery started in the
 * store, it lands on the device's main screen.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.OpenDialog
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.state.DialogStep
import com.galmevex.sec.android.state.NavigationStep
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigationRulesTest {
    @Test
    fun backFromMainScreenGoesToDeviceSelection() {
        val store = newStore()
        // Starts from a fresh store, so DeviceSelection was never navigated to, yet back still
        // reaches it.
        store.dispatch(NavigateTo(NavigationStep.MainScreen))
        assertEquals(NavigationStep.MainScreen, store.state.navigationState.step)
        store.dispatch(StepBack())
        assertEquals(NavigationStep.DeviceSelection, store.state.navigationState.step)
    }

    @Test
    fun backFromTheNfcConnectScreenReturnsToTheScreenItWasOpenedFrom() {
        val store = newStore()
        store.dispatch(NavigateTo(NavigationStep.MainScreen))
        // Opens the NFC connect step and keeps MainScreen as the place back returns to.
        store.dispatch(ConnectNfcWearable())
        assertEquals(NavigationStep.ConnectNfcDevice, store.state.navigationState.step)
        store.dispatch(StepBack())
        assertEquals(NavigationStep.MainScreen, store.state.navigationState.step)
    }

    @Test
    fun anOpenDialogTakesOneBack() {
        val store = newStore()
        store.dispatch(NavigateTo(NavigationStep.Settings))
        store.dispatch(OpenDialog(DialogStep.NfcOff))
        // Opening the same dialog twice keeps one entry, so a single StepBack closes it.
        store.dispatch(OpenDialog(DialogStep.NfcOff))
        assertEquals(listOf(DialogStep.NfcOff), store.state.navigationState.activeDialogList)
        store.dispatch(StepBack())
        assertEquals(emptyList<DialogStep>(), store.state.navigationState.activeDialogList)
        // Closing the dialog used up the back step; the screen under it stays.
        assertEquals(NavigationStep.Settings, store.state.navigationState.step)
    }

    @Test
    fun backFromADeliveryStartedInTheStoreLandsOnTheDevice() {
        val store = newStore()
        store.dispatch(connected())
        store.dispatch(NavigateTo(NavigationStep.MainScreen))
        store.dispatch(NavigateTo(NavigationStep.StoreApps))
        // Built from the current state, which supplies the connected device.
        store.dispatch(StartDelivery.from("d51f7063", "install", store.state))
        assertEquals(NavigationStep.Delivery, store.state.navigationState.step)
        store.dispatch(StepBack())
        // Back skips StoreApps and lands on MainScreen.
        assertEquals(NavigationStep.MainScreen, store.state.navigationState.step)
    }
}
