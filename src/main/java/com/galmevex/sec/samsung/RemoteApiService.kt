/*
 * Retrofit declaration of four POST endpoints, each keyed by secId in the path. create builds the
 * implementation with an RxJava3 call adapter, a Gson converter, and an OkHttp client that adds
 * UserAgentInterceptor.
 */
package com.galmevex.sec.samsung

import com.galmevex.sec.utils.UserAgentInterceptor
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface RemoteApiService {
    @POST("cli/ssd-creation-request/{secId}")
    fun requestSdCreation(
        @Path("secId") secId: String,
    ): Observable<Answer>

    @POST("cli/ssd-deletion-request/{secId}")
    fun requestSdDeletion(
        @Path("secId") secId: String,
    ): Observable<Answer>

    @POST("cli/add-aram-rule/{secId}")
    fun requestAramRuleAddition(
        @Path("secId") secId: String,
        @Body request: ExtraAraRuleRequest,
    ): Observable<Answer>

    @POST("cli/remove-aram-rule/{secId}")
    fun requestAramRuleRemoval(
        @Path("secId") secId: String,
        @Body request: ExtraAraRuleRequest,
    ): Observable<Answer>
    companion object {
        // Retrofit rejects a baseUrl that does not end in "/". The relative paths above, which
        // have no leading slash, resolve beneath the base path.
        fun create(baseUrl: String): RemoteApiService =
            Retrofit
                .Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(OkHttpClient().newBuilder().addInterceptor(UserAgentInterceptor()).build())
                .build()
                .create(RemoteApiService::class.java)
    }
}
