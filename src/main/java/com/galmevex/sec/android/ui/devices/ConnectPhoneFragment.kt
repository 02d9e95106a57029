/*
 * Shows the phone connection progress screen, which has a loading view with a status text and an
 * error view with a retry button. Like the wearable screen, it listens to the store only between
 * onResume and onPause and moves each update to the UI thread. It also watches phoneSeState, which
 * supplies the status message resource and the error flag. Retry dispatches ConnectPhoneSe, while
 * cancel and back dispatch StepBack. Once the connected device matches the selected one and its
 * installed apps, description and available apps are all Ok, it navigates to the main screen.
 */
package com.galmevex.sec.android.ui.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ConnectPhoneSe
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import org.rekotlin.StoreSubscriber

class ConnectPhoneFragment : Fragment(), StoreSubscriber<AppState>{
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.connect_phone_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            store.dispatch(StepBack())
        }

        requireView().findViewById<Button>(R.id.cancelErrorBtn).setOnClickListener {
            store.dispatch(StepBack())
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            store.dispatch(StepBack())
        }

        requireView().findViewById<Button>(R.id.retryBtn).setOnClickListener {
            store.dispatch(ConnectPhoneSe())
        }

        // The loading animation starts as soon as the view exists and is cancelled only before
        // navigating to the main screen; handleError hides its container but does not stop it.
        requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).playAnimation()
    }

    override fun onResume() {
        super.onResume()
        // A state is skipped only when all three slices are equal, so a new status message or
        // error flag on its own triggers an update.
        store.subscribe(this) { subscription ->
            subscription.skipRepeats { oldState, newState ->
                oldState.deviceManagerState == newState.deviceManagerState &&
                        oldState.deviceConnection == newState.deviceConnection &&
                        oldState.phoneSeState == newState.phoneSeState
            }
        }
    }

    override fun onPause() {
        store.unsubscribe(this)
        super.onPause()
    }

    override fun newState(state: AppState) {
        activity?.runOnUiThread {
            // For each state the navigation check runs first, then the status text, then the error
            // and loading visibility.
            handleDeviceConnection(
                deviceConnection = state.deviceConnection,
                deviceManagerState = state.deviceManagerState
            )
            updateMessage(state.phoneSeState.statusMessageRes)
            handleError(state.phoneSeState.hasError)
        }
    }

    private fun handleError(hasError: Boolean) {
        // The two containers are kept exclusive: hasError true shows only the error view, and
        // false shows only the loading view.
        requireView().findViewById<LinearLayout>(R.id.errorContainer).visibility = if (hasError) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = if (hasError) View.GONE else View.VISIBLE
    }

    private fun updateMessage(statusMessageRes: Int?) {
        // A null resource id falls back to the default connecting message.
        requireView().findViewById<TextView>(R.id.statusText).text = statusMessageRes?.let { getString(it) } ?: getString(R.string.connectingYourPhoneToGalmevex)
    }

    private fun handleDeviceConnection(
        deviceConnection: DeviceConnection?,
        deviceManagerState: DeviceManagerState,
    ) {
        // With no connection nothing changes here, but the message and error views still update
        // from phoneSeState.
        if (deviceConnection == null) {
            return
        }

        val phoneDevice = selectedDevice(deviceManagerState) ?: return

        // Unlike the NFC wearable screen, this path also waits for availableApps, and a failed
        // result never shows the error view here; the screen stays as it is until phoneSeState
        // reports an error.
        if (phoneDevice.cin.equals(deviceConnection.cin.getOrNull(), ignoreCase = true) &&
            phoneDevice.installedApps is Result.Ok &&
            phoneDevice.description is Result.Ok &&
            phoneDevice.availableApps is Result.Ok
        ) {
            requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).cancelAnimation()
            store.dispatch(NavigateTo(NavigationStep.MainScreen))
        }
    }
}
