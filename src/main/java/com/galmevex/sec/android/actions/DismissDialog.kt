/*
 * A field-less action; only the type is dispatched, with no payload.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class DismissDialog : Action
