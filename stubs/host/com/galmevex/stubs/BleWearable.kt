// Stands in for a BLE wearable: a peripheral that advertises the APDU exchange service (CA787E85-…) with its name and
// plays the device side of the wearable's BLE APDU protocol over GATT — the SE channel and status characteristics,
// buffer allocation, APDU chunks and their CRC, the response in MTU-sized indications and its CRC — answering the
// APDUs from its SecureElement. It reaches the app only through Android's Bluetooth APIs as Robolectric shadows them:
// its advertisements go to the running scans' callbacks (ShadowBluetoothLeScanner), and a connectGatt to its address
// gets a BluetoothGatt (ShadowBluetoothDevice's connection interceptor, ShadowBluetoothGatt) whose services it offers
// and whose callback it stands behind, as the radio and the wearable's firmware would. Events reach the app on one
// radio thread, like Android's Bluetooth binder thread.
package com.galmevex.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class BleWearable(val se: SecureElement, val name: String, val address: String = "C0:FF:EE:00:0B:1E") {
    /** Radio noise: flips a bit of the next APDU chunk the wearable receives (In) or the next response it sends (Out). */
    @Volatile var garbleNextIn = false
    @Volatile var garbleNextOut = false

    @Volatile private var powered = false
    private val links = mutableListOf<Link>()
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "ble-radio").apply { isDaemon = true } }
    private var advertising: ScheduledFuture<*>? = null
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    // The radio's next event; what goes wrong in the app's callback ends the app, as on Android.
    private fun later(delayMillis: Long = 0, event: () -> Unit) {
        radio.schedule({
            try { event() } catch (e: Throwable) { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e) }
        }, delayMillis, TimeUnit.MILLISECONDS)
    }

    /** Switches the wearable on: it advertises every 100 ms and accepts connections. */
    fun on(): BleWearable {
        powered = true
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        val main = Handler(Looper.getMainLooper())
        advertising = radio.scheduleAtFixedRate({ main.post { advertise(device) } }, 0, 100, TimeUnit.MILLISECONDS)
        return this
    }

    /** Switches it off: advertising stops, open links drop, and connection attempts fail. */
    fun off() {
        powered = false
        advertising?.cancel(false)
        later { synchronized(links) { links.toList() }.forEach { shadowOf(it.gatt).notifyDisconnection(address) } }
    }

    // An advertising packet and scan response: flags, the complete list of 128-bit service UUIDs, the complete name.
    private fun advertise(device: BluetoothDevice) {
        val scanner = adapter?.bluetoothLeScanner ?: return
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val n = name.toByteArray()
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((n.size + 1).toByte(), 9) + n
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).activeScans.filter { s -> s.scanFilters().isEmpty() || s.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    // Called inside connectGatt: the wearable stands behind the app's callback; it answers after a radio delay.
    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        if (!powered) {
            later(1000) { link.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        shadow.addDiscoverableService(service())
        synchronized(links) { links += link }
        later(50) { shadow.notifyConnection(address) }
    }

    private fun service() = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        WRITTEN.forEach { addCharacteristic(BluetoothGattCharacteristic(it, PROPERTY_WRITE, PERMISSION_WRITE)) }
        INDICATED.forEach {
            addCharacteristic(BluetoothGattCharacteristic(it, PROPERTY_INDICATE, 0).apply {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }

    /** One GATT connection: the wearable's side of the protocol, in front of the app's callback. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private val subscribed = HashSet<UUID>()
        private var channelOpen = false
        private var expected = -1
        private val command = ByteArrayOutputStream()
        private val response = ArrayDeque<ByteArray>()
        private var responseCrc: ByteArray? = null

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) synchronized(links) { links -= this }
            later { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = later { app.onServicesDiscovered(g, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val value = d.value.clone()
            later {
                if (value contentEquals BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) subscribed += d.characteristic.uuid
                else subscribed -= d.characteristic.uuid
                app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.clone()
            later {
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS)
                written(c.uuid, value)
            }
        }

        private fun written(uuid: UUID, value: ByteArray) {
            when (uuid) {
                SE_CHANNEL -> { channelOpen = value contentEquals byteArrayOf(1); indicate(SE_CHANNEL_STATUS, value + status(0)) }
                BUFFER_ALLOCATE -> {
                    val size = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).int
                    if (value.size != 4 || size !in 1..MAX_COMMAND) return indicate(BUFFER_ALLOCATE_STATUS, status(1))
                    expected = size
                    command.reset()
                    indicate(BUFFER_ALLOCATE_STATUS, status(0))
                }
                APDU -> {
                    val chunk = if (garbleNextIn) value.also { garbleNextIn = false; it[0] = (it[0].toInt() xor 1).toByte() } else value
                    if (expected < 0 || command.size() + chunk.size > expected) return indicate(APDU_STATUS, status(1))
                    command.write(chunk)
                    indicate(APDU_STATUS, status(0))
                }
                APDU_CRC -> {
                    val apdu = command.toByteArray()
                    when {
                        apdu.size != expected -> indicate(APDU_CRC_STATUS, status(2))
                        !(value contentEquals crc16(apdu)) -> indicate(APDU_CRC_STATUS, status(1))
                        else -> {
                            indicate(APDU_CRC_STATUS, status(0))
                            if (!channelOpen) indicate(SE_TRANSMISSION_STATUS, status(1))
                            else {
                                indicate(SE_TRANSMISSION_STATUS, status(0))
                                val answer = se.transceive(apdu)
                                responseCrc = crc16(answer)
                                if (garbleNextOut) { garbleNextOut = false; answer[0] = (answer[0].toInt() xor 1).toByte() }
                                answer.asIterable().chunked(MTU - 3).forEach { response.add(it.toByteArray()) }
                                sendResponse()
                            }
                        }
                    }
                    expected = -1
                }
                APDU_RESPONSE_STATUS -> sendResponse() // the phone took the last chunk: the next one, or the CRC
                RESPONSE_CRC_STATUS -> {}
            }
        }

        private fun sendResponse() {
            val chunk = response.removeFirstOrNull()
            if (chunk != null) indicate(APDU_RESPONSE, chunk)
            else responseCrc?.let { responseCrc = null; indicate(RESPONSE_CRC, it) }
        }

        // An indication reaches the app only when it has enabled indications on that characteristic.
        private fun indicate(uuid: UUID, value: ByteArray) {
            if (uuid in subscribed) app.onCharacteristicChanged(gatt, gatt.getService(SERVICE).getCharacteristic(uuid), value)
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("CA787E85-0C35-488F-89E0-549CA0225FC1")
        val SE_CHANNEL: UUID = UUID.fromString("F3EF8403-7D61-45F1-8306-ED86D428FAA8")
        val SE_CHANNEL_STATUS: UUID = UUID.fromString("8694AFD9-6916-4CA5-B236-268CF2A67E0B")
        val BUFFER_ALLOCATE: UUID = UUID.fromString("76F7337B-EF8B-4ADB-912D-0EC81C860743")
        val BUFFER_ALLOCATE_STATUS: UUID = UUID.fromString("EE933130-5901-4845-B01F-503F56967456")
        val APDU: UUID = UUID.fromString("33CFCBB9-A715-4801-A277-65D20F4F1E97")
        val APDU_STATUS: UUID = UUID.fromString("B95D63F3-3079-4B18-A038-F13002318B2A")
        val APDU_CRC: UUID = UUID.fromString("F9EB18B1-9C54-4787-BF88-F9CB5B6D1ABE")
        val APDU_CRC_STATUS: UUID = UUID.fromString("70F4565C-6CF9-48F6-9FB2-CC5515CB4779")
        val SE_TRANSMISSION_STATUS: UUID = UUID.fromString("DE49956D-2395-448C-9C21-530D04E47C86")
        val APDU_RESPONSE: UUID = UUID.fromString("A6E6EEA2-E67E-4B9A-B3C1-E60C5661D2CF")
        val APDU_RESPONSE_STATUS: UUID = UUID.fromString("EC05CBB1-15A6-49AF-84FD-3709AFBF7A55")
        val RESPONSE_CRC: UUID = UUID.fromString("E5AC1EDE-9886-423B-8537-ADF2E0E85BEE")
        val RESPONSE_CRC_STATUS: UUID = UUID.fromString("B337A27C-70D1-4FDB-896A-F463B52E0E25")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val WRITTEN = listOf(SE_CHANNEL, BUFFER_ALLOCATE, APDU, APDU_CRC, APDU_RESPONSE_STATUS, RESPONSE_CRC_STATUS)
        val INDICATED = listOf(SE_CHANNEL_STATUS, BUFFER_ALLOCATE_STATUS, APDU_STATUS, APDU_CRC_STATUS,
            SE_TRANSMISSION_STATUS, APDU_RESPONSE, RESPONSE_CRC)
        const val MTU = 23 // the default ATT MTU; the app asks for no other
        const val MAX_COMMAND = 65544

        /** A 4-byte status: its first byte is the code (0 = success), little-endian like every length. */
        fun status(code: Int) = byteArrayOf(code.toByte(), 0, 0, 0)

        /** CRC-16/X-25 (reflected 0x1021, init and final XOR FFFF), least significant byte first. */
        fun crc16(data: ByteArray): ByteArray {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
            }
            crc = crc xor 0xFFFF
            return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }

        private val worn = mutableMapOf<String, SecureElement>()
        private var current: BleWearable? = null

        /** The start command's `ble CIN` (that catalogue device's wearable starts advertising) and `ble off`. */
        fun command(arg: String?) {
            current?.off()
            current = null
            if (arg == null || arg == "off") return
            val cin = arg.uppercase()
            val name = Catalogue.load().device(cin)?.getAsJsonObject("name")?.get("en")?.asString ?: "Wearable $cin"
            current = BleWearable(worn.getOrPut(cin) { SecureElement.fromCatalogue(cin) }, name).on()
            println("BLE wearable \"$name\" (CIN $cin) advertises as ${current!!.address}")
        }
    }
}
