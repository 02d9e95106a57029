package com.galmevex.sec.devices

import io.reactivex.rxjava3.core.Observable

/**
 * A secure-element device that takes APDUs (NFC wearable, BLE wearable, the phone's eSE).
 * deviceId names the device (e.g. a BT address); maxTransceiveLength is the longest APDU it takes.
 */
interface Device {
    val deviceId: String
    val maxTransceiveLength: Int

    fun isConnected(): Boolean

    /**
     * Sends one APDU and emits its response.
     */
    fun transceive(payload: ByteArray): Observable<ByteArray>

    /**
     * Sends the APDUs in order and emits their responses as one list.
     */
    fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>>

    fun close()
}
