/*
 * Personalizes a secure element using two connections: an SKMS connection for the eligibility
 * check, CPLC reads and job execution, and an SE connection for probing applets and carrying the
 * service delivery. personalize first probes the element with checkSeStatus. Depending on the
 * result, it reports success, delivers straight away with the CPLC, or creates the SD (optionally
 * adding ARA rules for an app) before delivering. deliverService builds a ServiceDeliveryClient,
 * and processDeliveryUpdates turns its update stream into listener messages and one final
 * PersoStatus. In the personalize flows, getCplc opens the SKMS connection and the flow closes it
 * once the SKMS work ends or fails; the device wrapper is closed when delivery finishes or errors.
 */
package com.galmevex.sec.samsung

import android.util.Log
import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.delivery.DeliverySecClient
import com.galmevex.sec.delivery.ServiceDeliveryClient
import com.galmevex.sec.delivery.models.ActivationRecord
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceDeliveryRequired
import com.galmevex.sec.delivery.models.ServiceDeliveryRequiredBuilder
import com.galmevex.sec.devices.Device
import com.galmevex.sec.omapi.SeConnection
import com.galmevex.sec.perso.ErrorType
import com.galmevex.sec.perso.PersoStatus
import com.galmevex.sec.perso.PersoStep
import com.galmevex.sec.perso.Personalization
import com.galmevex.sec.perso.PersonalizationConfig
import com.galmevex.sec.perso.PersonalizationListener
import com.galmevex.sec.perso.PersonalizationParameters
import com.galmevex.sec.perso.PersonalizationUpdate
import com.galmevex.sec.utils.Hex
import com.galmevex.sec.utils.UserAgentInterceptor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Use when you need to personalize a Samsung Element. You will need a connection to the Samsung Element
 * (where you want to personalize) and a SKMS connection to allow this.
 *
 * @param remoteApiService Service used for the SKMS requests; when null, one is created for the
 * configured SKMS URL
 */
class SamsungPerso(override val config: Config, remoteApiService: RemoteApiService? = null) :
    Personalization<SamsungPerso.Parameters> {
    /**
     * An injected service takes precedence, so the SKMS URL in config is read only when none is
     * passed.
     */
    private val service: RemoteApiService = remoteApiService ?: RemoteApiService.create(config.skmsSpUrl)

    /**
     * The result depends on the SE status: Personalized succeeds at once, NotPersonalized delivers
     * using only the CPLC, SSDNotCreated creates the SD first, and any other status becomes a
     * DeviceNotSuitable failure.
     */
    override fun personalize(parameters: Parameters, listener: PersonalizationListener?): Observable<PersoStatus> =
        checkSeStatus(parameters.seConnection).flatMap {
            when (it) {
                // Nothing is sent to SKMS or the delivery server in this branch; the presence of
                // the platform applet is taken as proof of personalization.
                SamsungStatus.Personalized -> {
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.InitialCheck,
                            "Device was already personalized"
                        )
                    )
                    return@flatMap Observable.just<PersoStatus>(
                        PersoStatus.Succeeded
                    )
                }
                SamsungStatus.NotPersonalized -> {
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.InitialCheck,
                            "SD is created, but device is not personalized yet"
                        )
                    )
                    // The SKMS connection is needed only to read the CPLC here, so it is closed
                    // before the delivery starts, or when the read fails.
                    return@flatMap getCplc(parameters.skmsConn).doOnError { parameters.skmsConn.close() }.flatMap { cplc ->
                        parameters.skmsConn.close()
                        // The empty request ID together with the Unknown status makes deliverPerso
                        // leave requestId out of the delivery fields.
                        deliverPerso(parameters.seConnection, SdCreationAnswer(cplc, "", SamsungStatus.Unknown),
                            null, listener)
                    }
                }
                SamsungStatus.SSDNotCreated -> {
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.InitialCheck,
                            "SD is not created"
                        )
                    )
                    // A non-null app name selects the flow that also adds ARA rules, and only that
                    // flow passes the caller's delivery client on to deliverPerso.
                    if(parameters.appName != null) {
                        return@flatMap createSdAndPersonalizeForApp(parameters.skmsConn,
                            parameters.seConnection, config.retries, config.delay, parameters.appName,
                            parameters.deliveryClient, listener)
                    } else {
                        return@flatMap createSdAndPersonalize(parameters.skmsConn,
                            parameters.seConnection, config.retries, config.delay, listener)
                    }
                }
                else -> return@flatMap Observable.just<PersoStatus>(
                    PersoStatus.Failed(
                        ErrorTypes.DeviceNotSuitable,
                        IllegalArgumentException("Initial status was not ok, device may not be suitable")
                    )
                )
            }
        }

    /**
     * Chains getCplc, createSd and deliverPerso. SKMS errors are not turned into a Failed status
     * here, so they reach the subscriber as stream errors, while delivery errors are already
     * turned into Failed inside deliverPerso.
     */
    private fun createSdAndPersonalize(
        skmsConn: SkmsConnection,
        seConnection: SeConnection,
        retries: Int,
        delay: Long,
        listener: PersonalizationListener?
    ): Observable<PersoStatus> =
        getCplc(skmsConn).flatMap { cplc: String ->
            Log.d(tag, "Code sent: $cplc")
            listener?.onPersonalizationUpdate(
                PersonalizationUpdate(
                    PersoSteps.SdCreation,
                    "Requesting SD creation"
                )
            )
            // createSd reports NotPersonalized when the SKMS job returns the success code, which
            // is what the check below relies on.
            createSd(skmsConn, cplc)
        }.doOnError { skmsConn.close() }
            .flatMap { sdCreationResponse ->
                skmsConn.close()
                // Any status other than NotPersonalized means the SD creation job did not return
                // the success code.
                if (sdCreationResponse.samsungStatus == SamsungStatus.NotPersonalized) {
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.SdCreation,
                            "SD successfully created"
                        )
                    )
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.PersoDelivery,
                            "Requesting personalization service delivery"
                        )
                    )
                    deliverPerso(seConnection, sdCreationResponse, null, listener)
                } else {
                    Observable.just<PersoStatus>(
                        PersoStatus.Failed(
                            ErrorTypes.SkmsFailed,
                            SKMSException("SD creation failed")
                        )
                    )
                }
            }

    /**
     * Same as createSdAndPersonalize, with an extra ARA rule step between SD creation and
     * delivery. Every error in the chain, including a failed CPLC read, ends as a Failed status
     * rather than a stream error.
     */
    private fun createSdAndPersonalizeForApp(skmsConn: SkmsConnection,
                                seConnection: SeConnection,
                                retries: Int,
                                delay: Long,
                                application: String,
                                deliveryClient: DeliverySecClient?,
                                listener: PersonalizationListener?
    ): Observable<PersoStatus> =
        getCplc(skmsConn).flatMap { cplc: String ->
            Log.d(tag, "Code sent: $cplc")
            listener?.onPersonalizationUpdate(
                PersonalizationUpdate(
                    PersoSteps.SdCreation,
                    "Requesting SD creation"
                )
            )
            createSd(skmsConn, cplc)
        }.flatMap { sdCreationResponse ->
                var requestId = ""
                // The request ID is kept only after a successful creation; otherwise it stays
                // empty, and deliverPerso would then leave it out of the fields.
                if (sdCreationResponse.samsungStatus == SamsungStatus.NotPersonalized) {
                    requestId = sdCreationResponse.requestId
                }
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.SdCreation,
                        "SD creation finished with request ID $requestId"
                    )
                )
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.AraRuleAddition,
                        "Adding ARA rules"
                    )
                )
                // The rule request carries the platform applet AID as a hex string, the same AID
                // that checkSeStatus later probes to detect personalization.
                val aid : String = Hex.encodeHex(platformAppletAid)
                // ARA rules are requested whatever the SD creation result was. Only the rule
                // result code 00000001 lets the flow continue, and any other code is thrown as an
                // SKMSException. The SD creation status is passed on, so a failed creation still
                // ends in the failure below.
                requestRuleAddition(skmsConn, application, aid, sdCreationResponse.cplc).map {
                    if(it != SkmsConnection.SKMSSuccessCode) {
                        throw SKMSException("Addition of ARA-M rules failed with code $it")
                    }
                    SdCreationAnswer(sdCreationResponse.cplc, requestId, sdCreationResponse.samsungStatus)
                }
            }
            .doOnError { skmsConn.close() }
            .flatMap { sdCreationResponse ->
                skmsConn.close()
                // The status here is still the one from SD creation, because the rule step copies
                // it through unchanged.
                if (sdCreationResponse.samsungStatus == SamsungStatus.NotPersonalized) {
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.AraRuleAddition,
                            "ARA rules added successfully"
                        )
                    )
                    listener?.onPersonalizationUpdate(
                        PersonalizationUpdate(
                            PersoSteps.PersoDelivery,
                            "Requesting personalization service delivery"
                        )
                    )
                    deliverPerso(seConnection, sdCreationResponse, deliveryClient, listener)
                } else {
                    Observable.just<PersoStatus>(
                        PersoStatus.Failed(
                            ErrorTypes.SkmsFailed,
                            SKMSException("SD creation failed")
                        )
                    )
                }
            }.onErrorReturn {
                // SKMSException covers CPLC, SD creation and ARA rule failures. Anything else,
                // such as a missing cos name or an exhausted delivery, is classed as
                // DeliveryFailed.
                when(it) {
                    is SKMSException -> PersoStatus.Failed(ErrorTypes.SkmsFailed, it)
                    else -> PersoStatus.Failed(ErrorTypes.DeliveryFailed, it)
                }
            }

    /**
     * Runs the purge service on the element with the given CIN and no extra fields. There is no
     * retry and no listener, and a failed delivery reaches the subscriber as an error rather than
     * as false.
     */
    fun deliverPurge(
        seConnection: SeConnection,
        cin: ByteArray
    ): Observable<Boolean> {
        val device = SamsungDevice(seConnection)
        return device.openConnection().flatMap {
            deliverService(
                device,
                config.appId,
                config.purgeServiceId,
                cin,
                emptyMap(),
                null
            )
        }.flatMap {
            // Intermediate updates emit nothing, so the stream yields one value, and only when the
            // delivery finishes successfully.
            processDeliveryUpdates(it, null)
        }.map {
            when (it) {
                is PersoStatus.Succeeded -> true
                else -> false
            }
        }
    }

    /**
     * Delivers the personalization service with the default CIN and retries the whole delivery on
     * error. With the default config (5 retries, 10 seconds), that means up to 6 attempts, 10
     * seconds apart, before a Failed status is returned.
     */
    fun deliverPerso(
        seConnection: SeConnection,
        answer: SdCreationAnswer,
        deliveryClient: DeliverySecClient?,
        listener: PersonalizationListener?
    ): Observable<PersoStatus> {
        val device = SamsungDevice(seConnection)
        // This throws when deliverPerso is called, before any Observable exists. The personalize
        // flows call it inside flatMap, so there it becomes a stream error.
        val cos = SamsungDevice.getCosName()
            ?: throw IllegalStateException("The device does not have a cos name, can not be personalized")


        // Example: the NotPersonalized path passes "" and Unknown, so only cplc and cos are sent.
        // After a successful SD creation, the requestId from SKMS is added as well.
        val params = if (answer.requestId.isNotEmpty() &&
            answer.samsungStatus != SamsungStatus.Unknown) {
            mapOf(
                "cplc" to answer.cplc,
                "requestId" to answer.requestId,
                "cos" to cos
            )
        } else {
            mapOf(
                "cplc" to answer.cplc,
                "cos" to cos
            )
        }
        listener?.onPersonalizationUpdate(
            PersonalizationUpdate(
                PersoSteps.PersoDelivery,
                "Requesting personalization service delivery"
            )
        )
        // Each retry subscribes again, which opens a new ServiceDeliveryClient delivery with the
        // same fields.
        return deliverService(
            device,
            config.appId,
            config.persoServiceId,
            defaultCin,
            params,
            deliveryClient
        ).flatMap {
            processDeliveryUpdates(it, listener)
        }.retryWhen { errors: Observable<Throwable> ->
            errors.map {
                // Errors that are not Exceptions are wrapped, because the zip function below is
                // typed on Exception.
                it as? Exception ?: Exception("Unknown error ocurred")
            }.zipWith(Observable.range(1, config.retries + 1), BiFunction<Exception, Int, Int> { error, attempt ->
                if (attempt > config.retries)
                    // Attempts are counted from 1 to retries + 1. With retries = 5, errors 1 to 5
                    // each wait config.delay seconds and resubscribe, and the sixth error is
                    // rethrown here and ends the retry.
                    throw error
                else
                    attempt
            }).flatMap { _ ->
                Observable.timer(
                    config.delay,
                    TimeUnit.SECONDS
                )
            }
        }.onErrorReturn {
            // After the retries run out, the last error is kept as the cause of the DeliveryFailed
            // status.
            PersoStatus.Failed(ErrorTypes.DeliveryFailed, it)
        }
    }

    /**
     * Asks the remote service for an SD creation job, then runs that job on the device through the
     * SKMS connection. The requestId is always returned, even when the job fails.
     */
    fun createSd(skmsConn: SkmsConnection, cplc: String): Observable<SdCreationAnswer> =
        service.requestSdCreation(cplc).flatMap { sdCreationInfo ->
            Log.d(
                tag,
                "Received: functionId: ${sdCreationInfo.functionId} serviceId: ${sdCreationInfo.serviceId} requestId: ${sdCreationInfo.requestId}"
            )
            // The service and function IDs from the remote response identify the job that SKMS
            // must execute.
            skmsConn.sendCommand(
                SKMSCommands.JobExecution.value,
                sdCreationInfo.serviceId,
                sdCreationInfo.functionId
            ).map {
                Log.d(tag, "SD creation result code: $it")
                // Only the exact success code counts; any other code yields Unknown, which the
                // callers treat as a failed creation.
                if (it == SkmsConnection.SKMSSuccessCode)
                    SdCreationAnswer(cplc, sdCreationInfo.requestId, SamsungStatus.NotPersonalized)
                else
                    SdCreationAnswer(cplc, sdCreationInfo.requestId, SamsungStatus.Unknown)
            }
        }

    /**
     * Reads the CPLC (which opens the SKMS connection), requests SD deletion for it and runs the
     * returned job. The connection is left open for the caller to close.
     */
    fun deleteSd(skmsConn: SkmsConnection): Observable<SamsungStatus> =
        getCplc(skmsConn).flatMap { cplc: String ->
            Log.d(tag, "Code sent: $cplc")
            service.requestSdDeletion(cplc)
        }.flatMap { sdDeletionInfo ->
            Log.d(
                tag,
                "Received: functionId: ${sdDeletionInfo.functionId} serviceId: ${sdDeletionInfo.serviceId} requestId: ${sdDeletionInfo.requestId}"
            )
            skmsConn.sendCommand(
                SKMSCommands.JobExecution.value,
                sdDeletionInfo.serviceId,
                sdDeletionInfo.functionId
            ).map {
                Log.d(tag, "SD deletion result code: $it")
                // SSDNotCreated after a successful deletion matches the status checkSeStatus would
                // report for an element without the SD.
                if (it == SkmsConnection.SKMSSuccessCode)
                    SamsungStatus.SSDNotCreated
                else
                    SamsungStatus.Unknown
            }
        }

    /**
     * Returns the raw SKMS result code without judging it; createSdAndPersonalizeForApp compares
     * it with the success code.
     */
    fun requestRuleAddition(skmsConn: SkmsConnection, application: String, aid: String, cplc: String): Observable<String> =
            service.requestAramRuleAddition(cplc, ExtraAraRuleRequest(app=application, aid=aid)).flatMap { araRuleInfo ->
                Log.d(
                    tag,
                    "Received: functionId: ${araRuleInfo.functionId} serviceId: ${araRuleInfo.serviceId} requestId: ${araRuleInfo.requestId}"
                )
                skmsConn.sendCommand(
                    SKMSCommands.JobExecution.value,
                    araRuleInfo.serviceId,
                    araRuleInfo.functionId
                ).doOnNext {
                    Log.d(tag, "ARA-M rule addition result code: $it")
                }
            }

    /**
     * Mirrors requestRuleAddition but asks for removal, and likewise leaves checking the result
     * code to the caller.
     */
    fun requestRuleDeletion(skmsConn: SkmsConnection, application: String, aid: String, cplc: String): Observable<String> =
        service.requestAramRuleRemoval(cplc, ExtraAraRuleRequest(app=application, aid=aid)).flatMap { araRuleInfo ->
            Log.d(
                tag,
                "Received: functionId: ${araRuleInfo.functionId} serviceId: ${araRuleInfo.serviceId} requestId: ${araRuleInfo.requestId}"
            )
            skmsConn.sendCommand(
                SKMSCommands.JobExecution.value,
                araRuleInfo.serviceId,
                araRuleInfo.functionId
            ).doOnNext {
                Log.d(tag, "ARA-M rule deletion result code: $it")
            }
        }

    /**
     * Builds the delivery client inside Single.create, so construction happens on subscription and
     * again on each retry, then streams the client's DeliveryUpdates. The device is closed on a
     * Finished update or on any error.
     */
    private fun deliverService(
        device: Device,
        appId: String,
        serviceId: String,
        cin: ByteArray,
        fields: Map<String, String>,
        deliveryClient: DeliverySecClient?
    ): Observable<DeliveryUpdate> =
            Single.create<Pair<ServiceDeliveryClient, ServiceDeliveryRequired>> {
                // No user actions and no activation record are offered, so the delivery must
                // complete without user input.
                val userActions: Observable<Map<String, String>> = Observable.empty()
                val maybeActivationRecord = Observable.empty<ActivationRecord>()
                val devices = Observable.just(device)
                // The read timeout is 2 × 75 × 1000 = 150,000 ms, that is 150 seconds per read.
                val okHttpClient = OkHttpClient().newBuilder()
                    .readTimeout(2 * 75 * 1000L, TimeUnit.MILLISECONDS)
                    .addInterceptor(UserAgentInterceptor("sec-client-samsung"))
                    .build()
                // A supplied DeliverySecClient replaces the HTTP setup, so the OkHttp client built
                // above is then not used.
                val client = if(deliveryClient != null) {
                    ServiceDeliveryClient(
                        devices,
                        userActions,
                        maybeActivationRecord,
                        deliveryClient
                    )
                } else {
                    ServiceDeliveryClient(
                        devices,
                        userActions,
                        maybeActivationRecord,
                        ClientConfig(config.serverUrl, 2),
                        okHttpClient
                    )
                }
                // setIgnoreFirstError(false) means a first error is not skipped.
                val requiredValues = ServiceDeliveryRequiredBuilder(
                    appId, serviceId, cin
                ).setFields(fields).setIgnoreFirstError(false).build()
                it.onSuccess(Pair(client, requiredValues))
            }.flatMapObservable { (client, requiredValues) ->
                client.deliver(requiredValues)
            }.map {
                // The update is passed on unchanged; closing the device is only a side effect on
                // Finished.
                when (it) {
                    is DeliveryUpdate.Finished -> device.close()
                }
                it
            }.onErrorReturn {
                // The device is closed before the error is rethrown, so the error still reaches
                // deliverPerso's retry logic.
                device.close()
                throw it
            }

    /**
     * Reports every update to the listener but emits only on a successful Finished. Throwing on a
     * failed or unknown update is what triggers the retry in deliverPerso.
     */
    private fun processDeliveryUpdates(update: DeliveryUpdate, listener: PersonalizationListener?): Observable<PersoStatus> {
        when (update) {
            is DeliveryUpdate.NotStarted -> {
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.PersoDelivery,
                        "Delivery not started"
                    )
                )
                // An empty result keeps the outer flatMap waiting for further updates without
                // emitting a status.
                return Observable.empty()
            }
            is DeliveryUpdate.OperationInProgress -> {
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.PersoDelivery,
                        "Operation in progress: ${update.progress}, flow: ${update.dataFlow}, apdus: ${(update.apdus ?: emptyList()).fold("") { acc, bytes ->
                            "$acc\n${Hex.encodeHex(bytes)}"
                        }}"
                    )
                )
                return Observable.empty()
            }
            is DeliveryUpdate.NeedsUserInteraction -> {
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.PersoDelivery,
                        "Reached needs user interaction state"
                    )
                )
                return Observable.empty()
            }
            is DeliveryUpdate.NeedsUserAction -> {
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.PersoDelivery,
                        "Reached needs user action state"
                    )
                )
                return Observable.empty()
            }
            is DeliveryUpdate.Finished -> {
                listener?.onPersonalizationUpdate(
                    PersonalizationUpdate(
                        PersoSteps.PersoDelivery,
                        "Delivery finished with status ${update.status}"
                    )
                )
                // A failed Finished becomes an exception carrying the status message instead of a
                // Failed value, so it can be retried upstream.
                if (update.status.success)
                    return Observable.just(PersoStatus.Succeeded)
                else
                    throw Exception("Delivery failed: ${update.status.message}")
            }
            else -> throw Exception("Delivery failed, unknown delivery update received")
        }
    }

    /**
     * delay is read as seconds by the retry in deliverPerso. retries is the number of extra
     * delivery attempts after the first.
     */
    data class Config(
        val appId: String,
        val skmsSpUrl: String,
        val serverUrl: String,
        val persoServiceId: String,
        val purgeServiceId: String,
        val retries: Int,
        val delay: Long
    ) : PersonalizationConfig

    /**
     * deliveryClient takes effect only together with appName, because only the ARA flow passes it
     * on.
     */
    data class Parameters(
        val skmsConn: SkmsConnection,
        val seConnection: SeConnection,
        val deliveryClient: DeliverySecClient? = null,
        val appName: String? = null
    ) : PersonalizationParameters

    /**
     * Holds the log tag, the AIDs probed on the element, the default CIN and the default
     * production and staging configurations.
     */
    companion object {
        private const val tag = "SamsungPerso"

        // AIDs
        private val platformAppletAid = Hex.decodeHex("A00000061702000900010101")
        private val galmevexSdAid = Hex.decodeHex("A00000000353504200015001")

        /**
         * The default CIN is used for every personalization delivery; purge takes its CIN from the
         * caller.
         */
        private val defaultCin = Hex.decodeHex("0000A70D090706")
        private const val defaultPersoServiceId = "personalizeSamsung"
        private const val defaultPurgeServiceId = "purgeSamsung"

        private const val stagingSkmsUrl: String = "https://skms-staging.vendor.example/"
        private const val prodSkmsUrl: String = "https://skms-prod.vendor.example/"
        private const val stagingSkmsAppId = "STAGING_SKMS_APP_ID" // Used for staging client
        private const val prodSkmsAppId = "PROD_SKMS_APP_ID" // Used for production client

        /**
         * Both defaults share the service IDs and allow 5 delivery retries, 10 seconds apart; they
         * differ only in the SKMS app ID, SKMS URL and delivery server URL.
         */
        val defaultProdConfig = Config(
            prodSkmsAppId,
            prodSkmsUrl,
            "https://api.vendor.example/",
            defaultPersoServiceId,
            defaultPurgeServiceId,
            5,
            10L
        )

        val defaultStagingConfig = Config(
            stagingSkmsAppId,
            stagingSkmsUrl,
            "https://staging.vendor.example",
            defaultPersoServiceId,
            defaultPurgeServiceId,
            5,
            10L
        )

        /**
         * The status comes from which applets can be selected. If the SD cannot be selected, the
         * result is SSDNotCreated. If the SD can be selected but the platform applet cannot, the
         * result is NotPersonalized. If both can, it is Personalized. A connection that cannot be
         * opened, or any error, gives NotEligible.
         */
        fun checkSeStatus(seConnection: SeConnection): Observable<SamsungStatus> =
            seConnection.open().map { opened ->
                if (opened) {
                    try {
                        // Each probe only checks that the channel can be opened, and the channel
                        // is closed again at once.
                        seConnection.openChannel(galmevexSdAid, 0)
                        seConnection.closeChannel()
                        try {
                            // This probe runs only after the SD probe has succeeded, which is why
                            // its failure means NotPersonalized rather than SSDNotCreated.
                            seConnection.openChannel(platformAppletAid, 0)
                            seConnection.closeChannel()
                            SamsungStatus.Personalized
                        } catch (platformAppletFail: Exception) {
                            SamsungStatus.NotPersonalized
                        }
                    } catch (sdFail: Exception) {
                        SamsungStatus.SSDNotCreated
                    }
                } else {
                    SamsungStatus.NotEligible
                }
            }.onErrorReturn {
                // Errors are logged and folded into NotEligible, so personalize never sees an
                // error from this probe.
                Log.w(tag, it.toString())
                SamsungStatus.NotEligible
            }.map {
                // The connection is closed after the single status value is emitted, whichever
                // status it is.
                seConnection.close()
                it
            }

        /**
         * Opens the SKMS connection, runs the eligibility check, then reads the CPLC. The
         * connection is left open so that later SKMS jobs can reuse it.
         */
        fun getCplc(skmsConn: SkmsConnection): Observable<String> {
            Log.d(tag, "Getting cplc")
            // The work after opening is moved to the io scheduler, so the SKMS commands that
            // follow do not run on the caller's thread.
            return skmsConn.open().observeOn(Schedulers.io()).flatMap {
                if (it) {
                    skmsConn.sendCommand(SKMSCommands.EligibilityCheck.value)
                } else {
                    Observable.error(SKMSException("SKMS connection could not be opened"))
                }
            }.flatMap {
                // Only the success code lets the CPLC be read; any other code becomes an
                // SKMSException carrying that code.
                if (it == SkmsConnection.SKMSSuccessCode) {
                    skmsConn.sendCommand(SKMSCommands.GetCPLC.value)
                } else {
                    Observable.error(SKMSException("Eligibility check failed with code $it"))
                }
            }.map {
                // Only a CPLC of exactly 84 characters is accepted; any other response is reported
                // as a failure carrying the response text.
                if (it.length == 84) {
                    Log.d(tag, "GetCPLC value: $it")
                    it
                } else {
                    throw SKMSException("CPLC check failed with code $it")
                }
            }
        }

        /**
         * These are the step labels attached to every listener update, in the order the flows
         * reach them.
         */
        enum class PersoSteps : PersoStep {
            InitialCheck,
            SdCreation,
            AraRuleAddition,
            PersoDelivery
        }

        /**
         * These are the failure categories carried by PersoStatus.Failed: SKMS errors, delivery
         * errors, and an element whose initial status is unusable.
         */
        enum class ErrorTypes : ErrorType {
            SkmsFailed,
            DeliveryFailed,
            DeviceNotSuitable
        }
    }
}
