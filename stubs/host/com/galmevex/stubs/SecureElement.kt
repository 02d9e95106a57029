// Stand-in for the secure element inside a device (NFC wearable, BLE wearable, the phone's eSE): it keeps the
// element's state (CIN, batch id, installed application AIDs) and answers the APDUs of the wire contract from it.
package com.galmevex.stubs

import java.io.ByteArrayOutputStream

class SecureElement(val cin: String, val batchId: Int, installedAids: Collection<String> = emptyList()) {

    private val installed = LinkedHashSet(installedAids.map { it.uppercase() })

    /** The AIDs installed now, as uppercase hex. */
    @Synchronized
    fun installedAids(): List<String> = installed.toList()

    /** The app ids installed now: the lowercase hex of each AID's last 4 bytes. */
    fun installedAppIds(): List<String> = installedAids().map { it.takeLast(8).lowercase() }

    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return sw(0x6700)
        val cla = apdu[0].toInt() and 0xFC
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val data = commandData(apdu) ?: return sw(0x6700)
        return when {
            cla == 0x00 && ins == 0xA4 && p1 == 0x04 -> select(data)
            cla == 0x80 && ins == 0xCA && p1 == 0x00 && p2 == 0x45 -> tlv(byteArrayOf(0x45), hex(cin))
            cla == 0x80 && ins == 0xCA && p1 == 0xDF && p2 == 0x20 ->
                tlv(byteArrayOf(0xDF.toByte(), 0x20), java.nio.ByteBuffer.allocate(4).putInt(batchId).array())
            cla == 0x80 && ins == 0xCA -> sw(0x6A88)
            cla == 0x80 && ins == 0xF2 && p1 == 0x40 -> getStatusApps()
            cla == 0x80 && ins == 0xE6 && p1 == 0x0C -> install(data)
            cla == 0x80 && ins == 0xE4 -> delete(data)
            else -> sw(0x6D00)
        }
    }

    private fun select(aid: ByteArray): ByteArray {
        val h = toHex(aid)
        return if (h == ISD_AID || h in installed) sw(0x9000) else sw(0x6A82)
    }

    private fun getStatusApps(): ByteArray {
        if (installed.isEmpty()) return sw(0x6A88)
        val out = ByteArrayOutputStream()
        for (aid in installed) {
            val bytes = hex(aid)
            out.write(bytes.size)
            out.write(bytes)
            out.write(0x07) // lifecycle: selectable
            out.write(0x00) // privileges
        }
        out.write(sw(0x9000))
        return out.toByteArray()
    }

    // data: load file AID (L + bytes), module AID (L + bytes), application AID (L + bytes), privileges, params, token
    private fun install(data: ByteArray): ByteArray {
        var i = 0
        repeat(2) {
            if (i >= data.size) return sw(0x6A80)
            i += 1 + (data[i].toInt() and 0xFF)
        }
        if (i >= data.size) return sw(0x6A80)
        val len = data[i].toInt() and 0xFF
        if (len == 0 || i + 1 + len > data.size) return sw(0x6A80)
        installed.add(toHex(data.copyOfRange(i + 1, i + 1 + len)))
        return byteArrayOf(0x00) + sw(0x9000)
    }

    // data: 4F L AID
    private fun delete(data: ByteArray): ByteArray {
        if (data.size < 2 || data[0] != 0x4F.toByte() || data.size < 2 + (data[1].toInt() and 0xFF)) return sw(0x6A80)
        val aid = toHex(data.copyOfRange(2, 2 + (data[1].toInt() and 0xFF)))
        return if (installed.remove(aid)) byteArrayOf(0x00) + sw(0x9000) else sw(0x6A88)
    }

    companion object {
        const val ISD_AID = "A000000151000000"
        const val INSTANCE_AID_PREFIX = "A000000617"

        /** An app's instance AID: A000000617 followed by the 4 bytes of its app id. */
        fun instanceAid(appId: String): String = INSTANCE_AID_PREFIX + appId.uppercase()

        fun selectApdu(aid: String): ByteArray = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00) + lc(hex(aid)) + byteArrayOf(0x00)

        fun installApdu(aid: String): ByteArray {
            val a = hex(aid)
            val data = byteArrayOf(0x00, 0x00, a.size.toByte()) + a + byteArrayOf(0x01, 0x00, 0x02, 0xC9.toByte(), 0x00, 0x00)
            return byteArrayOf(0x80.toByte(), 0xE6.toByte(), 0x0C, 0x00) + lc(data)
        }

        fun deleteApdu(aid: String): ByteArray {
            val a = hex(aid)
            return byteArrayOf(0x80.toByte(), 0xE4.toByte(), 0x00, 0x00) + lc(byteArrayOf(0x4F, a.size.toByte()) + a)
        }

        /** The element of a device in the backend's catalogue (its CIN, batch and starting apps). */
        fun fromCatalogue(cin: String): SecureElement {
            val device = Catalogue.load().device(cin) ?: throw IllegalArgumentException("No device $cin in the catalogue")
            val aids = device.getAsJsonArray("installedApps").map { Catalogue.load().instanceAid(it.asString) }
            return SecureElement(cin.uppercase(), device.get("batchId").asInt, aids)
        }

        fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        fun toHex(b: ByteArray): String = b.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

        private fun lc(data: ByteArray) = byteArrayOf(data.size.toByte()) + data

        private fun sw(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

        private fun tlv(tag: ByteArray, value: ByteArray) = tag + byteArrayOf(value.size.toByte()) + value + sw(0x9000)

        // Case 1/2 (no data) or case 3/4 (Lc, data, optional Le); null when Lc does not fit.
        private fun commandData(apdu: ByteArray): ByteArray? {
            if (apdu.size <= 5) return ByteArray(0)
            val lc = apdu[4].toInt() and 0xFF
            if (5 + lc > apdu.size) return null
            return apdu.copyOfRange(5, 5 + lc)
        }
    }
}
