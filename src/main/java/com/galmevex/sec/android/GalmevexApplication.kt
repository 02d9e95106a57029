/*
 * An Application subclass that publishes itself and several shared managers through
 * companion-object fields. onCreate assigns instance first, turns on Crashlytics collection, and
 * then fills each manager field from the application context. Until onCreate runs, getInstance
 * throws, because instance is still an unset lateinit.
 */
package com.galmevex.sec.android

import android.app.Application

import com.galmevex.sec.android.data.StateStorageManager
import com.galmevex.sec.android.data.remote.AppStoreManager
import com.galmevex.sec.android.managers.DeliveryManager
import com.galmevex.sec.android.managers.DeviceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

class GalmevexApplication : Application() {
    companion object {
        /**
         * This field and the ones below it are public, nullable and settable, so readers must
         * handle null before onCreate has run.
         */
        var storageManager: StateStorageManager? = null
        var appStoreClient: AppStoreManager? = null
        var deliveryManager: DeliveryManager? = null
        var devicesManager: DeviceManager? = null
        var loggingManager: FirebaseAnalytics? = null
        private lateinit var instance: GalmevexApplication

        @Synchronized
        fun getInstance(): GalmevexApplication {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance =  this
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        storageManager = StateStorageManager.getInstance(applicationContext)
        appStoreClient = AppStoreManager.getInstance(applicationContext)
        deliveryManager = DeliveryManager.getInstance(applicationContext)
        devicesManager = DeviceManager.getInstance(applicationContext)
        loggingManager = FirebaseAnalytics.getInstance(applicationContext)
    }
}
