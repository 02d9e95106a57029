/*
 * Plain action carrying a new API address string, which may be null.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetNewApiAddress(val apiAddress: String?) : Action
