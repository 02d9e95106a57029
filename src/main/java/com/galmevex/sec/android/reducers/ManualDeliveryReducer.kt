/*
 * Keeps a short, most-recent-first history of app ID and service ID pairs entered for manual
 * delivery, and replaces it on SetInitialState.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.SaveManualDeliveryEntry
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.state.ManualDeliveryState

import org.rekotlin.Action

fun manualDeliveryReducer(action: Action, state: ManualDeliveryState?): ManualDeliveryState {
    val manualDeliveryState = state ?: initialManualDeliveryState()

    return when (action) {
        is SaveManualDeliveryEntry -> {
            // Both IDs are compared ignoring case, so a pair differing only in letter case counts
            // as already saved.
            val existingInHistory = manualDeliveryState.history.indexOfFirst {
                it.first.equals(action.appId, ignoreCase = true) &&
                        it.second.equals(action.serviceId, ignoreCase = true)
            }
            // Only new pairs are inserted, at index 0; an existing pair is neither re-added nor
            // moved to the front.
            if (existingInHistory == -1) {
                val newHistory = manualDeliveryState.history.toMutableList()
                newHistory.add(0, Pair(action.appId, action.serviceId))
                // Caps the history at five: with five entries, a sixth new pair pushes the oldest
                // one off the end.
                if (newHistory.size > 5) {
                    newHistory.removeAt(newHistory.lastIndex)
                }
                manualDeliveryState.copy(history = newHistory)
            } else {
                manualDeliveryState
            }
        }
        is SetInitialState -> {
            // Uses the restored slice, or an empty history when none was restored.
            action.initialState?.manualDeliveryState ?: initialManualDeliveryState()
        }
        else -> manualDeliveryState
    }
}

fun initialManualDeliveryState(): ManualDeliveryState {
    return ManualDeliveryState(history = emptyList())
}
