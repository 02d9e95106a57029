/*
 * Gathers the app's device links: NFC discovery, BLE scanning and connection, and the phone's
 * embedded secure element. A new link is announced by dispatching NewConnection to the store,
 * where other subscribers such as DeliveryManager pick it up. A failed BLE reconnect dispatches
 * BtDeviceConnectionLost instead. Discovery listeners are handed straight to the NFC and BLE
 * managers. The SE and SKMS connections built at construction are shared by connectSamsungDevice
 * and personalizePhoneSe.
 */
package com.galmevex.sec.android.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat

import com.galmevex.android.ble.BleDeviceListener
import com.galmevex.android.ble.BleDeviceScanner
import com.galmevex.android.ble.InfineonBleDevice
import com.galmevex.android.ble.InfineonBleProtocol
import com.galmevex.sec.android.store
import com.galmevex.sec.android.actions.BtDeviceConnectionLost
import com.galmevex.sec.android.actions.NewConnection
import com.galmevex.sec.android.helpers.SingletonHolder
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.nfc.DeviceListener
import com.galmevex.sec.nfc.NfcDevicesManager
import com.galmevex.sec.omapi.SeConnection
import com.galmevex.sec.perso.PersoStatus
import com.galmevex.sec.perso.PersonalizationListener
import com.galmevex.sec.samsung.SamsungDevice
import com.galmevex.sec.samsung.SamsungPerso
import com.galmevex.sec.samsung.SkmsConnection

import io.reactivex.rxjava3.core.Observable

class DeviceManager private constructor(private val context: Context) {
    companion object : SingletonHolder<DeviceManager, Context>(::DeviceManager)

    private val tag = "DeviceManager"

    /**
     * staging is read only while samsungPerso is initialized just below, where it is false, so the
     * production config is chosen; changing it later does not change samsungPerso.
     */
    private var staging = false


    private val nfcDevicesManager = NfcDevicesManager()

    private val bleDevicesManager = BleDeviceScanner(context)

    // SDK
    private val seConn = SeConnection.getImplementation(context)
    private val skmsConn = SkmsConnection(context)
    private val samsungPerso = SamsungPerso(
        if (staging) SamsungPerso.defaultStagingConfig else SamsungPerso.defaultProdConfig
    )


    fun startNfc(activity: Activity) {
        nfcDevicesManager.startNfcDiscovery(activity)
    }

    fun stopNfc(activity: Activity) {
        nfcDevicesManager.stopNfcDiscovery(activity)
    }

    // listen for nfc devices discovery
    fun addDeviceListener(listener: DeviceListener) {
        nfcDevicesManager.addDeviceListener(listener)
    }

    fun removeDeviceListener(listener: DeviceListener) {
        nfcDevicesManager.removeDeviceListener(listener)
    }

    // Reconnect nearby BLE wearables
    @SuppressLint("CheckResult")
    fun reconnectBleDevice(address: String) {
        // On Android 12 and later, a missing BLUETOOTH_CONNECT permission makes this return
        // silently, with no action dispatched. On older versions the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) return

        // The subscription result is not kept (hence the CheckResult suppression). Success
        // dispatches NewConnection with IfxBle for the same address, and any error dispatches
        // BtDeviceConnectionLost for it.
        bleDevicesManager.reconnectDevice(address)
            .subscribe(
                { device ->
                    store.dispatch(
                        NewConnection(
                            device,
                            ConnectionType.IfxBle(address)
                        )
                    )
                },
                {
                    store.dispatch(
                        BtDeviceConnectionLost(
                            address
                        )
                    )
                }
            )
    }

    fun connectBleDevice(bluetoothDevice: BluetoothDevice) {
        // The device is wrapped and dispatched at once, without a scan or reconnect step.
        val device = InfineonBleDevice(context, bluetoothDevice)
        store.dispatch(NewConnection(device, ConnectionType.IfxBle(bluetoothDevice.address)))
    }

    // listen for ble devices discovery
    fun addBleDeviceListener(listener: BleDeviceListener) {
        bleDevicesManager.addBleDeviceListener(listener)
    }

    fun removeBleDeviceListener(listener: BleDeviceListener) {
        bleDevicesManager.removeBleDeviceListener(listener)
    }

    // start ble discovery
    fun startBleDiscovery(): Boolean {
        // Without BLE support, discovery is not attempted and the caller gets false.
        if (!bleDevicesManager.isBLESupported()) {
            Log.e(tag, "BLE is not supported")
            return false
        }

        var connectionOn = true
        bleDevicesManager.setServiceFilter(InfineonBleProtocol.apduExchangeService)
        // Only a RuntimeException from startDiscovery becomes a false result; other throwables
        // propagate.
        try {
            bleDevicesManager.startDiscovery()
            Log.i(tag, "BLE discovery is on")
        } catch (e: RuntimeException) {
            connectionOn = false
            Log.e(tag, "Exception when trying to start BLE discovery!", e)
        }
        return connectionOn
    }

    // stop ble discovery
    fun stopBleDiscovery() {
        Log.i(tag, "BLE discovery is off")
        bleDevicesManager.stopScan()
    }

    fun readPairedDevices() {
        bleDevicesManager.readPairedDevices()
    }

    /**
     * Any Throwable is reported as false, so callers treat an error as Bluetooth being off.
     */
    fun isBluetoothOn() =
        try {
            bleDevicesManager.isBluetoothOn()
        } catch (t: Throwable) {
            false
        }


    // SDK: Samsung Phone Se CardEmulation
    fun connectSamsungDevice() {
        // The phone eSE connection has no address, unlike IfxBle.
        store.dispatch(NewConnection(SamsungDevice(seConn), ConnectionType.PhoneEse))
    }

    fun checkPhoneSeEligible() = SamsungDevice.isPersonalizable()


    /**
     * deliveryClient and appName are left null here. The staging choice comes from the config given
     * to samsungPerso.
     */
    fun personalizePhoneSe(persoListener: PersonalizationListener): Observable<PersoStatus> {
        // The returned Observable and the listener come from samsungPerso, using the shared
        // connections.
        return samsungPerso.personalize(
            SamsungPerso.Parameters(
                skmsConn = skmsConn,
                seConnection = seConn,
                deliveryClient = null,
                appName = null
            ), persoListener
        )
    }

}
