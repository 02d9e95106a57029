/*
 * Collects an email address as one step of the delivery setup flow. When attached, it shows the
 * selected service's email prompt, looked up in the global store. verifyStep checks the typed text
 * against Android's email pattern, and onNextClicked stores the raw text in the store as the Email
 * answer.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SetSingleUserAnswer
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.store
import com.galmevex.sec.core.models.ServiceDescription
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.google.android.material.textfield.TextInputEditText

class EmailStep @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BlockingStep {

    init {
        // Inflating with this as parent attaches the layout's views to this RelativeLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.step_layout_email, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val appId = store.state.selectedAppState.selectedApp
        val serviceId =  store.state.selectedAppState.selectedService

        // App and service ids match case-insensitively; if the device, app list, app, service list
        // or service is missing, setContent is skipped and messageText keeps its layout text.
        selectedDevice(store.state.deviceManagerState)?.appModels?.firstOrNull{it.appId.equals(appId, true)}?.let { appModel ->
            appModel.serviceModels?.firstOrNull { it.serviceId.equals(serviceId, true) }?.let {
                setContent(it.description)
            }
        }
    }

    override fun onBackClicked() {

    }

    override fun onNextClicked() {
        val email = findViewById<TextInputEditText>(R.id.emailInputText).text.toString()
        // The text is stored untrimmed under the Email requirement id; this method does not run
        // verifyStep itself.
        store.dispatch(SetSingleUserAnswer(SetupRequirementIds.Email.value, email))
    }

    override fun verifyStep(): VerificationError? {
        val text = findViewById<TextInputEditText>(R.id.emailInputText).text
        return if(text.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            VerificationError(context.getString(R.string.emailValidationInvalidFormat))
        } else {
            null
        }
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show()
    }

    private fun setContent(serviceDesc: ServiceDescription) {
        // A null emailRequired sets null text, which leaves the view empty.
        findViewById<TextView>(R.id.messageText).text = serviceDesc.emailRequired?.toString()
    }
}
