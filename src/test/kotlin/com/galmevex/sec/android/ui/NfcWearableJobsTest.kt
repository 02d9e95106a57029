/*
 * Drives MainActivity under Robolectric, with PhoneRunner and the ShadowWearableIsoDep shadow, by
 * presenting NfcWearable objects built from catalogue secure elements and then taking them away.
 * The checks read the screen as text lines from Phone.screen, the app-wide store's state, the
 * Paper book, and what Robolectric records: clipboard, started activities, dialogs and logs. Each
 * test boots the Phone before it builds an activity. The first test destroys its activity and
 * builds a second one to show two things: the device list comes back from stored state, and only
 * the running activity hears a wearable.
 */
package com.galmevex.sec.android.ui

import android.content.ClipboardManager
import android.widget.Button
import com.galmevex.sec.android.R
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.stubs.NfcWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SecureElement
import com.galmevex.stubs.ShadowWearableIsoDep
import com.google.android.material.appbar.MaterialToolbar
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Jobs 3 and 6 with the NFC wearable stand-in held to the phone, through MainActivity. */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [ShadowWearableIsoDep::class])
class NfcWearableJobsTest {
    /**
     * Pressing back goes through the deprecated onBackPressed, hence the suppression. The settle
     * step after it lets the next check see the screen that back leads to.
     */
    @Suppress("DEPRECATION")
    private fun back(a: MainActivity) = a.onBackPressed().also { Phone.settle() }

    /**
     * A substring test over every line of Phone.screen. With the "[view id] text" strings used
     * here, it checks a view and its text together. A bare name such as "Galmevex Band" matches
     * whatever view shows it.
     */
    private fun shows(a: MainActivity, text: String) = Phone.screen(a).any { it.contains(text) }

    @Test
    fun aTappedWearableOpensItsManagerScreenAndStaysInTheListAfterARestart() {
        Phone.boot()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = first.get()
        Phone.settle()
        // Tapping connectBtn must bring up connectionContainer before any wearable is presented.
        // The third test waits for the same container after a tag is lost.
        Phone.tap(a, "connectBtn")
        assertTrue(Phone.find(a, "connectionContainer") != null)
        // The ring's secure element is the catalogue one with CIN 0000A70D090706. The manager
        // screen shows it as 0000A7-0D090706: the 14 hex digits split after the sixth.
        val ring = NfcWearable(SecureElement.fromCatalogue("0000A70D090706"))
        ring.present()
        Phone.waitFor("the manager screen") { shows(a, "[deviceNameTxt] Galmevex Ring") }
        assertTrue(Phone.screen(a).contains("[deviceIdTextView] 0000A7-0D090706"))
        assertTrue(shows(a, "Transit pass, balance 12.50")) // an installed app with its extra info
        // The ring is taken away, and the store's deviceConnection must be null before back is
        // pressed, so the list below is reached with no device connected.
        ring.away()
        Phone.waitFor("the lost tag reported") { store.state.deviceConnection == null }
        back(a)
        Phone.waitFor("the ring in the list") { shows(a, "[deviceTitle] Galmevex Ring") }
        // The first activity is destroyed, and the test waits for the "book.app.state" key in
        // Paper's default book. This way the second activity starts only after the state is
        // stored.
        first.pause().stop().destroy()
        Phone.waitFor("the state to be saved") { Paper.book().contains("book.app.state") }

        // The ring is away at this point, so a new activity that lists it can only have it from
        // the stored state, not from a new read.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.waitFor("the ring in the list after a restart") { shows(second.get(), "[deviceTitle] Galmevex Ring") }
        Phone.tap(second.get(), "Galmevex Ring")
        Phone.waitFor("the restored ring's details") { shows(second.get(), "Transit pass, balance 12.50") }
        // Only the running activity hears the ring again, not the one destroyed before it.
        val heard = { ShadowLog.getLogsForTag("New Action dispatched:").count { "NewConnection" in it.msg } }
        // Counted before the ring is presented again, so only NewConnection actions logged from
        // here on count. The difference must be exactly one.
        val before = heard()
        ring.present()
        // Waits until the store holds a connection whose cin is Result.Ok, that is, a CIN read
        // without error.
        Phone.waitFor("the ring read again") { store.state.deviceConnection?.cin is Result.Ok }
        assertEquals(1, heard() - before)
        ring.away()
        Phone.waitFor("the lost tag reported again") { store.state.deviceConnection == null }
        second.pause().stop().destroy()
    }

    @Test
    fun aDeviceInTheListOpensItsDetailsAndIsForgottenAfterConfirmation() {
        Phone.boot()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        Phone.settle()
        // The band's CIN 0000B81E1A1817 is the one the clipboard check below expects in the form
        // 0000B8-1E1A1817.
        val band = NfcWearable(SecureElement.fromCatalogue("0000B81E1A1817"))
        band.present()
        Phone.waitFor("the manager screen") { shows(a, "[deviceNameTxt] Galmevex Band") }
        band.away()
        back(a)
        band.present() // a known device held to the phone is read again, and the list stays
        // Both the CIN and the selected device's installedApps must be Result.Ok, so the band is
        // fully read before the navigation step is checked.
        Phone.waitFor("the band read again") {
            store.state.deviceConnection?.cin is Result.Ok && store.state.deviceManagerState.selectedDevice()?.installedApps is Result.Ok
        }
        Phone.settle()
        // The first presentation opened the manager screen, but reading the known band again must
        // leave the step at DeviceSelection.
        assertEquals(NavigationStep.DeviceSelection, store.state.navigationState.step)
        band.away()
        Phone.tap(a, "Galmevex Band")
        assertTrue(shows(a, "[deviceDescription] A wristband with a secure element"))
        // Tapping the id copies the shown, hyphenated form to the clipboard, not the plain CIN.
        Phone.tap(a, "deviceIdTextView")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("0000B8-1E1A1817", clip.getItemAt(0).text.toString())
        val menu = (Phone.find(a, "toolbar") as MaterialToolbar).menu
        // Robolectric does not launch the activity that the menu item starts. Instead,
        // nextStartedActivity returns its intent, whose data must be the band's site address.
        menu.performIdentifierAction(R.id.wearableWebsite, 0)
        assertEquals("https://www.example.com/band", shadowOf(a).nextStartedActivity.data.toString())
        // Removing asks first: after this action the dialog is showing and the band is still on
        // screen.
        menu.performIdentifierAction(R.id.removeWearable, 0)
        Phone.settle()
        val confirmation = ShadowDialog.getLatestDialog() // an AlertDialog of the fragment's own
        assertTrue(confirmation.isShowing && shows(a, "Galmevex Band"))
        // Only the dialog's btnRmv removes the band. Once the list is empty, the connect button
        // comes back in its place.
        confirmation.findViewById<Button>(R.id.btnRmv).performClick()
        Phone.settle()
        Phone.waitFor("the empty list") { Phone.find(a, "connectBtn") != null }
        assertFalse(shows(a, "Galmevex Band"))
        c.pause().stop().destroy()
    }

    @Test
    fun aCardThatRefusesToGiveItsCinOrItsAppsShowsTheErrorView() {
        Phone.boot()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
        // dataProtected makes the same catalogue element refuse its CIN, so the error view comes
        // up instead of the manager screen.
        val card = NfcWearable(SecureElement.fromCatalogue("0000A70D090706"), dataProtected = true).apply { present() }
        Phone.waitFor("the error view") { Phone.find(c.get(), "errorContainer") != null }
        card.away()
        // After the card is lost, connectionContainer must be back before the next wearable is
        // presented.
        Phone.waitFor("the card's lost tag reported") { Phone.find(c.get(), "connectionContainer") != null }
        // A second wearable with the same CIN, this one registryProtected. The step named in the
        // wait below is the app list, and it also must end in the error view.
        val ring = NfcWearable(SecureElement.fromCatalogue("0000A70D090706"), registryProtected = true).apply { present() }
        Phone.waitFor("the error view for the apps") { Phone.find(c.get(), "errorContainer") != null }
        ring.away()
        Phone.waitFor("the ring's lost tag reported") { store.state.deviceConnection == null }
        c.pause().stop().destroy()
    }
}
