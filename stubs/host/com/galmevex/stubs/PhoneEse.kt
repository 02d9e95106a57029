// Stand-in for the phone's embedded secure element and the system's SE service (com.android.se) that
// android.se.omapi binds to: one reader "eSE1" whose sessions open basic and logical channels by AID and pass the
// APDUs to the element. The element keeps its state (security domain present or not, platform applet installed =
// personalised, CPLC, installed applications; the shared SecureElement answers the application APDUs). The
// framework's SEService, Reader, Session and Channel run unchanged on top of it.
package com.galmevex.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.ServiceSpecificException
import android.se.omapi.ISecureElementChannel
import android.se.omapi.ISecureElementListener
import android.se.omapi.ISecureElementReader
import android.se.omapi.ISecureElementService
import android.se.omapi.ISecureElementSession
import android.se.omapi.SEService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import java.io.File

class PhoneEse(val element: SecureElement, val cplc: String) {

    val sdPresent: Boolean get() = SD_AID in element.installedAids()
    val personalised: Boolean get() = PLATFORM_AID in element.installedAids()

    /**
     * GET DATA CPLC is the element's own; an application can be installed only once the security domain exists.
     * Each exchange takes APDU_MILLIS, as on the eSE's bus.
     */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        Thread.sleep(APDU_MILLIS)
        val cla = if (apdu[0].toInt() and 0x40 != 0) apdu[0].toInt() and 0x80 else apdu[0].toInt() and 0xFC
        val command = byteArrayOf(cla.toByte()) + apdu.copyOfRange(1, apdu.size)
        val head = SecureElement.toHex(command.copyOfRange(0, minOf(4, command.size)))
        if (head == "80CA9F7F") return SecureElement.hex("9F7F" + "%02X".format(cplc.length / 2) + cplc + "9000")
        if (head.startsWith("80E60C") && !sdPresent && !SecureElement.toHex(command).contains(SD_AID)) {
            return SecureElement.hex("6985")
        }
        return element.transceive(command)
    }

    private fun select(aid: ByteArray?): ByteArray {
        val answer = transceive(SecureElement.selectApdu(SecureElement.toHex(aid ?: SecureElement.hex(SecureElement.ISD_AID))))
        if (SecureElement.toHex(answer).endsWith("9000")) return answer
        throw ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, "AID not found on the eSE")
    }

    /** The system's SE service, as bindService hands it to SEService. */
    val service: ISecureElementService.Stub = object : ISecureElementService.Stub() {
        val reader = Reader()
        override fun getReaders(): Array<String> = arrayOf(READER)
        override fun getReader(name: String): ISecureElementReader =
            if (name == READER) reader else throw IllegalArgumentException("No reader $name")
        override fun isNfcEventAllowed(r: String, aid: ByteArray?, packages: Array<String>, userId: Int) =
            BooleanArray(packages.size)
        override fun getInterfaceVersion() = ISecureElementService.VERSION
        override fun getInterfaceHash(): String = ISecureElementService.HASH
    }

    inner class Reader : ISecureElementReader.Stub() {
        private val sessions = mutableListOf<Session>()
        override fun isSecureElementPresent() = true
        override fun openSession(): ISecureElementSession = synchronized(sessions) { Session().also { sessions += it } }
        override fun closeSessions() = synchronized(sessions) { sessions.toList().forEach { it.close() }; sessions.clear() }
        override fun reset() = false
        override fun getInterfaceVersion() = ISecureElementReader.VERSION
        override fun getInterfaceHash(): String = ISecureElementReader.HASH
    }

    inner class Session : ISecureElementSession.Stub() {
        private val channels = mutableListOf<Channel>()
        @Volatile private var closed = false
        override fun getAtr(): ByteArray = SecureElement.hex("3B8880010000000000000000")
        override fun close() { closeChannels(); closed = true }
        override fun closeChannels() = synchronized(channels) { channels.toList().forEach { it.close() } }
        override fun isClosed() = closed

        // The basic channel is busy while one is open (null, as the platform answers); a missing AID is NO_SUCH_ELEMENT.
        override fun openBasicChannel(aid: ByteArray?, p2: Byte, l: ISecureElementListener?): ISecureElementChannel? =
            synchronized(channels) {
                if (closed) throw ServiceSpecificException(SEService.IO_ERROR, "Session is closed")
                if (channels.any { it.basic }) return null
                Channel(true, select(aid)).also { channels += it }
            }

        override fun openLogicalChannel(aid: ByteArray?, p2: Byte, l: ISecureElementListener?): ISecureElementChannel? =
            synchronized(channels) {
                if (closed) throw ServiceSpecificException(SEService.IO_ERROR, "Session is closed")
                if (channels.count { !it.basic } >= 19) return null
                Channel(false, select(aid)).also { channels += it }
            }

        override fun getInterfaceVersion() = ISecureElementSession.VERSION
        override fun getInterfaceHash(): String = ISecureElementSession.HASH

        inner class Channel(val basic: Boolean, private val selectResponse: ByteArray) : ISecureElementChannel.Stub() {
            @Volatile private var closed = false
            override fun close() { closed = true; synchronized(channels) { channels.remove(this) } }
            override fun isClosed() = closed
            override fun isBasicChannel() = basic
            override fun getSelectResponse(): ByteArray = selectResponse
            override fun transmit(command: ByteArray): ByteArray {
                if (closed) throw IllegalStateException("Channel is closed")
                return this@PhoneEse.transceive(command)
            }
            override fun selectNext() = false
            override fun getInterfaceVersion() = ISecureElementChannel.VERSION
            override fun getInterfaceHash(): String = ISecureElementChannel.HASH
        }
    }

    companion object {
        const val READER = "eSE1"
        const val APDU_MILLIS = 50L
        const val SD_AID = "A00000000353504200015001"
        const val PLATFORM_AID = "A00000061702000900010101"
        const val CIN = "0000C92F2B2928"
        /** The value of ro.security.ese.cosname on this phone. */
        const val COS_NAME = "GX1_0100"

        /** The phone's eSE from the catalogue's entry for [cin], in one of the starting states personalised|sd|nosd. */
        fun fromCatalogue(state: String, cin: String = CIN): PhoneEse {
            val device = Catalogue.load().device(cin) ?: throw IllegalArgumentException("No device $cin in the catalogue")
            val aids = when (state) {
                "personalised" -> listOf(SD_AID, PLATFORM_AID)
                "sd" -> listOf(SD_AID)
                "nosd" -> emptyList()
                else -> throw IllegalArgumentException("eSE state is one of personalised, sd, nosd")
            }
            return PhoneEse(SecureElement(cin.uppercase(), device.get("batchId").asInt, aids), device.str("cplc")!!)
        }

        /**
         * Makes the running phone one that has this eSE: a Samsung phone whose ro.security.ese.cosname is set (the
         * getprop stand-in of stubs/host/system/bin answers it from /system/build.prop), the SE service bound by
         * SEService, and the SKMS agent app installed. Call after Phone.boot(), before the activity resumes.
         */
        fun install(ese: PhoneEse, agent: SkmsAgent = SkmsAgent(ese, Phone.backend)) {
            ShadowBuild.setManufacturer("samsung")
            ShadowBuild.setBrand("samsung")
            val getprop = File("/system/bin/getprop")
            val script = PhoneEse::class.java.classLoader.getResource("system/bin/getprop")!!.readBytes()
            if (!getprop.exists() || !getprop.readBytes().contentEquals(script)) {
                getprop.parentFile.mkdirs()
                getprop.writeBytes(script)
                getprop.setExecutable(true, false)
            }
            File("/system/build.prop").writeText("ro.product.manufacturer=samsung\nro.security.ese.cosname=$COS_NAME\n")
            val app = shadowOf(RuntimeEnvironment.getApplication())
            app.setUnbindServiceCallsOnServiceDisconnected(false) // as Android: only a service's death reports that
            app.setComponentNameAndServiceForBindServiceForIntent(
                Intent(ISecureElementService::class.java.name).setClassName("com.android.se", "com.android.se.SecureElementService"),
                ComponentName("com.android.se", "com.android.se.SecureElementService"), ese.service
            )
            app.setComponentNameAndServiceForBindServiceForIntent(
                Intent(SkmsAgent.ACTION).setPackage(SkmsAgent.PACKAGE),
                ComponentName(SkmsAgent.PACKAGE, SkmsAgent.ACTION), agent
            )
            SkmsAgent.installed = agent
        }
    }
}

/**
 * Robolectric's own SE service shadow answers every bind with its canned applets; this one (robolectric.properties)
 * lets ISecureElementService.Stub.asInterface run as on Android, so SEService gets the binder it was bound to.
 */
@Implements(value = ISecureElementService.Stub::class, isInAndroidSdk = false)
class ShadowSecureElementServiceStub
