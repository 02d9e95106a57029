/*
 * Shows the selected app on the selected device and offers one button for each of its services,
 * rebuilding the screen from store state. While the fragment is resumed it subscribes to the
 * store, and each accepted state is rendered on the UI thread by setAppData. setAppData fills in
 * the title, subtitle, logo and description, then shows either the app's extra-info entries or the
 * standard app content, and finally rebuilds the service buttons. Tapping a button dispatches
 * SetApp, SetSelectedService and StartDelivery in that order, while the toolbar's navigation icon
 * dispatches StepBack.
 */
package com.galmevex.sec.android.ui.services

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.getServicesForApp
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.helpers.isAppInstalled
import com.galmevex.sec.android.helpers.paymentTokenAppIds
import com.galmevex.sec.android.helpers.toPx
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.store
import com.galmevex.sec.core.models.AppDescription
import com.google.android.material.button.MaterialButton

import org.rekotlin.StoreSubscriber

import ru.noties.markwon.Markwon

class ServicesFragment : Fragment(), StoreSubscriber<AppState> {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_services, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup the actionbar
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Back navigation goes through the store: the navigation icon dispatches StepBack rather
        // than changing the fragment back stack here.
        toolbar.setNavigationOnClickListener { _ -> store.dispatch(action = StepBack()) }
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause keeps newState from reaching a paused
        // fragment. skipRepeats compares only the selected-app and device-manager states, so a
        // change to settings alone, such as devModeDebugData, does not re-render the screen.
        store.subscribe(this) {
            it.skipRepeats { old, new ->
                old.selectedAppState == new.selectedAppState &&
                        old.deviceManagerState == new.deviceManagerState
            }
        }
    }

    override fun onPause() {
        store.unsubscribe(this)
        super.onPause()
    }

    /**
     * Rendering is handed to runOnUiThread because views may only be touched on the main thread.
     * If the fragment has no activity, the state is dropped.
     */
    override fun newState(state: AppState) {
        activity?.runOnUiThread {
            setAppData(state)
        }
    }

    private fun setAppData(state: AppState) {
        // get the state for the selected application id
        val selectedAppId = state.selectedAppState.selectedApp ?: return
        val selectedDevice = selectedDevice(state.deviceManagerState) ?: return
        val selectedApp = selectedDevice.appModels.firstOrNull {
            selectedAppId.equals(
                it.appId,
                ignoreCase = true
            )
        } ?: return

        // get the description of the selected App

        val appDescription = selectedApp.description.getOrNull() ?: return

        val showAppId = state.settingsState.devModeDebugData
        // With debug data on, the app id is added to the title, so name "Pay" and id "x1" give
        // "Pay (x1)".
        val appIdSuffix = if (store.state.settingsState.devModeDebugData) {
            " (${selectedApp.appId})"
        } else ""

        requireView().findViewById<TextView>(R.id.application_title).text =
            "${appDescription.name}$appIdSuffix"
        requireView().findViewById<TextView>(R.id.application_subtitle).text =
            appDescription.organization.name

        setAppDescription(appDescription)

        val aContext = requireView().findViewById<ImageView>(R.id.application_icon).context
        // The logo URL is loaded as a string, and R.drawable.image_error is shown if loading
        // fails.
        val img = BitmapHelper.newInstance(aContext).error(R.drawable.image_error)
            .load(appDescription.logo.toString())
        img.into(requireView().findViewById<ImageView>(R.id.application_icon))

        selectedDevice.description.getOrNull()?.let {
            // show the device name in the toolbar
            requireView().findViewById<Toolbar>(R.id.toolbar).title = it.name.toString()
        }
        // When extraInfo is non-empty, the extra list replaces the normal app content group.
        // Otherwise the group is shown and the list is hidden.
        if (!selectedApp.extraInfo.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.extraContent).visibility = View.VISIBLE
            requireView().findViewById<Group>(R.id.appContent).visibility = View.GONE
            // setAppData runs on every accepted state, so without this clear each update would add
            // the entries again.
            requireView().findViewById<LinearLayout>(R.id.extraContent).removeAllViews()
            val inflater =
                LayoutInflater.from(requireView().findViewById<LinearLayout>(R.id.extraContent).context)
            selectedApp.extraInfo.forEach {
                val element = inflater.inflate(R.layout.instance_element_item_view, null)
                if (it.description != null) {
                    element.findViewById<TextView>(R.id.instanceElementDescription).visibility =
                        View.VISIBLE
                    // In debug mode the text is prefixed with the first service model's appId. If
                    // there are no service models, the prefix prints as "(null)".
                    Markwon.setMarkdown(
                        element.findViewById(R.id.instanceElementDescription),
                        if (showAppId) {
                            "(${selectedApp.serviceModels.firstOrNull()?.appId})<br>${it.description}"
                        } else it.description.toString()
                    )
                } else {
                    element.findViewById<TextView>(R.id.instanceElementDescription).visibility =
                        View.GONE
                }

                if (!it.image.isNullOrEmpty()) {
                    // Only apps listed in paymentTokenAppIds get rounded image corners, with an
                    // 8-unit radius converted by toPx.
                    val hasRoundedCorners = paymentTokenAppIds.contains(selectedApp.appId)
                    element.findViewById<ImageView>(R.id.instanceElementImage).visibility = View.VISIBLE
                    val uri = Uri.parse(it.image)
                    val options = if (hasRoundedCorners) {
                        RequestOptions().transform(RoundedCorners(8.toPx()))
                    } else {
                        RequestOptions()
                    }
                    val context = requireView().findViewById<LinearLayout>(R.id.extraContent).context
                    BitmapHelper.newInstance(context).load(uri).apply(options)
                        .into(element.findViewById<ImageView>(R.id.instanceElementImage))
                } else {
                    element.findViewById<ImageView>(R.id.instanceElementImage).visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.extraContent).addView(element)
            }
        } else {
            requireView().findViewById<Group>(R.id.appContent).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.extraContent).visibility = View.GONE
        }


        // create a list of buttons for the services
        val isInstalled = isAppInstalled(selectedAppId, selectedDevice)
        // The services offered depend on whether the app is installed on the selected device.
        val services = getServicesForApp(selectedApp, isInstalled)
        // The buttons are cleared for the same reason as the extra list: every update rebuilds
        // them.
        requireView().findViewById<LinearLayout>(R.id.serviceButtonHolder).removeAllViews()
        services.forEach { item ->

            val buttonText = if (showAppId) {
                "(${item.serviceId}) ${item.description.title}"
            } else {
                item.description.title.toString()
            }
            // The button is built in code, and the ContextThemeWrapper is what applies the
            // Button_Regular style to it.
            val button = MaterialButton(ContextThemeWrapper(context, R.style.Button_Regular))
            button.text = buttonText
            button.setOnClickListener {
                val svcId = item.serviceId
                val svcAppId = item.appId
                // SetApp uses the screen's selected app id, while StartDelivery uses the service's
                // own appId. StartDelivery.from reads store.state after the first two dispatches
                // have been made.
                store.dispatch(SetApp(selectedApp.appId))
                store.dispatch(SetSelectedService(svcId))
                store.dispatch(
                    StartDelivery.from(
                        svcAppId,
                        svcId,
                        store.state
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.serviceButtonHolder).addView(button)
        }
    }

    /**
     * When the description is non-null, it is rendered as Markdown and the method returns early.
     * When it is null, the text is cleared and hidden, so a previous app's description cannot
     * linger on screen.
     */
    private fun setAppDescription(desc: AppDescription) {
        desc.description?.let {
            requireView().findViewById<TextView>(R.id.appDescriptionText).visibility = View.VISIBLE
            Markwon.setMarkdown(
                requireView().findViewById(R.id.appDescriptionText),
                desc.description.toString()
            )

            return
        }
        requireView().findViewById<TextView>(R.id.appDescriptionText).text = ""
        requireView().findViewById<TextView>(R.id.appDescriptionText).visibility = View.GONE
    }
}
