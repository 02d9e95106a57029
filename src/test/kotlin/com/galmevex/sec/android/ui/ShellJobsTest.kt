/*
 * Runs user jobs from the device list through MainActivity on a 411×891 dp screen, with the
 * ShadowWearableIsoDep shadow in place. Every test calls start, which boots the Phone and builds
 * the activity into the lateinit controller. After each test, end takes every NfcWearable away,
 * waits for the store to drop the connection and destroys the activity. connectRing and switchOn
 * are the steps the tests share: switchOn works from the device list, and connectRing leaves the
 * ring's page open.
 */
package com.galmevex.sec.android.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.stubs.NfcWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SecureElement
import com.galmevex.stubs.ShadowWearableIsoDep
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 7, 10, 11 and 12, each as a user runs it from the device list. */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowWearableIsoDep::class])
class ShellJobsTest {
    /**
     * Set only by start. Both end and the a getter read it, so every test must call start first.
     */
    private lateinit var c: ActivityController<MainActivity>
    /**
     * A getter, so it always gives the activity of the current controller.
     */
    private val a get() = c.get()

    private fun start() {
        Phone.boot()
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
    }

    private fun shows(text: String) = Phone.screen(a).any { text in it }

    /**
     * Works only after start. The wearable is not kept in any field; the only step that takes it
     * away is end's loop over NfcWearable.all().
     */
    private fun connectRing() {
        Phone.tap(a, "connectBtn")
        NfcWearable(SecureElement.fromCatalogue("0000A70D090706")).present()
        Phone.waitFor("the ring's page") { shows("[connectServiceButton] Add a service") }
    }

    /** Settings from the device list's menu: each switch named is tapped, then back to the list. */
    private fun switchOn(vararg titles: String) {
        // Settings opens from the menu of the device list. The tests call switchOn before
        // connectRing, while the list is still showing.
        Phone.menu(a, "Settings")
        titles.forEach { Phone.tap(a, it) }
        @Suppress("DEPRECATION") a.onBackPressed()
        Phone.settle()
    }

    @After
    fun end() {
        // Every wearable that any step presented is taken away before the controller is destroyed.
        NfcWearable.all().forEach { it.away() }
        Phone.waitFor("the lost tag reported") { store.state.deviceConnection == null } // while the activity hears it
        c.pause().stop().destroy()
    }

    @Test
    fun theStoreListsTheAppsForTheDeviceAndAnAppsInfoShowsItsServices() {
        start()
        connectRing()
        Phone.tap(a, "connectServiceButton")
        // All three texts must be on screen at once: two app titles and the subtitle shown for Tap
        // Pay's publisher line.
        Phone.waitFor("the store's apps") { shows("[title] Tap Pay") && shows("[subtitle] Northwind Bank") && shows("[title] Office Badge") }
        assertFalse(shows("Loopback"))
        Phone.tap(a, "Tap Pay")
        Phone.waitFor("Tap Pay's services") { shows("Pay at any contactless terminal") && shows("Add a card") }
    }

    @Test
    fun manualDeliveryRefusesAShortAppIdAndStartsADeliveryWithAGoodOne() {
        start()
        switchOn("Manual delivery")
        connectRing()
        Phone.menu(a, "Manual delivery")
        // A four-character app id is refused. The eight-character id typed below, as long as
        // catalogue ids such as d51f7063, is accepted.
        Phone.type(a, "appIdEditText", "7a3c")
        Phone.type(a, "serviceIdEditText", "monthly")
        (Phone.find(a, "serviceIdEditText") as EditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(a.getString(R.string.invalidManualDeliveryInput), ShadowToast.getTextOfLatestToast())
        Phone.type(a, "appIdEditText", "7a3c5e10")
        Phone.tap(a, "continueBtn")
        Phone.waitFor("the delivery of the monthly pass") { shows("Monthly pass") }
        // The history holds only the accepted delivery, as an app id and service id pair; the
        // refused attempt leaves no entry.
        assertEquals(listOf("7a3c5e10" to "monthly"), store.state.manualDeliveryState.history)
    }

    @Test
    fun settingsRefuseABadServerAddressAndStoreAGoodOne() {
        start()
        Phone.menu(a, "Settings")
        // Taps the Server address preference, types into its dialog's edit field
        // (android.R.id.edit in androidx EditTextPreference dialogs) and confirms with OK.
        fun enter(url: String) {
            Phone.tap(a, "Server address")
            Phone.type(a, "edit", url)
            Phone.tap(a, "OK")
        }
        enter("not an address")
        // A text that isn't a URL gives the settingsWrongURL toast.
        assertEquals(a.getString(R.string.settingsWrongURL), ShadowToast.getTextOfLatestToast())
        enter("http://127.0.0.1:8099/")
        // A good address lands both in the store's settings state and in the default shared
        // preferences under settingsServerEndpointKey.
        assertEquals("http://127.0.0.1:8099/", store.state.settingsState.apiAddress)
        assertEquals("http://127.0.0.1:8099/", PreferenceManager.getDefaultSharedPreferences(a)
            .getString(a.getString(R.string.settingsServerEndpointKey), null))
    }

    @Test
    fun theMaintenanceDialogOpensWhenTheStatusUrlAnswers() {
        // The text is set before start, so it is there when the app first asks for the status. The
        // finally block clears it even when the wait fails, so later tests see no maintenance.
        Phone.backend.maintenance = JsonObject().apply { addProperty("en", "Down until 18:00") }
        try {
            start()
            Phone.waitFor("the maintenance dialog") { shows("[maintenanceMessageText] Down until 18:00") }
        } finally {
            Phone.backend.maintenance = null
        }
    }

    @Test
    fun theLogPanelShowsTheLoggedActions() {
        start()
        // Local logging is switched on before any device is connected, so the delivery below is
        // logged.
        switchOn("Local logging")
        connectRing()
        Phone.tap(a, "connectServiceButton")
        Phone.waitFor("the store's apps") { shows("[title] Office Badge") }
        // Tapping Get starts a delivery, which must appear in the log as "Start delivery! AppID:
        // ". loggingFab then opens the panel whose logTextView is read.
        Phone.tap(a, "Get")
        Phone.tap(a, "loggingFab")
        Phone.waitFor("the log") { a.findViewById<TextView>(R.id.logTextView).text.contains("Start delivery! AppID: ") }
    }
}
