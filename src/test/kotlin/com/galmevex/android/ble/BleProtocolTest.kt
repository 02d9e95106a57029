/*
 * Sends the same command three times through a BLE device object connected over GATT to a
 * simulated band. The first send must succeed. After garbleNextIn the send must fail with the
 * protocol's exception naming a crc mismatch. After garbleNextOut the send must fail with the
 * message about the response's CRC.
 */
package com.galmevex.android.ble

import android.bluetooth.BluetoothAdapter
import com.galmevex.sec.utils.Hex
import com.galmevex.stubs.BleWearable
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.galmevex.stubs.SecureElement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.concurrent.TimeUnit

/** InfineonBleProtocol over GATT with the stand-in wearable: a CRC that does not match, either way, is an error. */
@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BleProtocolTest {
    @Test
    fun aCrcMismatchEitherWayFailsTheCommand() {
        val context = Phone.boot()
        val band = BleWearable(SecureElement.fromCatalogue("0000B81E1A1817"), "Galmevex Band").on()
        val device = InfineonBleDevice(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address))
        // 45 bytes of command: three chunks at the default MTU
        val getCin = Hex.decodeHex("80CA004528" + "00".repeat(40))
        // Waits up to 15 seconds for each send. Each call starts a new transceive on the same open
        // device, and each garble flag is set just before the send it is checked against.
        fun send() = device.transceive(getCin).test().awaitDone(15, TimeUnit.SECONDS)
        try {
            send().assertValue { Hex.encodeHex(it) == "45070000B81E1A18179000" }
            band.garbleNextIn = true
            send().assertError { it is InfineonBleProtocol.InfineonBleException && it.message!!.contains("crc mismatch") }
            band.garbleNextOut = true
            send().assertError { it.message!!.startsWith("CRC received for response does not match") }
        } finally {
            // Runs even when an assertion fails, so the device is closed and the band switched off
            // before the next test.
            device.close()
            band.off()
        }
    }
}
