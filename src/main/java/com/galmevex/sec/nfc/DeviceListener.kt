package com.galmevex.sec.nfc

import com.galmevex.sec.devices.Device

/**
 * Told when an NFC device comes into the field and when it leaves. Called off the main thread.
 */
interface DeviceListener {
    fun onDeviceConnected(device: Device)

    fun onDeviceDisconnected(device: Device)
}
