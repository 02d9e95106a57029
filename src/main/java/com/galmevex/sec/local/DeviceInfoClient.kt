/*
 * Retrofit interface for the backend's device records, keyed by the CIN in the path. The factory
 * builds it on the shared backend Retrofit setup from the given OkHttpClient and ClientConfig.
 */
package com.galmevex.sec.local

import com.galmevex.sec.core.backendRetrofit
import com.galmevex.sec.core.models.ClientConfig
import com.galmevex.sec.local.models.DeviceDescription
import com.galmevex.sec.local.models.InstalledApplication
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import okhttp3.OkHttpClient
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Device information that the backend keeps by CIN (uppercase hex).
 */
interface DeviceInfoClient {
    /**
     * One description per CIN, so a Single; the app list comes as an Observable.
     */
    @GET("devices/{cin}")
    fun getDeviceDescription(@Path("cin") cin: String): Single<DeviceDescription>

    @GET("devices/{cin}/apps")
    fun getInstalledApps(@Path("cin") cin: String): Observable<List<InstalledApplication>>
}

object DeviceInfoClientFactory {
    fun getClient(httpClient: OkHttpClient, config: ClientConfig): DeviceInfoClient =
        backendRetrofit(httpClient, config).create(DeviceInfoClient::class.java)
}
