/*
 * Shows a settings screen, inflated from a preference XML resource, whose edits and switches
 * become actions dispatched to the shared rekotlin store, while store state is mirrored back into
 * the screen. The preferences are inflated in onCreatePreferences, then looked up and wired to
 * listeners in onViewCreated; the endpoint editor validates its input before dispatching, and each
 * switch dispatches its new value. Between onResume and onPause the fragment is subscribed to the
 * store, and newState rewrites the endpoint text and summary, the custom-URL switch and the
 * activity window's secure flag.
 */
package com.galmevex.sec.android.ui.extra

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.galmevex.sec.android.BuildConfig
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.SetNewApiAddress
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.actions.ToggleLogging
import com.galmevex.sec.android.store
import com.galmevex.sec.android.state.AppState
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.rekotlin.StoreSubscriber

/**
 * Implements StoreSubscriber so the store can push AppState into newState while subscribed.
 */
class SettingsFragment : PreferenceFragmentCompat(), StoreSubscriber<AppState> {

    /**
     * Must inflate before onViewCreated runs, since every findPreference lookup there depends on
     * this hierarchy.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    /**
     * Each field is nullable because findPreference returns null when the key is absent from the
     * XML, and every later use goes through ?., so a missing preference is skipped rather than
     * crashing.
     */
    private var apiPref: EditTextPreference? = null
    private var devModeScreenshotsPref: SwitchPreference? = null
    private var devModeDebugDataPref: SwitchPreference? = null
    private var devModeDevAppsPref: SwitchPreference? = null
    private var devModeBLEPref: SwitchPreference? = null
    private var devModeLocalLog: SwitchPreference? = null
    private var devModeManualDeliveryPref: SwitchPreference? = null
    private var devModeUseCustomURLPref: SwitchPreference? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the layout has no toolbar with this id; back navigation goes through
        // the store as a StepBack action instead of popping the fragment directly.
        getView()?.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            store.dispatch(StepBack())
        }

        apiPref =
            findPreference<EditTextPreference>(getString(R.string.settingsServerEndpointKey))
        devModeScreenshotsPref =
            findPreference<SwitchPreference>(getString(R.string.settingsAllowScreenshotsKey))
        devModeDebugDataPref =
            findPreference<SwitchPreference>(getString(R.string.settingsShowDebugDataKey))
        devModeDevAppsPref =
            findPreference<SwitchPreference>(getString(R.string.settingsShowDevelopmentAppsKey))
        devModeBLEPref =
            findPreference<SwitchPreference>(getString(R.string.settingsShowBLEConnectionKey))
        devModeManualDeliveryPref =
            findPreference<SwitchPreference>(getString(R.string.settingsShowManualDeliveryKey))

        devModeUseCustomURLPref =
            findPreference<SwitchPreference>(getString(R.string.settingsUseCustomServerURLKey))
        devModeLocalLog =
            findPreference<SwitchPreference>(getString(R.string.settingsActivateLocalLoggingKey))

        // The logging switch is seeded once from loggingState here, because newState never touches
        // it and the skipRepeats filter ignores loggingState changes.
        devModeLocalLog?.let {
            it.isChecked = (store.state).loggingState.shouldLog
        }

        // Returns false in every branch, so the preference library never stores the raw input;
        // only the setText calls change the saved text.
        apiPref?.setOnPreferenceChangeListener { _, newValue ->
            val input = (newValue as String).trim()

            when {
                // Input of only spaces trims to empty and resets the endpoint to the fixed default
                // address, both in the store and in the field.
                input.isEmpty() -> {
                    Toast.makeText(context, R.string.settingsRestartToApply, Toast.LENGTH_SHORT).show()
                    store.dispatch(SetNewApiAddress("https://api.vendor.example/"))
                    apiPref?.setText("https://api.vendor.example/")
                }

                // toHttpUrlOrNull returns null for anything that is not a well-formed http or https
                // URL, so such input only shows an error.
                input.toHttpUrlOrNull() != null -> {
                    Toast.makeText(context, R.string.settingsRestartToApply, Toast.LENGTH_SHORT).show()
                    store.dispatch(SetNewApiAddress(input))
                    apiPref?.setText(input)
                }

                else -> {
                    Toast.makeText(context, R.string.settingsWrongURL, Toast.LENGTH_LONG).show()
                }
            }
            // The text is set above, so the raw change is not persisted
            false
        }


        // Returning true lets the preference library persist the checked state as well as
        // dispatching it, and the same pattern holds for each switch below.
        devModeScreenshotsPref?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                SwitchDevModeOption(
                    newValue as Boolean,
                    DevModeOption.Screenshots
                )
            )
            true
        }

        devModeDebugDataPref?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                SwitchDevModeOption(
                    newValue as Boolean,
                    DevModeOption.DebugData
                )
            )
            true
        }

        devModeDevAppsPref?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                SwitchDevModeOption(
                    newValue as Boolean,
                    DevModeOption.DevApps
                )
            )
            true
        }

        devModeBLEPref?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                SwitchDevModeOption(
                    newValue as Boolean,
                    DevModeOption.BLE
                )
            )
            true
        }

        devModeManualDeliveryPref?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                SwitchDevModeOption(
                    newValue as Boolean,
                    DevModeOption.ManualDelivery
                )
            )
            true
        }

        // Logging uses its own ToggleLogging action rather than a DevModeOption.
        devModeLocalLog?.setOnPreferenceChangeListener { _, newValue ->
            store.dispatch(
                ToggleLogging(
                    newValue as Boolean
                )
            )
            true
        }

        devModeUseCustomURLPref?.setOnPreferenceChangeListener { _, newValue ->
            newValue as Boolean
            store.dispatch(
                SwitchDevModeOption(
                    newValue,
                    DevModeOption.UseCustomURL
                )
            )

            // Switching custom URLs off resets the endpoint to the fixed default address, the same
            // reset as clearing the field.
            if (!newValue) {
                Toast.makeText(context, R.string.settingsRestartToApply, Toast.LENGTH_SHORT).show()
                store.dispatch(SetNewApiAddress("https://api.vendor.example/"))
                apiPref?.setText("https://api.vendor.example/")
            }
            true
        }

        // Shows the build's version name, prefixed with "v", as the summary of the version entry.
        findPreference<Preference>(getString(R.string.settingsVersionKey))?.summary =
            "v${BuildConfig.VERSION_NAME}"



    }

    override fun onResume() {
        super.onResume()
        store.subscribe(this) {
            // newState is called only when settingsState or phoneSeState changes, even though the
            // comparison checks phoneSeState and newState reads only settingsState.
            it.skipRepeats { oldState, newState ->
                oldState.settingsState == newState.settingsState && oldState.phoneSeState == newState.phoneSeState
            }
        }
    }

    override fun onPause() {
        // Unsubscribes before super.onPause so that no state updates reach the fragment while it
        // is not resumed, pairing with the subscription in onResume.
        store.unsubscribe(this)
        super.onPause()
    }


    override fun newState(state: AppState) {
        val settingsState = state.settingsState

        apiPref?.setText(settingsState.apiAddress)
        devModeUseCustomURLPref?.isChecked = settingsState.devModeUseCustomURL
        // When apiAddress is null, setText receives null but the summary still shows the fixed
        // default address.
        apiPref?.summary = settingsState.apiAddress ?: "https://api.vendor.example/"

        // FLAG_SECURE applies to the whole activity window, blocking screenshots for every screen
        // it hosts, and is cleared only while the screenshots option is on.
        if (settingsState.devModeScreenshots)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)



    }

}
