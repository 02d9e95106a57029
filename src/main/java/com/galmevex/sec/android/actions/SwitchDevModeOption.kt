/*
 * Plain action pairing a DevModeOption with the Boolean value to set it to.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SwitchDevModeOption(
        val newValue: Boolean,
        val option: DevModeOption
) : Action
