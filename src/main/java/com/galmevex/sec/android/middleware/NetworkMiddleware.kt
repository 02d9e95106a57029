/*
 * Turns selected actions into remote app-store requests and reports each request's outcome back to
 * the store as further actions. The middleware looks at each action, starts the matching fetch
 * helpers and then forwards the action to `next`. So most fetches read the state as it was before
 * the action was reduced. Each helper gets the app store client and usually the selected device's
 * cin, and returns quietly if either is missing. Each subscription is registered with
 * `DisposableManager`, and each success or failure dispatches a `Result.ok` or `Result.err`
 * payload (extra info falls back to an empty list).
 */
package com.galmevex.sec.android.middleware

import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.actions.AddAppDescription
import com.galmevex.sec.android.actions.AddAppDescriptions
import com.galmevex.sec.android.actions.AddServiceDescription
import com.galmevex.sec.android.actions.AddServiceDescriptions
import com.galmevex.sec.android.actions.DevModeOption
import com.galmevex.sec.android.actions.InitialServicesFetch
import com.galmevex.sec.android.actions.RefreshAppExtraInfo
import com.galmevex.sec.android.actions.RefreshAvailableServices
import com.galmevex.sec.android.actions.SetActiveDeviceFromUI
import com.galmevex.sec.android.actions.SetAppExtraInfo
import com.galmevex.sec.android.actions.SetAvailableApps
import com.galmevex.sec.android.actions.SetAvailableServices
import com.galmevex.sec.android.actions.SetDeviceApps
import com.galmevex.sec.android.actions.SetDeviceDescription
import com.galmevex.sec.android.actions.SetGenericServiceModel
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.SwitchDevModeOption
import com.galmevex.sec.android.helpers.DisposableManager
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.asRemoteRequest
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.model.toError
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.state.DeliveryState
import org.rekotlin.Action
import org.rekotlin.Middleware

/**
 * Curried ReKotlin middleware: store dispatch and state getter, then the next dispatcher, then
 * each action.
 */
val networkMiddleware: Middleware<AppState> = { dispatch, currentState ->
  { next -> { action ->
    when (action) {
    is SetDeviceDescription -> {
      // The selection comes from the pre-reduce state, while the cin comes from the action
      // payload, because the new description is not yet in the state.
      val selectedService: String? =
        currentState()?.selectedAppState?.selectedService
      val appId: String? = currentState()?.selectedAppState?.selectedApp
      val cin: String? = action.payload.getOrNull()?.cin
      // All three values must be present. An error payload makes cin null, so nothing is fetched
      // then.
      if (appId != null && selectedService != null && cin != null) {
        getServiceDescription(appId, selectedService, cin, dispatch)
        getAppDescriptions(cin, listOf(appId), dispatch)
      }
    }
    is InitialServicesFetch -> {
                                 // Per-app fetches run only for an `Ok` list of app ids. These
                                 // helpers take the cin from the currently selected device in
                                 // state, not from the action.
                                 if(action.payload is Result.Ok) {
                                   getAppDescriptions(
                                     currentState(),
                                     action.payload.value,
                                     dispatch
                                   )
                                   getServicesForApps(
                                     currentState(),
                                     action.payload.value,
                                     dispatch
                                   )
                                   getExtraInfoForApps(
                                     currentState(),
                                     action.payload.value,
                                     dispatch
                                   )
                                 }
                                 // Runs even when the payload is an error. It returns early unless
                                 // a selected device with a description exists.
                                 getAvailableApps(currentState(), dispatch)
                               }
    is RefreshAppExtraInfo -> {
      // The single id is wrapped in a list so the multi-app helper can be reused.
      getExtraInfoForApps(currentState(), listOf(action.appId), dispatch)
    }
    is RefreshAvailableServices -> {
      // Refreshes the service descriptions and the ordering of one app.
      getServicesForApp(currentState(), action.appId, dispatch)
    }
    is SetDeviceApps -> {
    // Fetch extra info as well
      if(action.payload is Result.Ok) {
        getAppDescriptions(
          currentState(),
          action.payload.value,
          dispatch
        )
        getServicesForApps(
          currentState(),
          action.payload.value,
          dispatch
        )
        getExtraInfoForApps(
          currentState(),
          action.payload.value,
          dispatch
        )
      }
      // Same pattern as `InitialServicesFetch`: available apps are requested even when the device
      // app list failed.
      getAvailableApps(currentState(), dispatch)
    }
    is StartDelivery -> {
      // Only what the action lacks is fetched. For example, with cin "X", `appModel` null and
      // `serviceModel` set, only the app description is requested.
      val cin = action.deviceDescription?.cin
      if (cin != null) {
        if (action.appModel == null) {
          getAppDescriptions(cin, listOf(action.appId), dispatch)
        }
        if (action.serviceModel == null) {
          getServiceDescription(action.appId, action.serviceId, cin, dispatch)
        }
      }
      // Without a cin the device-specific lookups are impossible, so only the generic service
      // description is requested. A missing app model is not fetched in this case.
      if (cin == null && action.serviceModel == null) {
        getGenericServiceDescription(action.appId, action.serviceId, dispatch)
      }
    }
    is SetActiveDeviceFromUI -> {
      // Only acts while a delivery is being set up. In that case it fills in any missing models
      // for the newly chosen device's cin.
      val currentDeliveryState = currentState()?.deliveryState
      val cin: String? = action.deviceModel.description.map { it.cin }.getOrNull()
      if (currentDeliveryState is DeliveryState.SettingUp && cin != null) {
        if (currentDeliveryState.appModel == null) {
          getAppDescriptions(cin, listOf(currentDeliveryState.appId), dispatch)
        }
        if (currentDeliveryState.serviceModel == null) {
          getServiceDescription(
            currentDeliveryState.appId,
            currentDeliveryState.serviceId,
            cin,
            dispatch
          )
        }
      }
    }
    is SwitchDevModeOption -> {
      // `newValue` is passed explicitly because the settings state still holds the old flag until
      // the action is reduced.
      if (action.option == DevModeOption.DevApps)
        getAvailableApps(currentState(), dispatch, action.newValue)
    }
    }
    // Every action is forwarded, whether or not a branch above matched it.
    next(action)
    // The available apps are fetched for the device's new description, which the state holds only
    // now.
    if (action is SetDeviceDescription) getAvailableApps(currentState(), dispatch)
  }
  }
}

/**
 * Fetches the apps for the selected device's cin. On success it dispatches the descriptions first,
 * then the ordered ids, then starts a service fetch for each app. On failure only
 * `SetAvailableApps` gets the error.
 */
internal fun getAvailableApps(
  state: AppState?,
  dispatch: ((Action) -> Unit),
  developmentApps: Boolean? = null
) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val deviceModel = state?.deviceManagerState?.selectedDevice() ?: return
  val cin = deviceModel.description.getOrNull()?.cin ?: return
  // A null argument falls back to the stored dev-mode setting. An explicit true or false overrides
  // it.
  val development = developmentApps ?: state.settingsState.devModeDevApps
  val disposable = appStore
    .getApps(cin, development)
    .compose(asRemoteRequest())
    .subscribe({ appDescriptionList ->
                 // Add descriptions first
                 dispatch(AddAppDescriptions(cin, Result.ok(appDescriptionList)))
                 // The app ids keep the order of the received description list.
                 dispatch(SetAvailableApps(cin, Result.ok(appDescriptionList.map { it.appId })))
                 // Fetch services for each app
                 getServicesForApps(state, appDescriptionList.map { it.appId }, dispatch)
               }, { throwable ->
                 dispatch(SetAvailableApps(cin, Result.err(throwable.toError())))
               })
  // The subscription is handed to `DisposableManager` so it can be disposed together with the
  // others.
  DisposableManager.add(disposable)
}

/**
 * State-based overload: resolves the cin from the selected device, then issues one request per app
 * id. An empty list issues none.
 */
private fun getAppDescriptions(state: AppState?, appIds: List<String>, dispatch: (Action) -> Unit) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val deviceModel = state?.deviceManagerState?.selectedDevice() ?: return
  val cin = deviceModel.description.getOrNull()?.cin ?: return
  appIds.forEach { appId ->
    val disposable = appStore
    .getAppDescription(appId, cin)
    .compose(asRemoteRequest())
    .subscribe({ appDescription ->
                 dispatch(AddAppDescription(cin, Result.ok(appDescription)))
               }, { throwable ->
                 dispatch(AddAppDescription(cin, Result.err(throwable.toError())))
               })
    DisposableManager.add(disposable)
  }
}

/**
 * Overload for callers that already know the cin, such as from an action payload. It needs no
 * state and no selected device.
 */
private fun getAppDescriptions(cin: String, appIds: List<String>, dispatch: (Action) -> Unit) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  appIds.forEach { appId ->
    val disposable = appStore
    .getAppDescription(appId, cin)
    .compose(asRemoteRequest())
    .subscribe({ appDescription ->
                 dispatch(AddAppDescription(cin, Result.ok(appDescription)))
               }, { throwable ->
                 dispatch(AddAppDescription(cin, Result.err(throwable.toError())))
               })
    DisposableManager.add(disposable)
  }
}

/**
 * Single-app form of `getServicesForApps`, with the same two-action sequence on success and
 * failure.
 */
internal fun getServicesForApp(state: AppState?, appId: String, dispatch: (Action) -> Unit) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val deviceModel = state?.deviceManagerState?.selectedDevice() ?: return
  val cin = deviceModel.description.getOrNull()?.cin ?: return
  val disposable = appStore
    .getServiceDescriptions(appId, cin)
    .compose(asRemoteRequest())
    .subscribe({ descriptionList ->
                 // Add descriptions first
                 dispatch(AddServiceDescriptions(appId, cin, Result.ok(descriptionList)))
                 // The ordering is just the service ids in the order the server returned them.
                 val sortings: Result<List<String>, Throwable> = Result.ok(descriptionList.map { it.serviceId })
                 dispatch(SetAvailableServices(appId, cin, sortings))
               }, { throwable ->
                 dispatch(AddServiceDescriptions(appId, cin, Result.err(throwable)))
                 dispatch(SetAvailableServices(appId, cin, Result.err(throwable)))
               })
  DisposableManager.add(disposable)
}

/**
 * Fetches one service description for a specific device cin. The result is keyed by app, service
 * and cin.
 */
internal fun getServiceDescription(
  appId: String,
  serviceId: String,
  cin: String,
  dispatch: (Action) -> Unit
) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val disposable = appStore
    .getServiceDescription(appId, serviceId, cin)
    .compose(asRemoteRequest())
    .subscribe({ description ->
                  dispatch(AddServiceDescription(appId, serviceId, cin, Result.Ok(description)))
                }, { throwable ->
                  dispatch(AddServiceDescription(appId, serviceId, cin, Result.err(throwable)))
                })
  DisposableManager.add(disposable)
}

/**
 * Requests the description with a null cin and stores it via `SetGenericServiceModel`, not under a
 * device.
 */
internal fun getGenericServiceDescription(
  appId: String,
  serviceId: String,
  dispatch: (Action) -> Unit
) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val disposable = appStore
  .getServiceDescription(appId, serviceId, null)
  .compose(asRemoteRequest())
  .subscribe({ service ->
               dispatch(SetGenericServiceModel(appId, serviceId, Result.ok(service)))
             }, { throwable ->
               dispatch(SetGenericServiceModel(appId, serviceId, Result.err(throwable)))
             })
  DisposableManager.add(disposable)
}

/**
 * One extra-info request per app for the selected device's cin.
 */
internal fun getExtraInfoForApps(state: AppState?, appIds: List<String>, dispatch: (Action) -> Unit) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val deviceModel = state?.deviceManagerState?.selectedDevice() ?: return
  val cin = deviceModel.description.getOrNull()?.cin ?: return
  appIds.forEach { appId ->
    val disposable = appStore
      .getAppInstanceElements(appId, cin)
      .compose(asRemoteRequest())
      .subscribe({ elements ->
                   dispatch(SetAppExtraInfo(cin, appId, elements))
                 }, { _ ->
                   dispatch(SetAppExtraInfo(cin, appId, listOf()))
                 })
    DisposableManager.add(disposable)
  }
}

/**
 * Issues one service-descriptions request per app id. Each success dispatches the descriptions
 * before the id ordering.
 */
internal fun getServicesForApps(state: AppState?, appIds: List<String>, dispatch: (Action) -> Unit) {
  val appStore = GalmevexApplication.appStoreClient ?: return
  val deviceModel = state?.deviceManagerState?.selectedDevice() ?: return
  val cin = deviceModel.description.getOrNull()?.cin ?: return
  appIds.forEach { appId ->
    val disposable = appStore
      .getServiceDescriptions(appId, cin)
      .compose(asRemoteRequest())
      .subscribe({ descriptionList ->
                   // Add descriptions first
                   dispatch(AddServiceDescriptions(appId, cin, Result.ok(descriptionList)))
                   // The ordering mirrors the received list. For example, services [a, b] give the
                   // ordering ["a", "b"].
                   val sortings: Result<List<String>, Throwable> = Result.ok(descriptionList.map { it.serviceId })
                   dispatch(SetAvailableServices(appId, cin, sortings))
                 }, { throwable ->
                   dispatch(AddServiceDescriptions(appId, cin, Result.err(throwable)))
                   // On failure both actions are dispatched with the same throwable, so
                   // descriptions and ordering stay consistent for that app.
                   dispatch(SetAvailableServices(appId, cin, Result.err(throwable)))
                 })
    DisposableManager.add(disposable)
  }
}
