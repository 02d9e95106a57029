/*
 * A ReKotlin action with no fields; only its type conveys anything.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ActionPerformed : Action
