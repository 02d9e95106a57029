/*
 * Hosts the app's single screen and mirrors a global Redux-style store onto it: lifecycle
 * callbacks and NFC device events dispatch actions, and newState turns each new AppState into the
 * fragment, bottom-sheet dialog, NFC mode, services fetch and debug log shown. On creation it
 * restores saved state, resolves any dynamic or deep link into delivery actions, and installs a
 * global RxJava error handler. The store subscription is active only between onResume and onPause,
 * and state is saved in onStop. When another activity started this one for a result, delivery
 * outcomes become the result, and the activity finishes once navigation is back on the main
 * screen. Results of launched activities feed step-up authentication answers back into the store.
 */
package com.galmevex.sec.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ActionPerformed
import com.galmevex.sec.android.actions.DeviceAddedByCin
import com.galmevex.sec.android.actions.DeviceConnectionLost
import com.galmevex.sec.android.actions.InitialPhoneSeConnection
import com.galmevex.sec.android.actions.InitialServicesFetch
import com.galmevex.sec.android.actions.LogEvent
import com.galmevex.sec.android.actions.NewConnection
import com.galmevex.sec.android.actions.OpenDialog
import com.galmevex.sec.android.actions.RefreshPhoneSeEligible
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetDeliveryParams
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.SetPushProvisioning
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.actions.UnsetActiveDevice
import com.galmevex.sec.android.helpers.DisposableManager
import com.galmevex.sec.android.helpers.vibratePhone
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.DialogStep
import com.galmevex.sec.android.state.LoggingState
import com.galmevex.sec.android.state.NavigationState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.sec.android.ui.apps.StoreAppsListFragment
import com.galmevex.sec.android.ui.delivery.DeliveryFragment
import com.galmevex.sec.android.ui.devices.BleDeviceDiscoveryFragment
import com.galmevex.sec.android.ui.devices.ConnectNfcWearableFragment
import com.galmevex.sec.android.ui.devices.ConnectPhoneFragment
import com.galmevex.sec.android.ui.devices.DeviceManagerFragment
import com.galmevex.sec.android.ui.devices.DeviceSelectionFragment
import com.galmevex.sec.android.ui.devices.PickConnectionTypeDialog
import com.galmevex.sec.android.ui.extra.MaintenanceDialog
import com.galmevex.sec.android.ui.extra.NetworkOffDialog
import com.galmevex.sec.android.ui.extra.NfcOffDialog
import com.galmevex.sec.android.ui.extra.SettingsFragment
import com.galmevex.sec.android.ui.manual.ManualDeliveryFragment
import com.galmevex.sec.android.ui.services.ServicesFragment
import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.delivery.models.FpAppStepupReturn
import com.galmevex.sec.devices.Device
import com.galmevex.sec.nfc.DeviceListener
import com.galmevex.sec.utils.GalmevexUrlSchemaType
import com.galmevex.sec.utils.TranslationsAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.rekotlin.StoreSubscriber
import java.io.IOException

private const val TAG = "MainActivity"

/**
 * Request codes matched in onActivityResult; only REQUEST_LAUNCH_APP still proceeds when the
 * result is RESULT_CANCELED.
 */
private const val REQUEST_UI_ACTION = 1434
private const val REQUEST_ISSUER_APP_STEP_UP_AUTH = 1793
private const val REQUEST_LAUNCH_APP = 1794

class MainActivity : AppCompatActivity(), StoreSubscriber<AppState> {

    /**
     * Set in onCreate and used as the single container that createOrGetExisting replaces fragments
     * in.
     */
    private lateinit var overlayFrame: View
    private lateinit var debugFrame: View
    /**
     * The debug pane and its text view are toggled by the logging button and filled by
     * handleLogging.
     */
    private lateinit var loggingTextView: TextView

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var debug: Boolean = false
    /**
     * Evaluated once at construction, while debug still holds false, so this picks the second URL;
     * changing debug later does not change statusUrl.
     */
    private var statusUrl: String = if (debug) "https://status.example/test-status.json" else "https://status.example/status.json"
    /**
     * Filled from the status response on an OkHttp thread and passed to MaintenanceDialog when it
     * is created; it stays empty until a successful response has been parsed.
     */
    private var localStatusMessage: String = ""

    // True when another activity started this one for a result.
    private var expectingResult = false

    // Registered with the app-wide device manager in onCreate and removed in onDestroy.
    private var deviceListener: DeviceListener? = null

    /**
     * The saved state is dispatched before the link is resolved, so link-driven actions apply on
     * top of the restored state rather than being overwritten by it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings; onResume clears
        // it only when the screenshot developer setting is on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        firebaseAnalytics = Firebase.analytics

        overlayFrame = findViewById(R.id.overlayFrame)

        debugFrame = findViewById(R.id.debugFrame)
        loggingTextView = findViewById(R.id.logTextView)
        findViewById<FloatingActionButton>(R.id.loggingFab).setOnClickListener {
            // The button only toggles the pane; handleLogging decides whether the button itself is
            // shown.
            debugFrame.visibility = if (debugFrame.visibility == View.GONE) View.VISIBLE else View.GONE
        }

        // Device callbacks may arrive off the main thread, so each dispatch is posted to the UI
        // thread; the vibration is triggered directly from the callback.
        GalmevexApplication.devicesManager?.addDeviceListener(object : DeviceListener {
            override fun onDeviceConnected(device: Device) {
                this@MainActivity.vibratePhone()
                runOnUiThread {
                    store.dispatch(NewConnection(device, ConnectionType.Nfc))
                }
            }

            override fun onDeviceDisconnected(device: Device) {
                runOnUiThread {
                    store.dispatch(DeviceConnectionLost(device))
                }
            }
        }.also { deviceListener = it })

        // A null storage manager yields a null saved state, which is still dispatched so the store
        // is always initialised.
        val savedState = GalmevexApplication.storageManager?.getSavedState()
        store.dispatch(SetInitialState(savedState))

        // A resolved dynamic link replaces the intent's data, so appStartedFromIntent reads the
        // link instead of the launch URI; a null link or a lookup failure leaves the original
        // intent data in place.
        handleDynamicLink { uri: Uri? ->
            if (uri != null)
                intent.data = uri
            appStartedFromIntent()
        }

        // Replaces the process-wide RxJava handler: the two listed error types are logged and
        // reported but swallowed, while anything else is reported and rethrown from the handler.
        RxJavaPlugins.setErrorHandler { e ->
            when (e) {
                is UndeliverableException -> {
                    // Merely log globally unhandled UndeliverableExceptions and continue.
                    Log.w(TAG, "Undeliverable exception caused by ${e.cause}}")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                is NotImplementedError -> {
                    // Log globally unhandled NotImplementedErrors and continue.
                    Log.w(TAG, "NotImplementedError caused by ${e.cause}, error handling missing on subscribe}")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                else -> {
                    // Rethrow all other exceptions.
                    Log.w(TAG, "Error caught on global error RxJava handler")
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // Rethrowing here passes the error on to the current thread's
                    // uncaught-exception handling instead of ignoring it.
                    throw e
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause limits UI updates to while the activity is
        // in the foreground.
        store.subscribe(this)
        if (store.state.settingsState.devModeScreenshots) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // The callback runs on an OkHttp thread for a real answer, hence the hop to the UI thread
        // before dispatching.
        isOngoingMaintenance { yes ->
            if (yes)
                runOnUiThread {
                    store.dispatch(OpenDialog(DialogStep.Maintenance))
                }
        }
        // Both checks run on every resume, so turning NFC or the network off in system settings
        // and coming back shows the matching dialog.
        if (!isNfcAvailable())
            store.dispatch(OpenDialog(DialogStep.NfcOff))
        if (!isNetworkAvailable())
            store.dispatch(OpenDialog(DialogStep.NetworkOff))

        store.dispatch(InitialPhoneSeConnection())
        store.dispatch(RefreshPhoneSeEligible())
    }

    override fun onPause() {
        store.unsubscribe(this)
        super.onPause()
    }

    override fun onStop() {
        // Saves state before disposing subscriptions; onCreate restores it through
        // SetInitialState.
        GalmevexApplication.storageManager?.saveState(store.state)
        DisposableManager.dispose()
        super.onStop()
    }

    override fun onDestroy() {
        // The device manager outlives this activity, so a recreated activity does not hear each
        // connection twice.
        deviceListener?.let { GalmevexApplication.devicesManager?.removeDeviceListener(it) }
        super.onDestroy()
    }

    /**
     * Fragment, dialog, NFC, services and logging updates are posted to the UI thread, while
     * result handling below runs on the calling thread.
     */
    override fun newState(state: AppState) {
        runOnUiThread {
            presentFragment(state.navigationState)
            presentDialogs(state.navigationState)
            handleConnections(state)
            handleApps(state)
            handleLogging(state.loggingState)
        }

        // A successful Finished delivery sets RESULT_OK, and a failed Finished or a Failed state
        // sets RESULT_CANCELED; any other state leaves the previous result, and the caller
        // receives whichever was set last.
        if (expectingResult) {
            state.deliveryState.apply {
                if (this is DeliveryState.Finished) {
                    if (status.success) {
                        setResult(Activity.RESULT_OK)
                    } else {
                        setResult(Activity.RESULT_CANCELED)
                    }
                } else if (this is DeliveryState.Failed) {
                    setResult(Activity.RESULT_CANCELED)
                }
            }
            if (state.navigationState.step == NavigationStep.MainScreen)
                // Once the user is back on the main screen after a result-driven launch, the whole
                // task is closed so the caller regains focus.
                finishAndRemoveTask()
        }
    }

    private fun appStartedFromIntent() {
        intent.data?.let {
            // A URI without path segments is ignored, and expectingResult is then left unchanged.
            if (it.pathSegments?.isNotEmpty() == true) {
                // callingActivity is non-null only when the caller used startActivityForResult.
                expectingResult = callingActivity != null
                GalmevexUrlSchemaType.from(it.toString())?.let { galmevexUrlSchemaType ->
                    when (galmevexUrlSchemaType) {
                        is GalmevexUrlSchemaType.Unknown -> {
                        }
                        is GalmevexUrlSchemaType.PushProvisioningUrl -> {
                            // Both link kinds dispatch the same sequence; push provisioning only
                            // adds SetPushProvisioning. The device is registered by CIN first,
                            // then app and service are selected, and StartDelivery.from reads
                            // store.state after those dispatches; delivery params are dispatched
                            // last, after the delivery has started.
                            galmevexUrlSchemaType.cin?.let { cin ->
                                store.dispatch(DeviceAddedByCin(cin))
                            }
                            store.dispatch(SetApp(galmevexUrlSchemaType.appId))
                            store.dispatch(SetSelectedService(galmevexUrlSchemaType.serviceId))
                            store.dispatch(SetPushProvisioning(galmevexUrlSchemaType))
                            store.dispatch(StartDelivery.from(
                                    galmevexUrlSchemaType.appId,
                                    galmevexUrlSchemaType.serviceId,
                                    store.state))
                            galmevexUrlSchemaType.queryParams?.let {
                                store.dispatch(SetDeliveryParams(it))
                            }
                        }
                        is GalmevexUrlSchemaType.ServiceDeliveryUrl -> {
                            galmevexUrlSchemaType.cin?.let { cin ->
                                store.dispatch(DeviceAddedByCin(cin))
                            }
                            store.dispatch(SetApp(galmevexUrlSchemaType.appId))
                            store.dispatch(SetSelectedService(galmevexUrlSchemaType.serviceId))
                            store.dispatch(StartDelivery.from(
                                    galmevexUrlSchemaType.appId,
                                    galmevexUrlSchemaType.serviceId,
                                    store.state))
                            galmevexUrlSchemaType.queryParams?.let {
                                store.dispatch(SetDeliveryParams(it))
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two listeners calls received, with the link or with null, so the caller's
     * continuation runs once per lookup.
     */
    private fun handleDynamicLink(received: (Uri?) -> Unit) {
        // Dynamic Links are retrieved.
        val dynamicLink = Firebase.dynamicLinks.getDynamicLink(intent)
        dynamicLink
                // On success
                .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                    received(pendingDynamicLinkData?.link)
                }
                // On failure
                .addOnFailureListener(this) { exception: Exception? ->
                    Log.d("DYNAMIC LINK", "getDynamicLink onFailure: ", exception)
                    // The user is told the link failed, but launching continues with the original
                    // intent.
                    Toast.makeText(this, getString(R.string.dynamicLinkError), Toast.LENGTH_LONG).show()
                    received(null)
                }
    }

    /**
     * Written and read only inside synchronized blocks on the activity; holds the stamp of the
     * newest pending log refresh.
     */
    private var loggingLastUpdate = 0L

    /**
     * Updates are debounced: each call stamps the time, and after 500 ms only the runnable whose
     * stamp is still current writes the text. For example, three states arriving within 500 ms
     * schedule three runnables, but only the third rewrites the log.
     */
    private fun handleLogging(loggingState: LoggingState) {
        if (loggingState.shouldLog) {
            findViewById<FloatingActionButton>(R.id.loggingFab).visibility = View.VISIBLE

            val myUpdate = System.nanoTime()
            synchronized(this@MainActivity) { loggingLastUpdate = myUpdate }
            loggingTextView.postDelayed({
                synchronized(this@MainActivity) {
                    if (loggingLastUpdate == myUpdate) {
                        loggingTextView.text = loggingState.logContentList.joinToString("\n")

                        if (debugFrame.visibility == View.VISIBLE) {
                            // Posting again waits for the new text to be laid out, so lineCount
                            // and layout reflect it.
                            loggingTextView.post {
                                // The top of the line after the last one minus the view height is
                                // the offset that puts the last line at the bottom; for example,
                                // 40 lines of 20 px in a 300 px view scroll by 800 - 300 = 500.
                                val scrollAmount = loggingTextView.layout.getLineTop(loggingTextView.lineCount) - loggingTextView.height
                                loggingTextView.scrollTo(0, scrollAmount)
                            }
                        }
                    }
                }
            }, 500L)
        } else {
            // Hiding the button also hides the pane, so an open log disappears when logging is
            // switched off.
            findViewById<FloatingActionButton>(R.id.loggingFab).visibility = View.GONE
            debugFrame.visibility = View.GONE
        }
    }

    /**
     * NFC reading is kept on while no device is selected, while the selected device uses NFC, or
     * while the NFC connect screen is shown; a selected BLE device on any other screen turns it
     * off. For example, a BLE device on the services screen gives false, false, false, so stopNfc
     * is called.
     */
    private fun handleConnections(appState: AppState) {
        val model = selectedDevice(appState.deviceManagerState)
        val nfcConnection = model?.connectionType is ConnectionType.Nfc
        val isConnecting = selectedDevice(appState.deviceManagerState) == null
        val waitingForNfc = appState.navigationState.step == NavigationStep.ConnectNfcDevice

        if (waitingForNfc || nfcConnection || isConnecting)
            GalmevexApplication.devicesManager?.startNfc(this)
        else
            GalmevexApplication.devicesManager?.stopNfc(this)
    }

    /**
     * A new client is built per call; shutting down its executor right after enqueue lets the
     * submitted call finish while the pool accepts no further work.
     */
    private fun isOngoingMaintenance(finished: (Boolean) -> Unit) {
        val client = OkHttpClient()
        val request: Request = Request
                .Builder()
                .url(statusUrl)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure is only logged, so no maintenance dialog opens.
                e?.localizedMessage?.let { Log.d(TAG, it) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.d(TAG, "Response not successful")
                    response.close()
                    return
                }
                // Any successful response that parses into Translations is treated as ongoing
                // maintenance, and its text becomes the dialog message.
                val data = response.body?.string()
                val status = GsonBuilder()
                        .registerTypeAdapter(Translations::class.java, TranslationsAdapter())
                        .create()
                        .fromJson(data, Translations::class.java)
                localStatusMessage = status.toString()

                finished(true)
            }
        })
        client.dispatcher.executorService.shutdown()
        // finished(false) runs immediately, before any response; the caller in onResume ignores
        // false, so only the later true from onResponse has an effect.
        finished(false)
    }

    private fun isNfcAvailable(): Boolean {
        // A device without NFC hardware has no adapter and counts as unavailable, the same as NFC
        // switched off.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        return if (null != nfcAdapter)
            nfcAdapter.isEnabled
        else
            false
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = this@MainActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities are checked for internet access; with no
        // active network the capabilities are null and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } else {
            // Older releases use the legacy NetworkInfo, counting a connection still being set up
            // as available.
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    private fun handleApps(appState: AppState) {
        // Services are requested only until the device manager state marks them updated, and only
        // for a selected device, using its CIN and installed apps.
        if (!appState.deviceManagerState.servicesUpdated)
            selectedDevice(appState.deviceManagerState)?.let { model ->
                store.dispatch(InitialServicesFetch(model.cin, model.installedApps))
            } ?: return
    }

    override fun onBackPressed() {
        // With history, the back key steps back inside the app's navigation, and leaving the main
        // screen also unsets the active device first; with empty history the system default runs.
        if (store.state.navigationState.history.isNotEmpty()) {
            if (store.state.navigationState.step == NavigationStep.MainScreen)
                store.dispatch(UnsetActiveDevice())
            store.dispatch(StepBack())
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_menu, menu)
        return true
    }

    ////////////////////////////////////////
    ///////// fragment handling ////////////
    ////////////////////////////////////////

    private fun presentFragment(state: NavigationState) {
        // The screen stays on during delivery and while waiting for a phone or NFC device to
        // connect, and the flag is cleared on every other step.
        if (state.step == NavigationStep.Delivery || state.step == NavigationStep.ConnectPhone || state.step == NavigationStep.ConnectNfcDevice) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        when (state.step) {
            NavigationStep.DeviceSelection -> createOrGetExisting(DeviceSelectionFragment::class.java)
            NavigationStep.ConnectNfcDevice -> createOrGetExisting(ConnectNfcWearableFragment::class.java)
            NavigationStep.ConnectBleDevice -> createOrGetExisting(BleDeviceDiscoveryFragment::class.java)
            NavigationStep.ConnectPhone -> createOrGetExisting(ConnectPhoneFragment::class.java)
            NavigationStep.ManualDelivery -> createOrGetExisting(ManualDeliveryFragment::class.java)
            NavigationStep.Settings -> createOrGetExisting(SettingsFragment::class.java)
            NavigationStep.Delivery -> createOrGetExisting(DeliveryFragment::class.java)
            NavigationStep.SelectedApp -> createOrGetExisting(ServicesFragment::class.java)
            NavigationStep.StoreApps -> createOrGetExisting(StoreAppsListFragment::class.java)
            else -> createOrGetExisting(DeviceManagerFragment::class.java)
        }
    }

    /**
     * The one tag shared by all bottom sheets, so at most one of them is found and replaced at a
     * time.
     */
    private val activeDialogTag: String = "activeDialog"

    private fun presentDialogs(navigationState: NavigationState) {
        // Only the first entry of activeDialogList is shown. A sheet of the requested type is left
        // alone, another type is dismissed and replaced, an empty list dismisses whatever is
        // shown, and other steps leave the current sheet as it is.
        val currentSheet = supportFragmentManager.findFragmentByTag(activeDialogTag) as BottomSheetDialogFragment?
        when (navigationState.activeDialogList.firstOrNull()) {
            DialogStep.PickConnectionType -> {
                if (currentSheet == null || currentSheet !is PickConnectionTypeDialog) {
                    currentSheet?.dismiss()
                    PickConnectionTypeDialog().show(supportFragmentManager, activeDialogTag)
                    // show commits asynchronously; executing pending transactions makes the new
                    // sheet visible to findFragmentByTag, so a quickly following state does not
                    // show a second copy.
                    supportFragmentManager.executePendingTransactions()
                }
            }
            DialogStep.NfcOff -> {
                if (currentSheet == null || currentSheet !is NfcOffDialog) {
                    currentSheet?.dismiss()
                    NfcOffDialog().show(supportFragmentManager, activeDialogTag)
                    supportFragmentManager.executePendingTransactions()
                }
            }
            DialogStep.NetworkOff -> {
                if (currentSheet == null || currentSheet !is NetworkOffDialog) {
                    currentSheet?.dismiss()
                    NetworkOffDialog().show(supportFragmentManager, activeDialogTag)
                    supportFragmentManager.executePendingTransactions()
                }
            }
            DialogStep.Maintenance -> {
                if (currentSheet == null || currentSheet !is MaintenanceDialog) {
                    currentSheet?.dismiss()
                    // The message is captured when the sheet is created; a status text arriving
                    // later does not update an open sheet.
                    MaintenanceDialog(localStatusMessage).show(supportFragmentManager, activeDialogTag)
                    supportFragmentManager.executePendingTransactions()
                }
            }
            null -> {
                currentSheet?.dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * The fragment is replaced only when the container holds no fragment or one of a different
     * exact class, so repeated states for the same step keep the existing instance.
     */
    private fun <T : Fragment> createOrGetExisting(fragmentClass: Class<T>) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.overlayFrame)
        if (currentFragment == null || currentFragment.javaClass != fragmentClass) {
            // Built through a public no-argument constructor by reflection; a fragment class
            // without one makes this call throw.
            val newFragment = fragmentClass.getConstructor().newInstance()
            supportFragmentManager
                    .beginTransaction()
                    .apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        replace(R.id.overlayFrame, newFragment)
                        commit()
                    }
        }
    }

    ////////////////////////////////////////
    /////// step up auth handling //////////
    ////////////////////////////////////////

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is logged into the store, including unknown request codes, which are
        // otherwise ignored.
        store.dispatch(LogEvent("onActivityResult! requestCode: $requestCode, resultCode: $resultCode, data: $data"))

        when (requestCode) {
            REQUEST_UI_ACTION -> store.dispatch(ActionPerformed())

            REQUEST_ISSUER_APP_STEP_UP_AUTH,
            REQUEST_LAUNCH_APP -> {

                // Launching an app counts even when cancelled, since its result code does not say
                // whether the step-up succeeded.
                if (resultCode == Activity.RESULT_CANCELED && requestCode != REQUEST_LAUNCH_APP) {
                    // A cancelled step-up auth is ignored.
                    return
                }

                val state = store.state.deliveryState
                // Results are used only while delivery is idle waiting for user interaction; in
                // any other delivery state they are dropped.
                if (state is DeliveryState.IsIdle && state.reason is DeliveryState.Idle.WaitingForUserInteraction) {

                    // Get fields from StepUpAuth response
                    val response = data?.extras?.getString("STEP_UP_RESPONSE")
                    val stepUpAuthCode = data?.extras?.getString("STEP_UP_AUTH_CODE")
                    val issuerMobileAppAuthResponse = data?.extras?.getString("issuerMobileAppAuthResponse")
                    val tav = data?.extras?.getString("TAV")
                    val tokenUniqueReference = data?.extras?.getString("tokenUniqueReference")

                    val stepUpAuth = FpAppStepupReturn(
                            response = response,
                            stepUpAuthCode = stepUpAuthCode,
                            issuerMobileAppAuthResponse = issuerMobileAppAuthResponse,
                            tav = tav,
                            tokenUniqueReference = tokenUniqueReference)

                    // The answer maps the requirement id to the JSON of the step-up return; Gson's
                    // default builder omits null fields, so a result with no extras is sent as
                    // "{}".
                    val userAnswer = linkedMapOf<String, String>().apply {
                        this[state.reason.requirements.id] = GsonBuilder().create().toJson(stepUpAuth)
                    }

                    store.dispatch(SetUserAnswer(userAnswer))
                }
            }
        }
    }
}
