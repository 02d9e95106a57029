/*
 * Records the current navigation step, the earlier steps, and the open dialogs, which default to
 * none.
 */
package com.galmevex.sec.android.state

import org.rekotlin.StateType

data class NavigationState(
    val step: NavigationStep,
    val history: List<NavigationStep>,
    val activeDialogList: List<DialogStep> = listOf()
) : StateType
