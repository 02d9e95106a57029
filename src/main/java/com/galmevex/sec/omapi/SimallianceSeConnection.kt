/*
 * Adapts the SIMalliance Open Mobile API to the app's own SEService, Reader, Session and Channel
 * interfaces, and connects to the service as an RxJava Completable. startService reuses the
 * inherited `service` if it is already connected. Otherwise it runs close() and assigns a new
 * wrapped SEService, whose connection callback ends the Completable. The nested wrappers only
 * forward calls to the library object they hold. Each reader, session or channel the library
 * returns is wrapped as it is produced, and a null channel stays null.
 */
package com.galmevex.sec.omapi

import android.content.Context
import android.util.Log
import io.reactivex.rxjava3.core.Completable

class SimallianceSeConnection(
    private val context: Context,
) : SeConnection() {
    override fun startService(): Completable {
        // The mutable property is copied into a local so that the null check and isConnected()
        // both act on the same value, which Kotlin needs before it can smart-cast.
        val seService = service
        return if (seService != null && seService.isConnected()) {
            Log.d(tag, "SEService already started")
            Completable.complete()
        } else {
            close()
            Log.d(tag, "Starting SEService")
            // The Completable is cold: no SEService is built until subscription, and each
            // subscription builds and assigns a new one. The field is set before the callback
            // reports a connection.
            Completable.create { emitter ->
                service =
                    SimallianceSEService(
                        org.simalliance.openmobileapi.SEService(
                            context,
                            org.simalliance.openmobileapi.SEService.CallBack { service ->
                                if (service != null && service.isConnected) {
                                    emitter.onComplete()
                                } else {
                                    // Both a null service and a disconnected one end in an error.
                                    // For a null service the message reads "Error connecting to
                                    // SEService, service was null".
                                    emitter.onError(
                                        SeConnectionException(
                                            "Error connecting to SEService, " +
                                                if (service != null && !service.isConnected) {
                                                    "service was not connected"
                                                } else {
                                                    "service was $service"
                                                },
                                        ),
                                    )
                                }
                            },
                        ),
                    )
            }
        }
    }

    class SimallianceSEService(
        private val seService: org.simalliance.openmobileapi.SEService,
    ) : SEService {
        /**
         * Every call builds new SimallianceReader wrappers, in the order the library lists its
         * readers.
         */
        override fun getReaders(): Array<Reader> = seService.readers.map { SimallianceReader(it) }.toTypedArray()

        override fun isConnected(): Boolean = seService.isConnected

        override fun shutdown() {
            seService.shutdown()
        }
    }

    class SimallianceReader(
        private val reader: org.simalliance.openmobileapi.Reader,
    ) : Reader {
        override fun getName(): String = reader.name

        override fun isSecureElementPresent(): Boolean = reader.isSecureElementPresent

        override fun closeSessions() {
            reader.closeSessions()
        }

        override fun openSession(): Session = SimallianceSession(reader.openSession())
    }

    class SimallianceSession(
        private val session: org.simalliance.openmobileapi.Session,
    ) : Session {
        override fun isClosed(): Boolean = session.isClosed

        override fun close() {
            session.close()
        }

        /**
         * A null channel from the library is passed back as null, not wrapped. The aid may itself
         * be null.
         */
        override fun openBasicChannel(
            aid: ByteArray?,
            p2: Byte,
        ): Channel? = session.openBasicChannel(aid, p2)?.let { SimallianceChannel(it) }

        override fun openLogicalChannel(
            aid: ByteArray?,
            p2: Byte,
        ): Channel? = session.openLogicalChannel(aid, p2)?.let { SimallianceChannel(it) }

        override fun closeChannels() {
            session.closeChannels()
        }
    }

    class SimallianceChannel(
        private val channel: org.simalliance.openmobileapi.Channel,
    ) : Channel {
        override fun getSelectResponse(): ByteArray? = channel.selectResponse

        override fun close() {
            channel.close()
        }

        override fun selectNext(): Boolean = channel.selectNext()

        override fun transmit(command: ByteArray): ByteArray = channel.transmit(command)
    }
}
