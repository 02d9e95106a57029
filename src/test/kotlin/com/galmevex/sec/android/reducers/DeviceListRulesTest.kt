/*
 * Checks how appReducer keeps the device list. Connecting adds a device once per CIN, whatever its
 * case, and selects it. Fetched apps and descriptions attach to the device with the matching CIN.
 * Forgetting the active device clears the list, the connection and the navigation history. A saved
 * and restored state keeps the devices but selects none. Each test starts from a new store and
 * uses the connected fixture.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.InitialServicesFetch
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.SetDeviceApps
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.data.CachedAppState
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.local.models.Capabilities
import com.galmevex.sec.local.models.DeviceBatch
import com.galmevex.sec.local.models.DeviceDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceListRulesTest {
    /**
     * Compared by equality after the save round trip in the last test.
     */
    private val description =
        DeviceDescription(CIN, Translations(mapOf("en" to "Ring")), null, DeviceBatch(7), null, "https://ring.example/", Capabilities(2))

    @Test
    fun aConnectedDeviceJoinsTheListOnceAndIsSelected() {
        val store = newStore()
        store.dispatch(connected())
        // The second connection carries the same CIN in lower case. The list still holds one
        // entry, spelled as the first, at index 0.
        store.dispatch(connected(cin = CIN.lowercase()))
        val devices = store.state.deviceManagerState
        assertEquals(listOf(CIN), devices.deviceList.map { it.cin })
        assertEquals(0, devices.selectedDeviceIndex)
    }

    @Test
    fun theServicesFetchFlagChangesInTheNewStateOnly() {
        val store = newStore()
        store.dispatch(connected())
        // Keeps the old state object; its unchanged flag below shows the reducer built a new state
        // rather than altering this one.
        val before = store.state
        store.dispatch(InitialServicesFetch(CIN, Result.ok(listOf("d51f7063"))))
        assertFalse(before.deviceManagerState.servicesUpdated)
        assertTrue(store.state.deviceManagerState.servicesUpdated)
    }

    @Test
    fun fetchedDataIsStoredOnTheDeviceWithThatCin() {
        val store = newStore()
        store.dispatch(connected())
        // The CIN is in lower case again, yet the apps land on the device stored under CIN.
        store.dispatch(SetDeviceApps(CIN.lowercase(), Result.ok(listOf("d51f7063"))))
        store.dispatch(SetDeviceDescription(CIN, Result.ok(description)))
        val device = store.state.deviceManagerState.selectedDevice()!!
        assertEquals(Result.ok(listOf("d51f7063")), device.installedApps)
        assertEquals(Result.ok(description), device.description)
    }

    @Test
    fun forgettingTheActiveDeviceRemovesItAndReturnsToTheList() {
        val store = newStore()
        store.dispatch(connected())
        // MainScreen is entered so the test can check that forgetting resets both the step and the
        // history.
        store.dispatch(NavigateTo(NavigationStep.MainScreen))
        store.dispatch(ForgetActiveDevice())
        assertEquals(emptyList<Any>(), store.state.deviceManagerState.deviceList)
        // -1 is the index when no device is selected.
        assertEquals(-1, store.state.deviceManagerState.selectedDeviceIndex)
        assertNull(store.state.deviceConnection)
        assertEquals(NavigationStep.DeviceSelection, store.state.navigationState.step)
        assertEquals(emptyList<NavigationStep>(), store.state.navigationState.history)
    }

    @Test
    fun aSavedStateRestoresTheDevicesWithNoneSelected() {
        val store = newStore()
        store.dispatch(connected())
        store.dispatch(SetDeviceApps(CIN, Result.ok(listOf("d51f7063"))))
        store.dispatch(SetDeviceDescription(CIN, Result.ok(description)))
        // Round trip through CachedAppState, the form the app saves, and back to an AppState.
        val saved = CachedAppState.toAppState(CachedAppState.from(store.state))

        val restarted = newStore()
        restarted.dispatch(SetInitialState(saved))
        val device = restarted.state.deviceManagerState.deviceList.single()
        assertEquals(Result.ok(listOf("d51f7063")), device.installedApps)
        assertEquals(Result.ok(description), device.description)
        // The devices and their fetched data survive the restore, but the selection does not.
        assertEquals(-1, restarted.state.deviceManagerState.selectedDeviceIndex)
    }
}
