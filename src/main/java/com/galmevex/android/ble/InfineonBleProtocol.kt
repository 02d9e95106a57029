/*
 * Drives a command and response exchange with a device over one BLE GATT service, turning each
 * protocol step into an RxJava Completable or Single. A caller connects with connectGattClient,
 * turns on indications with enableAllNotifications, may open the channel with manageSeChannel, and
 * then calls sendCommand for each command. sendCommand allocates a device buffer and writes the
 * command in chunks. It then sends the command's CRC while waiting for the transmission status,
 * collects the response chunks and their CRC, and checks that CRC before writing a status back.
 * Most steps write one characteristic and wait for an indication on a paired status
 * characteristic, then compare its four bytes with fixed codes, adding listeners before the write
 * and removing them on a result or timeout.
 */
package com.galmevex.android.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds nothing but UUID constants; every method takes the client to act on and keeps any per-call
 * state inside its own listeners.
 */
object InfineonBleProtocol {
    /**
     * The only service this object addresses; every characteristic below is looked up under it,
     * and connectGattClient passes it as the service set to connect for.
     */
    val apduExchangeService: UUID = UUID.fromString("CA787E85-0C35-488F-89E0-549CA0225FC1");

    /**
     * Most private characteristics below come in pairs: the code writes the first and reads the
     * device's answer from an indication on its ...Status partner. apduResponse and responseCrc
     * are indicated by the device instead, and are answered through apduResponseStatus and
     * responseCrcStatus.
     */
    private val seChannel =
        UUID.fromString("F3EF8403-7D61-45F1-8306-ED86D428FAA8");
    private val seChannelStatus =
        UUID.fromString("8694AFD9-6916-4CA5-B236-268CF2A67E0B");
    private val bufferAllocate =
        UUID.fromString("76F7337B-EF8B-4ADB-912D-0EC81C860743");
    private val bufferAllocateStatus =
        UUID.fromString("EE933130-5901-4845-B01F-503F56967456");
    private val apdu =
        UUID.fromString("33CFCBB9-A715-4801-A277-65D20F4F1E97");
    private val apduStatus =
        UUID.fromString("B95D63F3-3079-4B18-A038-F13002318B2A");
    private val apduCrc =
        UUID.fromString("F9EB18B1-9C54-4787-BF88-F9CB5B6D1ABE");
    private val apduCrcStatus =
        UUID.fromString("70F4565C-6CF9-48F6-9FB2-CC5515CB4779");
    private val seTransmissionStatus =
        UUID.fromString("DE49956D-2395-448C-9C21-530D04E47C86");
    private val apduResponse =
        UUID.fromString("A6E6EEA2-E67E-4B9A-B3C1-E60C5661D2CF");
    private val apduResponseStatus =
        UUID.fromString("EC05CBB1-15A6-49AF-84FD-3709AFBF7A55");
    private val responseCrc =
        UUID.fromString("E5AC1EDE-9886-423B-8537-ADF2E0E85BEE");
    private val responseCrcStatus =
        UUID.fromString("B337A27C-70D1-4FDB-896A-F463B52E0E25");
    /**
     * The standard Client Characteristic Configuration descriptor; writing ENABLE_INDICATION_VALUE
     * to it turns indications on for its characteristic.
     */
    private val clientCharacteristicConfiguration: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * The connect call runs at subscription, not when this method is called. The result completes
     * on connectionEstablished and errors with InfineonBleException on connectionFailed. If
     * neither arrives within timeout seconds, timeout emits a TimeoutException instead.
     */
    fun connectGattClient(gattClient: BleGattServiceClient, timeout: Long): Completable =
        Completable.create { emitter ->
            gattClient.connect(
                false, object : BleConnectionListener {
                    override fun connectionEstablished() {
                        emitter.onComplete()
                    }

                    override fun connectionFailed() {
                        emitter.onError(InfineonBleException("Could not connect to wearable"))
                    }
                },
                hashSetOf(apduExchangeService)
            )
        }.timeout(timeout, TimeUnit.SECONDS)

    /**
     * Shared by every request step that has a status characteristic: value goes to
     * characteristicWriteUuid, and the result is the next indication seen on
     * characteristicIndicateUuid.
     */
    private fun writeCharacteristicAndWaitForIndication(
        gattClient: BleGattServiceClient,
        serviceUuid: UUID,
        characteristicWriteUuid: UUID,
        characteristicIndicateUuid: UUID,
        value: ByteArray,
        timeout: Long
    ): Single<ByteArray> {
        // Lazy: the write listener is registered only when zip subscribes, which happens before
        // changedEmitter's body runs and sends the write.
        val writeEmitter = Completable.create { emitter ->
            gattClient.addCharacteristicWriteListener(object :
                GattListener.CharacteristicWriteListener {
                override fun getCharacteristicUuid(): UUID = characteristicWriteUuid
                override fun onCharacteristicWrite(
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    // Removed on the first callback for this characteristic, so a later write to
                    // the same characteristic by another call is not taken as this call's result.
                    gattClient.removeCharacteristicWriteListener(this)
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        emitter.onComplete()
                    } else {
                        emitter.onError(InfineonBleException("Characteristic write failed with error ${with(Utils) { status.toGattStatusDesc() }}"))
                    }
                }
            }.also { emitter.setCancellable { gattClient.removeCharacteristicWriteListener(it) } })
        }
        val changedEmitter = Single.create<ByteArray> { emitter ->
            gattClient.addCharacteristicChangedListener(object :
                GattListener.CharacteristicChangedListener {
                override fun getCharacteristicUuid(): UUID = characteristicIndicateUuid
                override fun onCharacteristicChanged(
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray
                ) {
                    gattClient.removeCharacteristicChangedListener(this)
                    emitter.onSuccess(value)
                }
            }.also { emitter.setCancellable { gattClient.removeCharacteristicChangedListener(it) } })
            // Sent last, after both listeners exist, so neither the write callback nor a fast
            // indication can arrive unheard.
            gattClient.writeCharacteristic(serviceUuid, characteristicWriteUuid, value)
        }
        // The result is the indication value, and it succeeds only once the write has also reported
        // success. A failed write errors the whole call, and a failed or timed-out call removes
        // both listeners. Zip hands the result on from the GATT callback that completes it, so the
        // next step listens before the device's next indication.
        return Single.zip(writeEmitter.toSingleDefault(Unit), changedEmitter) { _, indicated -> indicated }
            .timeout(timeout, TimeUnit.SECONDS)
    }

    /**
     * Listens without writing, for an indication the device sends on its own. sendCommand
     * subscribes it alongside the CRC write so that the listener is in place before that status
     * can arrive.
     */
    private fun waitForIndication(
        gattClient: BleGattServiceClient,
        characteristicIndicateUuid: UUID,
        timeout: Long
    ): Single<ByteArray> = Single.create<ByteArray> { emitter ->
        gattClient.addCharacteristicChangedListener(object :
            GattListener.CharacteristicChangedListener {
            override fun getCharacteristicUuid(): UUID = characteristicIndicateUuid
            override fun onCharacteristicChanged(
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                gattClient.removeCharacteristicChangedListener(this)
                emitter.onSuccess(value)
            }
        }.also { emitter.setCancellable { gattClient.removeCharacteristicChangedListener(it) } })
    }.timeout(timeout, TimeUnit.SECONDS)

    /**
     * Turns on local notification handling for the characteristic, then writes value into its
     * descriptor. It completes on a GATT_SUCCESS descriptor write, errors on any other status, and
     * times out after timeout seconds.
     */
    private fun enableNotification(
        gattClient: BleGattServiceClient,
        serviceUuid: UUID,
        characteristicUuid: UUID,
        descriptorUuid: UUID,
        value: ByteArray,
        timeout: Long
    ): Completable = Completable.create { emitter ->
        gattClient.addDescriptorWriteListener(object : GattListener.DescriptorWriteListener {
            // The listener matches on both the characteristic and the descriptor UUID, since every
            // characteristic here is configured through the same descriptor UUID.
            override fun getCharacteristicUUID(): UUID = characteristicUuid
            override fun getDescriptorUuid(): UUID = descriptorUuid
            override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) emitter.onComplete()
                else emitter.onError(RuntimeException("Gatt client failed writing notification descriptor"))
                // Removed after emitting, or when the call times out.
                gattClient.removeDescriptorWriteListener(this)
            }
        }.also { emitter.setCancellable { gattClient.removeDescriptorWriteListener(it) } })

        // The listener above is added before these calls so the descriptor write callback cannot
        // arrive before anything is listening. enableAllNotifications tolerates an
        // IllegalArgumentException only for seChannelStatus.
        gattClient.setNotificationCharacteristic(serviceUuid, characteristicUuid, true)
        gattClient.writeDescriptor(serviceUuid, characteristicUuid, descriptorUuid, value)
    }.timeout(timeout, TimeUnit.SECONDS)

    /**
     * Fixes the service, descriptor and value, so callers name only the status or response
     * characteristic to watch.
     */
    private fun enableInfineonIndication(
        gattClient: BleGattServiceClient,
        characteristicUuid: UUID,
        timeout: Long
    ): Completable =
        enableNotification(
            gattClient,
            apduExchangeService,
            characteristicUuid,
            clientCharacteristicConfiguration,
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
            timeout
        )

    /**
     * andThen subscribes each step only after the previous one completes, so the descriptor writes
     * go out one at a time in this order. The first failure stops the chain and leaves the later
     * characteristics unconfigured. timeout applies to each of the seven steps separately, so the
     * default of 10 allows up to 70 seconds in total.
     */
    fun enableAllNotifications(
        gattClient: BleGattServiceClient,
        timeout: Long = 10
    ): Completable =
        (enableInfineonIndication(gattClient, seChannelStatus, timeout)
            .onErrorComplete { it is IllegalArgumentException }) // optional characteristic
            .andThen(
                enableInfineonIndication(
                    gattClient,
                    bufferAllocateStatus,
                    timeout
                )
            )
            .andThen(enableInfineonIndication(gattClient, apduStatus, timeout))
            .andThen(enableInfineonIndication(gattClient, apduCrcStatus, timeout))
            .andThen(
                enableInfineonIndication(
                    gattClient,
                    seTransmissionStatus,
                    timeout
                )
            )
            .andThen(enableInfineonIndication(gattClient, apduResponse, timeout))
            .andThen(enableInfineonIndication(gattClient, responseCrc, timeout))

    /**
     * Writes 01 to open or 00 to close seChannel, and expects seChannelStatus to echo that command
     * followed by four zero bytes, so an open must answer 01 00 00 00 00. Presence is checked at
     * subscription, and a client without seChannel completes with no write.
     */
    fun manageSeChannel(
        gattClient: BleGattServiceClient,
        open: Boolean,
        timeout: Long
    ): Completable {
        val openCommand = byteArrayOf(0x01)
        val closeCommand = byteArrayOf(0x00)
        val successStatusCode = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        val commandValue = if (open) openCommand else closeCommand
        return Single.create<Boolean> { emitter ->
            emitter.onSuccess(gattClient.isCharacteristicPresent(apduExchangeService, seChannel))
        }.concatMapCompletable {
            if (it) {
                writeCharacteristicAndWaitForIndication(
                    gattClient,
                    apduExchangeService,
                    seChannel,
                    seChannelStatus,
                    commandValue,
                    timeout
                )
                    .flatMapCompletable { response ->
                        if (response contentEquals (commandValue + successStatusCode)) {
                            Completable.complete()
                        } else {
                            Completable.error(InfineonBleException("Could not ${if (open) "open" else "close"} SE channel, value returned was ${Hex.encodeHex(response)}"))
                        }
                    }
            } else Completable.complete()

        }
    }

    /**
     * Tells the device how large the command will be before any chunk is written; sendCommand
     * passes commandSize already formatted. Only 00 00 00 00 succeeds: outOfMemoryStatusCode gets
     * its own message, and any other answer gets a generic one.
     */
    private fun bufferAllocate(
        gattClient: BleGattServiceClient,
        commandSize: ByteArray,
        timeout: Long
    ): Completable {
        val successStatusCode = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        return writeCharacteristicAndWaitForIndication(
            gattClient,
            apduExchangeService,
            bufferAllocate,
            bufferAllocateStatus,
            commandSize,
            timeout
        ).flatMapCompletable { response ->
            if (response contentEquals successStatusCode) {
                Completable.complete()
            } else {
                val outOfMemoryStatusCode = byteArrayOf(0x01, 0x00, 0x00, 0x00)
                if (response contentEquals outOfMemoryStatusCode) {
                    Completable.error(InfineonBleException("Could not allocate buffer due to of memory error, value returned was ${Hex.encodeHex(response)}"))
                } else {
                    Completable.error(InfineonBleException("Could not allocate buffer, value returned was ${Hex.encodeHex(response)}"))
                }
            }
        }
    }

    /**
     * Writes one chunk to apdu and checks the answer on apduStatus, where bufferOverflowStatusCode
     * means this chunk would exceed the buffer size.
     */
    private fun writeApduChunk(
        gattClient: BleGattServiceClient,
        chunk: ByteArray,
        timeout: Long
    ): Completable {
        val successStatusCode = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        return writeCharacteristicAndWaitForIndication(
            gattClient,
            apduExchangeService,
            apdu,
            apduStatus,
            chunk,
            timeout
        ).flatMapCompletable { response ->
            if (response contentEquals successStatusCode) {
                Completable.complete()
            } else {
                val bufferOverflowStatusCode = byteArrayOf(0x01, 0x00, 0x00, 0x00)
                if (response contentEquals bufferOverflowStatusCode) {
                    Completable.error(InfineonBleException("Could not write apdu chunk because it would exceed buffer size, value returned was ${Hex.encodeHex(response)}"))
                } else {
                    Completable.error(InfineonBleException("Could not allocate buffer, value returned was ${Hex.encodeHex(response)}"))
                }
            }
        }
    }

    /**
     * Builds the chain in list order, but nothing is written until the result is subscribed; then
     * each chunk waits for the previous chunk's success status. An empty list completes at once,
     * and the first failing chunk stops the rest.
     */
    private fun writeApdu(
        gattClient: BleGattServiceClient,
        apduChunks: List<ByteArray>,
        timeout: Long
    ): Completable {
        var chained = Completable.complete()
        apduChunks.forEach { item ->
            chained =
                chained.andThen(writeApduChunk(gattClient, item, timeout))
        }
        return chained
    }

    /**
     * Sends the CRC of the whole command after the last chunk. The answer separates a CRC mismatch
     * from txBufferNotFullStatusCode, each with its own message, and any other non-zero code gets
     * a generic one.
     */
    private fun writeApduCrc(
        gattClient: BleGattServiceClient,
        crc16: ByteArray,
        timeout: Long
    ): Completable {
        val crcMismatchStatusCode = byteArrayOf(0x01, 0x00, 0x00, 0x00)
        val txBufferNotFullStatusCode = byteArrayOf(0x02, 0x00, 0x00, 0x00)
        val successStatusCode = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        return writeCharacteristicAndWaitForIndication(
            gattClient,
            apduExchangeService,
            apduCrc,
            apduCrcStatus,
            crc16,
            timeout
        ).flatMapCompletable { response ->
            if (response contentEquals successStatusCode) {
                Completable.complete()
            } else if (response contentEquals crcMismatchStatusCode) {
                Completable.error(InfineonBleException("APDU crc check failed, crc mismatch, value returned was ${Hex.encodeHex(response)}"))
            } else if (response contentEquals txBufferNotFullStatusCode) {
                Completable.error(InfineonBleException("APDU crc check failed, TX buffer not full, value returned was ${Hex.encodeHex(response)}"))
            } else {
                Completable.error(InfineonBleException("APDU crc check failed, value returned was ${Hex.encodeHex(response)}"))
            }
        }
    }

    /**
     * Waits for the status the device indicates on seTransmissionStatus; four codes are told
     * apart, and every other value gets a generic error.
     */
    private fun waitForSeTransmissionStatus(
        gattClient: BleGattServiceClient,
        timeout: Long
    ): Completable {
        val successStatusCode = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        val seNotPresentStatusCode = byteArrayOf(0x01, 0x00, 0x00, 0x00)
        val seCommunicationProtocolErrorStatusCode = byteArrayOf(0x02, 0x00, 0x00, 0x00)
        return waitForIndication(gattClient, seTransmissionStatus, timeout)
            .flatMapCompletable { response ->
                if (response contentEquals successStatusCode) {
                    Completable.complete()
                } else if (response contentEquals seNotPresentStatusCode) {
                    Completable.error(InfineonBleException("APDU transmission to SE failed because SE not present, value returned was ${Hex.encodeHex(response)}"))
                } else if (response contentEquals seCommunicationProtocolErrorStatusCode) {
                    Completable.error(InfineonBleException("APDU transmission to SE failed because of SE communication protocol error, value returned was ${Hex.encodeHex(response)}"))
                } else {
                    val rxBufferOutOfMemoryStatusCode = byteArrayOf(0x03, 0x00, 0x00, 0x00)
                    if (response contentEquals rxBufferOutOfMemoryStatusCode) {
                        Completable.error(InfineonBleException("APDU transmission to SE failed because of response buffer out of memory, value returned was ${Hex.encodeHex(response)}"))
                    } else {
                        Completable.error(InfineonBleException("APDU transmission to SE failed, value returned was ${Hex.encodeHex(response)}"))
                    }
                }
            }
    }

    /**
     * Collects the response as a stream. Each apduResponse indication is acknowledged by writing
     * four zero bytes to apduResponseStatus, with at most one such write in flight. A chunk that
     * arrives during a write only sets needsToWriteChar, and the write listener sends that
     * acknowledgement once the current write finishes. The caller applies the timeout; when it
     * runs out, the indication listeners are removed.
     */
    private fun receiveApduResponseAndCrc(gattClient: BleGattServiceClient): Single<ByteArray> =
        Observable.create<ByteArray> { emitter ->
            var isWritingChar = false
            // needsToWriteChar means an acknowledgement is owed but not yet sent; it stays set
            // while a write is in flight.
            var needsToWriteChar = false
            // Set once the CRC has arrived, so the stream may end as soon as no acknowledgement
            // write is pending.
            var readyToComplete = false
            val transmissionListener = object : GattListener.CharacteristicChangedListener {
                override fun getCharacteristicUuid(): UUID = apduResponse
                override fun onCharacteristicChanged(
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray
                ) {
                    // Emitted before acknowledging, so chunks are collected in arrival order.
                    emitter.onNext(value)
                    // Marked as owed first and cleared only when a write actually starts, so a
                    // chunk arriving mid-write leaves the flag set for the write listener.
                    needsToWriteChar = true
                    if (!isWritingChar) {
                        isWritingChar = true
                        needsToWriteChar = false
                        gattClient.writeCharacteristic(
                            apduExchangeService,
                            apduResponseStatus,
                            byteArrayOf(0x00, 0x00, 0x00, 0x00)
                        )
                    }
                }
            }
            // Its value is emitted last, so after toList and reduce the joined array ends with the
            // CRC bytes. Completion only follows this emit, so the list is never empty when reduce
            // runs.
            val crcListener = object : GattListener.CharacteristicChangedListener {
                override fun getCharacteristicUuid(): UUID = responseCrc
                override fun onCharacteristicChanged(
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray
                ) {
                    // The CRC itself is not acknowledged on apduResponseStatus; clearing the flag
                    // stops any further acknowledgement, and responseCrcStatusWrite answers the
                    // CRC afterwards.
                    needsToWriteChar = false
                    readyToComplete = true
                    emitter.onNext(value)
                    // Both indication listeners are removed here, so nothing that arrives after
                    // the CRC is collected.
                    gattClient.removeCharacteristicChangedListener(this)
                    gattClient.removeCharacteristicChangedListener(transmissionListener)
                    // If an acknowledgement write is still running, completion waits for its
                    // callback in the write listener.
                    if (!isWritingChar) {
                        emitter.onComplete()
                    }
                }
            }
            gattClient.addCharacteristicWriteListener(object :
                GattListener.CharacteristicWriteListener {
                override fun getCharacteristicUuid(): UUID = apduResponseStatus
                override fun onCharacteristicWrite(
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    // Example: chunk A starts a write, and chunk B arrives mid-write and sets
                    // needsToWriteChar, so this callback sends B's acknowledgement. If the CRC
                    // arrives during that second write, the next callback finds readyToComplete
                    // with nothing owed and completes the stream.
                    isWritingChar = false
                    if (!needsToWriteChar && readyToComplete) {
                        gattClient.removeCharacteristicWriteListener(this)
                        emitter.onComplete()
                    }
                    // Starts the owed acknowledgement here, keeping only one write to
                    // apduResponseStatus in flight at a time.
                    if (needsToWriteChar) {
                        isWritingChar = true
                        needsToWriteChar = false
                        gattClient.writeCharacteristic(
                            apduExchangeService,
                            apduResponseStatus,
                            byteArrayOf(0x00, 0x00, 0x00, 0x00)
                        )
                    }
                }
            })

            // Added after the write listener, so the callback for the first acknowledgement always
            // has a listener to reach.
            gattClient.addCharacteristicChangedListener(transmissionListener)
            gattClient.addCharacteristicChangedListener(crcListener)
            emitter.setCancellable {
                gattClient.removeCharacteristicChangedListener(transmissionListener)
                gattClient.removeCharacteristicChangedListener(crcListener)
            }
        }.toList().map { list ->
            list.reduce { acc, bytes ->
                acc + bytes
            }
        }

    /**
     * Splits the joined bytes into the response and a trailing two-byte CRC, recomputes the CRC
     * over the response with getFormattedCrc16 and compares the two. On a match it writes 00 00 00
     * 00 to responseCrcStatus, and returns the response without its CRC once that write reports
     * GATT_SUCCESS. With fewer than two bytes, copyOf throws and Single.create turns that into an
     * error.
     */
    private fun responseCrcStatusWrite(
        gattClient: BleGattServiceClient,
        responseAndCrc: ByteArray
    ): Single<ByteArray> = Single.create<ByteArray> { emitter ->
        val response = responseAndCrc.copyOf(responseAndCrc.size - 2)
        val crc16 = responseAndCrc.takeLast(2).toByteArray()
        val formattedCrc16 = with(Utils) { response.getFormattedCrc16() }

        val characteristicWriteListener = object : GattListener.CharacteristicWriteListener {
            override fun getCharacteristicUuid(): UUID = responseCrcStatus
            override fun onCharacteristicWrite(
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                gattClient.removeCharacteristicWriteListener(this)
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    emitter.onSuccess(response)
                } else {
                    emitter.onError(InfineonBleException("Characteristic write failed with error ${with(Utils) { status.toGattStatusDesc() }}"))
                }
            }
        }
        // The listener is registered only on this path, before the write, so its callback decides
        // the result.
        if (crc16 contentEquals formattedCrc16) {
            gattClient.addCharacteristicWriteListener(characteristicWriteListener)
            gattClient.writeCharacteristic(
                apduExchangeService,
                responseCrcStatus,
                byteArrayOf(0x00, 0x00, 0x00, 0x00)
            )
        } else {
            // 01 00 00 00 tells the device that the response CRC did not match.
            gattClient.writeCharacteristic(
                apduExchangeService,
                responseCrcStatus,
                byteArrayOf(0x01, 0x00, 0x00, 0x00)
            )
            // Errors at once instead of waiting for the mismatch write to report back.
            emitter.onError(
                InfineonBleException(
                    "CRC received for response does not match the computed value ${Hex.encodeHex(
                        formattedCrc16
                    )}"
                )
            )
        }
    }

    /**
     * Runs one command from start to finish and resolves with the response bytes, CRC removed. The
     * steps run strictly in order: buffer allocation, chunking, chunk writes, the CRC write
     * together with the transmission wait, then collection of the response and its CRC check. An
     * error or timeout in any step ends the whole Single.
     */
    fun sendCommand(
        gattClient: BleGattServiceClient,
        command: ByteArray,
        timeout: Long
    ): Single<ByteArray> {
        // Both are computed once, over the whole command rather than per chunk: commandSize for
        // bufferAllocate and crc16 for writeApduCrc.
        val commandSize = with(Utils) { command.size.toByteBufferSize() }
        val crc16 = with(Utils) { command.getFormattedCrc16() }
        // getApduChunks runs only after allocation succeeds, so getMaxSize is read at that point.
        // mergeArray subscribes the transmission wait before the CRC write so its listener is
        // already in place, and it finishes only when both finish. Response collection subscribes
        // after that, under its own timeout.
        return bufferAllocate(gattClient, commandSize, timeout)
            .andThen(getApduChunks(gattClient, command))
            .concatMapCompletable { item ->
                writeApdu(gattClient, item, timeout)
            }
            .andThen(
                Completable.mergeArray(
                    waitForSeTransmissionStatus(gattClient, timeout),
                    writeApduCrc(gattClient, crc16, timeout)
                )
            ).andThen(receiveApduResponseAndCrc(gattClient).timeout(timeout, TimeUnit.SECONDS))
            .concatMap { responseAndCrc ->
                responseCrcStatusWrite(gattClient, responseAndCrc)
            }
    }

    /**
     * Reads getMaxSize at subscription and passes splitApdu a chunk size three bytes smaller, so
     * 23 gives 20. All chunks arrive in one list, which writeApdu chains in order.
     */
    private fun getApduChunks(
        gattClient: BleGattServiceClient,
        command: ByteArray
    ): Single<MutableList<ByteArray>> = Single.create<MutableList<ByteArray>> { emitter ->
        val chunkSize = gattClient.getMaxSize() - 3 // 3 bytes of every write are protocol overhead

        emitter.onSuccess(with(Utils) { command.splitApdu(chunkSize) }.toMutableList())
    }

    /**
     * Carries the hex-encoded device answer in its message for the status checks; cause defaults
     * to null.
     */
    class InfineonBleException(message: String, cause: Throwable? = null) :
        Exception(message, cause)
}
