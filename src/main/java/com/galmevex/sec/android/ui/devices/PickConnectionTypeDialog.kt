/*
 * Bottom sheet offering ways to connect a device. Each button sends an action to the shared store,
 * and store updates come back through newState to show or hide options. The sheet subscribes to
 * the store only between onResume and onPause. While subscribed, it redraws only when settings,
 * phone SE or device manager state changes. Dismissing the sheet dispatches DismissDialog, so the
 * store always learns that the dialog closed.
 */
package com.galmevex.sec.android.ui.devices

import android.content.DialogInterface
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.DismissDialog
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.rekotlin.StoreSubscriber

class PickConnectionTypeDialog : BottomSheetDialogFragment(), StoreSubscriber<AppState> {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pick_connection_type_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.connectNfcBtn).setOnClickListener {
            store.dispatch(ConnectNfcWearable())
        }

        requireView().findViewById<LinearLayout>(R.id.connectBleBtn).setOnClickListener {
            store.dispatch(NavigateTo(NavigationStep.ConnectBleDevice))
        }

        requireView().findViewById<LinearLayout>(R.id.connectPhoneBtn).setOnClickListener {
            // getDefaultAdapter returns null on a device without NFC. The safe call then makes the
            // check false, so such a device gets the same toast as one with NFC turned off.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(requireActivity())
            if (nfcAdapter?.isEnabled == true) {
                store.dispatch(ConnectPhoneSe())
            } else {
                Toast.makeText(requireActivity(), getString(R.string.turn_on_before_connecting), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause keeps updates flowing only while the sheet
        // is in front.
        store.subscribe(this) {
            // A new state is skipped when all three sub-states equal the previous ones. newState
            // reads only phone SE and settings state, so other store changes cause no redraw.
            it.skipRepeats { old, new ->
                old.settingsState == new.settingsState &&
                old.phoneSeState == new.phoneSeState &&
                old.deviceManagerState == new.deviceManagerState
            }
        }
    }

    override fun onPause() {
        store.unsubscribe(this)
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dispatched before super, so the store is told about every dismissal, whether from a
        // swipe, an outside tap or code.
        store.dispatch(DismissDialog())
        super.onDismiss(dialog)
    }

    override fun newState(state: AppState) {
        // Rendering is posted to the UI thread. Updates arriving after the dialog has left its
        // activity, or that run only after its view is gone (posted from another thread), are dropped.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            val isEligible = state.phoneSeState.eligible
            val isConnected = state.phoneSeState.connected

            // The phone option shows only when eligibility is Ok(true) and connection is
            // Ok(false). An error result in either field, or an SE that is already connected,
            // hides it.
            val showPhone =  isEligible is Result.Ok && isEligible.value && isConnected is Result.Ok && !isConnected.value
            requireView().findViewById<LinearLayout>(R.id.connectPhoneBtn).visibility = if (showPhone) View.VISIBLE else View.GONE

            // The BLE button and its divider share one visibility, so the divider never stays
            // visible without the button.
            val bleVisibility = if (state.settingsState.devModeBLE) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.connectBleBtn).visibility = bleVisibility
            requireView().findViewById<View>(R.id.bleDivider).visibility = bleVisibility
        }
    }
}
