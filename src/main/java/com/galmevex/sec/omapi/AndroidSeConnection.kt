/*
 * Adapts the Android secure-element classes to this package's service, reader, session and channel
 * interfaces through thin wrappers that pass each call straight through. The service is started
 * asynchronously, and callers then go from readers to sessions to channels.
 */
package com.galmevex.sec.omapi

import android.content.Context
import android.se.omapi.SEService
import android.util.Log
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.Executor

class AndroidSeConnection(private val context: Context, private val executor: Executor) :
    SeConnection() {
    class AndroidSEService(private val seService: SEService) : com.galmevex.sec.omapi.SEService {
        /**
         * Builds new AndroidReader wrappers on every call, so two calls never return the same
         * wrapper objects.
         */
        override fun getReaders(): Array<Reader> = seService.readers.map { AndroidReader(it) }.toTypedArray()

        override fun isConnected(): Boolean = seService.isConnected

        override fun shutdown() = seService.shutdown()
    }

    class AndroidReader(private val reader: android.se.omapi.Reader) : Reader {
        override fun getName(): String = reader.name

        override fun isSecureElementPresent(): Boolean = reader.isSecureElementPresent

        override fun closeSessions() = reader.closeSessions()

        override fun openSession(): Session = AndroidSession(reader.openSession())
    }

    class AndroidSession(private val session: android.se.omapi.Session) : Session {
        override fun isClosed(): Boolean = session.isClosed

        override fun close() = session.close()

        override fun openBasicChannel(aid: ByteArray?, p2: Byte): Channel? {
            // A null from the platform stays null instead of being wrapped.
            return session.openBasicChannel(aid, p2)?.let(::AndroidChannel)
        }

        override fun openLogicalChannel(aid: ByteArray?, p2: Byte): Channel? {
            return session.openLogicalChannel(aid, p2)?.let(::AndroidChannel)
        }

        override fun closeChannels() = session.closeChannels()
    }

    class AndroidChannel(private val channel: android.se.omapi.Channel) : Channel {
        override fun getSelectResponse(): ByteArray? = channel.selectResponse

        override fun close() = channel.close()

        override fun selectNext(): Boolean = channel.selectNext()

        override fun transmit(command: ByteArray): ByteArray = channel.transmit(command)
    }

    override fun startService(): Completable {
        // Reads the inherited property once so the null check and the isConnected call see the
        // same object.
        val service = service

        return if (service == null || !service.isConnected()) {
            close()
            Log.d(tag, "Starting SEService")
            // This is lazy: the platform service is built only when something subscribes, once per
            // subscriber. The Completable finishes when the connection listener runs on the given
            // executor.
            Completable.create { emitter ->
                SEService(
                    context, executor
                ) { emitter.onComplete() }
                    .also {
                        // This is stored before the listener fires, so service can be set while
                        // isConnected is still false.
                        this.service = AndroidSEService(it)
                    }
            }
        } else {
            Log.d(tag, "SEService already started")
            Completable.complete()
        }
    }
}
