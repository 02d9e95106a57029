package com.galmevex.android.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.galmevex.sec.devices.Device
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * A BLE wearable, spoken to through InfineonBleProtocol. The first transceive connects when
 * connectGattClient has not been called yet. deviceId is the Bluetooth address.
 */
class InfineonBleDevice(context: Context, device: BluetoothDevice) : Device {
    private val gattClient = BleGattServiceClient(context, device)

    @Volatile
    private var ready = false

    override val deviceId: String = device.address

    override val maxTransceiveLength: Int = maxApduLength

    /**
     * Connects, enables the indications and opens the SE channel.
     */
    fun connectGattClient(): Completable =
        InfineonBleProtocol.connectGattClient(gattClient, timeout)
            .andThen(InfineonBleProtocol.enableAllNotifications(gattClient, timeout))
            .andThen(InfineonBleProtocol.manageSeChannel(gattClient, true, timeout))
            .doOnComplete { ready = true }

    override fun isConnected(): Boolean = ready && gattClient.isConnected()

    override fun transceive(payload: ByteArray): Observable<ByteArray> =
        transceive(listOf(payload)).map { it[0] }

    override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> =
        Completable.defer { if (isConnected()) Completable.complete() else connectGattClient() }
            .andThen(
                Observable.fromIterable(payloadList)
                    .concatMapSingle { InfineonBleProtocol.sendCommand(gattClient, it, timeout) }
                    .toList()
                    .toObservable()
            )

    /**
     * Closes the SE channel, then disconnects; does not wait.
     */
    override fun close() {
        val wasReady = ready
        ready = false
        (if (wasReady) InfineonBleProtocol.manageSeChannel(gattClient, false, timeout) else Completable.complete())
            .onErrorComplete()
            .subscribe { gattClient.disconnect() }
    }

    private companion object {
        const val timeout = 10L
        const val maxApduLength = 65544
    }
}
