/*
 * Checks getCinAndBatch and getInstalledApps against a Device object that answers APDUs from a
 * fixed table and against a DeviceInfoClient made here. getInstalledApps is given a
 * DeviceDescription built in the test. Its platform version decides whether the apps are read from
 * the card or from the client.
 */
package com.galmevex.sec.local

import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.devices.Device
import com.galmevex.sec.local.models.AppStatus
import com.galmevex.sec.local.models.Capabilities
import com.galmevex.sec.local.models.DeviceBatch
import com.galmevex.sec.local.models.DeviceDescription
import com.galmevex.sec.local.models.InstalledApplication
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The local readers' APDU exchange (contract: SELECT ISD, GET DATA 45 / DF20, GET STATUS).
 */
class DeviceReaderTest {
    /** A card with CIN 0000A70D090706, batch 258 and two apps; anything else is 6D00. */
    private val card = object : Device {
        override val deviceId = "card"
        override val maxTransceiveLength = 255
        override fun isConnected() = true
        override fun close() {}
        override fun transceive(payload: ByteArray) = transceive(listOf(payload)).map { it[0] }
        override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> =
            Observable.just(payloadList.map { Hex.decodeHex(answer(Hex.encodeHex(it))) })

        // Matched on the whole uppercase hex of the APDU, so an APDU that differs in a single byte
        // gets 6D00.
        fun answer(apdu: String) = when (apdu) {
            "00A4040008A00000015100000000" -> "9000"
            "80CA004500" -> "45070000A70D0907069000"
            "80CADF2000" -> "DF2004000001029000"
            "80F24000024F0000" -> "09A000000617D51F7063070009A000000617F374C57E07009000"
            else -> "6D00"
        }
    }

    private val server = object : DeviceInfoClient {
        // The description never arrives, so the tests build the description that getInstalledApps
        // needs themselves.
        override fun getDeviceDescription(cin: String): Single<DeviceDescription> = Single.never()
        override fun getInstalledApps(cin: String): Observable<List<InstalledApplication>> =
            Observable.just(listOf(InstalledApplication("server$cin", AppStatus.INSTALLED)))
    }

    /**
     * Only the platform version varies; the CIN and batch 258 match the card.
     */
    private fun description(platformVersion: Long) = DeviceDescription(
        "0000A70D090706", Translations(mapOf("en" to "Ring")), null, DeviceBatch(258), null, null,
        Capabilities(platformVersion)
    )

    @Test
    fun cinAndBatchAreReadFromTheDevice() {
        val read = getCinAndBatch(card, server).blockingGet()
        assertEquals("0000A70D090706", Hex.encodeHex(read.cin))
        assertEquals(258, read.batchId)
    }

    @Test
    fun installedAppsComeFromTheDeviceBelowPlatformVersion3AndFromTheServerFrom3() {
        // With version 2, the ids come from the card's GET STATUS answer. With version 3, the
        // single id server0000A70D090706 shows the server was asked, with the CIN in uppercase
        // hex.
        assertEquals(listOf("d51f7063", "f374c57e"), getInstalledApps(card, description(2), server).blockingFirst().map { it.appId })
        assertEquals(listOf("server0000A70D090706"), getInstalledApps(card, description(3), server).blockingFirst().map { it.appId })
    }
}
