/*
 * Runs whole deliveries through MainActivity against simulated NFC wearables and a simulated
 * backend. It covers opening a service from the store and filling its form and card details. It
 * also covers links started from outside: one for a result, one through a long dynamic link, and
 * one to a failing service. The last tests cover cancelling with back and a wearable lost
 * mid-delivery. The app's store is shared between tests, so clear runs both when booting and after
 * each test. The helpers find views by their text or by a form field's label and drive them as a
 * user would.
 */
package com.galmevex.sec.android.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.galmevex.sec.android.actions.ResetNavigation
import com.galmevex.sec.android.actions.RestartDelivery
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.stubs.NfcWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.ShadowWearableIsoDep
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: services delivered onto the NFC wearable stand-in through MainActivity, and the rules they rest on. */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [ShadowWearableIsoDep::class])
class DeliveryJobsTest {
    /**
     * CINs of the two simulated wearables used below.
     */
    private val ring = "0000A70D090706"
    private val band = "0000B81E1A1817"
    /**
     * Kept so close can destroy whichever activity the test started.
     */
    private var controller: ActivityController<MainActivity>? = null

    /**
     * App tests share one store, which a new start only partly resets: no wearable stays near, no delivery runs. The
     * activity, whose listener reports a lost tag, is still there when this runs at the end.
     */
    private fun clear() {
        // Takes every wearable out of range; the wait relies on the activity noticing the lost tag
        // and clearing the connection.
        NfcWearable.all().forEach { it.away() }
        Phone.waitFor("no wearable left connected") { store.state.deviceConnection == null }
        // Ends any delivery and returns navigation to its start, so the next test does not begin
        // mid-flow.
        store.dispatch(RestartDelivery())
        store.dispatch(ResetNavigation())
    }

    private fun boot() = Phone.boot().also { clear() }

    @After
    fun close() {
        clear()
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Matches a substring of any entry Phone.screen returns, unlike contains on the list, which
     * needs an exact entry.
     */
    private fun shows(a: Activity, text: String) = Phone.screen(a).any { it.contains(text) }
    private fun waitShown(a: Activity, text: String) = Phone.waitFor(text) { shows(a, text) }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Types into the form field whose label (hint) is this text. */
    private fun fill(a: Activity, label: String, text: String) {
        // Depth-first search from the decor view for the first TextInputLayout whose hint equals
        // the label. A view that is neither a match nor a group gives null.
        fun find(v: View): TextInputLayout? = if (v is TextInputLayout && v.hint == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Throws NullPointerException when no field has that label; the form test's waitFor
        // retries on that until the server's field appears.
        find(a.window.decorView)!!.editText!!.setText(text)
    }

    /** Connects the wearable from the device list and opens a service of an app from the store. */
    private fun openService(cin: String, app: String, service: String): Pair<Activity, NfcWearable> {
        boot()
        // Remembered in controller so close destroys it.
        val a = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        Phone.tap(a, "connectBtn")
        // The wearable comes near only after Connect is tapped, so the app is already listening
        // for a tag.
        val wearable = NfcWearable.withCin(cin).apply { present() }
        waitShown(a, "[connectServiceButton]")
        Phone.tap(a, "connectServiceButton")
        waitShown(a, app)
        Phone.tap(a, app)
        waitShown(a, service)
        Phone.tap(a, service)
        return a to wearable
    }

    private fun startLink(link: String, forResult: Boolean): Activity {
        boot()
        // The link arrives as an ACTION_VIEW intent.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Setting a calling activity before setup makes the app see itself started for a result.
        if (forResult) shadowOf(c.get()).setCallingActivity(ComponentName("com.example.caller", "com.example.caller.Pay"))
        controller = c
        return c.setup().get()
    }

    @Test
    fun aServiceWithAFormIsDeliveredOntoTheWearableAndShowsAsInstalled() {
        val (a, wearable) = openService(band, "City Transit Pass", "Monthly pass")
        Phone.tap(a, "deliveryNextBtn") // confirms the service description
        Phone.tap(a, "Calendar month") // an option button sends the form once it is valid
        // Nothing is filled yet, so the check fails on a required field and the form stays.
        assertEquals("This field is required.", toast())
        fill(a, "Name of the holder", "Ada Lovelace")
        fill(a, "Email for the receipt", "ada@")
        Phone.tap(a, "Calendar month")
        // The other fields are filled, but an address with nothing after the @ fails the email
        // check.
        assertEquals("Enter a valid email address.", toast())
        fill(a, "Email for the receipt", "ada@example.com")
        fill(a, "Number of zones", "2")
        fill(a, "A 4-digit PIN", "1234")
        Phone.tap(a, "Calendar month")
        // The form fields are valid now, but the card fields are still empty.
        assertEquals("Check the card details.", toast())
        Phone.type(a, "paymentCardNumberText", "4242424242424242")
        Phone.type(a, "cardMonthText", "12")
        Phone.type(a, "cardYearText", "99")
        Phone.type(a, "cardCvvText", "123")
        // Every check passes, so this tap sends the form.
        Phone.tap(a, "Calendar month")

        // The server asks for one more field once the pass is on the device.
        Phone.waitFor("the server's question") { runCatching { fill(a, "Name printed on the pass", "A. Lovelace") }.isSuccess }
        // Sends the extra field, after which the delivery completes.
        Phone.tap(a, "deliveryNextBtn")
        waitShown(a, "Completed successfully.")
        assertTrue(shows(a, "Monthly pass, unlimited rides"))
        // The service is installed on the simulated element, not only shown as done.
        assertTrue("7a3c5e10" in wearable.element.installedAppIds())

        Phone.tap(a, "deliveryNextBtn") // Done: back on the app's page, now installed with its extra info
        Phone.waitFor("the installed app's page") { shows(a, "Remove the pass") && shows(a, "Monthly pass, unlimited rides") }
    }

    @Test
    fun aLinkStartedForAResultDeliversAndReturnsTheResultToTheCaller() {
        val a = startLink("https://galmevex.example/deliver/0acce550/install?cin=${ring.lowercase()}", forResult = true)
        // The office package is installed so the app can hand off to it for the UI action below.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.offices" })
        Phone.waitFor("the phone number step") { Phone.find(a, "phoneInputText") != null }
        Phone.type(a, "phoneInputText", "+15550123")
        Phone.tap(a, "deliveryNextBtn")
        // The wearable is not near yet, so after the phone number the app asks for it.
        waitShown(a, "Put your device back against the phone.")
        NfcWearable.withCin(ring).present()

        // The office app is opened for the UI action; coming back from it continues the delivery.
        Phone.waitFor("the office app opened") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.example.offices", opened.intent.`package`)
        // Returning RESULT_OK from the office app lets the delivery go on.
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, null)
        waitShown(a, "Badge, all floors")
        // The app has set RESULT_OK for its own caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        Phone.tap(a, "deliveryNextBtn") // Done
        // Done finishes the activity so the caller receives that result.
        Phone.waitFor("the app to return to its caller") { a.isFinishing }
    }

    @Test
    fun aLongDynamicLinkStartsTheDeliveryOfItsDeepLink() {
        val deepLink = Uri.encode("https://galmevex.example/deliver/d51f7063/install?cin=$ring")
        // The deep link is percent-encoded into the link parameter of the dynamic link.
        startLink("https://galmevex.page.link/?link=$deepLink&apn=com.galmevex.sec.android", forResult = false)
        // No wearable is presented, so the delivery waits for the device with the link's CIN.
        Phone.waitFor("the delivery to wait for the link's device") {
            ((store.state.deliveryState as? DeliveryState.IsIdle)?.reason as? DeliveryState.Idle.WaitingForFirstConnection)?.cin == ring
        }
        // The app and the service come from the deep link's path.
        store.state.selectedAppState.run { assertEquals("d51f7063" to "install", selectedApp to selectedService) }
        // Once its description is in, what the store offers the link's device is fetched too.
        Phone.waitFor("the device's available apps") {
            store.state.deviceManagerState.deviceList.single { it.cin == ring }.availableApps is Result.Ok
        }
    }

    @Test
    fun aFailedSessionShowsTheMappedHttpError() {
        val a = startLink("https://galmevex.example/deliver/7a3c5e10/premium?cin=$ring", forResult = false)
        waitShown(a, "The requirements for this service are not met.") // the backend answered 403
        assertTrue(shows(a, "The service could not be added."))
        Phone.tap(a, "deliveryNextBtn") // Exit
        // Exit takes the delivery all the way back to NotStarted.
        Phone.waitFor("the delivery to end") { store.state.deliveryState == DeliveryState.NotStarted }
    }

    @Test
    fun backEndsARunningSessionOnTheServer() {
        val a = startLink("https://galmevex.example/deliver/d51f7063/stepup?cin=$band", forResult = false)
        Phone.waitFor("the session's step-up request") {
            (store.state.deliveryState as? DeliveryState.IsIdle)?.reason is DeliveryState.Idle.WaitingForUserInteraction
        }
        // Exactly one session is open on the backend before back is pressed.
        assertEquals(1, Phone.backend.openSessions().size)
        @Suppress("DEPRECATION") a.onBackPressed()
        // Back cancels the session on the backend, not only in the app's state.
        Phone.waitFor("the session to be cancelled") { Phone.backend.openSessions().isEmpty() }
        assertEquals(DeliveryState.NotStarted, store.state.deliveryState)
        assertTrue(store.state.navigationState.step != NavigationStep.Delivery)
    }

    @Test
    fun aWearableLostMidDeliveryIsAwaitedAndTheDeliveryGoesOnWhenItIsBack() {
        val (a, wearable) = openService(ring, "Tap Pay", "Add a card")
        wearable.away()
        Phone.find(a, "deliveryNextBtn")!!.performClick() // confirms while the lost tag is not yet noticed
        // Sending cannot reach the tag, so the app asks for the device again instead of failing
        // the delivery.
        waitShown(a, "Put your device back against the phone.")
        wearable.present()
        waitShown(a, "Completed successfully.")
        // Once the wearable is back, the delivery resumes and the app ends up on the element.
        assertTrue("d51f7063" in wearable.element.installedAppIds())
    }
}
