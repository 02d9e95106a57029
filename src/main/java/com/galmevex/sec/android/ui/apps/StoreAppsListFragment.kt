/*
 * Shows the apps the selected device offers but has not installed, rebuilding the list on each
 * device-manager state change. The store subscription lasts from onResume to onPause, so updates
 * arrive only while the fragment is resumed. Each update computes the list and swaps in a new
 * adapter on the UI thread, and the toolbar's back arrow dispatches StepBack.
 */
package com.galmevex.sec.android.ui.apps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.asList
import com.galmevex.sec.android.helpers.removeTokenBasedAppsIfNoToken
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.DeviceManagerState
import com.galmevex.sec.android.store

import org.rekotlin.StoreSubscriber

class StoreAppsListFragment : Fragment(), StoreSubscriber<DeviceManagerState> {

    private  lateinit var appListAdapter: AvailableAppsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store_apps_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the layout manager is set here; the adapter arrives with the first state update.
        requireView().findViewById<RecyclerView>(R.id.appRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            store.dispatch(StepBack())
        }
    }

    override fun onResume() {
        super.onResume()
        store.subscribe(this) {
            // skipRepeats drops updates whose device-manager state equals the previous one, so
            // changes elsewhere in the store do not rebuild the list.
            it.select { state -> state.deviceManagerState }.skipRepeats()
        }
    }

    override fun onPause() {
        store.unsubscribe(this)
        super.onPause()
    }

    override fun newState(state: DeviceManagerState) {
        // Without a selected device the update is ignored and the list keeps its previous content.
        val selectedDevice = state.selectedDevice() ?: return
        val installedApps = selectedDevice.installedApps.asList().removeTokenBasedAppsIfNoToken(selectedDevice.appModels)
        // Removes installed ids, so available [a, b, c] with installed [b] gives [a, c]. This
        // match is exact, unlike the case-insensitive lookup in the adapter.
        val availableApps = selectedDevice.availableApps.asList().filter { !installedApps.contains(it) }
        initializeAdapter(availableApps, selectedDevice.appModels)
    }

    private fun initializeAdapter(availableApps: List<String>, appDescriptions: List<AppModel>) {
        // runOnUiThread runs at once on the main thread and otherwise posts the block there; with
        // no attached activity nothing happens.
        activity?.runOnUiThread {
            requireView().findViewById<RecyclerView>(R.id.appRecyclerView).visibility = View.VISIBLE
            // A new adapter replaces the old one on every update, so all rows are bound again from
            // scratch.
            appListAdapter = AvailableAppsListAdapter(availableApps, appDescriptions)
            requireView().findViewById<RecyclerView>(R.id.appRecyclerView).adapter = appListAdapter
        }
    }

}
