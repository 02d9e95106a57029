/*
 * Plain action carrying a string-to-string map of delivery parameters.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetDeliveryParams(val deliveryParams: Map<String, String>) : Action
