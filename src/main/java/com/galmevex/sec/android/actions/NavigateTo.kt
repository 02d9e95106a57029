/*
 * An action carrying the NavigationStep to move to, and nothing else.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.state.NavigationStep

import org.rekotlin.Action

class NavigateTo(val step: NavigationStep) : Action
