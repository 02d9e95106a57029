/*
 * Shows a confirmation page for the app and service selected in the store, and records the user's
 * acceptance. On attach it finds the selected device, then the app model and service model on it.
 * It fills the views only if both are found and the app description is an Ok result. Pressing next
 * dispatches the answer "1" for the confirmation requirement. The view getters rely on the layout
 * that init inflates, so they return nothing useful before init runs.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SetSingleUserAnswer
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.store
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.ServiceDescription
import com.galmevex.sec.delivery.models.SetupRequirementIds


import ru.noties.markwon.Markwon

class ConfirmationStep @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0, defStyleRes: Int = 0) : RelativeLayout(context, attrs, defStyle, defStyleRes), BlockingStep {
    /**
     * Each getter runs findViewById again on every access, and no view reference is cached.
     */
    private val appLogo get() = findViewById<ImageView>(R.id.appLogo)
    private val serviceText get() = findViewById<TextView>(R.id.serviceText)
    private val appNameText get() = findViewById<TextView>(R.id.appNameText)
    private val serviceDescText get() = findViewById<TextView>(R.id.serviceDescText)
    private val tcText get() = findViewById<TextView>(R.id.tcText)

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_confirmation, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val selectedApp = store.state.selectedAppState.selectedApp
        val selectedService = store.state.selectedAppState.selectedService
        val device = selectedDevice(store.state.deviceManagerState)
        // IDs match ignoring case, so an appId of "Foo" matches a selection of "foo". If several
        // models match, the first one wins.
        val appModel = device?.appModels?.firstOrNull { it.appId.equals(selectedApp, true) }
        val serviceModel = appModel?.serviceModels?.firstOrNull { it.serviceId.equals(selectedService, true) }
        val appDescriptionResult = appModel?.description

        // If the device, app or service is missing, or the description holds an error, the views
        // keep their layout defaults.
        if (appModel != null && serviceModel != null && appDescriptionResult is Result.Ok) {
            setContent(appDescriptionResult.value, serviceModel.description)
        }
    }

    override fun onNextClicked() {
        // Records the confirmation only through this next handler, and the back handler changes no
        // state.
        store.dispatch(SetSingleUserAnswer(SetupRequirementIds.Confirmation.value, "1"))
    }

    @SuppressLint("NewApi")
    private fun setContent(appDesc: AppDescription, serviceDesc: ServiceDescription) {

        // Returns without filling anything when no context is available.
        val context = context ?: return
        val logoUri = Uri.parse(appDesc.logo.toString())
        BitmapHelper.newInstance(appLogo.context).error(R.drawable.image_error).load(logoUri).into(appLogo)

        serviceText.text = serviceDesc.title.toString()
        // The confirmation string is formatted with the app name first and the organization name
        // second.
        appNameText.text = String.format(context.getString(R.string.confirmationMessage), appDesc.name.toString(), appDesc.organization.name)
        val desc = serviceDesc.description

        // The description is rendered only when it is non-null and its text is non-empty. An empty
        // description leaves the view at its layout visibility.
        if(desc != null && desc.toString().isNotEmpty()) {
            Markwon.setMarkdown(serviceDescText, desc.toString())
            serviceDescText.visibility = View.VISIBLE
        }

        // Checking tcText for null keeps a layout without that view from failing here.
        if (serviceDesc.termsAndConditions != null && tcText != null) {
            tcText.visibility = View.VISIBLE
            val formattedString = context.getString(R.string.agreeTermsConditions, appDesc.name.toString(), serviceDesc.termsAndConditions)
            Markwon.setMarkdown(tcText, formattedString)
        }
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }

    /**
     * Reports no verification error, so this step never blocks on validation.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }

    override fun onBackClicked() {
    }
}
