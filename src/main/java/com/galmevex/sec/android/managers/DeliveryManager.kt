/*
 * Runs one service delivery through ServiceDeliveryClient and feeds it device connections, user
 * input and cancel signals from the rest of the app. startDelivery replaces the four subjects,
 * builds an HTTP client and a delivery client around them, and returns the delivery's update
 * stream. sendUserResponse, actionCompleted and cancelDelivery push into whichever subjects are
 * current, so they reach only the delivery started last. As a store subscriber, newState hands the
 * connected device to that delivery when the idle reason waits on a session or a response for the
 * same CIN, or asks the device manager to reconnect a BLE wearable. resetDelivery completes every
 * subject and ends the delivery's inputs.
 */
package com.galmevex.sec.android.managers

import android.content.Context
import android.util.Log

import com.galmevex.sec.android.BuildConfig
import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.store
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.SingletonHolder
import com.galmevex.sec.android.helpers.hexStringToByteArray
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.core.models.ServiceDescription
import com.galmevex.sec.delivery.ServiceDeliveryClient
import com.galmevex.sec.delivery.models.filterExtraRequirements
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceDeliveryRequiredBuilder
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.galmevex.sec.devices.Device
import com.galmevex.sec.local.models.DeviceDescription
import com.galmevex.sec.utils.UserAgentInterceptor
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.rekotlin.StoreSubscriber

class DeliveryManager private constructor(context: Context) : StoreSubscriber<AppState> {
    companion object : SingletonHolder<DeliveryManager, Context>(::DeliveryManager)

    /**
     * Read timeout in seconds, passed to OkHttp with TimeUnit.SECONDS.
     */
    private val readTimeout: Long = 150
    /**
     * Publish subjects keep nothing, so a response or action sent while nobody is subscribed is
     * lost.
     */
    private var userResponseSubject: PublishSubject<Map<String, String?>> = PublishSubject.create()
    private var userActionSubject: PublishSubject<Any> = PublishSubject.create()

    /**
     * A BehaviorSubject replays its latest device to a late subscriber, so a connection pushed
     * before the client subscribes still reaches it.
     */
    private var connectionSubject: BehaviorSubject<Device> = BehaviorSubject.create()
    private var cancelSubject: BehaviorSubject<Any> = BehaviorSubject.create()

    init {
        // With skipRepeats, newState runs only when deviceConnection or deliveryState differs by
        // equals from the previous state.
        store.subscribe(this) {
            it.skipRepeats { oldState, newState ->
                oldState.deviceConnection == newState.deviceConnection
                        && oldState.deliveryState == newState.deliveryState
            }
        }
    }

    fun startDelivery(
        appId: String,
        serviceId: String,
        serviceDesc: ServiceDescription,
        deviceDesc: DeviceDescription,
        dataFromUser: Map<String, String?>?
    ): Observable<DeliveryUpdate> {
        // Fresh subjects are needed for each delivery, because a subject completed by
        // resetDelivery ignores any later onNext.
        userResponseSubject = PublishSubject.create()
        userActionSubject = PublishSubject.create()
        connectionSubject = BehaviorSubject.create()
        cancelSubject = BehaviorSubject.create()

        // If no API address is set in settings, the public Galmevex API is used.
        val inputApiAddress = store.state.settingsState.apiAddress ?: "https://api.galmevex.com/"
        // The client reports itself with the app version, for example android-sec-client/v1.2.
        val userAgentInterceptor = UserAgentInterceptor("android-sec-client/v${BuildConfig.VERSION_NAME}")
        val httpClient = OkHttpClient().newBuilder()
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .addInterceptor(userAgentInterceptor)
            .build()
        val serviceDeliveryClient = ServiceDeliveryClient(
            connectionSubject,
            userResponseSubject,
            userActionSubject,
            ClientConfig(inputApiAddress, 2),
            httpClient
        )
        // While this subscription lives, each cancelDelivery call cancels the client built here;
        // completing cancelSubject in resetDelivery ends it.
        cancelSubject.doOnNext {
            serviceDeliveryClient.cancelDelivery()
        }.subscribe()

        // A null dataFromUser leaves email, msisdn and the extra fields all null. Otherwise the
        // extra fields are whatever filterExtraRequirements keeps from the map.
        val email = dataFromUser?.get(SetupRequirementIds.Email.value)
        val msisdn = dataFromUser?.get(SetupRequirementIds.Msisdn.value)
        val restFields = dataFromUser?.let { filterExtraRequirements(it) }
        // A hex CIN, in either case, is decoded to bytes. A missing CIN passes null.
        val requestBuilder = ServiceDeliveryRequiredBuilder(
            appId,
            serviceId,
            deviceDesc.cin?.let { it.uppercase().hexStringToByteArray() }
        )
            .setEmail(email)
            .setMsisdn(msisdn)
            .setFields(restFields)
            .setServicePublicKey(serviceDesc.publicKey)
            .setNoDeviceConnection(false)
            .build()

        // doOnError only logs the error and reports it to Crashlytics; the error still reaches the
        // subscriber of the returned stream.
        return serviceDeliveryClient
            .deliver(requestBuilder)
            .doOnError {
                FirebaseCrashlytics.getInstance().recordException(it)
                Log.e("LibraryError", it.toString())
            }

    }

    /**
     * This goes to the subject of the latest startDelivery. It is dropped after resetDelivery.
     */
    fun sendUserResponse(response: Map<String, String?>) {
        userResponseSubject.onNext(response)
    }

    fun actionCompleted() {
        userActionSubject.onNext(Any())
    }

    override fun newState(state: AppState) {
        state.deliveryState?.also { deliveryState ->
            if (deliveryState is DeliveryState.IsIdle) {
                deliveryState.reason?.also { reason ->

                    if (reason is DeliveryState.Idle.WaitingForDeliverySession) {
                        state.deviceConnection?.apply {
                            // The CIN comparison ignores case, so a connection CIN of "a1b2"
                            // matches a reason CIN of "A1B2".
                            if (cin.getOrNull().equals(reason.cin, ignoreCase = true))
                                connectionSubject.onNext(connection)
                        }
                    } else if (reason is DeliveryState.Idle.WaitingForResponseAfterConnect) {
                        state.deviceConnection?.apply {
                            if (cin.getOrNull().equals(reason.cin, ignoreCase = true)) {
                                connectionSubject.onNext(connection)
                            }
                        }
                    } else if (reason is DeliveryState.Idle.WaitingForBleWearableConnection
                        && state.deviceConnection?.connectionType !is ConnectionType.IfxBle
                    ) {
                        // If devicesManager is null, nothing is attempted.
                        GalmevexApplication.devicesManager?.reconnectBleDevice(reason.address)
                    }
                }
            }
        }
    }

    /**
     * After completion, the send methods have no effect until the next startDelivery creates new
     * subjects.
     */
    fun resetDelivery() {
        userResponseSubject.onComplete()
        connectionSubject.onComplete()
        userActionSubject.onComplete()
        cancelSubject.onComplete()
    }

    /**
     * Before any startDelivery, this lands on a subject that startDelivery replaces, so the cancel
     * never reaches a client.
     */
    fun cancelDelivery() {
        cancelSubject.onNext(Any())
    }
}
