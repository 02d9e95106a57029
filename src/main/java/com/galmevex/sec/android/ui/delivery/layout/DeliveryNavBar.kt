/*
 * Builds the bottom navigation strip of the delivery screen from an inflated layout with a next
 * button, a cancel button, a server-progress container and a debug text. The owner passes each new
 * DeliveryState to updateUI. It sets visibility and labels for that state, then sets the next
 * button's trailing icon and the debug text's visibility. Taps are forwarded to two optional
 * lambda properties that the owner assigns. The callback target and the developer-mode flag are
 * read from the shared store on every update and are not cached.
 */
package com.galmevex.sec.android.ui.delivery.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galmevex.sec.android.R
import com.galmevex.sec.android.helpers.uriAfterDelivery
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.galmevex.sec.utils.PushProvisioningFailedReason
import com.galmevex.sec.utils.getCallback

/**
 * JvmOverloads generates the constructor overloads Android needs to create the view from XML or
 * from code; they all end in the four-argument RelativeLayout constructor.
 */
class DeliveryNavBar @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes) {

    init {
        // Inflating with this view as root adds the children directly, so every findViewById below
        // relies on this having run and on the layout defining each id with the matching view
        // type.
        LayoutInflater.from(context).inflate(R.layout.delivery_navbar_layout, this)
    }

    // Read at tap time by the listeners set in onAttachedToWindow, so it can be assigned or
    // replaced before or after attach; while it is null a tap does nothing.
    var onNextClickListener: (() -> Unit)? = null
    var onCancelClickListener: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Listeners are installed again on every attach, and each lambda forwards to whatever
        // property value is current when the tap happens.
        findViewById<Button>(R.id.deliveryNextBtn).setOnClickListener { _ ->
            onNextClickListener?.invoke()
        }
        findViewById<Button>(R.id.deliveryCancelBtn).setOnClickListener { _ ->
            onCancelClickListener?.invoke()
        }
    }

    // Only the views named in the branch taken are touched, so a view a branch leaves alone keeps
    // whatever an earlier call set; like any view change it must run on the UI thread.
    fun updateUI(deliveryState: DeliveryState) {
        when (deliveryState) {
            is DeliveryState.SettingUp -> {
                // For SettingUp, the sub-state from idle() decides the layout: waiting on the
                // server shows only the progress container, and waiting for a connection or for
                // device info hides all three views.
                when (deliveryState.idle()) {
                    is DeliveryState.Idle.WaitingForServerResponse, is DeliveryState.Idle.WaitingForResponseAfterConnect -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            visibility = View.GONE
                        }
                        findViewById<Button>(R.id.deliveryCancelBtn).apply {
                            visibility = View.GONE
                        }
                    }
                    is DeliveryState.Idle.WaitingForConnection, DeliveryState.Idle.WaitingForDeviceInfo -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.GONE
                        }
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            visibility = View.GONE
                        }
                        findViewById<Button>(R.id.deliveryCancelBtn).apply {
                            visibility = View.GONE
                        }
                    }
                    is DeliveryState.Idle.WaitingForServiceDescriptionConfirmation -> {
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            visibility = View.VISIBLE
                        }
                        // Cancel is shown only when the schema yields a non-empty callback for the
                        // Cancelled reason; with no schema the ?. chain gives null and the button
                        // is not made visible here.
                        val callbackUrl = store.state.selectedAppState.pushProvisioningSchema?.getCallback(
                            PushProvisioningFailedReason.Cancelled
                        )
                        if (!callbackUrl.isNullOrEmpty()) {
                            findViewById<Button>(R.id.deliveryCancelBtn).apply {
                                visibility = View.VISIBLE
                            }
                        }
                    }
                    else -> {
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            // If the first requirement's id equals the Confirmation id, the button
                            // becomes a confirm button and is always shown.
                            if (deliveryState.requirements?.firstOrNull()?.id == SetupRequirementIds.Confirmation.value) {
                                text = context.getText(R.string.deliveryConfirmBtn)
                                visibility = View.VISIBLE
                            } else {
                                text = context.getText(R.string.deliveryNextBtn)
                                // indexOfFirst gives -1 when no requirement is OptionsAsButton, so
                                // the button shows; a list whose second entry is OptionsAsButton
                                // gives index 1 and hides it, and null requirements give null,
                                // which is not -1, so the button hides as well.
                                visibility = if (deliveryState.requirements?.indexOfFirst { req -> req is DataRequirement.OptionsAsButton } == -1) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                            }
                        }
                        findViewById<Button>(R.id.deliveryCancelBtn).apply {
                            visibility = View.GONE
                        }
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.GONE
                        }
                    }
                }
            }
            is DeliveryState.IsIdle -> {
                // Cancel is hidden for every IsIdle reason before the reason decides the rest.
                findViewById<Button>(R.id.deliveryCancelBtn).apply {
                    visibility = View.GONE
                }
                when (deliveryState.reason) {
                    is DeliveryState.Idle.WaitingForServerResponse, is DeliveryState.Idle.WaitingForDeliverySession -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            visibility = View.GONE
                        }
                    }
                    is DeliveryState.Idle.WaitingForUserData -> {
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            // Same rule as in SettingUp: any OptionsAsButton requirement hides the
                            // button, while an empty list gives -1 and shows it.
                            visibility = if (deliveryState.reason.requirements.indexOfFirst { req -> req is DataRequirement.OptionsAsButton } == -1) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        }
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.GONE
                        }
                    }
                    else -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.GONE
                        }
                        findViewById<Button>(R.id.deliveryNextBtn).apply {
                            visibility = View.GONE
                        }
                    }
                }
            }
            is DeliveryState.Going -> {
                when (deliveryState.dataFlow) {
                    // Only talkingToServer shows the progress; both buttons are hidden whatever
                    // the data flow is.
                    DeliveryUpdate.DataFlow.talkingToServer -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.VISIBLE
                        }
                    }
                    else -> {
                        findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                            visibility = View.GONE
                        }
                    }
                }
                findViewById<Button>(R.id.deliveryNextBtn).apply {
                    visibility = View.GONE
                }
                findViewById<Button>(R.id.deliveryCancelBtn).apply {
                    visibility = View.GONE
                }
                // The session text is written only in this branch, so in other states the debug
                // view keeps the last session written, or its layout default.
                findViewById<TextView>(R.id.deliveryDebugText).apply {
                    text = deliveryState.session
                }
            }
            is DeliveryState.Failed -> {
                findViewById<Button>(R.id.deliveryCancelBtn).apply {
                    visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                    visibility = View.GONE
                }
                findViewById<Button>(R.id.deliveryNextBtn).apply {
                    visibility = View.VISIBLE
                    // A non-empty callback for the Error reason labels the button as returning to
                    // the calling app, otherwise as exit; the tap itself goes to
                    // onNextClickListener.
                    val callbackUrl = store.state.selectedAppState.pushProvisioningSchema?.getCallback(
                        PushProvisioningFailedReason.Error
                    )
                    if (callbackUrl.isNullOrEmpty()) {
                        text = context.getText(R.string.deliveryExit)
                    } else {
                        text = context.getText(R.string.deliveryBackToCallingApp)
                    }
                }
            }
            is DeliveryState.Finished -> {
                findViewById<Button>(R.id.deliveryCancelBtn).apply {
                    visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.deliveryServerProgress).apply {
                    visibility = View.GONE
                }
                findViewById<Button>(R.id.deliveryNextBtn).apply {
                    visibility = View.VISIBLE
                    // The label switches to returning to the calling app only when the status
                    // metadata holds a non-empty value under uriAfterDelivery; missing metadata or
                    // a missing key counts as empty.
                    if (deliveryState.status.clientMetadata?.get(uriAfterDelivery).isNullOrEmpty()) {
                        text = context.getText(R.string.deliveryDone)
                    } else {
                        text = context.getText(R.string.deliveryBackToCallingApp)
                    }
                }
            }
            else -> {}
        }

        // Runs for every state, including states that match no branch above. The drawable goes in
        // the right-hand slot (the arguments are left, top, right, bottom): the finished or failed
        // drawable for those two states, and the forward drawable otherwise.
        findViewById<Button>(R.id.deliveryNextBtn).setCompoundDrawablesWithIntrinsicBounds(
            null, null,
            when (deliveryState) {
                is DeliveryState.Finished -> ContextCompat.getDrawable(context, R.drawable.ic_exit_success_white)
                is DeliveryState.Failed -> ContextCompat.getDrawable(context, R.drawable.ic_exit_failure_white)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_forward_white)
            },
            null
        )

        // Visibility follows the developer-mode setting as read during this call, so toggling the
        // setting shows only after the next updateUI.
        findViewById<TextView>(R.id.deliveryDebugText).visibility = if (store.state.settingsState.devModeDebugData) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
