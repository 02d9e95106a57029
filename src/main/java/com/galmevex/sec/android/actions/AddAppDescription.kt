/*
 * An action carrying one AppDescription, or a ResultError, keyed by cin.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError
import com.galmevex.sec.core.models.AppDescription

import org.rekotlin.Action

class AddAppDescription(val cin: String, val payload: Result<AppDescription, ResultError>) : Action
