/*
 * An action carrying a list of AppDescription for cin, with a ResultError as the failure side.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError
import com.galmevex.sec.core.models.AppDescription

import org.rekotlin.Action

class AddAppDescriptions(val cin: String, val payload: Result<List<AppDescription>, ResultError>) : Action
