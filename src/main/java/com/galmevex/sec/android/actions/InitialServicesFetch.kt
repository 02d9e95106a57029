/*
 * An action carrying, for cin, either a list of strings or a ResultError.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError

import org.rekotlin.Action

class InitialServicesFetch(val cin: String, val payload: Result<List<String>, ResultError>) : Action
