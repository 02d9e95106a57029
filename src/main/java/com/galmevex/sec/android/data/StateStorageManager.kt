/*
 * Saves the app state with Paper and restores it at startup, laying preference-backed settings on
 * top. Instances come from the companion, which hands the private constructor to SingletonHolder,
 * and building one initialises Paper before any read or write. saveState converts the state to
 * CachedAppState and writes it under a fixed key; getSavedState reads it back, or uses the
 * reducer's initial state when nothing is stored, then replaces the settings from shared
 * preferences.
 */
package com.galmevex.sec.android.data

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import com.galmevex.sec.android.BuildConfig
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.reducers.appReducer
import com.galmevex.sec.android.helpers.SingletonHolder
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.SettingsState
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.paperdb.Paper

class StateStorageManager private constructor(val context: Context) {

    companion object : SingletonHolder<StateStorageManager, Context>(::StateStorageManager)

    private val pref: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    private val paperStateKey = "book.app.state"

    init {
        Paper.init(context)
    }

    fun saveState(state: AppState) {
        // The conversion and write run off the calling thread, so saveState returns before the
        // data is stored and an immediate read may still see the older state.
        AsyncTask.execute {
            val cachedState = CachedAppState.from(state)
            Paper.book().write(paperStateKey, cachedState)
        }
    }

    fun getSavedState(): AppState? {
        // Any failure while reading or converting is logged, sent to Crashlytics and turned into
        // null, so callers must handle a missing state.
        return try {
            val cachedState: CachedAppState? = Paper.book().read<CachedAppState>(paperStateKey)
            // Cached settings are replaced by the values in shared preferences, on a first start (nothing cached) too.
            val state = (cachedState?.let { CachedAppState.toAppState(it) } ?: appReducer(SetInitialState(null), null)).run {
                copy(settingsState = getSettingsState(settingsState))
            }
            state
        } catch (e: Exception) {
            Log.d("StateStorageManager", e.localizedMessage)
            Log.d("StateStorageManager", "Error getting the initial state")
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    // Values stored in the shared preferences override the cached settings
    private fun getSettingsState(savedState: SettingsState): SettingsState {
        // This default applies only when nothing is stored under the endpoint key; staging builds
        // get the staging address.
        val serverURL = if (BuildConfig.BUILD_TYPE != "staging") "https://api.wallet.example/" else "https://staging.wallet.example/"
        // Each developer-mode switch is false unless set in preferences.
        return savedState.copy(
                apiAddress = pref.getString(context.getString(R.string.settingsServerEndpointKey), serverURL),
                devModeScreenshots = pref.getBoolean(context.getString(R.string.settingsAllowScreenshotsKey), false),
                devModeDebugData = pref.getBoolean(context.getString(R.string.settingsShowDebugDataKey), false),
                devModeDevApps = pref.getBoolean(context.getString(R.string.settingsShowDevelopmentAppsKey), false),
                devModeBLE = pref.getBoolean(context.getString(R.string.settingsShowBLEConnectionKey), false),
                devModeManualDelivery = pref.getBoolean(context.getString(R.string.settingsShowManualDeliveryKey), false),
                devModeUseCustomURL = pref.getBoolean(context.getString(R.string.settingsUseCustomServerURLKey), false)
        )
    }
}
