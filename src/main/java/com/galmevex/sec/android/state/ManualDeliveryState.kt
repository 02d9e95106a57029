/*
 * Keeps the manual delivery history as a list of string pairs.
 */
package com.galmevex.sec.android.state

import org.rekotlin.StateType

data class ManualDeliveryState(val history: List<Pair<String, String>>) : StateType
