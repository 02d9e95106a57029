// Stand-in for an NFC wearable (a ring or band with a secure element inside, spoken to over ISO-DEP). Held to the
// phone (present()), Android hands its tag to the app's reader-mode callback (NfcAdapter, through Robolectric's
// ShadowNfcAdapter), and the tag's IsoDep (ShadowWearableIsoDep below, registered with @Config(shadows = ...))
// carries the app's APDUs to the wearable's SecureElement. Moved away (away()), the tag is lost: isConnected is
// false and transceive throws TagLostException, as on a phone.
package com.galmevex.stubs

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * dataProtected: the issuer protected the card's data objects, so GET DATA needs a secure channel (6982, security
 * status not satisfied), which the app never opens. registryProtected: the same for GET STATUS, so the installed
 * applications can't be listed.
 */
class NfcWearable(val element: SecureElement, val dataProtected: Boolean = false, val registryProtected: Boolean = false) {
    /** The tag's UID: the CIN's 7 bytes. */
    val uid: ByteArray = SecureElement.hex(element.cin.padStart(14, '0').takeLast(14))

    /** Each time the wearable comes into the field is a new tag session; an IsoDep of an older one is lost. */
    @Volatile
    internal var session = 0
        private set

    @Volatile
    var inField = false
        private set

    /** Holds the wearable to the phone: Android hands the tag to whichever app has reader mode on. */
    fun present() {
        seen[SecureElement.toHex(uid)] = this
        session++
        inField = true
        val tag = Tag.createMockTag(uid, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
        // Android calls the reader callback on its NFC thread, not on the app's main thread.
        Thread({ adapter.dispatchTagDiscovered(tag) }, "NFC").apply { start(); join() }
    }

    fun away() {
        inField = false
    }

    fun transceive(apdu: ByteArray): ByteArray {
        if (!inField) throw TagLostException("Tag was lost.")
        val getData = apdu.size >= 2 && apdu[0].toInt() and 0xFC == 0x80 && apdu[1] == 0xCA.toByte()
        val getStatus = apdu.size >= 2 && apdu[0].toInt() and 0xFC == 0x80 && apdu[1] == 0xF2.toByte()
        return if (dataProtected && getData || registryProtected && getStatus) byteArrayOf(0x69, 0x82.toByte())
            else element.transceive(apdu)
    }

    companion object {
        private val seen = ConcurrentHashMap<String, NfcWearable>()

        /** The wearable with this tag UID that has been held to the phone, if any. */
        fun byUid(uid: ByteArray): NfcWearable? = seen[SecureElement.toHex(uid)]

        /** Every wearable that has been held to the phone. */
        fun all(): Collection<NfcWearable> = seen.values

        /** The wearable with this CIN that was held to the phone before, or a new one in the catalogue's state. */
        fun withCin(cin: String): NfcWearable =
            seen.values.firstOrNull { it.element.cin == cin.uppercase() } ?: NfcWearable(SecureElement.fromCatalogue(cin))
    }
}

/** IsoDep over a tag of an NfcWearable: connect, transceive and close reach the wearable while it is in the field. */
@Implements(IsoDep::class)
class ShadowWearableIsoDep : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var isoDep: IsoDep
    private var session = -1

    private fun wearable(): NfcWearable? = NfcWearable.byUid(isoDep.tag.id)

    @Implementation
    override fun connect() {
        val w = wearable()?.takeIf { it.inField } ?: throw IOException("Tag is not in the field")
        session = w.session
    }

    @Implementation
    override fun isConnected(): Boolean = wearable()?.let { it.inField && it.session == session } ?: false

    @Implementation
    override fun close() {
        session = -1
    }

    @Implementation
    fun transceive(data: ByteArray): ByteArray {
        if (session == -1) throw IllegalStateException("Call connect() first!")
        if (!isConnected()) throw TagLostException("Tag was lost.")
        return wearable()!!.transceive(data)
    }

    @Implementation
    fun getMaxTransceiveLength(): Int = 261
}
