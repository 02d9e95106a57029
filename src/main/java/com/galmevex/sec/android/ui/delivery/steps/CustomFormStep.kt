/*
 * Builds a data-entry form from the data requirements in the store's delivery state each time the
 * view is attached, and keeps one component per requirement id in viewsMap. onAttachedToWindow
 * must run first, because createFormComponent reads the lateinit requirements list. verifyStep
 * checks the fields in form order and onNextClicked sends every component's value to the store as
 * SetUserAnswer. An option button, or the done key on the last text or card field, goes through
 * beforeNextClick, which verifies first and shows a toast instead of submitting when a check
 * fails.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.android.ui.delivery.components.ButtonComponent
import com.galmevex.sec.android.ui.delivery.components.CheckboxComponent
import com.galmevex.sec.android.ui.delivery.components.DatePickerComponent
import com.galmevex.sec.android.ui.delivery.components.FormComponent
import com.galmevex.sec.android.ui.delivery.components.ImageComponent
import com.galmevex.sec.android.ui.delivery.components.NumberInputComponent
import com.galmevex.sec.android.ui.delivery.components.ObfuscatedNumericInputComponent
import com.galmevex.sec.android.ui.delivery.components.PaymentCardComponent
import com.galmevex.sec.android.ui.delivery.components.RadioButtonComponent
import com.galmevex.sec.android.ui.delivery.components.StaticTextComponent
import com.galmevex.sec.android.ui.delivery.components.TextInputComponent
import com.galmevex.sec.android.ui.delivery.components.value
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.filterExtraRequirements

class CustomFormStep @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), BlockingStep {
    /**
     * Set on each attach, before any component is created; createFormComponent reads it to find
     * the last input field, so it must not be called before the first attach.
     */
    private lateinit var requirements: List<DataRequirement>
    /**
     * Keyed by requirement id in insertion order, so iteration follows the form's order; a
     * duplicate id replaces the earlier entry while both views stay on screen.
     */
    private val viewsMap = mutableMapOf<String, FormComponent>()

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_custom_form, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val deliveryState = store.state.deliveryState

        // Prefill fields from the delivery params, if the deliveryState has any
        val deliveryParams = if (deliveryState is DeliveryState.SettingUp) deliveryState.deliveryParams else null

        // SettingUp gives its filtered requirements (null becomes empty), Idle gives requirements
        // only while waiting for user data, and any other state gives an empty form.
        requirements = when (deliveryState) {
            is DeliveryState.SettingUp -> (deliveryState.requirements ?: emptyList()).filterExtraRequirements()
            is DeliveryState.IsIdle -> {
                val idleState = deliveryState.reason
                if (idleState is DeliveryState.Idle.WaitingForUserData) {
                    idleState.requirements
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
        // An attach after a detach builds the form anew, so the fields of the earlier attach go.
        viewsMap.clear()
        findViewById<LinearLayout>(R.id.formContainer).removeAllViews()
        // Each field is prefilled from the delivery params entry with the same id, or gets null
        // when the state is not SettingUp or has no such entry.
        requirements.forEach { requirement ->
            val field = createFormComponent(requirement, deliveryParams?.get(requirement.id))
            viewsMap[requirement.id] = field
            findViewById<LinearLayout>(R.id.formContainer).addView(field as View)
        }
    }

    override fun onNextClicked() {
        // Gather user answers, map requirement id to value
        val userAnswers = mutableMapOf<String, String>()
        // Every component contributes, static text and images included, and the map keeps form
        // order.
        viewsMap.forEach { answer -> userAnswers[answer.key] = answer.value.value }
        // No check happens here, so a caller that needs valid input must run verifyStep first, as
        // beforeNextClick does.
        store.dispatch(SetUserAnswer(userAnswers))

    }

    override fun onBackClicked() {
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
        Toast.makeText(context, error.errorMessage, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the first failing field's error in form order, or null when every check passes.
     */
    override fun verifyStep(): VerificationError? {
        for ((_, value) in viewsMap) {
            when (value) {
                is PaymentCardComponent -> {
                    // A payment card must be non-empty whether or not it is mandatory.
                    if (value.value.isEmpty()) {
                        return VerificationError(context.getString(R.string.paymentCardValidationInvalidInformation))
                    }
                }
                is TextInputComponent -> {
                    when (val requirement = value.dataRequirement) {
                        is DataRequirement.EditEmail -> {
                            // An empty email skips the format check, so an optional empty email
                            // passes and a mandatory one fails below.
                            if (value.value.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(value.value).matches()) {
                                return VerificationError(context.getString(R.string.emailValidationInvalidFormat))
                            }
                            if (requirement.mandatory && value.value.isEmpty()) {
                                return VerificationError(context.getString(R.string.mandatoryFieldNotFilled))
                            }
                        }
                        is DataRequirement.EditText -> {
                            if (requirement.mandatory && value.value.isEmpty()) {
                                return VerificationError(context.getString(R.string.mandatoryFieldNotFilled))
                            }
                        }
                        else -> {}
                    }
                }
                is NumberInputComponent -> {
                    // When the cast fails, requirement is null and the mandatory check is skipped.
                    val requirement = value.dataRequirement as? DataRequirement.EditNumber
                    if (requirement?.mandatory == true && value.value.isEmpty()) {
                        return VerificationError(context.getString(R.string.mandatoryFieldNotFilled))
                    }
                }
                is ObfuscatedNumericInputComponent -> {
                    val requirement = value.dataRequirement as? DataRequirement.EditObfuscatedNumber
                    if (requirement?.mandatory == true && value.value.isEmpty()) {
                        return VerificationError(context.getString(R.string.mandatoryFieldNotFilled))
                    }
                }
                else -> {}
            }
        }
        return null
    }

    private fun createFormComponent(requirement: DataRequirement, prefill: String?): FormComponent {
        // Email and plain text share the text input component; an unlisted requirement type throws
        // and aborts the attach.
        val component: FormComponent = when (requirement) {
            is DataRequirement.Date -> DatePickerComponent(context)
            is DataRequirement.EditObfuscatedNumber -> ObfuscatedNumericInputComponent(context)
            is DataRequirement.EditNumber -> NumberInputComponent(context)
            is DataRequirement.EditEmail, is DataRequirement.EditText -> TextInputComponent(context)
            is DataRequirement.Checkbox -> CheckboxComponent(context)
            is DataRequirement.Text -> StaticTextComponent(context)
            is DataRequirement.Image -> ImageComponent(context)
            is DataRequirement.OptionAsRadioButton -> RadioButtonComponent(context)
            is DataRequirement.OptionsAsButton -> ButtonComponent(context)
            is DataRequirement.PaymentCard -> PaymentCardComponent(context)
            else -> throw RuntimeException("Unsupported field type: $requirement")
        }
        component.setContent(requirement, prefill)

        // Whenever user clicks ButtonComponent from buttonGroup, verify if all parts of the form were filled and finish
        if (component is ButtonComponent) {
            // Picking an option verifies the whole form and submits it when valid.
            component.setSelectOptionCallback {
                beforeNextClick()
            }
        }

        // Whenever user presses done button on the keyboard, verify if all parts of the form were filled and finish
        val lastFilledField = requirements.findLast { field ->
            field is DataRequirement.EditObfuscatedNumber || field is DataRequirement.EditNumber || field is DataRequirement.EditEmail || field is DataRequirement.EditText || field is DataRequirement.PaymentCard
        }
        // The done-key callback goes only on the last input-type requirement, and only when the
        // form has no option buttons. For example, with [EditText a, EditNumber b, Checkbox c], b
        // is the last input, but its number component matches neither branch below, so no field
        // gets the callback.
        val hasOptionsAsButton = requirements.any { it is DataRequirement.OptionsAsButton }
        if (!hasOptionsAsButton && lastFilledField?.id == requirement.id) {
            // Only text and payment card components take a finished callback here.
            when(component){
                is TextInputComponent -> component.apply {
                    setFinishedCallback { beforeNextClick() }
                }
                is PaymentCardComponent -> component.apply {
                    setFinishedCallback { beforeNextClick() }
                }
            }
        }
        return component
    }

    /**
     * onError returns Unit, not null, so the run block executes only when verifyStep returns null.
     */
    private fun beforeNextClick() {
        verifyStep()?.let { error ->
            onError(error)
        } ?: run {
            onNextClicked()
        }
    }
}
