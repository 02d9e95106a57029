/*
 * Sorts a raw command APDU by its header bytes into SELECT, channel-management or other kinds. It
 * also pulls out the AID, P2 and logical channel number where they apply.
 */
package com.galmevex.sec.omapi

import com.galmevex.sec.utils.Hex

object ApduHelper {
    private val SELECT = Hex.decodeHex("A404")
    private val OPEN_CHANNEL = Hex.decodeHex("700000")
    private val CLOSE_CHANNEL = Hex.decodeHex("7080")
    private const val NEXT_OCCURRENCE: Byte = 2

    sealed class ApduType {
        class SelectIsd(val channel: Int) : ApduType()
        class SelectNext(val channel: Int) : ApduType()
        class SelectAid(val aid: ByteArray, val p2: Byte, val channel: Int) : ApduType()
        object OpenChannel : ApduType()
        class CloseChannel(val channel: Int) : ApduType()
        class Other(val channel: Int) : ApduType()
    }

    fun classify(apdu: ByteArray): ApduType {
        return when {
            // Reading bytes 1 and 2 needs at least three bytes, or copyOfRange throws. A SELECT of
            // five bytes or fewer carries no AID and becomes SelectIsd.
            apdu.copyOfRange(1, 3).contentEquals(SELECT) -> when {
                apdu.size <= 5 -> ApduType.SelectIsd(getChannel(apdu[0].toInt() and 0xff))
                apdu[3] == NEXT_OCCURRENCE -> ApduType.SelectNext(getChannel(apdu[0].toInt() and 0xff))
                else -> {
                    val (aid, p2) = getSelectAid(apdu)
                    ApduType.SelectAid(aid, p2, getChannel(apdu[0].toInt() and 0xff))
                }
            }
            apdu.size <= 5 && apdu[0].toInt() and 0x80 == 0 && apdu.copyOfRange(1, 4)
                .contentEquals(OPEN_CHANNEL) -> ApduType.OpenChannel
            apdu.size <= 5 && apdu[0].toInt() and 0x80 == 0 && apdu.copyOfRange(1, 3)
                .contentEquals(CLOSE_CHANNEL) -> ApduType.CloseChannel(apdu[3].toInt())
            else -> ApduType.Other(getChannel(apdu[0].toInt() and 0xff))
        }
    }

    fun getSelectAid(apdu: ByteArray): Pair<ByteArray, Byte> {
        try {
            // Byte 4 is the AID length and is signed, so a length above 127, or one past the array
            // end, throws. For example, 00 A4 04 00 02 A0 01 yields AID A0 01 and P2 00.
            return Pair(apdu.copyOfRange(5, 5 + apdu[4]), apdu[3])
        } catch (e: Exception) {
            throw IllegalArgumentException("SELECT command was not constructed correctly", e)
        }
    }

    // Derives the logical channel number from the CLA byte
    private fun getChannel(cla: Int): Int {
        return when {
            // CLA 0x02 gives channel 2, and CLA 0x41 gives 4 + 1 = 5. Any other class falls back
            // to channel 0.
            cla and 0x70 == 0x00 -> cla and 0x03
            cla and 0x50 == 0x40 -> 4 + (cla and 0x0F)
            else -> 0
        }
    }
}
