/*
 * Action keyed by app id and service id, carrying a Result of ServiceDescriptionResponse or
 * Throwable; init only stores that payload.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.core.models.ServiceDescriptionResponse
import org.rekotlin.Action

class SetGenericServiceModel(val appId: String, val serviceId: String, payload: Result<ServiceDescriptionResponse, Throwable>) : Action {
    val payload: Result<ServiceDescriptionResponse, Throwable>
    init {
        this.payload = payload
    }
}
