/*
 * Builds Retrofit clients for the backend. backendRetrofit combines the caller's OkHttpClient, the
 * versioned base URL, Gson conversion with backendGson and the RxJava 3 call adapter. getClient
 * turns the result into an AppStoreClient proxy. DeliverySecClientFactory uses the same
 * backendRetrofit, so both clients parse JSON the same way.
 */
package com.galmevex.sec.core

import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.utils.Hex
import com.galmevex.sec.utils.TranslationsAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object AppStoreClientFactory {
    /**
     * A new Retrofit instance is built on each call, so callers keep the client they get.
     */
    fun getClient(httpClient: OkHttpClient, config: ClientConfig): AppStoreClient =
        backendRetrofit(httpClient, config).create(AppStoreClient::class.java)
}

/**
 * The backend's JSON: Translations as {"en": "text"}, byte arrays (the CIN) as uppercase hex.
 */
internal val backendGson: Gson = GsonBuilder()
    .registerTypeAdapter(Translations::class.java, TranslationsAdapter())
    .registerTypeAdapter(ByteArray::class.java, object : TypeAdapter<ByteArray>() {
        override fun write(out: JsonWriter, value: ByteArray?) {
            // A null array is written as JSON null, not as an empty string.
            if (value == null) out.nullValue() else out.value(Hex.encodeHex(value))
        }

        // nextNull consumes the null token so the reader moves past it before null is returned.
        override fun read(reader: JsonReader): ByteArray? =
            if (reader.peek() == JsonToken.NULL) reader.nextNull().let { null } else Hex.decodeHex(reader.nextString())
    })
    .create()

/**
 * Calls run on the subscribing thread. The base URL is config.baseUrl resolved with "v{version}/",
 * so "https://host/" gives "https://host/v2/".
 */
internal fun backendRetrofit(httpClient: OkHttpClient, config: ClientConfig): Retrofit =
    Retrofit.Builder()
        .baseUrl(config.baseUrl.toHttpUrl().resolve("v${config.version}/")!!)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(backendGson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
