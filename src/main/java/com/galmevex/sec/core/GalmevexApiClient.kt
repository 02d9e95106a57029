package com.galmevex.sec.core

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Observable

/**
 * A caller-supplied transport for backend requests (used by ExternalRemoteApiService instead of
 * Retrofit): sends body with method to path under baseUrl (empty: the implementation's own) and
 * emits the response body.
 */
interface GalmevexApiClient {
    fun send(baseUrl: String, method: HttpMethod, path: String, body: JsonObject): Observable<String>

    enum class HttpMethod {
        POST
    }
}
