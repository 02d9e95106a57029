package com.galmevex.sec.delivery

import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.ServiceDeliveryRequiredBuilder
import com.galmevex.sec.devices.Device
import com.galmevex.sec.utils.Hex
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException

/**
 * A delivery session against a backend on 127.0.0.1: each command becomes an update and is answered.
 */
class ServiceDeliveryClientTest {
    /**
     * Request bodies in arrival order; the first test reads them back as bodies[0] to bodies[2].
     */
    private val bodies = mutableListOf<String>()

    /** Session s1: APDUs, then a data request, then finished; app "closed" is refused with 402. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v2/deliveries") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString().also { bodies.add(it) }
            // The order of these checks matters. A body naming "closed" is refused first, even on
            // the first POST. Next, the bare /v2/deliveries path starts the session whatever its
            // body holds. Then a body with apduResponses gets the data request, and anything else
            // finishes the session.
            val (code, reply) = when {
                body.contains("\"closed\"") -> 402 to """{"message":"Payment failed"}"""
                exchange.requestURI.path == "/v2/deliveries" ->
                    200 to """{"sessionId":"s1","type":"apdus","apdus":["80CA004500"],"progress":{"currentStep":1,"totalSteps":2,"message":"Writing"}}"""
                body.contains("apduResponses") ->
                    200 to """{"sessionId":"s1","type":"data","requirements":[{"id":"email","type":"email","label":{"en":"Email"},"mandatory":true}]}"""
                else -> 200 to """{"sessionId":"s1","type":"finished","status":{"success":true,"message":{"en":"Done"}}}"""
            }
            // A length of 0 makes HttpServer send the body chunked, so its size need not be given
            // in advance.
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        start()
    }

    /**
     * Answers every APDU with the same response. It carries the CIN 0000A70D090706, which the
     * start request must report and which comes back whole in the second body.
     */
    private val card = object : Device {
        override val deviceId = "card"
        override val maxTransceiveLength = 255
        override fun isConnected() = true
        override fun close() {}
        // A single APDU goes through the list form, and the first answer is taken.
        override fun transceive(payload: ByteArray) = transceive(listOf(payload)).map { it[0] }
        override fun transceive(payloadList: List<ByteArray>): Observable<List<ByteArray>> =
            Observable.just(payloadList.map { Hex.decodeHex("45070000A70D0907069000") })
    }

    private val responses = PublishSubject.create<Map<String, String?>>()
    /**
     * The card sits in a BehaviorSubject, so the client has it at once; the third subject never
     * emits here. The port is read from the server, which bound a free one when given port 0.
     */
    private val client = ServiceDeliveryClient(
        BehaviorSubject.createDefault<Device>(card), responses, PublishSubject.create<Any>(),
        ClientConfig("http://127.0.0.1:${server.address.port}/", 2), OkHttpClient()
    )

    /**
     * JUnit makes a new instance, and so a new server, for each test; stop(0) closes it without
     * waiting.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * A request to install the given app on the device with CIN 0000A70D090706.
     */
    private fun required(appId: String) =
        ServiceDeliveryRequiredBuilder(appId, "install", Hex.decodeHex("0000A70D090706")).build()

    @Test
    fun serverCommandsBecomeUpdatesAndAreAnswered() {
        // The email answer is pushed into responses as soon as the NeedsUserInteraction update
        // passes. The timeout bounds the whole session to 10 seconds, and toList waits for it to
        // complete.
        val updates = client.deliver(required("d51f7063"))
            .doOnNext { if (it is DeliveryUpdate.NeedsUserInteraction) responses.onNext(mapOf("email" to "a@b.example")) }
            .timeout(10, TimeUnit.SECONDS).toList().blockingGet()

        // OperationInProgress updates are named by their dataFlow and the others by class. So one
        // server reply with APDUs gives two updates: apdusToDevice, then apdusToServer.
        assertEquals(
            listOf("apdusToDevice", "apdusToServer", "NeedsUserInteraction", "Finished"),
            updates.map { (it as? DeliveryUpdate.OperationInProgress)?.dataFlow?.name ?: it.javaClass.simpleName }
        )
        assertEquals(2, (updates[0] as DeliveryUpdate.OperationInProgress).progress?.totalSteps)
        assertEquals("email", (updates[2] as DeliveryUpdate.NeedsUserInteraction).requirements.single().id)
        assertEquals(true, (updates[3] as DeliveryUpdate.Finished).status.success)
        // The body is the assertion's message, so a failure prints the start request.
        assertTrue(bodies[0], bodies[0].contains("\"cin\":\"0000A70D090706\""))
        // The second body answers the APDUs with the card's response; the third answers the data
        // request with the email.
        assertEquals("""{"apduResponses":["45070000A70D0907069000"]}""", bodies[1])
        assertEquals("""{"userResponses":{"email":"a@b.example"}}""", bodies[2])
    }

    @Test
    fun httpFailuresSurfaceAsHttpException() {
        // blockingLast rethrows the HttpException from the 402. If nothing is thrown, error is
        // null and the check for code 402 fails.
        val error = try {
            client.deliver(required("closed")).blockingLast()
            null
        } catch (e: HttpException) {
            e
        }
        assertEquals(402, error?.code())
    }
}
