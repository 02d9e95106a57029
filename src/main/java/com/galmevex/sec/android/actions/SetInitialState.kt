/*
 * Plain action carrying a whole AppState, which may be null.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.state.AppState
import org.rekotlin.Action

class SetInitialState(val initialState: AppState?) : Action
