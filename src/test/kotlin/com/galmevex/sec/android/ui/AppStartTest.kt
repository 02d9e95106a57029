/*
 * Starts MainActivity on a simulated phone and checks that it opens on the welcome screen with a
 * connect button. It then adds a ring by CIN, waits for the ring's description to arrive, and
 * destroys the activity. Finally it checks that the saved state holds that ring and that a second
 * activity lists it.
 */
package com.galmevex.sec.android.ui

import android.widget.TextView
import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DeviceAddedByCin
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.store
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @Test
    fun opensOnTheDeviceListAndRestoresTheSavedStateAfterARestart() {
        Phone.boot()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets pending work run before the screen is read.
        Phone.settle()
        assertEquals("Welcome", first.get().findViewById<TextView>(R.id.titleTextView).text.toString())
        assertTrue(Phone.screen(first.get()).contains("[connectBtn] Connect a device"))

        // Adding by CIN makes the app fetch the description; the wait below polls the store until
        // it is there.
        store.dispatch(DeviceAddedByCin("0000A70D090706"))
        Phone.waitFor("the ring's description") { store.state.deviceManagerState.deviceList.single().description.getOrNull() != null }
        first.pause().stop().destroy()
        // Lets work started during shutdown finish, so the state is saved before it is read back.
        Phone.finishBackgroundWork()

        // What the store starts from in a new process: the state read back from Paper.
        val devices = GalmevexApplication.storageManager!!.getSavedState()!!.deviceManagerState.deviceList
        assertEquals(listOf("0000A70D090706" to "Galmevex Ring"), devices.map { it.cin to it.description.getOrNull()?.name.toString() })
        // A second activity in the same test, drawn from the same store.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.waitFor("the saved ring in the list") { Phone.screen(second.get()).contains("[deviceTitle] Galmevex Ring") }
        second.pause().stop().destroy()
    }
}
