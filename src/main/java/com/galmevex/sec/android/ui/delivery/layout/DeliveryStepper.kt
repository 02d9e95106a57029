/*
 * Shows delivery progress as a step indicator inflated from its own layout. Step labels are loaded
 * from a string array each time the view is attached. updateUI maps each DeliveryState to a step
 * index: 0 for not started or early setup, 1 while user data is awaited, 2 while going, and 4 once
 * finished or failed.
 */
package com.galmevex.sec.android.ui.delivery.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.android.state.DeliveryState
import com.rakshakhegde.stepperindicator.StepperIndicator

class DeliveryStepper @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes) {

    init {
        LayoutInflater.from(context).inflate(R.layout.delivery_stepper_layout, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<StepperIndicator>(R.id.stepper).apply {
            // The number of labels comes from the resource array, not from this code.
            val stepNames: Array<String> = resources.getStringArray(R.array.deliveryStepNames)
            labels = stepNames
        }
    }

    fun updateUI(deliveryState: DeliveryState) {
        when (deliveryState) {
            is DeliveryState.NotStarted -> {
                findViewById<StepperIndicator>(R.id.stepper).currentStep = 0
            }
            is DeliveryState.SettingUp -> {
                // Other setup sub-states leave the current step unchanged, so the indicator keeps
                // the last step set.
                when (deliveryState.idle()) {
                    is DeliveryState.Idle.WaitingForDeviceInfo, is DeliveryState.Idle.WaitingForConnection -> {
                        findViewById<StepperIndicator>(R.id.stepper).currentStep = 0
                    }
                    is DeliveryState.Idle.WaitingForUserData -> {
                        findViewById<StepperIndicator>(R.id.stepper).currentStep = 1
                    }
                    else -> {
                        // no-op
                    }
                }

            }
            is DeliveryState.Going -> {
                findViewById<StepperIndicator>(R.id.stepper).currentStep = 2
            }
            is DeliveryState.Finished,
            is DeliveryState.Failed -> {
                // Finished and Failed both go to step 4; any state not matched here keeps the
                // current step.
                findViewById<StepperIndicator>(R.id.stepper).currentStep = 4
            }
            else -> {}
        }
    }
}
