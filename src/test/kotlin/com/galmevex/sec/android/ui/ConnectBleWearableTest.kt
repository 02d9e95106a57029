package com.galmevex.sec.android.ui

import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.stubs.BleWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SecureElement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ConnectBleWearableTest {
    @Test
    fun scansForTheWearableAndATapConnectsIt() {
        Phone.boot()
        val band = BleWearable(SecureElement.fromCatalogue("0000B81E1A1817"), "Galmevex Band").on()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Phone.settle()
            store.dispatch(SwitchDevModeOption(true, DevModeOption.BLE))
            Phone.settle()
            Phone.tap(activity, "connectBtn")
            Phone.tap(activity, "connectBleBtn")
            Phone.waitFor("the wearable in the scan list") { Phone.screen(activity).contains("[subTitle] ${band.address}") }
            assertTrue(Phone.screen(activity).contains("[title] Galmevex Band"))

            Phone.tap(activity, band.address)
            Phone.waitFor("the device manager screen", 20000) {
                (store.state as AppState).navigationState.step == NavigationStep.MainScreen &&
                    Phone.screen(activity).contains("[deviceNameTxt] Galmevex Band")
            }
            assertTrue((store.state as AppState).deviceManagerState.deviceList.any { it.cin == "0000B81E1A1817" })
        } finally {
            band.off()
        }
    }
}
