/*
 * Turns device actions from the store into asynchronous reads of the device's identity,
 * description and installed apps, and sends the results back to the store as new actions. On a new
 * connection, the current delivery state decides whether to run the full description read or only
 * the CIN and batch read. The read functions each dispatch a Loading value first where they have
 * one, then Ok or Err, and keep the Rx subscription in DisposableManager. App list reads close
 * Samsung and Infineon BLE sessions once they finish. Side effects for an action always start
 * before that action is passed to the next middleware.
 */
package com.galmevex.sec.android.middleware

import android.nfc.TagLostException
import android.util.Log

import com.galmevex.android.ble.InfineonBleDevice
import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.actions.ConnectNfcWearable
import com.galmevex.sec.android.actions.DeviceAddedByCin
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.actions.ForgetActiveDevice
import com.galmevex.sec.android.actions.NewConnection
import com.galmevex.sec.android.actions.SetDeviceApps
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.helpers.DisposableManager
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.asRemoteRequest
import com.galmevex.sec.android.helpers.galmevexPayAppId
import com.galmevex.sec.android.helpers.galmevexPayStagingAppId
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.paymentTokenAppIds
import com.galmevex.sec.android.helpers.singleAsRemoteRequest
import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.model.toError
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.devices.Device
import com.galmevex.sec.local.Utils
import com.galmevex.sec.local.getCinAndBatch
import com.galmevex.sec.local.getDescriptionAndBatch
import com.galmevex.sec.local.getInstalledApps
import com.galmevex.sec.local.models.DeviceDescription
import com.galmevex.sec.samsung.SamsungDevice
import com.galmevex.sec.utils.Hex

import org.rekotlin.Action
import org.rekotlin.Middleware

/**
 * Each branch only starts work or dispatches follow-up actions; results arrive later as separate
 * actions. The incoming action is forwarded by next(action) in every case, including actions no
 * branch matches.
 */
val deviceMiddleware: Middleware<AppState> = { dispatch, state ->
    { next ->
        { action ->
            when (action) {
                is NewConnection -> {
                    val deliveryState = state()?.deliveryState
                    // While no delivery is running or one is waiting for a device, read the full description
                    if (deliveryState == DeliveryState.NotStarted ||
                        (deliveryState is DeliveryState.SettingUp &&
                                deliveryState.idle() == DeliveryState.Idle.WaitingForDeviceInfo) ||
                        (deliveryState is DeliveryState.SettingUp &&
                                deliveryState.idle() == DeliveryState.Idle.WaitingForPhoneSeConnection) ||
                        (deliveryState is DeliveryState.SettingUp &&
                                deliveryState.idle() == DeliveryState.Idle.WaitingForNfcWearableConnection)
                    )
                        // Any other delivery state falls to the lighter CIN-only read, and so does
                        // a null state, where deliveryState is null and equals none of the values
                        // checked.
                        getDeviceDescriptionAndBatch(action.connection, action.connectionType, dispatch)
                    else getDeviceCin(action.connection, action.connectionType, dispatch)
                }

                is DeviceAddedByCin -> {
                    val deliveryState = state()?.deliveryState
                    // This check is narrower than the NewConnection one: the
                    // WaitingForPhoneSeConnection and WaitingForNfcWearableConnection states fetch
                    // nothing here, and the action is still forwarded.
                    if (deliveryState == DeliveryState.NotStarted ||
                        (deliveryState is DeliveryState.SettingUp &&
                                deliveryState.idle() == DeliveryState.Idle.WaitingForDeviceInfo)
                    ) {
                        getDeviceDescription(action.cin, dispatch)
                    }
                }
                is DeviceConnected -> {
                    // getOrNull gives a value only once the CIN read has succeeded; for Loading or
                    // Err this is null.
                    val cin = action.connection.cin.getOrNull()
                    val deviceList = state()?.deviceManagerState?.deviceList
                    val step = state()?.navigationState?.step
                    // Outside delivery, an NFC connection whose CIN matches no known device asks
                    // to connect it as a wearable. A missing device list counts as no match. While
                    // the CIN is still being read it is not known yet, so nothing is decided.
                    if (action.connection.cin !is Result.Loading &&
                        step != NavigationStep.Delivery && action.connection.connectionType is ConnectionType.Nfc) {
                        (deviceList?.filter { it.cin == cin } ?: emptyList()).let {
                            if (it.isEmpty()) {
                                // This runs before next(action), so ConnectNfcWearable is
                                // dispatched before the DeviceConnected that caused it is
                                // forwarded.
                                dispatch(ConnectNfcWearable())
                            }
                        }
                    }
                }

                is UpdateDelivery -> {
                    val deviceConnection = state()?.deviceConnection
                    val activeDevice = state()?.deviceManagerState?.let { selectedDevice(it) }
                    val cin = activeDevice?.cin
                    // A description that is missing or not Ok counts as platform version 0, which
                    // sends it down the older path. Example: platformVersion 3 with a known CIN
                    // asks the server; platformVersion 2 reads from the device.
                    val platformVersion = activeDevice?.description
                        ?.getOrNull()
                        ?.capabilities?.platformVersion ?: 0L

                    if (action.response is DeliveryUpdate.Finished) {
                        // The server path needs a CIN, so a missing CIN also takes this branch,
                        // even when the platform version is 3 or more.
                        if (platformVersion < 3 || cin == null) {
                            deviceConnection
                                ?.connection
                                ?.takeIf { it.isConnected() && cin != null }
                                ?.let {
                                    // takeIf only passes when cin is non-null, which is what the
                                    // !! relies on.
                                    getInstalledAppsPv2(it, cin!!, dispatch)
                                }
                                ?: activeDevice?.let {
                                    dispatch(
                                        SetDeviceApps(
                                            it.cin,
                                            it.installedApps
                                        )
                                    )
                                }
                        } else {
                            getInstalledAppsPv3(cin, dispatch)
                        }
                    }
                }

                is ForgetActiveDevice -> {
                    // Only the two session types with a close method are closed here; any other
                    // connection type is left as it is.
                    val device = state()?.deviceConnection?.connection
                    if (device is SamsungDevice) {
                        device.close()
                    } else if (device is InfineonBleDevice) {
                        device.close()
                    }
                }
            }
            next(action)
        }
    }
}

/**
 * Reads only the CIN and batch. It is used while a delivery is past setup, so no description or
 * app list is fetched. Without a device info client it returns without dispatching anything.
 */
private fun getDeviceCin(
    connection: Device,
    connectionType: ConnectionType,
    dispatch: (Action) -> Unit
) {
    val deviceInfoClient = GalmevexApplication.appStoreClient?.deviceInfoClient ?: return

    getCinAndBatch(connection, deviceInfoClient)
        .compose(singleAsRemoteRequest())
        .subscribe(
            {
                // The raw CIN bytes are stored hex-encoded, so this string form is what gets
                // compared with the device list and used as a key by the other functions. NFC
                // connections are marked as not stable.
                dispatch(
                    DeviceConnected(
                        DeviceConnection(
                            connection = connection,
                            cin = Result.Ok(Hex.encodeHex(it.cin)),
                            batchId = Result.Ok(it.batchId),
                            connectionType = connectionType,
                            stable = connectionType !is ConnectionType.Nfc
                        )
                    )
                )
            },
            {
                // A lost tag is only logged and dispatches no DeviceConnected, so whatever
                // connection state is already stored stays as it is.
                if (it is TagLostException) {
                    Log.w(
                        "DeviceMiddleware",
                        "Failed reading CIN because device connection was lost."
                    )
                } else {
                    Log.w(
                        "DeviceMiddleware",
                        "Failed reading CIN from device with error: ${it.localizedMessage}"
                    )
                    // Any other error is recorded as Err for both the CIN and the batch, which
                    // lets the DeviceConnected branch above treat the read as finished.
                    dispatch(
                        DeviceConnected(
                            DeviceConnection(
                                connection = connection,
                                cin = Result.Err(it.toError()),
                                batchId = Result.Err(it.toError()),
                                connectionType = connectionType,
                                stable = connectionType !is ConnectionType.Nfc
                            )
                        )
                    )
                }
            }
        )
        .run(DisposableManager::add)
}

/**
 * Looks up the description by CIN through the device info client rather than reading it from a
 * live connection, as used after DeviceAddedByCin.
 */
private fun getDeviceDescription(cin: String, dispatch: (Action) -> Unit) {
    // The Loading value is dispatched before the client check. If the client is missing, nothing
    // later replaces it.
    dispatch(SetDeviceDescription(cin, Result.Loading))

    val deviceInfoClient = GalmevexApplication.appStoreClient?.deviceInfoClient ?: return

    Utils.getDeviceDescription(deviceInfoClient, cin)
        .compose(singleAsRemoteRequest())
        .subscribe(
            { deviceDescription ->
                dispatch(SetDeviceDescription(cin, Result.Ok(deviceDescription)))
            },
            {
                dispatch(SetDeviceDescription(cin, Result.Err(it.toError())))
            }
        )
        .run(DisposableManager::add)
}

/**
 * Runs the full read for a new connection: description, batch and installed apps. Both clients
 * must be present, otherwise it returns before any dispatch.
 */
private fun getDeviceDescriptionAndBatch(
    connection: Device,
    connectionType: ConnectionType,
    dispatch: (Action) -> Unit
) {
    val deviceInfoClient = GalmevexApplication.appStoreClient?.deviceInfoClient ?: return
    val deliverySecClient = GalmevexApplication.appStoreClient?.deliverySecClient ?: return

    // Marking the CIN as Loading first keeps the DeviceConnected branch from deciding on wearable
    // connection until the read finishes.
    dispatch(
        DeviceConnected(
            DeviceConnection(
                connection = connection,
                cin = Result.Loading,
                batchId = Result.Loading,
                connectionType = connectionType,
                stable = connectionType !is ConnectionType.Nfc
            )
        )
    )
    getDescriptionAndBatch(connection, deviceInfoClient, deliverySecClient)
        .compose(asRemoteRequest())
        .subscribe(
            { pair ->
                pair.first.cin?.let { cin ->
                    Log.d("DeviceMiddleware", "Implicit batching result: ${pair.second}")
                    // The app read starts first and dispatches its own Loading before the
                    // connection is marked Ok. Its result comes later and closes the session.
                    getDeviceInstalledApps(connection, cin, pair.first, dispatch)
                    // If the description has no CIN, the whole block is skipped and the connection
                    // stays Loading with no error dispatched.
                    dispatch(
                        DeviceConnected(
                            DeviceConnection(
                                connection = connection,
                                cin = Result.Ok(cin),
                                batchId = Result.Ok(pair.first.batch.batchId),
                                connectionType = connectionType,
                                stable = connectionType !is ConnectionType.Nfc
                            )
                        )
                    )
                    // The description is stored under the same CIN only after the connection entry
                    // is updated.
                    dispatch(SetDeviceDescription(cin, Result.Ok(pair.first)))
                }
            },
            {
                Log.w(
                    "DeviceMiddleware",
                    "Failed reading CIN from device with error: ${it.localizedMessage}"
                )
                // A failure marks both the CIN and the batch as Err. Unlike getDeviceCin, there is
                // no special case for a lost tag here.
                dispatch(
                    DeviceConnected(
                        DeviceConnection(
                            connection = connection,
                            cin = Result.Err(it.toError()),
                            batchId = Result.Err(it.toError()),
                            connectionType = connectionType,
                            stable = connectionType !is ConnectionType.Nfc
                        )
                    )
                )
            }
        )
        .run(DisposableManager::add)
}

/**
 * Reads the app list over the live connection using the already fetched description, and reports
 * it under the given CIN.
 */
private fun getDeviceInstalledApps(
    connection: Device,
    cin: String,
    deviceDescription: DeviceDescription,
    dispatch: (Action) -> Unit
) {
    val deviceInfoClient = GalmevexApplication.appStoreClient?.deviceInfoClient ?: return

    dispatch(SetDeviceApps(cin, Result.Loading))

    getInstalledApps(connection, deviceDescription, deviceInfoClient)
        .compose(asRemoteRequest())
        .doAfterTerminate {
            // doAfterTerminate runs after both success and error, so the session is closed once
            // the list is dispatched or the read fails. Later reads need a new connection.
            when (connection) {
                is SamsungDevice -> connection.close()
                is InfineonBleDevice -> connection.close()
            }
        }
        .subscribe(
            { apps ->
                // Payment token apps are hidden, two fixed app ids are always listed
                val ids = apps
                    .map { it.appId }
                    .filterNot { paymentTokenAppIds.contains(it) }
                    .plus(galmevexPayAppId)
                    .plus(galmevexPayStagingAppId)
                // Example: a device returning [A, P], where P is a payment token id, gives [A,
                // galmevexPayAppId, galmevexPayStagingAppId]. plus does not remove duplicates, so
                // an unfiltered id that is already present appears twice.
                dispatch(SetDeviceApps(cin, Result.Ok(ids)))
            },
            {
                dispatch(SetDeviceApps(cin, Result.Err(it.toError())))
            }
        )
        .run(DisposableManager::add)
}

/**
 * Older-platform path used from UpdateDelivery: the app list is read straight from the connected
 * device, without a description. The session is closed afterwards in the same way as in
 * getDeviceInstalledApps.
 */
fun getInstalledAppsPv2(device: Device, cin: String, dispatch: (Action) -> Unit) {
    Utils.getInstalledAppsFromDevice(device)
        .compose(asRemoteRequest())
        .doAfterTerminate {
            if (device is SamsungDevice) {
                device.close()
            } else if (device is InfineonBleDevice) {
                device.close()
            }
        }
        .subscribe(
            { apps ->
                val ids = apps
                    .map { it.appId }
                    .filterNot { paymentTokenAppIds.contains(it) }
                    .plus(galmevexPayAppId)
                    .plus(galmevexPayStagingAppId)
                // Filtering and appending follow the same rule as in getDeviceInstalledApps.
                dispatch(SetDeviceApps(cin, Result.Ok(ids)))
            },
            {
                dispatch(SetDeviceApps(cin, Result.Err(it.toError())))
            }
        )
        .run(DisposableManager::add)
}

/**
 * Platform version 3 and up: the app list comes from the server by CIN, so no device session is
 * opened or closed. Without a client it returns without dispatching, leaving the stored apps
 * unchanged.
 */
fun getInstalledAppsPv3(cin: String, dispatch: (Action) -> Unit) {
    val deviceInfoClient = GalmevexApplication.appStoreClient?.deviceInfoClient ?: return

    Utils.getInstalledAppsFromServer(cin, deviceInfoClient)
        .compose(asRemoteRequest())
        .subscribe(
            { apps ->
                val ids = apps
                    .map { it.appId }
                    .filterNot { paymentTokenAppIds.contains(it) }
                    .plus(galmevexPayAppId)
                    .plus(galmevexPayStagingAppId)
                // Filtering and appending follow the same rule as the device-read paths, so the
                // shown list looks the same whichever source supplied it.
                dispatch(SetDeviceApps(cin, Result.Ok(ids)))
            },
            {
                dispatch(SetDeviceApps(cin, Result.Err(it.toError())))
            }
        )
        .run(DisposableManager::add)
}
