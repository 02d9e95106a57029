/*
 * Lets the user choose one of the known devices or start connecting a new one. On attach it reads
 * the phone SE state and the BLE dev-mode setting once. It then shows the store's device list in a
 * two-column grid and wires the connect button. That button either starts an NFC wearable
 * connection directly or opens a picker for the connection type. Tapping a device dispatches it as
 * the active device. The flags and device list are read at attach time, so later store changes
 * reach the listener and adapter only after the view is attached again.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.OpenDialog
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.state.DialogStep
import com.galmevex.sec.android.store
import com.galmevex.sec.android.ui.devices.DeviceAdapter


class ConnectDeviceStep @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), Step {
    private val connectedDevicesList get() = findViewById<RecyclerView>(R.id.connectedDevicesList)
    private val connectBtn get() = findViewById<Button>(R.id.connectBtn)


    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_connect_device, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val phoneSE = store.state.phoneSeState
        val eligibleResult = phoneSE.eligible
        val connected = phoneSE.connected
        // True only when eligible is Ok(true) and connected is Ok(false). For example, eligible
        // Ok(true) with connected Ok(true) gives false, and any error result also gives false.
        val hasPhoneSE = (eligibleResult is Result.Ok && eligibleResult.value) && (connected is Result.Ok && !connected.value)
        val devModeBLE = store.state.settingsState.devModeBLE

        connectedDevicesList.layoutManager = GridLayoutManager(context, 2)
        connectBtn.setOnClickListener {
            // Without an eligible, unconnected phone SE and outside BLE dev mode, connect an NFC wearable directly
            if (!hasPhoneSE && !devModeBLE) {
                store.dispatch(ConnectNfcWearable())
            } else {
                store.dispatch(OpenDialog(DialogStep.PickConnectionType))
            }
        }

        connectedDevicesList.layoutManager = GridLayoutManager(context, 2)
        // The adapter gets the device list as it stands at attach time.
        connectedDevicesList.adapter = DeviceAdapter(store.state.deviceManagerState.deviceList) {
            store.dispatch(SetActiveDeviceFromUI(it))
        }
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }

    /**
     * Returns null, so this step reports no verification error.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }
}
