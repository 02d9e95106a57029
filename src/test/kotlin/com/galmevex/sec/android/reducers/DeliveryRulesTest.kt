/*
 * Exercises the delivery rules of appReducer through a bare store. Each test dispatches actions in
 * order and checks which DeliveryState and idle reason follow. The tests cover setup waiting for a
 * required answer, the idle reasons a session moves through, APDUs arriving for a device that is
 * not connected, and losing the device before and during a delivery. text, update and
 * apdusToDevice build the Translations and UpdateDelivery actions the tests repeat.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.DeliverySetupReady
import com.galmevex.sec.android.actions.DeviceConnectionLost
import com.galmevex.sec.android.actions.SetSingleUserAnswer
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.android.model.ServiceType
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.DeliveryState.Idle
import com.galmevex.sec.core.models.ServiceDescription
import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceStatus
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.galmevex.sec.local.models.Capabilities
import com.galmevex.sec.local.models.DeviceBatch
import com.galmevex.sec.local.models.DeviceDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryRulesTest {
    private fun text(s: String) = Translations(mapOf("en" to s))
    private fun update(u: DeliveryUpdate) = UpdateDelivery(CIN, ConnectionType.Nfc, u)
    /**
     * An in-progress update for session s1 whose data flow sends one APDU to the device. The tests
     * use it to see whether the reducer holds the delivery for a connection or moves it to Going.
     */
    private fun apdusToDevice() =
        update(DeliveryUpdate.OperationInProgress(null, "s1", DeliveryUpdate.DataFlow.apdusToDevice, listOf(byteArrayOf(0))))

    @Test
    fun setupWaitsForTheRequiredAnswersThenIsReady() {
        val store = newStore()
        // Built so that setup ends with exactly one requirement, the email, as the assertion below
        // checks.
        val service = ServiceDescription(text("Install"), null, null, null, text("Your email"), null, null, null)
        val device = DeviceDescription(CIN, text("Ring"), null, DeviceBatch(7), null, null, Capabilities(3))
        store.dispatch(
            StartDelivery("d51f7063", "install", CIN, ConnectionType.Nfc,
                ServiceModel("d51f7063", "install", service, ServiceType.Install), AppModel("d51f7063"), device, true)
        )
        // idle() on SettingUp says why setup cannot go on. Before any answer it is
        // WaitingForUserData, listing what is still needed.
        val waiting = (store.state.deliveryState as DeliveryState.SettingUp).idle()
        assertEquals(SetupRequirementIds.Email.value, (waiting as Idle.WaitingForUserData).requirements.single().id)

        // Answering the email clears the wait: idle() becomes null and the answer is stored under
        // the requirement's id.
        store.dispatch(SetSingleUserAnswer(SetupRequirementIds.Email.value, "a@b.example"))
        val setUp = store.state.deliveryState as DeliveryState.SettingUp
        assertNull(setUp.idle())
        assertEquals("a@b.example", setUp.userResponse?.get(SetupRequirementIds.Email.value))
    }

    @Test
    fun sessionUpdatesAndAnswersMoveTheIdleReason() {
        val store = newStore()
        // With no session update yet, a ready setup idles waiting for the session of this CIN.
        store.dispatch(DeliverySetupReady(CIN))
        assertEquals(DeliveryState.IsIdle(Idle.WaitingForDeliverySession(CIN)), store.state.deliveryState)

        val stepUp = DataRequirement.FpAppStepupAndroid("com.bank.app", null, null, "stepup")
        // Of the two requirements, the step-up one becomes the interaction to wait for. The plain
        // Bool requirement does not become the idle reason.
        store.dispatch(update(DeliveryUpdate.NeedsUserInteraction(listOf(DataRequirement.Bool(text("ok"), "b"), stepUp))))
        assertEquals(DeliveryState.IsIdle(Idle.WaitingForUserInteraction(stepUp)), store.state.deliveryState)

        // An answer keyed by the step-up id moves the wait on to the server's reply.
        store.dispatch(SetUserAnswer(mapOf("stepup" to "{}")))
        assertEquals(DeliveryState.IsIdle(Idle.WaitingForServerResponse), store.state.deliveryState)

        val status = ServiceStatus(true, null, null, null, null)
        // Finished replaces the idle state with the final status.
        store.dispatch(update(DeliveryUpdate.Finished(status)))
        assertEquals(DeliveryState.Finished(status), store.state.deliveryState)
    }

    @Test
    fun apdusForAnAbsentDeviceWaitUntilItConnects() {
        val store = newStore()
        store.dispatch(DeliverySetupReady(CIN))
        // No device is connected, so the APDUs cannot go out and the delivery waits for a first
        // connection of this CIN.
        store.dispatch(apdusToDevice())
        assertEquals(CIN, ((store.state.deliveryState as DeliveryState.IsIdle).reason as Idle.WaitingForFirstConnection).cin)

        // Connecting sends nothing by itself; the state waits for a new response from the server.
        // Only the next APDU update makes it Going with session s1.
        store.dispatch(connected())
        assertEquals(DeliveryState.IsIdle(Idle.WaitingForResponseAfterConnect(CIN)), store.state.deliveryState)
        store.dispatch(apdusToDevice())
        assertEquals("s1", (store.state.deliveryState as DeliveryState.Going).session)
    }

    @Test
    fun aDeliveryStartedWithNoDeviceIsNotConnected() {
        val store = newStore()
        // StartDelivery.from takes its device from the state. A fresh store has none, so setup
        // records no connection.
        store.dispatch(StartDelivery.from("d51f7063", "install", store.state))
        assertFalse((store.state.deliveryState as DeliveryState.SettingUp).isDeviceConnected)
    }

    @Test
    fun losingTheDeviceWhileSettingUpIsRecorded() {
        val store = newStore()
        val device = QuietDevice()
        store.dispatch(connected(device))
        // Started while connected, so the loss dispatched next must clear the flag inside
        // SettingUp rather than end the setup.
        store.dispatch(StartDelivery("d51f7063", "install", CIN, ConnectionType.Nfc, isDeviceConnected = true))
        store.dispatch(DeviceConnectionLost(device))
        assertFalse((store.state.deliveryState as DeliveryState.SettingUp).isDeviceConnected)
    }

    @Test
    fun losingTheDeviceMidDeliveryWaitsForItsReconnect() {
        val store = newStore()
        val device = QuietDevice("AA:BB:CC:DD:EE:FF")
        // Because the reducer treats the lower-case CIN as the same device, the APDUs below go out
        // and the state becomes Going.
        store.dispatch(connected(device, cin = CIN.lowercase())) // the same CIN, as the device spells it
        store.dispatch(DeliverySetupReady(CIN))
        store.dispatch(apdusToDevice())
        assertTrue(store.state.deliveryState is DeliveryState.Going)

        // Mid-delivery, the loss becomes a wait for this device id to reconnect, and the
        // connection itself is dropped from the state.
        store.dispatch(DeviceConnectionLost(device))
        val reason = (store.state.deliveryState as DeliveryState.IsIdle).reason as Idle.WaitingForReconnect
        assertEquals(device.deviceId, reason.deviceId)
        assertNull(store.state.deviceConnection)
    }
}
