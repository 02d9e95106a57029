/*
 * Drives MainActivity's BLE connect flow. With the BLE dev-mode switch on, Connect and then the
 * Bluetooth option open a scan. One test turns a simulated band on, waits for it in the scan list,
 * and taps it. It then expects the device screen and a device with the band's CIN in the store.
 * The other test denies the Bluetooth permissions and checks that the app shows the refusal
 * instead of asking again.
 */
package com.galmevex.sec.android.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.stubs.BleWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SecureElement
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ConnectBleWearableTest {
    /** From the device list, with the dev-mode switch "BLE" on: Connect, then Bluetooth wearable. */
    private fun openTheScan(activity: MainActivity) {
        Phone.settle()
        // The switch goes through the store, and settling lets the UI redraw so connectBleBtn is
        // there to tap.
        store.dispatch(SwitchDevModeOption(true, DevModeOption.BLE))
        Phone.settle()
        Phone.tap(activity, "connectBtn")
        Phone.tap(activity, "connectBleBtn")
    }

    @Test
    fun scansForTheWearableAndATapConnectsIt() {
        Phone.boot()
        val band = BleWearable(SecureElement.fromCatalogue("0000B81E1A1817"), "Galmevex Band").on()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = c.get()
            openTheScan(activity)
            // A scan row shows the address as its subtitle and the advertised name as its title.
            Phone.waitFor("the wearable in the scan list") { Phone.screen(activity).contains("[subTitle] ${band.address}") }
            assertTrue(Phone.screen(activity).contains("[title] Galmevex Band"))

            Phone.tap(activity, band.address)
            // Waits up to 20 seconds for both the step change and the band's name on the device
            // screen.
            Phone.waitFor("the device manager screen", 20000) {
                (store.state as AppState).navigationState.step == NavigationStep.MainScreen &&
                    Phone.screen(activity).contains("[deviceNameTxt] Galmevex Band")
            }
            assertTrue((store.state as AppState).deviceManagerState.deviceList.any { it.cin == "0000B81E1A1817" })
        } finally {
            // Runs even if a wait times out, so the band is switched off and the activity
            // destroyed.
            band.off()
            c.pause().stop().destroy()
        }
    }

    @Test
    fun permissionsTurnedDownAreNotAskedForAgain() {
        val app = Phone.boot() as Application
        // Both Bluetooth permissions are denied before the activity exists, so the request the
        // scan makes is answered with a refusal.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = c.get()
        openTheScan(activity)
        val asked = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION") // how Android hands the user's answer to the activity
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        Phone.settle()
        // The last request is still the same object, so no second request was made after the
        // refusal.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        assertTrue(Phone.screen(activity).contains("[bleDeviceLabel] " + activity.getString(R.string.bleScanNotAllowed)))
        c.pause().stop().destroy()
    }
}
