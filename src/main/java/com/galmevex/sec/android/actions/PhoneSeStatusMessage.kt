/*
 * Plain action carrying an optional message resource id, which may be null.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class PhoneSeStatusMessage(val messageRes: Int?) : Action
