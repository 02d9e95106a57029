package com.galmevex.sec.delivery

import com.galmevex.sec.core.backendRetrofit
import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.core.models.FieldRequirement
import com.galmevex.sec.delivery.models.DeliveryProgress
import com.galmevex.sec.delivery.models.ServiceDeliveryRequired
import com.galmevex.sec.delivery.models.ServiceStatus
import com.galmevex.sec.delivery.models.UiAction
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The backend's delivery sessions: each call answers with the next Command.
 */
interface DeliverySecClient {
    @POST("deliveries")
    fun startSession(@Body request: ServiceDeliveryRequired): Observable<Command>

    @POST("deliveries/{sessionId}/next")
    fun next(@Path("sessionId") sessionId: String, @Body answer: SessionAnswer): Observable<Command>

    @DELETE("deliveries/{sessionId}")
    fun cancelSession(@Path("sessionId") sessionId: String): Completable
}

object DeliverySecClientFactory {
    fun getClient(httpClient: OkHttpClient, config: ClientConfig): DeliverySecClient =
        backendRetrofit(httpClient, config).create(DeliverySecClient::class.java)
}

/**
 * What the backend asks next: type is apdus, data, action, wait or finished, and the matching
 * field carries the details (APDUs as hex).
 */
class Command(
    val sessionId: String?,
    val type: String?,
    val apdus: List<String>?,
    val requirements: List<FieldRequirement>?,
    val actions: List<UiAction>?,
    val progress: DeliveryProgress?,
    val status: ServiceStatus?
)

/**
 * The client's answer to a Command; only the one that applies is set ({} answers a wait).
 */
class SessionAnswer(
    val apduResponses: List<String>? = null,
    val userResponses: Map<String, String?>? = null,
    val actionPerformed: Boolean? = null
)
