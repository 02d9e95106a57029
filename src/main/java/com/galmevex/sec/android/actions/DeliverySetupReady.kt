/*
 * An action carrying a single cin string and nothing else.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class DeliverySetupReady(val cin: String) : Action
