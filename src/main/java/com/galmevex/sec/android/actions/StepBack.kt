/*
 * Field-less action; only its type carries meaning.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class StepBack : Action
