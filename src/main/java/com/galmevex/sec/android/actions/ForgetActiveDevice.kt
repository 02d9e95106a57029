/*
 * A field-less action; it identifies no device, so the target comes from state.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ForgetActiveDevice : Action
