package com.galmevex.sec.local

import com.galmevex.sec.delivery.DeliverySecClient
import com.galmevex.sec.devices.Device
import com.galmevex.sec.local.models.AppStatus
import com.galmevex.sec.local.models.DeviceDescription
import com.galmevex.sec.local.models.InstalledApplication
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.IOException

/**
 * The CIN and batch as the device itself reports them.
 */
class CinAndBatch(val cin: ByteArray, val batchId: Int)

/**
 * Reads the CIN (GET DATA tag 45) and the batch (GET DATA tag DF20) from the device's security
 * domain in one exchange.
 */
@Suppress("UNUSED_PARAMETER")
fun getCinAndBatch(device: Device, deviceInfoClient: DeviceInfoClient): Single<CinAndBatch> =
    device.transceive(listOf(Apdus.selectIsd, Apdus.getCin, Apdus.getBatch))
        .firstOrError()
        .map { (select, cin, batch) ->
            Apdus.check(select, "SELECT ISD")
            CinAndBatch(Apdus.tlvValue(cin, "45"), Apdus.tlvValue(batch, "DF20").fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) })
        }

/**
 * The backend's description of the device, found by the CIN read from it; second is the batch
 * the device itself reports.
 */
@Suppress("UNUSED_PARAMETER")
fun getDescriptionAndBatch(
    device: Device,
    deviceInfoClient: DeviceInfoClient,
    deliverySecClient: DeliverySecClient
): Observable<Pair<DeviceDescription, Int>> =
    getCinAndBatch(device, deviceInfoClient).flatMap { read ->
        Utils.getDeviceDescription(deviceInfoClient, Hex.encodeHex(read.cin)).map { Pair(it, read.batchId) }
    }.toObservable()

/**
 * From the device below platform version 3 (or without a CIN), from the backend from 3 on.
 */
fun getInstalledApps(
    device: Device,
    deviceDescription: DeviceDescription,
    deviceInfoClient: DeviceInfoClient
): Observable<List<InstalledApplication>> {
    val cin = deviceDescription.cin
    return if ((deviceDescription.capabilities?.platformVersion ?: 0L) < 3 || cin == null) {
        Utils.getInstalledAppsFromDevice(device)
    } else {
        Utils.getInstalledAppsFromServer(cin, deviceInfoClient)
    }
}

object Utils {
    fun getDeviceDescription(deviceInfoClient: DeviceInfoClient, cin: String): Single<DeviceDescription> =
        deviceInfoClient.getDeviceDescription(cin)

    /**
     * GET STATUS over the applications: each entry is L AID lifecycle privileges; the appId is the
     * lowercase hex of the AID's last 4 bytes. 6A88 means no app.
     */
    fun getInstalledAppsFromDevice(device: Device): Observable<List<InstalledApplication>> =
        device.transceive(listOf(Apdus.selectIsd, Apdus.getStatusApps)).map { (select, status) ->
            Apdus.check(select, "SELECT ISD")
            if (Apdus.statusWord(status) == "6A88") return@map emptyList<InstalledApplication>()
            Apdus.check(status, "GET STATUS")
            val apps = mutableListOf<InstalledApplication>()
            var i = 0
            while (i < status.size - 2) {
                val aid = status.copyOfRange(i + 1, i + 1 + (status[i].toInt() and 0xFF))
                apps.add(InstalledApplication(Hex.encodeHex(aid.copyOfRange(aid.size - 4, aid.size)).lowercase(), AppStatus.INSTALLED))
                i += 1 + aid.size + 2
            }
            apps
        }

    fun getInstalledAppsFromServer(cin: String, deviceInfoClient: DeviceInfoClient): Observable<List<InstalledApplication>> =
        deviceInfoClient.getInstalledApps(cin)
}

/**
 * The GlobalPlatform card-manager commands these readers send.
 */
private object Apdus {
    val selectIsd: ByteArray = Hex.decodeHex("00A4040008A00000015100000000")
    val getCin: ByteArray = Hex.decodeHex("80CA004500")
    val getBatch: ByteArray = Hex.decodeHex("80CADF2000")
    val getStatusApps: ByteArray = Hex.decodeHex("80F24000024F0000")

    fun statusWord(response: ByteArray): String =
        if (response.size < 2) "" else Hex.encodeHex(response.copyOfRange(response.size - 2, response.size))

    fun check(response: ByteArray, command: String) {
        if (statusWord(response) != "9000") throw IOException("$command failed with status '${statusWord(response)}'")
    }

    /**
     * The value of a one-TLV response "tag L value 9000".
     */
    fun tlvValue(response: ByteArray, tag: String): ByteArray {
        check(response, "GET DATA $tag")
        val t = Hex.decodeHex(tag)
        if (!response.copyOfRange(0, t.size).contentEquals(t)) throw IOException("GET DATA $tag answered another tag")
        val length = response[t.size].toInt() and 0xFF
        return response.copyOfRange(t.size + 1, t.size + 1 + length)
    }
}
