/*
 * Shows the device selected in the app's store: its name, image, Markdown description, id or sync
 * time, installed apps, and a button that leads to connecting a service or scanning the wearable.
 * It subscribes to the store in onResume and unsubscribes in onPause, and each newState call
 * re-renders the screen on the UI thread through showDevice, initializeAdapter and
 * showConnectServiceButton. Toolbar menu items dispatch store actions: forgetting the device after
 * a confirmation dialog, or navigating to manual delivery. The website item opens the device's
 * site. confirmationDialog is shared between the menu handler, which creates it, and
 * removeWearable, which dismisses it.
 */
package com.galmevex.sec.android.ui.devices

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.actions.UnsetActiveDevice
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.asList
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.prettyFid
import com.galmevex.sec.android.helpers.prettyTime
import com.galmevex.sec.android.helpers.removeTokenBasedAppsIfNoToken
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.model.ResultError
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.ui.apps.AppListAdapter
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar

import org.rekotlin.StoreSubscriber

import ru.noties.markwon.Markwon

/**
 * As a StoreSubscriber it receives whole AppState snapshots, but only while resumed and only when
 * one of the three sub-states compared in onResume has changed.
 */
class DeviceManagerFragment : Fragment(), StoreSubscriber<AppState> {

    private var debugMode = false

    /**
     * Set from the inflated root in onViewCreated, so the root of device_manager_layout must be a
     * CoordinatorLayout or the cast throws ClassCastException.
     */
    private lateinit var rootContainer: CoordinatorLayout

    /**
     * Replaced by a fresh adapter every time initializeAdapter receives an Ok list of installed
     * apps.
     */
    private lateinit var appListAdapter: AppListAdapter

    /**
     * Holds the most recent removal confirmation dialog; each use of the removeWearable menu item
     * builds and shows a new one.
     */
    private lateinit var confirmationDialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.device_manager_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listen for global layout events to adjust collapsing toolbar behavior
        rootContainer = view as CoordinatorLayout
        rootContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // If the fragment's view is already gone, the margin is left unchanged and only
                // the listener removal below runs.
                this@DeviceManagerFragment.view?.findViewById<TextView>(R.id.deviceNameTxt)?.let { deviceNameTxt ->
                    val collapsingToolbar =
                        requireView().findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout)
                    // Aligns the expanded title with the laid-out name text; for example, a
                    // deviceNameTxt top of 240 px gives an expandedTitleMarginTop of 240 px.
                    collapsingToolbar.expandedTitleMarginTop = deviceNameTxt.top
                }

                // Remove the listener after the first call to avoid repeated adjustments
                rootContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Set title color for collapsed state
        requireView().findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout)
            .setCollapsedTitleTextColor(Color.WHITE)
        // The menu items inflated here are later shown or hidden by id in showDevice and newState,
        // depending on the current device and settings.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .inflateMenu(R.menu.action_menu)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).apply {
            // The active device is unset before the step back is dispatched, so subscribers see
            // the device cleared first.
            setNavigationOnClickListener { view ->
                store.dispatch(UnsetActiveDevice())
                store.dispatch(StepBack())
            }
            // For every item, including the ones handled here, the listener returns the result of
            // the fragment's default onOptionsItemSelected.
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.removeWearable -> {
                        // The dialog has no title or built-in buttons; its remove and cancel
                        // buttons come from confirmation_dialog and are wired by hand below.
                        val builder = AlertDialog.Builder(this@DeviceManagerFragment.requireContext())
                        val dialogView: View =
                            layoutInflater.inflate(R.layout.confirmation_dialog, null)
                        with(builder) {
                            setView(dialogView)
                        }
                        // confirmationDialog is assigned only here, and both dialog buttons and
                        // removeWearable read it, so removeWearable must not run before this menu item has been
                        // used once.
                        confirmationDialog = builder.create().also {
                            it.show()
                        }
                        // Remove forgets the device in the store and then closes this dialog
                        // through the shared field.
                        dialogView.findViewById<Button>(R.id.btnRmv).setOnClickListener {
                            removeWearable()
                        }
                        dialogView.findViewById<Button>(R.id.btnCncl).setOnClickListener {
                            confirmationDialog.dismiss()
                        }
                    }
                    R.id.wearableWebsite -> {
                        // Reads the store's current state directly instead of the snapshot last
                        // passed to newState.
                        val model = store.state.deviceManagerState.selectedDevice()
                        val url =
                            model?.description?.getOrNull()?.siteUrl
                        // A null URL does nothing; the item is normally hidden in that case
                        // because showDevice shows it only when siteUrl is non-null.
                        if (url != null) {
                            // URLUtil.isValidUrl checks the URL's scheme prefix; anything it
                            // rejects only produces a toast.
                            if (URLUtil.isValidUrl(url))
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url)
                                    )
                                )
                            else
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.invalid_website_url),
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    }
                    R.id.manualDeliveryMenuItem -> {
                        // This item is visible only when settingsState.devModeManualDelivery is
                        // set, which newState applies.
                        store.dispatch(NavigateTo(NavigationStep.ManualDelivery))
                    }
                }
                super.onOptionsItemSelected(it)
            }
        }
    }

    /**
     * Dispatches the forget action before dismissing, so the store change happens while the dialog
     * is still on screen.
     */
    private fun removeWearable() {
        store.dispatch(ForgetActiveDevice())
        confirmationDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()

        // skipRepeats suppresses newState while deviceManagerState, navigationState and
        // selectedAppState all compare equal; a change that touches only settingsState therefore
        // does not re-render, so the manual delivery item keeps its old visibility until one of
        // those three changes.
        store.subscribe(this) { subscription ->
            subscription.skipRepeats { oldState, newState ->
                oldState.deviceManagerState == newState.deviceManagerState &&
                        oldState.navigationState == newState.navigationState &&
                        oldState.selectedAppState == newState.selectedAppState
            }
        }
    }

    override fun onPause() {
        // Unsubscribing before super.onPause pairs with the subscription in onResume, so no
        // newState arrives while the fragment is paused.
        store.unsubscribe(this)
        super.onPause()
    }

    override fun newState(state: AppState) {
        // Every render step below runs inside this single UI-thread block, so the nested
        // runOnUiThread calls in the helpers execute immediately.
        activity?.runOnUiThread {
            showDevice(state.deviceManagerState.selectedDevice())
            requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.manualDeliveryMenuItem).isVisible = state.settingsState.devModeManualDelivery

            // Extract data safely
            val deviceManagerState = state.deviceManagerState
            val appDescriptions = deviceManagerState.selectedDevice()?.appModels ?: listOf()
            // With no selected device, or no installedApps, this becomes an Ok empty list;
            // otherwise token-based apps are filtered against appDescriptions.
            val installedApps = deviceManagerState.selectedDevice()?.installedApps.let {
                it?.map { it.removeTokenBasedAppsIfNoToken(appDescriptions)} // Remove token-based apps if no token is available
                    ?: Result.ok(listOf())
            }
            val availableApps = deviceManagerState.selectedDevice()?.availableApps ?: Result.ok(listOf())

            initializeAdapter(installedApps, appDescriptions)

            // Non-empty when at least one available app is not installed yet
            var availableAppsList = availableApps.asList()
                .dropWhile { appName ->
                    installedApps.asList().contains(appName)
                }
            // Precedence: an installed-apps error shows the scan button, otherwise any uninstalled
            // available app shows the connect button, otherwise the button is hidden.
            if (installedApps is Result.Err) {
                showConnectServiceButton(false);
            } else if (availableAppsList.isNotEmpty()) {
                showConnectServiceButton(true)
            } else {
                requireView().findViewById<Button>(R.id.connectServiceButton).visibility = View.GONE;
            }
        }
    }

    /**
     * A null device returns early and leaves every view and menu item as it was last rendered.
     */
    private fun showDevice(deviceModel: DeviceModel?) {
        if (deviceModel == null)
            return
        val siteUrl = deviceModel.description.getOrNull()?.siteUrl
        val hasSiteUrl = siteUrl != null
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.wearableWebsite)?.apply {
            isVisible = hasSiteUrl
        }
        val model = store.state.deviceManagerState.selectedDevice()
        // Uses the store's selected device rather than deviceModel; if that is null, null !is
        // PhoneEse is true, so the remove item stays visible.
        val removable = model?.connectionType !is ConnectionType.PhoneEse
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.removeWearable)?.apply {
            isVisible = removable
        }
        val installedApps = deviceModel.installedApps

        // The lastSync text set for Ok survives only while the description is Loading, because the
        // Ok and Err description branches below overwrite deviceIdTextView.
        when (installedApps) {
            is Result.Ok -> {
                requireView().findViewById<TextView>(R.id.deviceIdTextView).text =
                    deviceModel.lastSync.prettyTime(requireView().findViewById<TextView>(R.id.deviceIdTextView).context)
            }

            is Result.Err -> {
                requireView().findViewById<TextView>(R.id.deviceIdTextView).text =
                    "Error getting installed apps"
            }

            is Result.Loading -> {
            }
        }

        val deviceDescription = deviceModel.description
        // Assigned only in the Err and Loading branches; the Ok branch loads the image through
        // BitmapHelper instead.
        val deviceIcon: Drawable?
        val context = requireView().findViewById<ImageView>(R.id.deviceImage).context

        when (deviceDescription) {
            is Result.Ok -> {
                val textView = requireView().findViewById<TextView>(R.id.deviceIdTextView)
                val cin = deviceDescription.value.cin
                // A null cin leaves the text empty, and a click then copies a null text to the
                // clipboard.
                textView.text = cin?.prettyFid()
                textView.setOnClickListener {
                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val label = getString(R.string.galmevex_id)
                    clipboard.setPrimaryClip(ClipData.newPlainText(label, cin?.prettyFid()))
                    Toast.makeText(requireContext(), getString(R.string.galmevex_id_copied_to_clipboard), Toast.LENGTH_SHORT).show()
                }

                // Renders the description as Markdown into the deviceDescription TextView.
                Markwon.setMarkdown(requireView().findViewById<TextView>(R.id.deviceDescription), "${deviceDescription.value.description}")

                // Loads imageUrl into deviceImage, with image_error configured as the error
                // drawable.
                BitmapHelper.newInstance(context)
                    .error(R.drawable.image_error)
                    .load(deviceDescription.value.imageUrl)
                    .into(requireView().findViewById<ImageView>(R.id.deviceImage))
            }

            is Result.Err -> {
                // This text is replaced twice more below; the final text is the underlined
                // message, and tapping it opens the NFC connect step.
                requireView().findViewById<TextView>(R.id.deviceIdTextView).text =
                    "Error getting device capabilities"
                deviceIcon = context.getDrawable(R.drawable.ic_device_icon_fallback)
                requireView().findViewById<ImageView>(R.id.deviceImage).setImageDrawable(deviceIcon)
                val deviceIdTextView = requireView().findViewById<TextView>(R.id.deviceIdTextView)
                deviceIdTextView.text = ""
                // The colour is not reset by the Ok branch, although that branch does replace this
                // click listener.
                deviceIdTextView.setTextColor(Color.rgb(169, 24, 75))
                deviceIdTextView.setOnClickListener {
                    store.dispatch(NavigateTo(NavigationStep.ConnectNfcDevice))
                }
                val spannableString = SpannableString("Error getting device information")
                // The span runs from 0 to the string's length, so the whole message is underlined.
                spannableString.setSpan(
                    UnderlineSpan(),
                    0,
                    spannableString.length,
                    0)
                deviceIdTextView.text = spannableString

            }

            is Result.Loading -> {
                deviceIcon = context.getDrawable(R.drawable.ic_device_icon_fallback)
                requireView().findViewById<ImageView>(R.id.deviceImage).setImageDrawable(deviceIcon)
            }
        }

        // The name appears in both title spots only when the description and the installed apps
        // are both Ok; any other combination blanks them.
        if (deviceDescription is Result.Ok && installedApps is Result.Ok) {
            requireView().findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout).title =
                deviceDescription.value.name.toString()
            requireView().findViewById<TextView>(R.id.deviceNameTxt).text =
                deviceDescription.value.name.toString()
        } else {
            requireView().findViewById<CollapsingToolbarLayout>(R.id.toolbarLayout).title = ""
            requireView().findViewById<TextView>(R.id.deviceNameTxt).text = ""
        }
    }

    /**
     * Makes the button visible and picks its target: true leads to the store apps step with the
     * connectAService label, and false leads to NFC scanning with the scan_wearable label.
     */
    private fun showConnectServiceButton(connect: Boolean) {
        activity?.runOnUiThread {
            requireView().findViewById<Button>(R.id.connectServiceButton).visibility = View.VISIBLE
            if (connect) {
                requireView().findViewById<Button>(R.id.connectServiceButton).text = context?.getText(R.string.connectAService)
                requireView().findViewById<Button>(R.id.connectServiceButton).setOnClickListener {
                    store.dispatch(NavigateTo(NavigationStep.StoreApps))
                }
            } else {
                requireView().findViewById<Button>(R.id.connectServiceButton).text = context?.getText(R.string.scan_wearable)
                requireView().findViewById<Button>(R.id.connectServiceButton).setOnClickListener {
                    store.dispatch(NavigateTo(NavigationStep.ConnectNfcDevice))
                }
            }
        }

    }

    /**
     * Rebuilds the app list for each state: Ok installs a new adapter, and Err or Loading hide the
     * list and show the state layout with its own text and icon.
     */
    private fun initializeAdapter(
        installedApps: Result<List<String>, ResultError>,
        appDescriptions: List<AppModel>
    ) {
        activity?.runOnUiThread {
            when (installedApps) {
                is Result.Ok -> {
                    val hasInstalledApps = installedApps.value.isNotEmpty()
                    appListAdapter = AppListAdapter(
                        installedApps.value,
                        appDescriptions
                    )
                    requireView().findViewById<RecyclerView>(R.id.appRecyclerView).layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.appRecyclerView).adapter =
                        appListAdapter
                    // An empty Ok list hides the RecyclerView and shows the state layout, whose
                    // text and icon are set just below.
                    requireView().findViewById<RecyclerView>(R.id.appRecyclerView).visibility =
                        if (hasInstalledApps) View.VISIBLE else View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.appListStateLayout).visibility =
                        if (hasInstalledApps) View.GONE else View.VISIBLE
                    // The empty-state icon and text are set even when the list is non-empty; they
                    // stay hidden because appListStateLayout is GONE.
                    setDrawableTop(
                        requireView().findViewById(R.id.appListStateText),
                        R.drawable.ic_empty_black
                    )
                    requireView().findViewById<TextView>(R.id.appListStateText)
                        .setText(R.string.noConnectedServices)
                }
                is Result.Err -> {
                    requireView().findViewById<RecyclerView>(R.id.appRecyclerView).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.appListStateLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.appListStateText)
                        .setText(R.string.scan_required)
                    setDrawableTop(
                        requireView().findViewById(R.id.appListStateText),
                        R.drawable.ic_error_sync_black
                    )
                }
                is Result.Loading -> {
                    requireView().findViewById<RecyclerView>(R.id.appRecyclerView).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.appListStateLayout).visibility =
                        View.VISIBLE

                    requireView().findViewById<TextView>(R.id.appListStateText)
                        .setText(R.string.loadingStr)
                    setDrawableTop(
                        requireView().findViewById(R.id.appListStateText),
                        R.drawable.ic_loading
                    )
                }
            }

        }

    }

    /**
     * Puts the drawable above the text at its intrinsic size and clears the other three compound
     * drawables.
     */
    private fun setDrawableTop(textView: TextView, resourceId: Int) {
        textView.context?.let { context ->
            val drawable: Drawable? = ContextCompat.getDrawable(context, resourceId)
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        }
    }
}
