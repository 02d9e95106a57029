/*
 * Shows the confirmation screen for a service before delivery, filled from the global store when
 * the view is attached. Content is set only while the delivery state is SettingUp, both models are
 * present and the app description is Result.Ok. setContent loads the logo and fills the service
 * title, app name and organization, and the optional description and terms. Next dispatches
 * ConfirmedServiceDescription.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ConfirmedServiceDescription
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.core.models.AppDescription
import com.galmevex.sec.core.models.ServiceDescription

import ru.noties.markwon.Markwon

class ServiceDescriptionStep @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), BlockingStep {

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_confirmation, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Any other delivery state, a missing model or a failed app description leaves the
        // inflated layout unfilled.
        val deliveryState = store.state.deliveryState
        (deliveryState as? DeliveryState.SettingUp)?.let {
            val appModel = it.appModel
            val serviceModel = it.serviceModel

            if (appModel != null && serviceModel != null) {
                (appModel.description as? Result.Ok)?.let { appDescResult ->
                    setContent(appDescResult.value, serviceModel.description)
                }
            }
        }
    }

    /**
     * Always returns null, so confirming never fails validation here.
     */
    override fun verifyStep(): VerificationError? = null

    override fun onSelected() {}

    override fun onError(error: VerificationError) {}

    /**
     * Confirming is left to the store; this view only dispatches the action.
     */
    override fun onNextClicked() {
        store.dispatch(ConfirmedServiceDescription())
    }

    override fun onBackClicked() {}

    private fun setContent(appDesc: AppDescription, service: ServiceDescription) {
        // Returns early without a context; inside the block, getString comes from the context and
        // findViewById from this view.
        with(context ?: return) {

            // The logo is turned into a string and parsed, so an unparsable value goes to the
            // loader as it is.
            val uri = Uri.parse(appDesc.logo.toString())

            // The error drawable stands in for the logo when loading fails.
            BitmapHelper
                    .newInstance(findViewById<ImageView>(R.id.appLogo).context)
                    .error(R.drawable.image_error)
                    .load(uri)
                    .into(findViewById<ImageView>(R.id.appLogo))

            findViewById<TextView>(R.id.serviceText).text = service.title.toString()
            // confirmationMessage gets the app name and then the organization name as its two
            // arguments.
            findViewById<TextView>(R.id.appNameText).text = String.format(
                    getString(R.string.confirmationMessage),
                    appDesc.name.toString(),
                    appDesc.organization.name
            )

            // The description view is shown only when the description exists and is not empty once
            // turned into a string.
            if (service.description?.toString()?.isNotEmpty() == true) {
                Markwon.setMarkdown(findViewById<TextView>(R.id.serviceDescText), service.description.toString())
                findViewById<TextView>(R.id.serviceDescText).visibility = View.VISIBLE
            }

            if (service.termsAndConditions != null) {

                // The safe call skips the terms block if the layout has no tcText view; the
                // agreement text is rendered as Markdown with the app name and terms.
                findViewById<TextView>(R.id.tcText)?.apply {
                    visibility = View.VISIBLE
                    val tc = getString(
                            R.string.agreeTermsConditions, appDesc.name.toString(), service.termsAndConditions
                    )
                    Markwon.setMarkdown(this, tc)
                }
            }
        }
    }
}
