/*
 * Connects this phone from the connection-type sheet against a simulated embedded secure element.
 * For each path its starting state leads to, the tests check which status messages appear. A store
 * subscriber records each new status message resource, skipping an immediate repeat. choosePhone
 * starts the recording only once the sheet is open, and connects stops it before comparing. The
 * failing paths end in the error view: an agent slow to start can be retried, and an element the
 * server refuses can be cancelled back to the list.
 */
package com.galmevex.sec.android.ui

import com.galmevex.sec.android.R
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.store
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneEse
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SkmsAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.rekotlin.StoreSubscriber
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Collections

/** Job 5: "this phone" from the connection-type sheet, on each path the eSE's starting state leads to. */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ConnectPhoneTest {
    /**
     * Synchronized, since the subscriber appends to it while the test reads it.
     */
    private val messages: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    private val recorder = object : StoreSubscriber<AppState> {
        override fun newState(state: AppState) {
            // Skips a message equal to the last one recorded, so a message held across several
            // states is counted once.
            state.phoneSeState.statusMessageRes?.let { if (messages.lastOrNull() != it) messages += it }
        }
    }

    @After
    fun stopRecording() = store.unsubscribe(recorder)

    private fun choosePhone(ese: PhoneEse, agent: SkmsAgent? = null): ActivityController<MainActivity> {
        Phone.boot()
        // Installs the element with the default agent unless one is given.
        if (agent == null) PhoneEse.install(ese) else PhoneEse.install(ese, agent)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.waitFor("the device list") { Phone.find(c.get(), "connectBtn") != null }
        Phone.tap(c.get(), "connectBtn")
        Phone.waitFor("this phone in the sheet") { Phone.find(c.get(), "connectPhoneBtn") != null }
        // Subscribing only now keeps messages from earlier states out of the recording.
        store.subscribe(recorder)
        Phone.tap(c.get(), "connectPhoneBtn")
        return c
    }

    private fun connects(state: String, vararg steps: Int): PhoneEse {
        val ese = PhoneEse.fromCatalogue(state)
        val c = choosePhone(ese)
        Phone.waitFor("the phone's device screen", 30000) { Phone.screen(c.get()).contains("[deviceNameTxt] This phone") }
        store.unsubscribe(recorder)
        // The messages must appear in exactly this order; distinct also drops a message that comes
        // back after another.
        assertEquals(steps.toList(), messages.distinct())
        assertTrue(ese.personalised)
        // Back from the device screen must land on the device list, which now shows the phone.
        @Suppress("DEPRECATION") c.get().onBackPressed()
        Phone.waitFor("the phone in the device list") { Phone.screen(c.get()).contains("[deviceTitle] This phone") }
        c.pause().stop().destroy()
        return ese
    }

    @Test
    fun alreadyPersonalised() {
        connects("personalised", R.string.waitingForSamsungResponse)
    }

    @Test
    fun domainPresentIsPersonalisedThroughTheAgent() {
        connects("sd", R.string.waitingForSamsungResponse, R.string.testingSamsungConnection)
    }

    @Test
    fun noDomainIsCreatedThenPersonalised() {
        val ese = connects("nosd", R.string.waitingForSamsungResponse, R.string.initializingTheGalmevexConnection,
            R.string.testingSamsungConnection)
        assertTrue(ese.sdPresent)
    }

    @Test
    fun anAgentTooSlowToConnectShowsRetryWhichConnects() {
        val ese = PhoneEse.fromCatalogue("sd")
        // An agent taking 6 seconds to start makes the first attempt end in the error view, while
        // the retry then connects.
        val c = choosePhone(ese, SkmsAgent(ese, Phone.backend, startupMillis = 6000))
        Phone.waitFor("the error view", 20000) { Phone.find(c.get(), "retryBtn") != null }
        assertTrue(!ese.personalised && Phone.find(c.get(), "cancelErrorBtn") != null)
        Phone.tap(c.get(), "retryBtn")
        Phone.waitFor("the phone's device screen", 30000) { Phone.screen(c.get()).contains("[deviceNameTxt] This phone") }
        c.pause().stop().destroy()
    }

    @Test
    fun theSkmsServerRefusingAnUnknownElementShowsTheError() {
        val known = PhoneEse.fromCatalogue("nosd")
        // The same element as in the nosd state, paired with a second value the server refuses.
        val ese = PhoneEse(known.element, "4790" + "0".repeat(80))
        val c = choosePhone(ese)
        Phone.waitFor("the error view", 20000) { Phone.find(c.get(), "retryBtn") != null }
        // The refused element never gets a domain created.
        assertTrue(!ese.sdPresent)
        Phone.tap(c.get(), "cancelErrorBtn")
        Phone.waitFor("the device list") { Phone.find(c.get(), "connectBtn") != null }
        c.pause().stop().destroy()
    }
}
