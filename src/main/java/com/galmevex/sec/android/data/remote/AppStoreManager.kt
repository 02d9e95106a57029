/*
 * Builds the network clients for the app store backend and offers read-only queries as RxJava
 * Observables. The constructor makes two OkHttp clients that share one User-Agent interceptor: one
 * has a disk cache and the other a longer read timeout. It then picks a base URL and builds the
 * API clients on top of them. Each query method picks the cached or uncached client and is wrapped
 * by retryCall under its own name, and the companion keeps one instance per process.
 */
package com.galmevex.sec.android.data.remote

import android.content.Context
import androidx.preference.PreferenceManager
import com.galmevex.sec.android.BuildConfig
import com.galmevex.sec.android.R
import com.galmevex.sec.android.helpers.SingletonHolder
import com.galmevex.sec.android.helpers.retryCall
import com.galmevex.sec.android.store
import com.galmevex.sec.core.AppStoreClient
import com.galmevex.sec.core.AppStoreClientFactory
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.core.models.InstanceElement
import com.galmevex.sec.core.models.InstanceElementsResponse
import com.galmevex.sec.core.models.ServiceDescriptionResponse
import com.galmevex.sec.delivery.DeliverySecClient
import com.galmevex.sec.delivery.DeliverySecClientFactory
import com.galmevex.sec.local.DeviceInfoClient
import com.galmevex.sec.local.DeviceInfoClientFactory
import com.galmevex.sec.utils.UserAgentInterceptor
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.adapter.rxjava3.Result

class AppStoreManager private constructor(context: Context) {
    /**
     * Disk cache limit in bytes: 256 * 1024 = 262,144.
     */
    private val cacheSize = 256 * 1024L
    private var client: AppStoreClient
    private var cacheClient: AppStoreClient
    /**
     * Read timeout in seconds, applied only to the uncached client; the cached client keeps
     * OkHttp's default.
     */
    private val readTimeout = 150L

    val deviceInfoClient: DeviceInfoClient
    val deliverySecClient: DeliverySecClient

    init {
        val interceptor = UserAgentInterceptor("android-sec-client/v${BuildConfig.VERSION_NAME}")
        val cachedClient = OkHttpClient().newBuilder()
            .addInterceptor(interceptor)
            .cache(Cache(context.cacheDir, cacheSize))
            .build()

        val fresh = OkHttpClient().newBuilder()
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()
        val key: String = context.getString(R.string.settingsServerEndpointKey)
        // Base URL order: a saved preference wins, then the endpoint in the store's settings
        // state, then the built-in default below.
        var baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
        if (baseUrl == null) {
            baseUrl = store.state.settingsState.apiAddress
            if (baseUrl == null) {
                baseUrl = "https://api.wallet-service.example/"
            }
        }
        // Both app store clients use the same base URL and differ only in the OkHttp client, so
        // choosing client or cacheClient in a method decides whether its responses may come from
        // the disk cache.
        client = AppStoreClientFactory.getClient(fresh, ClientConfig(baseUrl, 2))
        cacheClient = AppStoreClientFactory.getClient(cachedClient, ClientConfig(baseUrl, 2))
        // The device-info and delivery clients share the uncached OkHttp client and the same base
        // URL.
        deviceInfoClient = DeviceInfoClientFactory.getClient(fresh, ClientConfig(baseUrl, 2))
        deliverySecClient = DeliverySecClientFactory.getClient(fresh, ClientConfig(baseUrl, 2))
    }

    fun getApps(cin: String, development: Boolean): Observable<List<AppDescription>> {
        return cacheClient.getAppDescriptions(cin, development)
            .compose(retryCall("getApps"))
    }

    fun getAppDescription(appId: String, cin: String): Observable<AppDescription> {
        return cacheClient.getAppDescription(appId, cin)
            .compose(retryCall("getAppDescription"))
    }

    fun getAppInstanceElements(
        appId: String,
        cin: String
    ): Observable<List<InstanceElement>> {
        // With Retrofit's Result wrapper, transport failures arrive as values rather than stream
        // errors, so the map below absorbs them before retryCall is applied.
        return client.getInstanceElements(appId, cin)
            // failed or empty responses yield an empty list
            .map { r: Result<InstanceElementsResponse> ->
                if (!r.isError) {
                    r.response()?.body()?.instanceElements ?: emptyList()
                } else {
                    emptyList()
                }
            }
            .compose(retryCall("getAppInstanceElements"))
    }

    fun getServiceDescriptions(
        appId: String,
        cin: String
    ): Observable<List<ServiceDescriptionResponse>> {
        return cacheClient.getServiceDescriptions(appId, cin)
            .compose(retryCall("getServiceDescriptions"))
    }

    fun getServiceDescription(
        appId: String,
        serviceId: String,
        cin: String?
    ): Observable<ServiceDescriptionResponse> {
        // Unlike getServiceDescriptions, this goes through the uncached client, and cin may be
        // null.
        return client.getServiceDescription(appId, serviceId, cin)
            .compose(retryCall("getServiceDescription"))
    }

    /**
     * getInstance(context) builds the manager on its first call only; contexts passed later are
     * ignored.
     */
    companion object : SingletonHolder<AppStoreManager, Context>(::AppStoreManager)
}
