/*
 * An action carrying every service description for appId and cin together, with a Throwable as the
 * failure side.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.core.models.ServiceDescriptionResponse

import org.rekotlin.Action

class AddServiceDescriptions(
        val appId: String,
        val cin: String,
        val payload: Result<List<ServiceDescriptionResponse>, Throwable>
) : Action
