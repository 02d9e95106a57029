/*
 * Plain action pairing one answer id with its string response.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetSingleUserAnswer(val id: String, val response: String) : Action
