package com.galmevex.android.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log

import io.reactivex.rxjava3.core.Single

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Scanning for BLE tokens
 */
class BleDeviceScanner(private val context: Context) {

    private val tag = "BleScanner"

    // Added to and removed from on the main thread while a notify thread goes through it.
    private val listeners = CopyOnWriteArrayList<BleDeviceListener>()

    private var btAdapter: BluetoothAdapter? = null
    private var scanCallback: ScanCallback? = null

    private var serviceUuid: UUID? = null
    private var deviceAddress: String? = null

    /**
     * Addresses already reported in this scan session, so listeners hear each device once; only
     * stopScan empties it.
     */
    private val discoveredDevices = mutableListOf<String>()

    /**
     * Reconnect to some device based on MAC address
     */
    fun reconnectDevice(address: String): Single<InfineonBleDevice> {
        // getBluetoothAdapter throws RuntimeException when BLE or its scanner is unavailable, so
        // this can throw instead of returning the error Single.
        if (btAdapter == null) {
            btAdapter = getBluetoothAdapter()
        }
        if (btAdapter == null) {
            return Single.error(InfineonBleProtocol.InfineonBleException("Could not get bt adapter"))
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
        // lowercase hex; the device need not be in range.
        val device = btAdapter!!.getRemoteDevice(address)
        val bleDevice = InfineonBleDevice(context, device)
        Log.d(tag, "Trying to reconnect to BLE device with address $address")
        // Emits the device only after connectGattClient completes; its error becomes this Single's
        // error.
        return bleDevice.connectGattClient().toSingleDefault(bleDevice)
    }

    /**
     * Scan only devices with the specified service UUID
     */
    fun setServiceFilter(serviceUuid: UUID) {
        // Read only when startDiscovery builds the filter; a running scan keeps the filter it
        // started with.
        this.serviceUuid = serviceUuid
    }

    /**
     * Scan only device with the specified MAC address
     */
    fun setDeviceAddressFilter(deviceAddress: String) {
        this.deviceAddress = deviceAddress
    }

    fun addBleDeviceListener(listener: BleDeviceListener) {
        listeners.add(listener)
    }

    fun removeBleDeviceListener(listener: BleDeviceListener) {
        listeners.remove(listener)
    }

    fun isBLESupported(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    fun isBluetoothOn(): Boolean {
        // getBluetoothAdapter throws while Bluetooth is off (no LE scanner), which is an answer
        // here: not on.
        if (btAdapter == null) {
            btAdapter = try { getBluetoothAdapter() } catch (e: RuntimeException) { null }
        }
        if (btAdapter == null) {
            return false
        }
        return btAdapter!!.isEnabled
    }

    fun startDiscovery() {
        if (btAdapter == null) {
            btAdapter = getBluetoothAdapter()
        }
        // A non-null callback marks a running scan, so repeated calls never start a second one.
        if (!isActive()) {

            scanCallback = scanCallback()

            // If the adapter or scanner is null, no scan starts and scanCallback is cleared, so a
            // later call tries again.
            btAdapter?.bluetoothLeScanner?.startScan(filters(), scanSettings(), scanCallback)
                ?: run { scanCallback = null }
        }
    }

    fun readPairedDevices() {
        if (btAdapter == null) {
            btAdapter = getBluetoothAdapter()
        }
        if (btAdapter == null) {
            return
        }
        val pairedDevices: Set<BluetoothDevice> = btAdapter!!.bondedDevices ?: return
        Log.d(tag, "Paired devices: $pairedDevices")

        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                // With autoConnect true, Android waits for the device to come in range rather than
                // timing out; results arrive in gattClientCallback.
                device.connectGatt(context, true, gattClientCallback)
            }
        }
    }

    fun isActive(): Boolean {
        return scanCallback != null
    }

    fun scanSettings(): ScanSettings {
        return ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
    }

    /**
     * All set criteria share one filter, so a device must match both; with none set, every
     * advertisement matches.
     */
    fun filters(): List<ScanFilter> {
        val builder = ScanFilter.Builder()

        if (serviceUuid != null) {
            builder.setServiceUuid(ParcelUuid(serviceUuid))
        }

        if (deviceAddress != null) {
            builder.setDeviceAddress(deviceAddress)
        }

        return listOf(builder.build())
    }

    private fun scanCallback(): ScanCallback {
        return object : ScanCallback() {

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                Log.d(tag, "Scan result: $result")

                val device = result.device

                onDeviceFound(device)
            }

            /**
             * Batch results need a report delay, which scanSettings never sets.
             */
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                Log.d(tag, "Batch Scan result: $results")
            }

            override fun onScanFailed(errorCode: Int) {
                Log.d(tag, "Scan failed: $errorCode")
                // No scan runs, so the next startDiscovery starts one.
                scanCallback = null
            }
        }
    }

    // Scan results (main thread) and GATT service discoveries (binder thread) both come here.
    @Synchronized
    private fun onDeviceFound(device: BluetoothDevice) {
        if (!discoveredDevices.contains(device.address)) {
            Log.d(tag, "New device found: $device")

            discoveredDevices.add(device.address)

            // Notify listeners on a separate thread
            Thread({
                for (listener in listeners) {
                    listener.deviceDiscovered(device)
                }
            }).start()
        }
    }

    /**
     * callback for connecting to device for resolving services
     */
    private val gattClientCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d(tag, "On connection state change")

            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Each connectGatt allocates a client, and Android limits how many can stay
                    // open.
                    gatt.close()
                }
                BluetoothProfile.STATE_CONNECTED -> {
                   // gatt.services is populated only after this discovery completes.
                   gatt.discoverServices()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Log.d(tag, "On services discovered")

            for (service in gatt.services) {
                if (service.uuid == serviceUuid) {
                    // A match found over a paired connection is reported like a scan hit,
                    // deduplicated by the same address list.
                    onDeviceFound(gatt.device)
                    break
                }
            }
            // The client served only to read the services, matching or not; closed, it holds no
            // client slot and does not reconnect.
            gatt.close()
        }


    }

    /**
     * Stops callback from receiving scan results
     */
    @Synchronized
    fun stopScan() {
        // If callback already stopped, do not do it once more
        if (!isActive()) {
            return
        }

        btAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        // Cleared after stopping so isActive turns false and the next startDiscovery builds a new
        // callback.
        scanCallback = null

        discoveredDevices.clear()

        Log.d(tag, "Devices scan is stopped")
    }

    /**
     * Gets the bluetooth adapter, throwing if BLE is not supported on the device.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {

        if (!isBLESupported()) {
            throw RuntimeException("BLE may not be supported on this device")
        }

        Log.d(tag, "Getting bluetooth adapter")

        // Initializes Bluetooth adapter.
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btAdapter = bluetoothManager.adapter

        // bluetoothLeScanner is null while Bluetooth is off, so this also throws when the adapter
        // is only disabled.
        if (btAdapter?.bluetoothLeScanner == null) {
           throw RuntimeException("BLE may not be supported on this device")
        }
        return btAdapter
    }


}
