/*
 * Drives the NFC wearable connection screen from the store's app state by switching among three
 * containers: the scan prompt, the loading view and the error view. The fragment subscribes in
 * onResume and unsubscribes in onPause, so updates arrive only while it is resumed. Each state
 * change is moved to the UI thread and handed to handleDeviceConnection. That method picks a view
 * from the connection type, whether a connection is open, and the selected device's load results.
 * Once the connected device matches the selected one and both its description and installed apps
 * are Ok, it stops both animations and dispatches navigation to the main screen.
 */
package com.galmevex.sec.android.ui.devices

import android.os.Bundle
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import org.rekotlin.StoreSubscriber

class ConnectNfcWearableFragment : Fragment(), StoreSubscriber<AppState> {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.connect_nfc_wearable_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scan screen's cancel button, the loading screen's cancel button and the toolbar back
        // arrow all dispatch the same ForgetActiveDevice action, so each exit from this screen
        // goes through the store.
        requireView().findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            store.dispatch(ForgetActiveDevice())
        }

        requireView().findViewById<Button>(R.id.cancelLoadingBtn).setOnClickListener {
            store.dispatch(ForgetActiveDevice())
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            store.dispatch(ForgetActiveDevice())
        }
    }

    override fun onResume() {
        super.onResume()
        // skipRepeats drops a new state when both deviceManagerState and deviceConnection compare
        // equal to the previous ones, so changes elsewhere in AppState do not redraw this screen;
        // the comparison relies on those types' equals.
        store.subscribe(this) { subscription ->
            subscription.skipRepeats { oldState, newState ->
                oldState.deviceManagerState == newState.deviceManagerState &&
                        oldState.deviceConnection == newState.deviceConnection
            }
        }
    }

    override fun onPause() {
        // Unsubscribing before super.onPause stops newState from reaching the handlers once the
        // fragment is no longer resumed, and every handler calls requireView.
        store.unsubscribe(this)
        super.onPause()
    }

    override fun newState(state: AppState) {
        // activity is null when the fragment is detached, and in that case the update is dropped
        // rather than queued.
        activity?.runOnUiThread {
            handleDeviceConnection(
                deviceConnection = state.deviceConnection,
                deviceManagerState = state.deviceManagerState,
            )
        }
    }

    private fun handleDeviceConnection(
        deviceConnection: DeviceConnection?,
        deviceManagerState: DeviceManagerState,
    ) {
        // A connection of any type other than Nfc is treated the same as having no connection, and
        // the scan prompt is shown.
        if (deviceConnection == null || deviceConnection.connectionType !is ConnectionType.Nfc) {
            // Not connected over NFC, show "scan to connect" animation
            showConnectDeviceAnimation()
            return
        }

        if (deviceConnection.connection == null) {
            // No open connection yet, show "scan to connect" animation
            showConnectDeviceAnimation()
            return
        }

        // From here on an NFC connection is open, so the loading view is shown first and may be
        // replaced by the error view below.
        showLoadingAnimation()

        // A failed card identifier read switches to the error view, but the method does not
        // return, so the selected-device checks below still run on the same state.
        if (deviceConnection.cin is Result.Err) {
            showErrorContainer()
        }

        // With no selected device the screen keeps whichever view was set above.
        val device = selectedDevice(deviceManagerState) ?: return

        // The identifiers are compared ignoring case, so "ab12" and "AB12" count as the same
        // device; when they differ, the loading view stays.
        if (device.cin.equals(deviceConnection.cin.getOrNull(), ignoreCase = true)) {
            // Connected device is the selected one
            if (device.description is Result.Err || device.installedApps is Result.Err) {
                // A failed description or app list shows the error view. If installedApps or
                // description is still pending, the loading view stays.
                showErrorContainer()
            } else if (device.installedApps is Result.Ok && device.description is Result.Ok) {
                // Stop animations before leaving the screen
                requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation)
                    .cancelAnimation()
                requireView().findViewById<LottieAnimationView>(R.id.connectAnim)
                    .cancelAnimation()

                // All data loaded, navigate to main screen
                store.dispatch(NavigateTo(NavigationStep.MainScreen))
            }
        }
    }

    private fun showConnectDeviceAnimation() {
        // beginDelayedTransition animates the visibility changes that follow inside rootContainer
        // instead of letting them snap into place.
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.rootContainer))
        requireView().findViewById<LinearLayout>(R.id.connectionContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.errorContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE

        // Start "scan to connect" animation
        if (!requireView().findViewById<LottieAnimationView>(R.id.connectAnim).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.connectAnim).playAnimation()
        }

        // Stop loading animation
        if (requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).cancelAnimation()
        }
    }

    private fun showLoadingAnimation() {
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.rootContainer))
        requireView().findViewById<LinearLayout>(R.id.connectionContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.errorContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.VISIBLE

        // Stop "scan to connect" animation
        if (requireView().findViewById<LottieAnimationView>(R.id.connectAnim).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.connectAnim).cancelAnimation()
        }

        // Start loading animation
        if (!requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).playAnimation()
        }
    }

    private fun showErrorContainer() {
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.rootContainer))
        requireView().findViewById<LinearLayout>(R.id.connectionContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.errorContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE

        // setOnClickListener replaces any earlier listener, so showing the error view repeatedly
        // still leaves a single listener that dispatches ForgetActiveDevice.
        requireView().findViewById<Button>(R.id.cancelErrorBtn_during_connecting).setOnClickListener {
            store.dispatch(ForgetActiveDevice())
        }

        // Stop animations
        if (requireView().findViewById<LottieAnimationView>(R.id.connectAnim).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.connectAnim).cancelAnimation()
        }

        if (requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).isAnimating) {
            requireView().findViewById<LottieAnimationView>(R.id.loadingAnimation).cancelAnimation()
        }
    }

}
