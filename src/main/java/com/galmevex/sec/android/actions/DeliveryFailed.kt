/*
 * An action carrying one failure as a Throwable and no other context.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class DeliveryFailed(val reason: Throwable) : Action
