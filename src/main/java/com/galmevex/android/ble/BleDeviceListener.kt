package com.galmevex.android.ble

import android.bluetooth.BluetoothDevice

/**
 * When new BLE device nearby found, this listener would be notified
 */
interface BleDeviceListener {

    /**
     * Called on a fresh thread, once per address until stopScan clears it.
     */
    fun deviceDiscovered(device: BluetoothDevice)

}
