/*
 * Wraps an Android IsoDep connection as a Device. Each transceive call is cold and does blocking
 * I/O on subscription, on the caller's scheduler, through a synchronized send that connects on
 * demand. isConnectionStable repeats a security-domain SELECT to judge the link.
 */
package com.galmevex.sec.nfc

import android.nfc.tech.IsoDep
import com.galmevex.sec.devices.Device
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Observable
import java.io.IOException

/**
 * A device in the NFC field, spoken to over ISO-DEP. deviceId is the tag's id in hex.
 */
class NfcDevice(private val isoDep: IsoDep) : Device {
    override val deviceId: String = Hex.encodeHex(isoDep.tag.id)

    override val maxTransceiveLength: Int
        get() = isoDep.maxTransceiveLength

    override fun isConnected(): Boolean = isoDep.isConnected

    override fun transceive(payload: ByteArray): Observable<ByteArray> =
        Observable.fromCallable { send(payload) }

    override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> =
        Observable.fromCallable { payloadList.map { send(it) } }

    override fun close() {
        try {
            isoDep.close()
        } catch (e: IOException) {
            // already gone
        }
    }

    /**
     * Blocking: selects the security domain stableChecks times (progress 1..stableChecks) and then
     * reports whether every answer came back with 9000.
     */
    fun isConnectionStable(
        nfcDevice: Device?,
        verifyAcknowledgeUpdateCallback: (Boolean) -> Unit,
        progressCallback: (Int) -> Unit
    ) {
        // Another device may be tested instead; null means this tag.
        val device = nfcDevice ?: this
        progressCallback(0)
        // all stops at the first answer without 9000, and any exception counts as unstable. For
        // example, if step 4 fails, progress reaches 4 and false is reported.
        val stable = try {
            (1..stableChecks).all { step ->
                val response = device.transceive(selectIsd).blockingFirst()
                progressCallback(step)
                Hex.encodeHex(response).endsWith("9000")
            }
        } catch (e: Exception) {
            false
        }
        verifyAcknowledgeUpdateCallback(stable)
    }

    @Synchronized
    private fun send(apdu: ByteArray): ByteArray {
        // Reconnects a closed tag. An IOException from connect or transceive reaches the
        // subscriber as an error.
        if (!isoDep.isConnected) isoDep.connect()
        return isoDep.transceive(apdu)
    }

    private companion object {
        const val stableChecks = 10
        val selectIsd: ByteArray = Hex.decodeHex("00A4040008A00000015100000000")
    }
}
