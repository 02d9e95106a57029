/*
 * Sends SD creation and ARA-M rule addition through GalmevexApiClient.send as POST calls with an
 * empty first argument. Each call maps its response with Gson into an Answer. Parse failures
 * become IllegalArgumentException and end the Observable with an error. The deletion and removal
 * calls never reach the server.
 */
package com.galmevex.sec.samsung

import android.util.Log
import com.galmevex.sec.core.GalmevexApiClient
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import io.reactivex.rxjava3.core.Observable

/**
 * Implements RemoteApiService through GalmevexApiClient rather than Retrofit. Only SD creation and
 * ARA-M rule addition are supported here.
 */
class ExternalRemoteApiService(
    private val apiClient: GalmevexApiClient,
) : RemoteApiService {
    private val tag = "ExtRemoteApiService"

    private val gson = GsonBuilder().create()

    override fun requestSdCreation(secId: String): Observable<Answer> {
        Log.d(tag, "Sent request for SD creation")
        // Creation needs only the secId in the path, so the body is an empty JSON object.
        return apiClient.send("", GalmevexApiClient.HttpMethod.POST, "/cli/ssd-creation-request/$secId", JsonObject()).map { response ->
            try {
                Log.d(tag, "Received response: $response")
                gson.fromJson(response, Answer::class.java)
            } catch (e: JsonParseException) {
                Log.d(tag, "Error occurred while parsing json response to requestSdCreation")
                throw IllegalArgumentException("Error occured while parsing json response to requestSdCreation", e)
            }
        }
    }

    /**
     * The expression body throws as soon as this method is called, so callers get an exception
     * instead of an Observable.
     */
    override fun requestSdDeletion(secId: String): Observable<Answer> =
        throw UnsupportedOperationException("Deleting SD is only allowed for tests")

    override fun requestAramRuleAddition(
        secId: String,
        request: ExtraAraRuleRequest,
    ): Observable<Answer> {
        // Serializes the request into an object such as {"app": ..., "aid": ...} to use as the
        // POST body.
        val body = gson.toJsonTree(request, ExtraAraRuleRequest::class.java).asJsonObject
        Log.d(tag, "Sent request: $body")
        return apiClient.send("", GalmevexApiClient.HttpMethod.POST, "/cli/add-aram-rule/$secId", body).map { response ->
            try {
                Log.d(tag, "Received response: $response")
                gson.fromJson(response, Answer::class.java)
            } catch (e: JsonParseException) {
                Log.d(tag, "Error occurred while parsing json response to requestAramRuleAddition")
                throw IllegalArgumentException("Error occurred while parsing json response to requestAramRuleAddition", e)
            }
        }
    }

    override fun requestAramRuleRemoval(
        secId: String,
        request: ExtraAraRuleRequest,
    ): Observable<Answer> = throw UnsupportedOperationException("Removing ARA-M rules is only allowed for tests")
}
