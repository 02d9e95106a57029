package com.galmevex.sec.core

import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.InstanceElementsResponse
import com.galmevex.sec.core.models.ServiceDescriptionResponse
import io.reactivex.rxjava3.core.Observable
import retrofit2.adapter.rxjava3.Result
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app store of the backend. Paths are relative to ClientConfig's base URL plus "v{version}/".
 */
interface AppStoreClient {
    @GET("apps")
    fun getAppDescriptions(
        @Query("cin") cin: String,
        @Query("development") development: Boolean
    ): Observable<List<AppDescription>>

    @GET("apps/{appId}")
    fun getAppDescription(@Path("appId") appId: String, @Query("cin") cin: String): Observable<AppDescription>

    /**
     * Wrapped in a Result, so HTTP and network failures arrive as an item, not as a stream error.
     */
    @GET("apps/{appId}/instance-elements")
    fun getInstanceElements(
        @Path("appId") appId: String,
        @Query("cin") cin: String
    ): Observable<Result<InstanceElementsResponse>>

    @GET("apps/{appId}/services")
    fun getServiceDescriptions(
        @Path("appId") appId: String,
        @Query("cin") cin: String
    ): Observable<List<ServiceDescriptionResponse>>

    /**
     * A null cin leaves the parameter out and gives the device-independent description.
     */
    @GET("apps/{appId}/services/{serviceId}")
    fun getServiceDescription(
        @Path("appId") appId: String,
        @Path("serviceId") serviceId: String,
        @Query("cin") cin: String?
    ): Observable<ServiceDescriptionResponse>
}
