/*
 * An action carrying one Boolean, so a single type reports both outcomes.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class PhoneSeConnected(val connected: Boolean) : Action
