package com.galmevex.android.ble

import com.galmevex.android.ble.Utils.Companion.getFormattedCrc16
import com.galmevex.android.ble.Utils.Companion.splitApdu
import com.galmevex.android.ble.Utils.Companion.toByteBufferSize
import com.galmevex.sec.utils.Hex
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * How InfineonBleProtocol frames a command: its length as 4 bytes little-endian, chunks of MTU - 3
 * bytes, and a CRC-16 (poly 0x1021, reflected, init and final XOR 0xFFFF) least significant byte first.
 */
class BleFramingTest {
    @Test
    fun crcIsTheReflectedCcittCrcLeastSignificantByteFirst() {
        assertEquals("6E90", Hex.encodeHex("123456789".toByteArray().getFormattedCrc16()))
        // CRC 0x003F: the leading zero byte must stay
        assertEquals("3F00", Hex.encodeHex(Hex.decodeHex("00FF").getFormattedCrc16()))
    }

    @Test
    fun commandIsSentAsLittleEndianLengthAndMtuSizedChunks() {
        assertEquals("2C010000", Hex.encodeHex(300.toByteBufferSize()))
        assertEquals(listOf(20, 20, 5), ByteArray(45).splitApdu(23 - 3).map { it.size })
    }
}
