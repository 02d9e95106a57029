/*
 * Wraps one Android GATT connection to a single BLE device. connect stores the connection listener
 * and the required service UUIDs, and the callback object then starts service discovery once the
 * link is up and tells that listener the outcome, after which the listener is dropped. The gatt
 * field is the state every other call reads: it is set by connect and cleared by disconnect or by
 * a disconnect callback for the same connection, and the write and notification calls throw
 * IllegalStateException while it is null. GATT events are passed to registered listeners whose
 * characteristic (and descriptor) UUIDs match. The MTU is only recorded here, never requested.
 */
package com.galmevex.android.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A GATT client of one BLE device. GATT callbacks go to the listeners registered for their
 * characteristic; listeners may remove themselves while being called.
 */
@SuppressLint("MissingPermission")
class BleGattServiceClient(private val context: Context, private val device: BluetoothDevice) {
    private val tag = "BleGattServiceClient"

    /**
     * Written on the caller's thread and on the binder thread that runs the callbacks. isConnected
     * reads only this field, so it becomes true as soon as connectGatt returns, before the link or
     * discovery has finished.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null
    /**
     * Starts at 23, the Bluetooth default ATT MTU, which leaves 20 bytes per write. It changes
     * only when onMtuChanged reports success.
     */
    @Volatile
    private var mtu = 23
    /**
     * Set by connect and cleared by whichever callback reports the outcome first, so one connect
     * gives at most one outcome.
     */
    private var connectionListener: BleConnectionListener? = null
    private var requiredServices: Set<UUID> = emptySet()

    /**
     * Copy-on-write lists let listeners be added or removed from any thread while a callback
     * iterates. A listener that removes itself during a callback still receives that event.
     */
    private val writeListeners = CopyOnWriteArrayList<GattListener.CharacteristicWriteListener>()
    private val changedListeners = CopyOnWriteArrayList<GattListener.CharacteristicChangedListener>()
    private val descriptorListeners = CopyOnWriteArrayList<GattListener.DescriptorWriteListener>()

    /**
     * Connects and discovers services; the listener hears connectionEstablished once every one of
     * services is there, connectionFailed otherwise or when the link drops first.
     */
    fun connect(autoConnect: Boolean, listener: BleConnectionListener, services: HashSet<UUID>) {
        // Both fields are set before connectGatt, so callbacks that arrive on another thread
        // already see them.
        connectionListener = listener
        requiredServices = services
        gatt = device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * close releases the client right after the disconnect request, and gatt is cleared here
     * without waiting for the STATE_DISCONNECTED callback.
     */
    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    fun isConnected(): Boolean = gatt != null

    fun addCharacteristicWriteListener(listener: GattListener.CharacteristicWriteListener) {
        writeListeners.add(listener)
    }

    fun removeCharacteristicWriteListener(listener: GattListener.CharacteristicWriteListener) {
        writeListeners.remove(listener)
    }

    fun addCharacteristicChangedListener(listener: GattListener.CharacteristicChangedListener) {
        changedListeners.add(listener)
    }

    fun removeCharacteristicChangedListener(listener: GattListener.CharacteristicChangedListener) {
        changedListeners.remove(listener)
    }

    fun addDescriptorWriteListener(listener: GattListener.DescriptorWriteListener) {
        descriptorListeners.add(listener)
    }

    fun removeDescriptorWriteListener(listener: GattListener.DescriptorWriteListener) {
        descriptorListeners.remove(listener)
    }

    /**
     * Gives false before connecting and before discovery has found the service.
     */
    fun isCharacteristicPresent(service: UUID, characteristic: UUID): Boolean =
        gatt?.getService(service)?.getCharacteristic(characteristic) != null

    /**
     * Throws IllegalArgumentException when the characteristic is absent.
     */
    fun writeCharacteristic(service: UUID, characteristic: UUID, value: ByteArray) {
        val gatt = connectedGatt()
        val c = characteristic(gatt, service, characteristic)
        // From Android 13 (API 33), the value and the characteristic's own write type go into the
        // call. Below that, the value is first stored on the characteristic object. The result
        // arrives later through onCharacteristicWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(c, value, c.writeType)
        } else {
            @Suppress("DEPRECATION")
            c.value = value
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(c)
        }
    }

    /**
     * Turns local notifications of the characteristic on or off; throws IllegalArgumentException
     * when it is absent.
     */
    fun setNotificationCharacteristic(service: UUID, characteristic: UUID, enable: Boolean) {
        val gatt = connectedGatt()
        // This only enables local delivery. The peer sends notifications only after its
        // configuration descriptor is also written through writeDescriptor.
        gatt.setCharacteristicNotification(characteristic(gatt, service, characteristic), enable)
    }

    fun writeDescriptor(service: UUID, characteristic: UUID, descriptor: UUID, value: ByteArray) {
        val gatt = connectedGatt()
        val d = characteristic(gatt, service, characteristic).getDescriptor(descriptor)
            ?: throw IllegalArgumentException("Descriptor $descriptor of $characteristic is absent")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(d, value)
        } else {
            @Suppress("DEPRECATION")
            d.value = value
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(d)
        }
    }

    /**
     * The ATT MTU: a write carries at most this minus 3 bytes.
     */
    fun getMaxSize(): Int = mtu

    private fun connectedGatt(): BluetoothGatt = gatt ?: throw IllegalStateException("GATT client is not connected")

    private fun characteristic(gatt: BluetoothGatt, service: UUID, characteristic: UUID): BluetoothGattCharacteristic =
        gatt.getService(service)?.getCharacteristic(characteristic)
            ?: throw IllegalArgumentException("Characteristic $characteristic of $service is absent")

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(tag, "Connection state ${with(Utils) { newState.toConnectionStateDesc() }}, status $status")
            when (newState) {
                // Discovery reports back through onServicesDiscovered, which completes the
                // connect.
                BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The identity check keeps a late callback from an earlier connection from
                    // clearing a gatt that a newer connect has set.
                    gatt.close()
                    if (this@BleGattServiceClient.gatt === gatt) this@BleGattServiceClient.gatt = null
                    // Once discovery has reported and the listener is gone, a later drop reaches
                    // nobody.
                    connectionListener?.connectionFailed()
                    connectionListener = null
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val found = with(Utils) { gatt.services.toUuid() }
            // The listener is taken and cleared first, so a repeated discovery callback returns
            // here and only one outcome is reported.
            val listener = connectionListener ?: return
            connectionListener = null
            // With required {A, B}, finding {A, B, C} gives connectionEstablished and finding {A}
            // gives connectionFailed. An empty required set passes whenever the status is success.
            if (status == BluetoothGatt.GATT_SUCCESS && found.containsAll(requiredServices)) {
                listener.connectionEstablished()
            } else {
                Log.w(tag, "Services $requiredServices not all found in $found")
                listener.connectionFailed()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // A failed change keeps the previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) this@BleGattServiceClient.mtu = mtu
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Every listener with an equal UUID is called, in registration order. Listeners for
            // other characteristics are skipped.
            writeListeners.filter { it.getCharacteristicUuid() == characteristic.uuid }
                .forEach { it.onCharacteristicWrite(characteristic, status) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            changedListeners.filter { it.getCharacteristicUuid() == characteristic.uuid }
                .forEach { it.onCharacteristicChanged(characteristic, value) }
        }

        // Below Android 13 this form is called instead. A null value becomes an empty array, and
        // the event goes on to the three-argument override, so listeners see one path.
        @Deprecated("Called below Android 13 only")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: byteArrayOf())
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Both UUIDs must match, because one descriptor UUID, such as the standard client
            // configuration descriptor, appears under many characteristics.
            descriptorListeners.filter {
                it.getCharacteristicUUID() == descriptor.characteristic.uuid && it.getDescriptorUuid() == descriptor.uuid
            }.forEach { it.onDescriptorWrite(descriptor, status) }
        }
    }
}
