/*
 * Shows a delivery step that waits for the phone's secure element connection, taking its state
 * from the app store only while the view is attached to a window. Each state update stops the
 * loading animation once the connected device matches the selected model and all of that model's
 * data has loaded. It also sets the status text and switches between the loading and error panels.
 * The cancel buttons dispatch StepBack and the retry button dispatches ConnectPhoneSe.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeviceManagerState

import org.rekotlin.StoreSubscriber

class ConnectPhoneSeStep @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyle: Int = 0,
                                                   defStyleRes: Int = 0) : RelativeLayout(context, attrs, defStyle, defStyleRes), Step, StoreSubscriber<AppState> {
    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_connect_phone_se, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only react when the parts of the state this step shows have changed
        store.subscribe(this) {
            it.skipRepeats { oldState, newState ->
                oldState.deviceManagerState == newState.deviceManagerState &&
                        oldState.deviceConnection == newState.deviceConnection &&
                        oldState.phoneSeState == newState.phoneSeState
            }
        }

        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            store.dispatch(StepBack())
        }
        findViewById<Button>(R.id.cancelErrorBtn).setOnClickListener {
            store.dispatch(StepBack())
        }
        findViewById<Button>(R.id.retryBtn).setOnClickListener {
            store.dispatch(ConnectPhoneSe())
        }
        // The animation starts on every attach, and in this class only handleDeviceConnection
        // stops it.
        findViewById<LottieAnimationView>(R.id.loadingAnimation).playAnimation()
    }

    override fun onDetachedFromWindow() {
        // Unsubscribing before super.onDetachedFromWindow keeps newState from touching views after
        // they leave the window.
        store.unsubscribe(this)
        super.onDetachedFromWindow()
    }

    override fun newState(state: AppState) {
        handleDeviceConnection(state.deviceConnection, state.deviceManagerState)
        updateMessage(state.phoneSeState.statusMessageRes)
        handleError(state.phoneSeState.hasError)
    }

    /**
     * A null result reports no verification error, so this step never blocks moving on.
     */
    override fun verifyStep(): VerificationError? = null

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }

    private fun handleError(hasError: Boolean) {
        // The two lines are set from the same flag, so exactly one of the error and loading
        // containers is visible.
        findViewById<LinearLayout>(R.id.errorContainer).visibility = if (hasError) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.loadingContainer).visibility = if (hasError) View.GONE else View.VISIBLE
    }

    private fun updateMessage(statusMessageRes: Int?) {
        // A null resource id falls back to the default connecting message.
        findViewById<TextView>(R.id.statusText).text = if (statusMessageRes == null) {
            context.getString(R.string.connectingYourPhoneToGalmevex)
        } else {
            context.getString(statusMessageRes)
        }
    }

    private fun handleDeviceConnection(deviceConnection: DeviceConnection?, deviceManagerState: DeviceManagerState) {
        // All four checks must pass, and a cin or batchId that getOrNull turns to null counts as
        // not ready.
        if (deviceConnection != null &&
                deviceConnection.connection.isConnected() &&
                deviceConnection.cin.getOrNull() != null &&
                deviceConnection.batchId.getOrNull() != null) {
            // With no selected model the method returns and the animation keeps running.
            val model = selectedDevice(deviceManagerState) ?: return
            // The cin match ignores case, so a model cin "ab12" matches a connection cin "AB12".
            if (model.cin.equals(deviceConnection.cin.getOrNull(), ignoreCase = true) &&
                    model.installedApps is Result.Ok &&
                    model.description is Result.Ok &&
                    model.availableApps is Result.Ok) {
                // Nothing in this class restarts the animation until the view is attached again.
                findViewById<LottieAnimationView>(R.id.loadingAnimation).cancelAnimation()
            }
        }
    }
}
