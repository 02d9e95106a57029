package com.galmevex.sec.delivery

import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceDeliveryRequired
import com.galmevex.sec.devices.Device
import com.galmevex.sec.utils.Hex
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.IOException
import okhttp3.OkHttpClient

/**
 * Runs one delivery session with the backend. APDUs go to the latest item of devices (the next
 * one when sending fails); data requests take one item of userResponses, UI actions one item of
 * userActions. HTTP failures end the stream with retrofit2.HttpException.
 */
class ServiceDeliveryClient(
    private val devices: Observable<out Device>,
    private val userResponses: Observable<out Map<String, String?>>,
    private val userActions: Observable<out Any>,
    private val client: DeliverySecClient
) {
    constructor(
        devices: Observable<out Device>,
        userResponses: Observable<out Map<String, String?>>,
        userActions: Observable<out Any>,
        config: ClientConfig,
        httpClient: OkHttpClient
    ) : this(devices, userResponses, userActions, DeliverySecClientFactory.getClient(httpClient, config))

    private val cancels = BehaviorSubject.create<Unit>()

    @Volatile
    private var sessionId: String? = null

    /**
     * Cold: each subscription starts a session. A cancelled session ends with NotStarted.
     */
    fun deliver(required: ServiceDeliveryRequired): Observable<DeliveryUpdate> =
        Observable.defer { client.startSession(required) }
            .concatMap { follow(it) }
            .takeUntil(cancels)
            .concatWith(Maybe.defer {
                if (cancels.hasValue()) Maybe.just<DeliveryUpdate>(DeliveryUpdate.NotStarted) else Maybe.empty()
            })

    /**
     * Ends the stream and the server's session.
     */
    fun cancelDelivery() {
        cancels.onNext(Unit)
        sessionId?.let { client.cancelSession(it).subscribeOn(Schedulers.io()).onErrorComplete().subscribe() }
    }

    private fun follow(command: Command): Observable<DeliveryUpdate> {
        command.sessionId?.let { sessionId = it }
        val session = sessionId ?: return Observable.error(IOException("The server gave no session id"))
        val progress = command.progress
        return when (command.type) {
            "apdus" -> {
                val apdus = command.apdus.orEmpty().map { Hex.decodeHex(it) }
                Observable.just<DeliveryUpdate>(
                    DeliveryUpdate.OperationInProgress(progress, session, DeliveryUpdate.DataFlow.apdusToDevice, apdus)
                ).concatWith(transceiveOnLatestDevice(apdus).concatMap { responses ->
                    Observable.just<DeliveryUpdate>(
                        DeliveryUpdate.OperationInProgress(progress, session, DeliveryUpdate.DataFlow.apdusToServer, responses)
                    ).concatWith(next(session, SessionAnswer(apduResponses = responses.map { Hex.encodeHex(it) })))
                })
            }
            // The input stream is subscribed before the request is emitted, so no answer is missed.
            "data" -> Observable.merge(
                userResponses.take(1).observeOn(Schedulers.io())
                    .concatMap { next(session, SessionAnswer(userResponses = it)) },
                Observable.just(
                    DeliveryUpdate.NeedsUserInteraction(command.requirements.orEmpty().mapNotNull { DataRequirement.from(it) })
                )
            )
            "action" -> Observable.merge(
                userActions.take(1).observeOn(Schedulers.io())
                    .concatMap { next(session, SessionAnswer(actionPerformed = true)) },
                Observable.just(DeliveryUpdate.NeedsUserAction(command.actions.orEmpty()))
            )
            "wait" -> Observable.just<DeliveryUpdate>(
                DeliveryUpdate.OperationInProgress(progress, session, DeliveryUpdate.DataFlow.talkingToServer, null)
            ).concatWith(next(session, SessionAnswer()))
            "finished" -> command.status?.let { Observable.just<DeliveryUpdate>(DeliveryUpdate.Finished(it)) }
                ?: Observable.error(IOException("The server finished without a status"))
            else -> Observable.error(IOException("Unknown command type '${command.type}'"))
        }
    }

    private fun next(session: String, answer: SessionAnswer): Observable<DeliveryUpdate> =
        client.next(session, answer).concatMap { follow(it) }

    /**
     * Sends the APDUs to the latest device; if that fails, waits for the next device and tries
     * again. When devices ends first, the last failure is the error.
     */
    private fun transceiveOnLatestDevice(apdus: List<ByteArray>): Observable<List<ByteArray>> {
        var failure: Throwable? = null
        return devices.observeOn(Schedulers.io())
            .concatMap { device ->
                device.transceive(apdus).take(1).onErrorResumeNext { failure = it; Observable.empty() }
            }
            .take(1)
            .switchIfEmpty(Observable.defer { Observable.error(failure ?: IOException("No device to send the APDUs to")) })
    }
}
