package com.galmevex.sec.nfc

import android.app.Activity
import android.app.Application
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Finds NFC devices in reader mode (ISO-DEP only) while an activity is in front. Each tag is
 * wrapped in an NfcDevice; listeners hear it connected, and disconnected once the tag is gone.
 */
class NfcDevicesManager {
    private val tag = "NfcDevicesManager"
    private val listeners = CopyOnWriteArrayList<DeviceListener>()

    /**
     * The activity that reader mode is on for. Android turns reader mode off when the activity
     * pauses, so the pause clears it too.
     */
    @Volatile
    private var readerActivity: Activity? = null
    private var lifecycleWatched = false

    fun addDeviceListener(listener: DeviceListener) {
        listeners.add(listener)
    }

    fun removeDeviceListener(listener: DeviceListener) {
        listeners.remove(listener)
    }

    /**
     * Does nothing when reader mode is already on for this activity or there is no NFC adapter.
     */
    @Synchronized
    fun startNfcDiscovery(activity: Activity) {
        if (readerActivity === activity) return
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        watchPauses(activity.application)
        adapter.enableReaderMode(
            activity,
            { onTagDiscovered(it) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            Bundle()
        )
        readerActivity = activity
        Log.d(tag, "NFC reader mode on")
    }

    /**
     * Does nothing when reader mode is off.
     */
    @Synchronized
    fun stopNfcDiscovery(activity: Activity) {
        if (readerActivity == null) return
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        readerActivity = null
        Log.d(tag, "NFC reader mode off")
    }

    private fun watchPauses(application: Application) {
        if (lifecycleWatched) return
        lifecycleWatched = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                synchronized(this@NfcDevicesManager) {
                    if (readerActivity === activity) readerActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Runs on the NFC service's thread: connects, notifies, then watches the tag on its own thread
     * until it leaves the field.
     */
    private fun onTagDiscovered(nfcTag: Tag) {
        val isoDep = IsoDep.get(nfcTag) ?: return
        try {
            isoDep.connect()
        } catch (e: IOException) {
            Log.w(tag, "Could not connect to tag: $e")
            return
        }
        val device = NfcDevice(isoDep)
        listeners.forEach { it.onDeviceConnected(device) }
        Thread {
            while (isoDep.isConnected) {
                Thread.sleep(presenceCheckMillis)
            }
            listeners.forEach { it.onDeviceDisconnected(device) }
        }.start()
    }

    private companion object {
        const val presenceCheckMillis = 250L
    }
}
