/*
 * Shared pieces for the reducer tests. They provide one CIN and a store built from appReducer with
 * no initial state. They also provide a device whose calls never answer, and connected, which
 * wraps a device in a successful DeviceConnected action over NFC.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.devices.Device
import io.reactivex.rxjava3.core.Observable
import org.rekotlin.Store

const val CIN = "0000A70D090706"

/** The store as the app builds it, without middleware. */
fun newStore() = Store<AppState>(reducer = ::appReducer, state = null)

/** A device whose answers are never read by the reducers. */
class QuietDevice(override val deviceId: String = "04:A2:19") : Device {
    override val maxTransceiveLength = 255
    override fun isConnected() = true
    // Observable.never() emits nothing and never completes, so anything waiting on these calls
    // stays pending.
    override fun transceive(payload: ByteArray): Observable<ByteArray> = Observable.never()
    override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> = Observable.never()
    override fun close() {}
}

/**
 * The CIN and the value 7 are both wrapped as Result.ok, and stable defaults to true.
 */
fun connected(device: Device = QuietDevice(), cin: String = CIN, stable: Boolean = true) =
    DeviceConnected(DeviceConnection(device, Result.ok(cin), Result.ok(7), ConnectionType.Nfc, stable))
