/*
 * Defines three callback interfaces. Each one names the UUIDs it wants, and BleGattServiceClient
 * compares them with equals to choose which listeners get an event.
 */
package com.galmevex.android.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

/**
 * Listeners that BleGattServiceClient calls for the GATT events of the characteristic (and
 * descriptor) each one names.
 */
object GattListener {
    interface CharacteristicWriteListener {
        fun getCharacteristicUuid(): UUID

        fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int)
    }

    interface CharacteristicChangedListener {
        fun getCharacteristicUuid(): UUID

        fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic, value: ByteArray)
    }

    interface DescriptorWriteListener {
        /**
         * Unlike the other two interfaces, this getter is spelled with "UUID" in capitals, and
         * implementations must override this exact name.
         */
        fun getCharacteristicUUID(): UUID

        fun getDescriptorUuid(): UUID

        fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int)
    }
}
