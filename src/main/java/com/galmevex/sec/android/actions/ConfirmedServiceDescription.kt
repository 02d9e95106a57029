/*
 * A field-less action; dispatching it signals through its type alone.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ConfirmedServiceDescription : Action
