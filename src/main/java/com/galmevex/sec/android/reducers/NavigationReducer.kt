/*
 * Computes the next screen, back stack and queue of open dialogs for each dispatched action, as a
 * ReKotlin reducer. It starts from the stored state, or a fresh one on device selection, and
 * copies the history into a mutable list. The matching action branch then edits the step, the
 * history and the dialog list. A copy of the state is returned with those three fields replaced.
 * History only grows through addStep, which evicts the oldest entry at the cap. shouldAddToHistory
 * decides which screens a later Back can return to. Dialogs sit on top of screens: Back closes the
 * first dialog instead of changing screen.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.DismissDialog
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.OpenDialog
import com.galmevex.sec.android.actions.ResetNavigation
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.state.DialogStep
import com.galmevex.sec.android.state.NavigationState
import com.galmevex.sec.android.state.NavigationStep

import org.rekotlin.Action
import org.rekotlin.ReKotlinInit

/**
 * Once history already holds this many steps, addStep drops the oldest before appending, so an
 * 11th push removes entry 0.
 */
const val maxNumberOfSteps = 10

fun navigationReducer(action: Action, navigationState: NavigationState?, deviceManagerState: DeviceManagerState?): NavigationState {
    // A null state means the store has not yet produced navigation state, so the default is used.
    val currentState = navigationState ?: initialNavigationState(deviceManagerState)
    var step = currentState.step
    // toMutableList gives a new list, so the edits below never touch the previous state's history.
    var history = currentState.history.toMutableList()
    var activeDialogList = currentState.activeDialogList

    // The init action only passes the current state through as an unchanged copy.
    if (action !is ReKotlinInit) {
        when (action) {
            is SetInitialState -> {
                // A restored Delivery step is not resumed; the app reopens on MainScreen instead.
                // A missing step falls back to DeviceSelection.
                step = action.initialState?.navigationState?.step ?: NavigationStep.DeviceSelection
                if (step == NavigationStep.Delivery){
                    step = NavigationStep.MainScreen
                }
                // History is replaced only when the restored state carries one; otherwise the
                // current history is kept.
                action.initialState?.navigationState?.history?.let { history = it.toMutableList() }
            }

            is ResetNavigation -> {
                if (history.isNotEmpty()) {
                    history.clear()
                }
                // Open dialogs survive a reset; only the screen and history change.
                step = NavigationStep.DeviceSelection
            }

            is StepBack -> {
                // Leaving a delivery must land on device selection or the main screen
                if (step == NavigationStep.Delivery) {
                    // Example: the history is [StoreApps] and a device is selected. It becomes
                    // [StoreApps, DeviceSelection, MainScreen], and the pop below lands on
                    // MainScreen.
                    if (!history.contains(NavigationStep.DeviceSelection)) {
                        history.addStep(NavigationStep.DeviceSelection)
                    }

                    if (deviceManagerState.hasSelectedDevice() && !history.contains(NavigationStep.MainScreen)) {
                        history.addStep(NavigationStep.MainScreen)
                    }
                }

                // An open dialog takes the Back press; the screen stays as it is.
                if (activeDialogList.isNotEmpty()) {
                    activeDialogList = activeDialogList.drop(1)
                } else if (history.isNotEmpty()) {
                    // Pops the most recent entry; with empty history and no dialog, Back does
                    // nothing.
                    step = history.removeAt(history.size - 1)
                }
            }

            is NavigateTo -> {
                // Navigation also closes the front dialog, if one is open.
                if (activeDialogList.isNotEmpty()) {
                    activeDialogList = activeDialogList.drop(1)
                }

                if (history.contains(action.step)) {
                    // Removing the target keeps it from appearing twice, so Back from it never
                    // returns to itself.
                    history.remove(action.step)
                }

                // Navigating to the current step changes only the dialog list and the history.
                if (step != action.step) {

                    if (step.shouldAddToHistory(action.step)) {
                        history.addStep(step)
                    }

                    // MainScreen always keeps DeviceSelection somewhere beneath it in the history.
                    if (action.step == NavigationStep.MainScreen &&
                        !history.contains(NavigationStep.DeviceSelection)
                    ) {
                        history.addStep(NavigationStep.DeviceSelection)
                    }

                    step = action.step
                }
            }
            is ForgetActiveDevice -> {
                step = NavigationStep.DeviceSelection
                // Forgetting the device discards all back history.
                history = mutableListOf()
            }

            is StartDelivery -> {
                // From StoreApps, the shop screen is not recorded, so Back from Delivery goes to
                // the screen before it.
                if (step.shouldAddToHistory(NavigationStep.Delivery)) {
                    history.addStep(step)
                }
                step = NavigationStep.Delivery
            }
            is ConnectNfcWearable -> {
                // Only the connection-type picker is closed, and only when it is first in the
                // list.
                if (activeDialogList.firstOrNull() == DialogStep.PickConnectionType) {
                    activeDialogList = activeDialogList.drop(1)
                }

                // During a delivery the screen does not change; the picker dialog is still closed
                // above. The screen left is recorded, so Back from the NFC connect screen returns
                // to it.
                if (step != NavigationStep.Delivery &&
                    step.shouldAddToHistory(NavigationStep.ConnectNfcDevice)
                ) {
                    history.addStep(step)
                    // From a connect screen, shouldAddToHistory is false, so the step stays where
                    // it is.
                    step = NavigationStep.ConnectNfcDevice
                }
            }

            is ConnectPhoneSe -> {
                if (activeDialogList.firstOrNull() == DialogStep.PickConnectionType) {
                    activeDialogList = activeDialogList.drop(1)
                }

                // Unlike the NFC branch, this moves to ConnectPhone even from another connect
                // screen; that screen is just not recorded.
                if (step != NavigationStep.Delivery) {
                    if (step.shouldAddToHistory(NavigationStep.ConnectPhone)) {
                        history.addStep(step)
                    }
                    step = NavigationStep.ConnectPhone
                }
            }

            is OpenDialog -> {
                if (!activeDialogList.contains(action.dialog)) {
                    // A new dialog is appended, so dialogs close in the order they were opened.
                    activeDialogList += action.dialog
                }
            }

            is DismissDialog -> {
                // drop(1) on an empty list yields an empty list.
                activeDialogList = activeDialogList.drop(1)
            }
        }
    }

    // Fields not handled here are kept by copy.
    return currentState.copy(
        step = step,
        history = history,
        activeDialogList = activeDialogList
    )
}

fun initialNavigationState(deviceManagerState: DeviceManagerState?): NavigationState =
    NavigationState(
        step = NavigationStep.DeviceSelection,
        history = listOf(),
        activeDialogList = listOf()
    )


private fun DeviceManagerState?.hasDevices() = this?.deviceList?.isNotEmpty() ?: false
/**
 * True only when the state is non-null and selectedDevice returns a non-null value for it.
 */
private fun DeviceManagerState?.hasSelectedDevice() = this?.let { selectedDevice(it) } != null

private fun MutableList<NavigationStep>.addStep(step: NavigationStep) {
    if (this.size == maxNumberOfSteps) {
        removeAt(0)
    }
    add(step)
}

/**
 * Connect screens are never recorded, so Back skips them.
 */
private fun NavigationStep.shouldAddToHistory(nextStep: NavigationStep) =
    when {
        this == NavigationStep.StoreApps && nextStep == NavigationStep.Delivery -> false
        this in listOf(
            NavigationStep.ConnectNfcDevice,
            NavigationStep.ConnectBleDevice,
            NavigationStep.ConnectPhone
        ) -> false

        else -> true
    }
