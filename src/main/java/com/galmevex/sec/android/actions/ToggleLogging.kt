/*
 * Plain action carrying one Boolean that says whether logging is on.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ToggleLogging(val log: Boolean) : Action
