/*
 * Wraps a secure element service, reader and session, so that APDUs arrive as raw bytes and are
 * routed to a basic channel or to numbered logical channels. open chains startService, reader
 * selection and session opening in that order, and every channel method needs the session this
 * leaves behind. transceive classifies each command and dispatches it to a select,
 * channel-management or send method. Logical channel numbers are first handed out as reservations
 * in channelsToOpen and only opened on the session when a select, command or select-next first
 * uses them. close tears everything down from channels outward and resets all state.
 */
package com.galmevex.sec.omapi

import android.content.Context
import android.os.Build
import android.util.Log
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.NoSuchElementException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Generic interface providing access to the Secure Element.
 */
abstract class SeConnection {

    val tag: String = "SeConnection"

    /**
     * Read by getReader when open subscribes; close shuts it down and sets it to null.
     */
    internal var service: SEService? = null
    private var reader: Reader? = null

    private var session: Session? = null
    private var basicChannel: Channel? = null
    /**
     * Maps the channel number given to the caller to the session channel actually opened for it.
     */
    private var logicalChannels: HashMap<Int, Channel> = HashMap()
    /**
     * Numbers already handed out by openLogicalChannel() but not yet opened on the session; a
     * number leaves this list when it is opened, and returns to it if opening fails.
     */
    private var channelsToOpen: MutableList<Int> = mutableListOf()

    @SuppressWarnings("TooGenericExceptionThrown")
    class SeConnectionException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Open the connection, and return after it has been successfully opened.
     */
    internal abstract fun startService(): Completable

    /**
     * Open the SE connection, if it is not open already.
     */
    fun open(): Observable<Boolean> {
        // A session that is open and not closed counts as connected, so an existing connection is
        // reused instead of starting the service again.
        return when {
            isConnected() -> {
                Log.d(tag, "SE already connected")
                Observable.just(true)
            }
            else -> {
                Log.d(tag, "Starting SE connection")
                // The defer calls make getReader and openSession read service and reader only at
                // subscription, after the previous step has set them; the whole chain fails with a
                // TimeoutException if it does not finish within 5 seconds.
                startService()
                    .andThen(Completable.defer { getReader() })
                    .andThen(Completable.defer { openSession() })
                    .andThen(Observable.just(true))
                    .timeout(5, TimeUnit.SECONDS, Observable.error(TimeoutException("SE connection timed out while opening")))
            }
        }
    }

    /**
     * Close the connection, if it is open.
     */
    fun close() {
        Log.d(tag, "Closing SE connection")
        // Channels are closed before sessions, and sessions before the service is shut down, so
        // each level is released while its owner still exists.
        session?.closeChannels()
        reader?.closeSessions()

        basicChannel = null
        session = null
        reader = null

        // Fresh collections drop both opened and reserved numbers, so numbering starts again at 1
        // after the next open.
        logicalChannels = HashMap()
        channelsToOpen = mutableListOf()

        service?.shutdown()
        service = null
    }

    /**
     * Null (no session) and true (closed session) both map to false.
     */
    fun isConnected() = when (session?.isClosed()) {
        null, true -> false
        false -> true
    }.also { isConnected ->
        Log.d(tag, when (isConnected) {
            true -> "Session is opened"
            false -> "No session has been opened"
        })
    }

    /**
     * SEND command
     * Send the command to the opened channel
     * @param command apdu to send
     * @return card response
     */
    fun sendCommand(command: ByteArray): ByteArray {
        val channel = basicChannel
            ?: error("No basic channel open, not able to send command")

        return sendCommand(channel, command)
    }

    fun sendCommand(logicalChannel: Int, command: ByteArray): ByteArray {
        // A reserved number is opened here with no AID and P2 0; if that fails, the exception
        // propagates and the number stays reserved.
        if (logicalChannel in channelsToOpen) {
            // If this channel has not been opened yet, open it here, best effort
            openLogicalChannel(logicalChannel, null, 0)
        }
        val channel = logicalChannels[logicalChannel]
            ?: error("Channel $logicalChannel is not opened, not able to send command")

        Log.d(tag, "Sending command through logical channel $logicalChannel")

        return sendCommand(channel, command)
    }

    /**
     * Every public send path ends here, so each command and response is logged as hex around
     * transmit.
     */
    private fun sendCommand(channel: Channel, command: ByteArray): ByteArray {
        Log.d(tag, ">>> ${Hex.encodeHex(command)}")

        return channel.transmit(command).also {
            Log.d(tag, "<<< ${Hex.encodeHex(it)}")
        }
    }

    /**
     * OPEN CHANNEL
     * Open a Basic channel
     *
     * @param aid Application AID to select
     * @return The Select response of the Smart Card
     */
    fun openChannel(aid: ByteArray?, p2: Byte): ByteArray {
        val session = session
            ?: error("No session running, not able to open channel")

        return try {
            Log.d(tag, "Closing previous basic channel")
            // The previous basic channel is closed first, so at most one basic channel is held at
            // a time.
            basicChannel?.close()

            val flatAid = aid ?: byteArrayOf()

            Log.d(tag, "Opening basic channel against ${Hex.encodeHex(flatAid)}")
            // A null channel from the session is turned into an IOException, so the catch below
            // handles it like any other failure.
            basicChannel = session.openBasicChannel(aid, p2) ?: throw IOException("Could not send command")

            (basicChannel?.getSelectResponse() ?: byteArrayOf())
                .also { selectResponse ->
                    Log.d(tag, "Select response is: ${Hex.encodeHex(selectResponse)}")
                }
        } catch (e: Exception) {
            // The exception is only logged with a readable cause and then rethrown unchanged to
            // the caller.
            val flatAid = aid ?: byteArrayOf()
            Log.d(tag, "Exception while opening basic channel against ${Hex.encodeHex(flatAid)}: ${getOpenChannelErrorMessage(e)}")
            throw e
        }
    }

    fun openLogicalChannel(logicalChannel: Int, aid: ByteArray?, p2: Byte): ByteArray {
        val session = session
            ?: error("No session running, not able to open channel")

        // Only a reserved or already-open number is accepted; reopening an open number closes its
        // current channel first, so the new select replaces it.
        if (logicalChannel in channelsToOpen) {
            channelsToOpen.remove(logicalChannel)
        } else if (logicalChannels.containsKey(logicalChannel)) {
            Log.d(tag, "Closing current channel $logicalChannel")
            logicalChannels[logicalChannel]?.close()
        } else {
            // This error is thrown before the try, so an unknown number is never added to
            // channelsToOpen.
            error("Logical channel $logicalChannel has not been opened")
        }

        return try {
            val flatAid = aid ?: byteArrayOf()
            Log.d(tag, "Opening logical channel $logicalChannel against ${Hex.encodeHex(flatAid)}")

            // On success the new channel replaces any entry for this number.
            val channel = session.openLogicalChannel(aid, p2) ?: throw IOException("Could not send command")
            logicalChannels[logicalChannel] = channel

            (channel.getSelectResponse() ?: byteArrayOf())
                .also { selectResponse ->
                    Log.d(tag, "Select response is: ${Hex.encodeHex(selectResponse)}")
                }
        } catch (e: Exception) {
            val flatAid = aid ?: byteArrayOf()
            Log.d(tag, "Exception while opening basic channel against ${Hex.encodeHex(flatAid)}: ${getOpenChannelErrorMessage(e)}")
            // The number is neither open nor lost: it is reserved again, so a later select,
            // command or close of it still works.
            logicalChannels.remove(logicalChannel)
            channelsToOpen.add(logicalChannel)
            throw e
        }
    }

    private fun getOpenChannelErrorMessage(e: Exception): String {
        // Branches are checked in order, so the first type the exception matches gives the text;
        // the result is used only for logging.
        return when (e) {
            is IOException -> {
                "Communication problem with reader or SE: ${e.message})"
            }
            is IllegalStateException -> {
                "SE session may be closed: ${e.message})"
            }
            is IllegalArgumentException -> {
                "AID has not correct length: ${e.message})"
            }
            is SecurityException -> {
                "No granted access to this AID: ${e.message})"
            }
            is NoSuchElementException -> {
                "The AID is not available or can not be selected: ${e.message})"
            }
            is UnsupportedOperationException -> {
                "P2 parameter is not supported: ${e.message})"
            }
            else -> {
                "Unknown error: ${e.message}"
            }
        }
    }

    /**
     * SELECT NEXT
     * Select the next application in the applet file system
     *
     * @return The select response for the next applet in the Smart Card
     */
    fun selectNext(): ByteArray {
        val channel = basicChannel
            ?: error("No basic channel open, not able to select next one")

        return selectNext(channel)
    }

    fun selectNext(logicalChannel: Int): ByteArray {
        // A reserved number is opened first, as for a command.
        if (logicalChannel in channelsToOpen) {
            openLogicalChannel(logicalChannel, null, 0)
        }
        val channel = logicalChannels[logicalChannel]
            ?: error("Channel $logicalChannel not opened, not able to select next")

        return selectNext(channel)
    }

    private fun selectNext(channel: Channel): ByteArray {
        Log.w(tag, "Selecting next, for PV3 devices you should NOT be using this method to enumerate card content.")

        // When no next application can be selected, two status bytes are returned instead of an
        // exception, so the caller gets a card-like response.
        return when (channel.selectNext()) {
            true -> (channel.getSelectResponse() ?: throw IOException("Did not get select response"))
                .also { response ->
                    Log.d(tag, "Received response ${Hex.encodeHex(response)}")
                }
            false -> {
                Log.d(tag, "Could not selectNext. Returning 6A82")
                byteArrayOf(0x6A.toByte(), 0x82.toByte())
            }
        }
    }

    fun closeChannel() {
        Log.d(tag, "Closing current basic channel")
        basicChannel?.close()
        // Clearing the field makes later sendCommand and selectNext calls on channel 0 fail until
        // a new basic channel is opened.
        basicChannel = null
    }

    fun closeLogicalChannel(channelNumber: Int): ByteArray {
        Log.d(tag, "Closing channel $channelNumber")

        // A reserved number never reached the session, so releasing it only removes the
        // reservation; both branches answer with the same two success bytes.
        return when (channelNumber in channelsToOpen) {
            true -> {
                Log.w(tag, "Removing from channels to open, returning 9000")
                channelsToOpen.remove(channelNumber)
                byteArrayOf(0x90.toByte(), 0x00.toByte())
            }
            false -> {
                // A number that is neither reserved nor open is rejected with a plain Exception.
                if (!logicalChannels.containsKey(channelNumber)) throw Exception("Channel was not opened before")

                Log.d(tag, "Closing channel, returning 9000")
                logicalChannels[channelNumber]?.close()
                logicalChannels.remove(channelNumber)
                byteArrayOf(0x90.toByte(), 0x00.toByte())
            }
        }
    }

    /**
     * Reserves a logical channel number without touching the session; the real channel is opened
     * when the number is first used.
     */
    fun openLogicalChannel(): ByteArray {
        Log.d(tag, "Open logical channel requested")
        Log.d(tag, "Channels to be opened: $channelsToOpen")
        Log.d(tag, "Opened channels: ${logicalChannels.keys}")

        // Pick the first free channel number, counting from 1
        val channel = (logicalChannels.keys + channelsToOpen)
            .sorted()
            .let { openedChannels ->
                if (openedChannels.isEmpty()) 1
                else (if (openedChannels.last() <= openedChannels.size) openedChannels.size else openedChannels
                    .mapIndexed { index, i -> Pair(index + 1, i) }
                    .filter { it.first == it.second }
                    .map { it.second }
                    .lastOrNull() ?: 0) + 1
            }

        // Worked examples: with {1, 2, 4} in use, the sorted list [1, 2, 4] ends above its size 3,
        // so positions are paired (1,1), (2,2), (3,4), the last matching pair gives 2 and the
        // result is 3; with {1, 2, 3} the last value 3 is not above the size 3, so the result is
        // 4; with {2, 3} no pair matches, 0 is used and the result is 1.
        channelsToOpen.add(channel)

        // The response is the reserved number as one byte followed by two success bytes.
        return byteArrayOf(channel.toByte(), 0x90.toByte(), 0x00.toByte()).also {
            Log.d(tag, "Added logical channel $channel to list of channels to be opened, returning response ${Hex.encodeHex(it)}")
        }
    }

    /**
     * Send the APDU after analyzing the SE state
     *
     * We detect what we want to do according to the content of the APDU
     * command. Then will act appropriately
     *
     * @param command APDU command to send to the Smart Card
     */
    fun transceive(command: ByteArray): ByteArray {
        // Channel 0 always means the basic channel; any other number goes to the logical channel
        // methods for that number.
        return when (val apduType = ApduHelper.classify(command)) {
            is ApduHelper.ApduType.SelectIsd -> Hex.decodeHex("A000000151000000").let { isdAid ->
                when (apduType.channel) {
                    // A select of the ISD uses this fixed AID with P2 0, whatever the command
                    // carried.
                    0 -> openChannel(isdAid, 0x00)
                    else -> openLogicalChannel(apduType.channel, isdAid, 0x00)
                }
            }
            is ApduHelper.ApduType.SelectNext -> when (apduType.channel) {
                0 -> selectNext()
                else -> selectNext(apduType.channel)
            }
            is ApduHelper.ApduType.SelectAid -> when (apduType.channel) {
                0 -> openChannel(apduType.aid, apduType.p2)
                else -> openLogicalChannel(apduType.channel, apduType.aid, apduType.p2)
            }
            // An open-channel command only reserves a number; nothing is opened on the session
            // here.
            ApduHelper.ApduType.OpenChannel -> openLogicalChannel()
            is ApduHelper.ApduType.CloseChannel -> closeLogicalChannel(apduType.channel)
            is ApduHelper.ApduType.Other -> when (apduType.channel) {
                0 -> sendCommand(command)
                else -> sendCommand(apduType.channel, command)
            }
        }
    }

    /**
     * Select the single eSE reader offered by the service
     */
    private fun getReader(): Completable {
        // The service is checked when the Completable is built, which open defers until
        // startService has completed.
        val service = service ?: return Completable.error(IllegalStateException("No service started, not able to get reader"))

        return Completable.create { emitter ->
            Log.d(tag, "Getting list of readers")
            // Only readers with a secure element present and "eSE" in their name, in any case, are
            // kept.
            service.getReaders()
                .filter { it.isSecureElementPresent() && it.getName().contains("eSE", ignoreCase = true) }
                .let { eSEs ->
                    when {
                        eSEs.isEmpty() -> {
                            reader = null
                            emitter.onError(IllegalStateException("Error creating reader, no eSE was found"))
                        }
                        // Exactly one matching reader is required; zero or several clear reader
                        // and fail, so openSession then fails too.
                        eSEs.size > 1 -> {
                            reader = null
                            emitter.onError(IllegalStateException("Error creating reader, more than one eSE was found"))
                        }
                        else -> {
                            reader = eSEs.first()
                            Log.d(tag, "eSE reader selected correctly")
                            emitter.onComplete()
                        }
                    }
                }
        }
    }

    private fun openSession(): Completable {
        val reader = reader ?: return Completable.error(IllegalStateException("No reader selected, not able to open session"))

        return Completable.create { emitter ->
            Log.d(tag, "Opening session")
            try {
                // The session is stored before completing, so isConnected and the channel methods
                // see it as soon as open emits true.
                session = reader.openSession()
                emitter.onComplete()
            } catch (e: Exception) {
                val errorMessage = when (e) {
                    is IOException -> "Something went wrong when communicating with the SE: ${e.message})"
                    else -> "Unknown error: ${e.message}"
                }
                Log.w(tag, "Error while opening session: $errorMessage")
                // The original exception is passed on; the built message is only logged.
                emitter.onError(e)
            }
        }
    }

    companion object {
        /**
         * API level 28 (Android 9) and later get AndroidSeConnection with its own single-thread
         * executor; older levels get SimallianceSeConnection.
         */
        fun getImplementation(context: Context): SeConnection = when {
            android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> AndroidSeConnection(context, Executors.newSingleThreadExecutor())
            else -> SimallianceSeConnection(context)
        }
    }

}
