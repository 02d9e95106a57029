/*
 * An action carrying one Boolean, so true and false share one type.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class PhoneSeEligible(val eligible: Boolean) : Action
