/*
 * Wraps an SeConnection as a Device and adds checks for whether the secure element can be, or
 * already is, personalized. A batch transceive opens the connection, switches to the io scheduler
 * and sends each payload in turn. It emits one list of responses, in input order, and a failure on
 * one payload does not stop the batch. isPersonalized opens the connection, tries to open a
 * channel to the platform applet AID, and then closes the channel and the connection. The
 * companion reads a COS name from a system property through getprop and uses it to decide whether
 * the device is personalizable.
 */
package com.galmevex.sec.samsung

import android.os.Build
import android.util.Log

import com.galmevex.sec.devices.Device
import com.galmevex.sec.omapi.SeConnection
import com.galmevex.sec.utils.Hex

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class SamsungDevice(private val mSeConnection: SeConnection) : Device {
    private val tag = "SamsungDevice"

    override fun transceive(payload: ByteArray): Observable<ByteArray> {
        // The batch always adds exactly one entry per payload, so index 0 of a one-element batch
        // always exists.
        return transceive(listOf(payload)).map { it[0] }
    }

    override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> {
        // The Boolean emitted by open() is not inspected, so each value it emits runs one full
        // batch.
        return openConnection()
            .observeOn(Schedulers.io())
            .flatMap {
                Observable.create { emitter ->
                    val result = mutableListOf<ByteArray>()
                    // Payloads go out one at a time in list order, so result[i] answers
                    // payloadList[i]; an empty list emits an empty list.
                    for (payload in payloadList) {
                        try {
                            result.add(mSeConnection.transceive(payload))
                        } catch (e: NoSuchElementException) {
                            // A NoSuchElementException becomes the two bytes 6A 82, which keeps
                            // the list aligned with the payloads.
                            result.add(byteArrayOf(0x6A.toByte(), 0x82.toByte()))
                            Log.w(tag, "Selected application/file not found, returned 6A82")
                        } catch (e: Exception) {
                            // Any other exception yields a zero-length array instead of an error,
                            // so callers must check for empty responses.
                            result.add(byteArrayOf())
                            Log.w(tag, e.toString())
                        }
                    }
                    emitter.onNext(result)
                    emitter.onComplete()
                }
            }
    }

    override fun close() {
        mSeConnection.close()
    }

    override fun isConnected(): Boolean {
        return mSeConnection.isConnected()
    }

    fun openConnection() = mSeConnection.open()

    /**
     * Checks whether device is already in operative state (SKMS perso completed).
     *
     * @return true if personalized, false if not.
     */
    fun isPersonalized(): Single<Boolean> = mSeConnection.open().firstOrError().map {
        // The channel is opened only if the connection emitted true; a non-empty response means
        // personalized, and an empty response or any exception means false.
        try {
            // check connection first
            if (it) mSeConnection.openChannel(platformAppletAid, 0).size != 0 else false
        } catch (e: Exception) {
            false
        }
    }.onErrorReturn { false }
        .map {
            // close channel and close connection
            mSeConnection.closeChannel()
            // This runs after onErrorReturn, so the close also happens when open() fails or
            // completes without emitting.
            mSeConnection.close()
            it
        }


    override val deviceId = "Samsung"

    override val maxTransceiveLength = Int.MAX_VALUE


    companion object {
        private val platformAppletAid = Hex.decodeHex("A00000061702000900010101")

        /**
         * Check if a suitable COS exists in the device.
         *
         * @return true if this is a Samsung device with a COS that can be personalized.
         */
        fun isPersonalizable() =
            Build.MANUFACTURER.lowercase(Locale.getDefault()) == "samsung" && !getCosName().isNullOrEmpty()

        /**
         * An empty property gives null; otherwise the text before the first underscore is
         * lowercased, so "Abc_12" becomes "abc".
         */
        fun getCosName(): String? =
            getFromBuildProp("ro.security.ese.cosname").let { if (it.isEmpty()) null else it.split("_")[0].lowercase(Locale.getDefault()) }

        /**
         * Get property value from system
         */
        private fun getFromBuildProp(propKey: String): String {
            return try {
                val process = ProcessBuilder("/system/bin/getprop", propKey)
                    .redirectErrorStream(true)
                    .start()
                // All output lines are joined with no separator, and the process is destroyed only
                // after its output has been read.
                BufferedReader(InputStreamReader(process.inputStream)).readLines()
                    .fold("") { acc, e -> acc + e }
                    .also {
                        process.destroy()
                    }
            } catch (e: IOException) {
                // Any failure returns "", which getCosName turns into null, which makes
                // isPersonalizable false.
                e.printStackTrace()
                ""
            } catch (e: Exception) {
                Log.d(
                    "SamsungDevice",
                    "Unexpected exception occurred while reading system property $propKey"
                )
                e.printStackTrace()
                ""
            }
        }
    }

}
