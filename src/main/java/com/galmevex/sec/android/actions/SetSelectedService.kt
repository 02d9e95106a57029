/*
 * Plain action carrying the id of one service as a string.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetSelectedService(val serviceId: String) : Action
