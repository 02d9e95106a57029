/*
 * Plain action carrying a map of string keys to string responses.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetUserAnswer(val responses: Map<String, String>) : Action
