/*
 * Shows the device selection screen in one of three states: loading, a welcome view with a connect
 * button when the device list is empty, or a two-column grid of connected devices. onViewCreated
 * sets up the static parts, which are the link text, the grid layout, the toolbar menu and the
 * banner image. The fragment subscribes to the store in onResume and unsubscribes in onPause, so
 * newState is driven by store updates between those calls. Each newState sets text and visibility
 * on the UI thread from the phone SE status, the BLE dev-mode setting and the device list, and
 * rewires the connect buttons and the grid adapter. User clicks become store actions for
 * connecting, picking a device or opening settings.
 */
package com.galmevex.sec.android.ui.devices

import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.OpenDialog
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DialogStep
import com.galmevex.sec.android.state.NavigationStep

import org.rekotlin.StoreSubscriber

class DeviceSelectionFragment : Fragment(), StoreSubscriber<AppState> {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.device_selection_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Makes the links inside this text respond to taps.
        requireView().findViewById<TextView>(R.id.readMoreAboutGalmevexText).movementMethod =
            LinkMovementMethod.getInstance()

        // Lays out the connected devices in two columns.
        requireView().findViewById<RecyclerView>(R.id.connectedDevicesList).layoutManager =
            GridLayoutManager(context, 2)

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.connect_method_fragment_menu)
        // Only the settings item dispatches an action; the listener's result is whatever the
        // fragment's onOptionsItemSelected returns for the item.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.settingsMenuItem) {
                store.dispatch(NavigateTo(NavigationStep.Settings))
            }
            super.onOptionsItemSelected(item)
        }

        // The banner is fetched from a fixed remote URL each time the view is created.
        BitmapHelper.newInstance(requireContext()).load(Uri.parse("https://static-assets.example/banner.jpeg"))
            .into(requireView().findViewById<ImageView>(R.id.galmevexBanner))

    }

    override fun onResume() {
        super.onResume()
        // An update is skipped when settingsState, phoneSeState and the device list all equal the
        // previous ones.
        store.subscribe(this) {
            it.skipRepeats { old, new ->
                old.settingsState == new.settingsState &&
                old.phoneSeState == new.phoneSeState &&
                old.deviceManagerState.deviceList == new.deviceManagerState.deviceList
            }
        }
    }

    override fun onPause() {
        // Pairs with the subscribe in onResume, so the fragment gets no store updates while it is
        // paused.
        store.unsubscribe(this)
        super.onPause()
    }

    override fun newState(state: AppState) {
        // If the fragment has no activity, the update is dropped. Otherwise the view changes run
        // on the main thread.
        activity?.runOnUiThread {
            // The SE status and the settings are read from the store's current state, while the
            // device list below comes from the state passed in.
            val phoneSeState = store.state.phoneSeState
            val eligible = phoneSeState.eligible
            val connected = phoneSeState.connected
            val eSeAvailable =
                eligible is Result.Ok && (eligible.value) && connected is Result.Ok && !(connected.value)
            val devModeBLE = store.state.settingsState.devModeBLE

            // This check runs before the device-list check, so while either SE value is Loading
            // the list and the connect buttons stay hidden, whatever the list holds.
            if (eligible == Result.Loading || connected == Result.Loading) {
                requireView().findViewById<TextView>(R.id.titleTextView).setText(R.string.loadingStr)
                requireView().findViewById<TextView>(R.id.introBreadText)
                    .setText(R.string.settingUpTheApp)
                requireView().findViewById<View>(R.id.connectMoreBtn).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.introBreadText).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.connectBtn).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.readMoreAboutGalmevexText).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.connectedDevicesList).visibility =
                    View.GONE
                return@runOnUiThread
            }

            // An empty list shows the welcome text and the connect button. A non-empty list shows
            // the grid and the smaller connect-more button instead.
            when (state.deviceManagerState.deviceList.isEmpty()) {
                true -> {
                    requireView().findViewById<TextView>(R.id.titleTextView).setText(R.string.welcome)
                    requireView().findViewById<TextView>(R.id.introBreadText)
                        .setText(R.string.galmevexMakesItPossibleToLeaveYourWallet)

                    requireView().findViewById<View>(R.id.connectMoreBtn).visibility = View.GONE

                    requireView().findViewById<TextView>(R.id.introBreadText).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.connectBtn).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.readMoreAboutGalmevexText).visibility =
                        View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.connectedDevicesList).visibility =
                        View.GONE

                    // The listener captures eSeAvailable and devModeBLE from this update and is
                    // replaced on each later update.
                    requireView().findViewById<Button>(R.id.connectBtn).setOnClickListener {
                        onClickConnect(
                            eSeAvailable,
                            devModeBLE
                        )
                    }
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.titleTextView).setText(R.string.connectedWearables)
                    requireView().findViewById<View>(R.id.connectMoreBtn).visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.introBreadText).visibility = View.GONE
                    requireView().findViewById<View>(R.id.connectBtn).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.readMoreAboutGalmevexText).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.connectedDevicesList).visibility =
                        View.VISIBLE

                    // Uses the same connect logic as connectBtn, with the values captured from
                    // this update.
                    requireView().findViewById<ImageButton>(R.id.connectMoreBtn).setOnClickListener {
                        onClickConnect(
                            eSeAvailable,
                            devModeBLE
                        )
                    }

                    val deviceModels: List<DeviceModel> =
                        state.deviceManagerState.deviceList
                    // A new adapter is built on every update that reaches here, so the grid always
                    // reflects this state's list.
                    requireView().findViewById<RecyclerView>(R.id.connectedDevicesList).adapter =
                        DeviceAdapter(deviceModels) { deviceModel ->
                            store.dispatch(SetActiveDeviceFromUI(deviceModel))
                            // Dispatched after SetActiveDeviceFromUI, so the active device is
                            // already set when navigation to the main screen is requested.
                            store.dispatch(NavigateTo(NavigationStep.MainScreen))
                        }
                }
            }
        }
    }

    /**
     * Opens the connection-type picker when either the SE or BLE dev mode is available. Example:
     * false and false goes straight to ConnectNfcWearable.
     */
    private fun onClickConnect(eSeAvailable: Boolean, bleAvailability: Boolean) {
        when (eSeAvailable || bleAvailability) {
            true -> store.dispatch(
                OpenDialog(
                    DialogStep.PickConnectionType
                )
            )
            else -> store.dispatch(
                ConnectNfcWearable()
            )
        }
    }
}
