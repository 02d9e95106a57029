/*
 * Lists nearby Bluetooth LE devices found by a scan, and switches to a loading or error panel
 * while a BLE connection to a chosen device is set up. onResume clears the list, shows the
 * spinner, runs startScanning and subscribes to the store. onPause unsubscribes, removes the
 * listener and stops discovery. startScanning works through permission, Bluetooth and location
 * prompts whose result callbacks call it again, and deviceDiscovered adds each new device to the
 * list. Store updates pass through newState to handleDeviceConnection, which picks one of three
 * panels and dispatches navigation to the main screen once the selected device's description and
 * installed apps have both loaded.
 */
package com.galmevex.sec.android.ui.devices

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.galmevex.android.ble.BleDeviceListener
import com.galmevex.sec.android.GalmevexApplication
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

/**
 * Acts as a fragment, as a BLE listener through deviceDiscovered and as a store subscriber through
 * newState; the listener and the subscription are registered only between onResume and onPause.
 */
class BleDeviceDiscoveryFragment : Fragment(), BleDeviceListener, StoreSubscriber<AppState> {
    /**
     * Chooses what updateScanningUI shows: Loading shows the spinner, and Successful shows either
     * the device list or a label when the list is empty.
     */
    enum class BleDiscoveryStatus {
        Loading,
        Successful
    }

    /**
     * Runtime permissions needed to scan, chosen by API level: Android 12 (S) and later use the
     * Bluetooth scan and connect permissions, 10 to 11 use fine location, and older versions use
     * coarse location. startScanning both checks and requests this same array.
     */
    private val permissionsToRequest =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        } else
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Replaced by a new adapter over the device list each time updateScanningUI shows a non-empty
     * list.
     */
    private var bleDeviceAdapter: BleDeviceAdapter? = null

    /**
     * Discovered devices, newest first, with at most one entry per address; onResume clears it, so
     * each visit to the screen starts with an empty list.
     */
    private val devices = mutableListOf<BluetoothDevice>()

    /**
     * Set when the user turns the permission prompt, or the Bluetooth or location prompt, down.
     * startScanning then says why there is no scan instead of prompting again, which would loop
     * when the answer is "don't ask again".
     */
    private var permissionsDeclined = false
    /**
     * One flag covers both the Bluetooth-enable prompt and the location-settings prompt, because
     * both go through startActivityLauncher.
     */
    private var enablingDeclined = false

    /**
     * startScanning re-checks every permission itself and either carries on or, after a refusal,
     * shows why it can't scan.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            permissionsDeclined = grants.isEmpty() || grants.containsValue(false)
            startScanning()
        }

    /**
     * Any result code other than RESULT_OK marks the prompt as declined; startScanning then checks
     * Bluetooth and location state again from the start.
     */
    private val startActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            enablingDeclined = result.resultCode != Activity.RESULT_OK
            startScanning()
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ble_device_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A vertical list; updateScanningUI attaches the adapter once the first device arrives.
        requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).also {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        requireView().findViewById<Button>(R.id.cancelErrorBtn_during_bleConnecting).also {
            it.setOnClickListener {
                // The resulting store state reaches handleDeviceConnection through newState, which
                // decides which panel is shown next.
                store.dispatch(ForgetActiveDevice())
            }
        }
    }

    /**
     * Only Android 9 (P) through 11 ask LocationManager, and a missing manager counts as off.
     * Before P the secure LOCATION_MODE setting is read. Example: on API 31 the first test fails
     * and the else branch's SDK < P test is also false, so the result is false and no location
     * prompt follows.
     */
    private fun locationServicesOff(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            lm?.isLocationEnabled != true
        } else {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Settings.Secure.getInt(
                requireContext().contentResolver,
                Settings.Secure.LOCATION_MODE
            ) == Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * The checks run in a fixed order: permissions, then Bluetooth enabled, then location
     * services, then discovery. Each unmet step launches a prompt whose callback re-enters here;
     * once the user has turned one down, an unmet step shows why there is no scan instead.
     */
    private fun startScanning() {
        // Maps each permission to granted or not and ANDs the results; reduce needs a non-empty
        // list, which holds because every branch of permissionsToRequest has one or two entries.
        val allPermissionsGranted = permissionsToRequest.map { permissionToRequest ->
            ActivityCompat.checkSelfPermission(
                requireContext(),
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        }.reduce { acc, permissionGranted -> acc && permissionGranted }

        if (!allPermissionsGranted) {
            // Example: on API 31 with BLUETOOTH_SCAN denied and permissionsDeclined false, both
            // permissions are requested; the callback sets the flag from the grants and calls back
            // here.
            if (permissionsDeclined) showScanNotAllowed() else requestPermissionsLauncher.launch(permissionsToRequest)
        } else {
            // A null devices manager is treated the same as Bluetooth being off.
            if (GalmevexApplication.devicesManager?.isBluetoothOn() != true) {
                // Asks the system to turn Bluetooth on; the result comes back through
                // startActivityLauncher.
                if (enablingDeclined) showScanNotAllowed() else startActivityLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                if (locationServicesOff()) {
                    // This uses the same flag as the Bluetooth step, so declining either prompt
                    // leads to showScanNotAllowed here.
                    if (enablingDeclined) showScanNotAllowed() else {
                        Toast.makeText(requireContext(), "Enabling location is needed for BLE scanning", Toast.LENGTH_LONG).show()
                        startActivityLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                } else {
                    // The listener is added before discovery starts, and onPause removes it.
                    GalmevexApplication.devicesManager?.addBleDeviceListener(this)
                    GalmevexApplication.devicesManager?.readPairedDevices()
                    // takeIf turns anything but true, including a null manager or a null result,
                    // into null, so run then shows the not-supported label and hides the spinner
                    // and the list.
                    GalmevexApplication.devicesManager?.startBleDiscovery().takeIf { it == true }
                        ?: run {
                            requireView().findViewById<TextView>(R.id.bleDeviceLabel).also { label ->
                                label.visibility = View.VISIBLE
                                label.setText(R.string.bleNotSupported)
                            }
                            requireView().findViewById<ProgressBar>(R.id.bleDeviceProgressBar).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).visibility =
                                View.GONE
                        }
                }
            }
        }
    }

    /**
     * After a declined prompt: the label says what scanning needs, and the list and spinner are
     * hidden.
     */
    private fun showScanNotAllowed() {
        requireView().findViewById<TextView>(R.id.bleDeviceLabel).also { label ->
            label.visibility = View.VISIBLE
            label.setText(R.string.bleScanNotAllowed)
        }
        requireView().findViewById<ProgressBar>(R.id.bleDeviceProgressBar).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Clearing the list before the Loading state means that devices found on an earlier visit
        // appear again only if they are rediscovered.
        devices.clear()
        updateScanningUI(BleDiscoveryStatus.Loading, listOf())
        startScanning()
        // skipRepeats drops an update when both deviceManagerState and deviceConnection compare
        // equal, so newState runs only when one of the two fields that handleDeviceConnection
        // reads has changed.
        store.subscribe(this) { subscription ->
            subscription.skipRepeats { oldState, newState ->
                oldState.deviceManagerState == newState.deviceManagerState &&
                        oldState.deviceConnection == newState.deviceConnection
            }
        }

    }

    override fun onPause() {
        store.unsubscribe(this)
        GalmevexApplication.devicesManager?.removeBleDeviceListener(this)

        // Before Android 12, stopping discovery needs no runtime permission; from 12 on it is
        // called only when BLUETOOTH_SCAN is granted, since the scan calls require it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            GalmevexApplication.devicesManager?.stopBleDiscovery()
        }

        // super.onPause runs last, after the subscription and the listener have been removed.
        super.onPause()
    }

    override fun deviceDiscovered(device: BluetoothDevice) {
        if (device == null) return
        // Matches by address. Example: with devices [A, B], a second report of B is ignored, while
        // a new C makes the list [C, A, B] and refreshes the UI.
        val existingDeviceIndex = devices.indexOfFirst { dev -> dev.address == device.address }
        if (existingDeviceIndex == -1) {
            devices.add(0, device)
            updateScanningUI(BleDiscoveryStatus.Successful, devices)
        }
    }

    /**
     * Both branches return early when no activity is attached and post their view changes through
     * runOnUiThread. Successful builds a new adapter over the list it is given instead of
     * notifying the existing adapter.
     */
    private fun updateScanningUI(status: BleDiscoveryStatus, devices: List<BluetoothDevice>) {
        when (status) {
            BleDiscoveryStatus.Loading -> {
                val activity = activity ?: return
                activity.runOnUiThread {
                    requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).visibility =
                        View.GONE
                    requireView().findViewById<ProgressBar>(R.id.bleDeviceProgressBar).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.bleDeviceLabel).also { label ->
                        label.visibility = View.VISIBLE
                        label.setText(R.string.loadingStr)
                    }
                }
            }

            BleDiscoveryStatus.Successful -> {
                val activity = activity ?: return
                activity.runOnUiThread {
                    if (devices.isEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).visibility =
                            View.GONE
                        requireView().findViewById<ProgressBar>(R.id.bleDeviceProgressBar).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.bleDeviceLabel).also { label ->
                            label.visibility = View.VISIBLE
                            label.setText(R.string.noConnectedServices)
                        }
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView).visibility =
                            View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.bleDeviceProgressBar).visibility =
                            View.GONE

                        requireView().findViewById<TextView>(R.id.bleDeviceLabel).visibility =
                            View.GONE
                        bleDeviceAdapter = BleDeviceAdapter(devices).also { adapter ->
                            requireView().findViewById<RecyclerView>(R.id.bleDeviceRecyclerView)
                                .also { rv ->
                                    rv.adapter = adapter
                                }

                        }
                    }
                }
            }
        }
    }

    override fun newState(state: AppState) {
        // The panel switch is posted to the UI thread and skipped when no activity is attached.
        activity?.runOnUiThread {
            handleDeviceConnection(state.deviceConnection, state.deviceManagerState)
        }
    }

    private fun handleDeviceConnection(deviceConnection: DeviceConnection?, deviceManagerState: DeviceManagerState) {
        // Any connection type other than IfxBle, including a null deviceConnection, shows the
        // scanning panel; in the else branch, deviceConnection is known to be non-null.
        if (deviceConnection?.connectionType !is ConnectionType.IfxBle) {
            showScanningContainer()
        } else {
            // A present connection object means a device is being connected. Without one, the
            // scanning panel comes back.
            if (deviceConnection.connection != null) {
                showLoadingContainer()
                // The error panel replaces the loading panel, but the checks below still run.
                if (deviceConnection.cin is Result.Err) {
                    showErrorContainer()
                }

                val device = selectedDevice(deviceManagerState)
                    ?: // If no selected device is found, continuing doesn't make sense
                    return

                // The selected device is acted on only when its cin matches the connection's cin,
                // ignoring case; an Err cin becomes null through getOrNull before the comparison.
                if (device.cin.equals(other = deviceConnection.cin.getOrNull(), ignoreCase = true)) {
                    // If either lookup failed, the error panel is shown. The animation stops and
                    // the main screen opens only when both are Ok. If neither branch matches, the
                    // panels stay as set above until a later state update arrives.
                    if (device.description is Result.Err || device.installedApps is Result.Err) {
                        showErrorContainer()
                    } else if (device.installedApps is Result.Ok && device.description is Result.Ok) {
                        requireView().findViewById<LottieAnimationView>(R.id.bleLoadingAnimation)
                            .cancelAnimation()
                        store.dispatch(NavigateTo(NavigationStep.MainScreen))
                    }
                }
            } else {
                showScanningContainer()
            }
        }
    }

    private fun showScanningContainer() {
        // beginDelayedTransition must run before the visibility changes so the switch between
        // panels is animated. Each show method leaves exactly one of the three containers visible.
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.bleRootContainer))
        requireView().findViewById<LinearLayout>(R.id.bleScanningContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bleErrorContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bleLoadingContainer).visibility = View.GONE
        val lav = requireView().findViewById<LottieAnimationView>(R.id.bleLoadingAnimation)
        if (lav.isAnimating) lav.cancelAnimation()
    }

    private fun showLoadingContainer() {
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.bleRootContainer))
        requireView().findViewById<LinearLayout>(R.id.bleScanningContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bleErrorContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bleLoadingContainer).visibility = View.VISIBLE
        val lav = requireView().findViewById<LottieAnimationView>(R.id.bleLoadingAnimation)
        // The isAnimating check keeps repeated loading states from calling playAnimation again
        // while the animation is already running.
        if (!lav.isAnimating) lav.playAnimation()
    }

    /**
     * Shown when the connection's cin, or the selected device's description or installed apps, is
     * an Err; the loading animation is stopped here, as in the scanning panel.
     */
    private fun showErrorContainer() {
        TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.bleRootContainer))
        requireView().findViewById<LinearLayout>(R.id.bleScanningContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.bleErrorContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bleLoadingContainer).visibility = View.GONE
        val lav = requireView().findViewById<LottieAnimationView>(R.id.bleLoadingAnimation)
        if (lav.isAnimating) lav.cancelAnimation()
    }
}
