/*
 * An action tying one ServiceDescriptionResponse, or any Throwable, to appId, serviceId and cin.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.core.models.ServiceDescriptionResponse

import org.rekotlin.Action

class AddServiceDescription(
        val appId: String,
        val serviceId: String,
        val cin: String,
        val payload: Result<ServiceDescriptionResponse, Throwable>
) : Action
