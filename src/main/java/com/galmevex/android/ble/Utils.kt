/*
 * Byte and Bluetooth helpers written as extensions inside the Utils companion object, so code
 * outside Utils imports them through Utils.Companion. They encode lengths, split byte arrays into
 * chunks, describe GATT connection states and statuses as text, and compute a 16-bit CRC that
 * getFormattedCrc16 turns into bytes.
 */
package com.galmevex.android.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import com.galmevex.sec.utils.Hex

import java.nio.ByteBuffer
import java.util.UUID

class Utils {
    companion object {
        // Encodes a non-negative length as four little-endian bytes
        fun Int.toByteBufferSize(): ByteArray =
            when {
                this < 0 -> throw IllegalArgumentException("Command length shouldn't be negative")
                else -> {
                    // putInt writes big-endian, so reversing gives little-endian: 300 becomes 00
                    // 00 01 2C, then 2C 01 00 00.
                    ByteBuffer
                        .allocate(Int.SIZE_BYTES)
                        .putInt(this)
                        .array()
                        .reversedArray()
                }
            }

        /**
         * For example, 10 bytes with maxLength 4 give chunks of 4, 4 and 2. An empty array gives
         * an empty list, and a maxLength below 1 throws.
         */
        fun ByteArray.splitApdu(maxLength: Int) =
            asIterable().chunked(maxLength).map(List<Byte>::toByteArray)

        fun List<BluetoothGattService>.toUuid(): List<UUID> = map(BluetoothGattService::getUuid)

        fun Int.toConnectionStateDesc(): String =
            when (this) {
                BluetoothProfile.STATE_CONNECTED -> "Connected"
                BluetoothProfile.STATE_DISCONNECTED -> "Disconnected"
                else -> "Unknown connection state $this"
            }

        fun Int.toGattStatusDesc(): String =
            when (this) {
                BluetoothGatt.GATT_SUCCESS -> "Success"
                BluetoothGatt.GATT_READ_NOT_PERMITTED -> "Read is not permitted"
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "Write is not permitted"
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "Insufficient authentication"
                BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "Insufficient encryption"
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "Request is not supported"
                BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "Invalid attribute length"
                BluetoothGatt.GATT_CONNECTION_CONGESTED -> "Connection is congested"
                BluetoothGatt.GATT_FAILURE -> "Operation failed"
                BluetoothGatt.GATT_INVALID_OFFSET -> "Invalid offset"
                else -> "Unknown gatt status $this"
            }

        // Two CRC bytes, least significant first
        fun ByteArray.getFormattedCrc16(): ByteArray =
            Hex.decodeHex(crc16(this).toString(16).padStart(4, '0')).reversedArray()

        // CRC-16 with polynomial 0x1021, initial value 0xFFFF, reflected input and output, final XOR 0xFFFF
        private fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data.iterator()) {
                // Integer.reverse moves the byte's bits, reversed, into the top eight bits, and
                // ushr 24 drops the reversed sign-extension bits. So 0x01 becomes 0x80, and 0x80
                // becomes 0x01.
                var bt = Integer.reverse(b.toInt())
                bt = bt ushr 24
                (0 until 8).forEach {
                    val msb = crc and 0x8000
                    // This parses as (bt shl (it + 8)) and 0x8000, so bit 7 - it of bt lands on
                    // bit 15 and is compared with the CRC's top bit.
                    val inputBit = bt shl it + 8 and 0x8000
                    crc = if (msb != inputBit) {
                        crc shl 1 xor 0x1021
                    } else {
                        crc shl 1
                    }
                }
            }
            // This clears the bits that the unmasked shifts pushed above bit 15, then reflects the
            // low 16 bits. Empty data gives 0xFFFF xor 0xFFFF, which is 0.
            return Integer.reverse((crc xor 0xFFFF) and 0xFFFF) ushr 16
        }
    }
}
