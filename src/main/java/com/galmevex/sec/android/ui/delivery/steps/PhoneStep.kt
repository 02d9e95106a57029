/*
 * Collects a phone number as one step of the delivery setup flow, following the same pattern as
 * the email step. On attach it shows the selected service's phone prompt from the store.
 * verifyStep checks the text against Android's phone pattern, and onNextClicked stores it as the
 * Msisdn answer.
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

class PhoneStep @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BlockingStep {

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_phone, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val appId = store.state.selectedAppState.selectedApp
        val serviceId =  store.state.selectedAppState.selectedService

        // Ids match case-insensitively; a missing device, app list, app, service list or service
        // skips setContent.
        selectedDevice(store.state.deviceManagerState)?.appModels?.firstOrNull{it.appId.equals(appId, true)}?.let { appModel ->
            appModel.serviceModels?.firstOrNull { it.serviceId.equals(serviceId, true) }?.let {
                setContent(it.description)
            }
        }
    }

    override fun onBackClicked() {
    }

    override fun onNextClicked() {
        val phone = findViewById<TextInputEditText>(R.id.phoneInputText).text.toString()
        // The number is stored as typed, without removing spaces, dashes or a leading plus.
        store.dispatch(SetSingleUserAnswer(SetupRequirementIds.Msisdn.value, phone))
    }

    override fun verifyStep(): VerificationError? {
        findViewById<TextInputEditText>(R.id.phoneInputText).text.let {
            // Patterns.PHONE accepts digits with space, dash or dot separators, an optional
            // leading plus and bracketed groups, so "+1 555-0100" passes; "abc" or empty text
            // returns the fixed English message.
            return if(it.isNullOrEmpty() || !Patterns.PHONE.matcher(it).matches())
                VerificationError("Wrong phone number format!")
            else
                null
        }
    }

    override fun onSelected() {

    }

    override fun onError(error: VerificationError) {
        // The verification message is shown as a long toast; the input field itself is not marked.
        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show()
    }

    private fun setContent(serviceDesc: ServiceDescription) {
        findViewById<TextView>(R.id.messageText).text = serviceDesc.msisdnRequired.toString()
    }
}
