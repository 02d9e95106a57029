/*
 * Shows a multi-step delivery flow driven by the store's DeliveryState, one step view at a time.
 * While resumed, the fragment subscribes to the store, and each distinct state updates the waiting
 * layer, nav bar, stepper and toolbar. It then picks a step class for the state, and goToStep
 * builds that view by reflection and slides it into viewContainer in place of the old one. The nav
 * bar's Next button validates the visible BlockingStep, while Cancel and the toolbar's back arrow
 * dispatch StepBack. onNextClicked holds a one-shot action, set on Finished or Failed, that opens
 * a URI through openUri on the next Next tap.
 */
package com.galmevex.sec.android.ui.delivery

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.transition.TransitionManager
import android.transition.TransitionValues
import android.transition.Visibility
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.actions.DeliverySetupReady
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.hideKeyboard
import com.galmevex.sec.android.helpers.uriAfterDelivery
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.ui.delivery.layout.DeliveryNavBar
import com.galmevex.sec.android.ui.delivery.layout.DeliveryStepper
import com.galmevex.sec.android.ui.delivery.layout.DeliveryWaitingLayer
import com.galmevex.sec.android.ui.delivery.steps.BlockingStep
import com.galmevex.sec.android.ui.delivery.steps.ConfirmationStep
import com.galmevex.sec.android.ui.delivery.steps.ConnectDeviceStep
import com.galmevex.sec.android.ui.delivery.steps.ConnectNfcWearableStep
import com.galmevex.sec.android.ui.delivery.steps.ConnectPhoneSeStep
import com.galmevex.sec.android.ui.delivery.steps.CustomFormStep
import com.galmevex.sec.android.ui.delivery.steps.DeliveryStep
import com.galmevex.sec.android.ui.delivery.steps.EmailStep
import com.galmevex.sec.android.ui.delivery.steps.FailedStep
import com.galmevex.sec.android.ui.delivery.steps.PhoneStep
import com.galmevex.sec.android.ui.delivery.steps.QuittanceStep
import com.galmevex.sec.android.ui.delivery.steps.ServiceDescriptionStep
import com.galmevex.sec.android.ui.delivery.steps.Step
import com.galmevex.sec.android.ui.delivery.steps.UiActionStep
import com.galmevex.sec.android.ui.delivery.steps.UserInteractionStep
import com.galmevex.sec.android.ui.delivery.steps.VerifyConnectionStep
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.galmevex.sec.utils.PushProvisioningFailedReason
import com.galmevex.sec.utils.getCallback


import org.rekotlin.StoreSubscriber

class DeliveryFragment : Fragment(), StoreSubscriber<DeliveryState> {
    /**
     * These getters look the view up again on every access through requireView, so they throw if
     * used before onCreateView or after the view is destroyed.
     */
    private val bottomNavBar get() = requireView().findViewById<DeliveryNavBar>(R.id.bottomNavBar)
    private val viewContainer get() = requireView().findViewById<ViewGroup>(R.id.viewContainer)
    private val toolbar get() = requireView().findViewById<Toolbar>(R.id.toolbar)
    private val waitingLayer get() = requireView().findViewById<DeliveryWaitingLayer>(R.id.waitingLayer)
    private val stepperIndicator get() = requireView().findViewById<DeliveryStepper>(R.id.stepperIndicator)
    /**
     * Any caller can set this, and newState sets it on Finished or Failed; the Next listener
     * clears it once it has run.
     */
    var onNextClicked: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.delivery_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a BlockingStep in slot 0 reacts to Next; for any other step, a tap only runs the
        // pending one-shot action.
        bottomNavBar.onNextClickListener = {
            // This runs before any step validation. On Finished or Failed it may hold a callback
            // that opens the caller's URI; it runs once, so no later tap or delivery reopens it.
            onNextClicked?.invoke()
            onNextClicked = null

            when(val visibleStep = viewContainer.getChildAt(0))
	            {
		            is BlockingStep -> visibleStep.let {
                            // A null result means the step's input passed its checks.
                            val error = it.verifyStep()

                            if(error != null)
                                visibleStep.onError(error)
                            else
                                visibleStep.onNextClicked()
                        }
	            }
        }
        // Without a push provisioning schema, the callback falls back to "", so no URI is opened.
        // StepBack is dispatched in either case, after any callback URI has been started.
        bottomNavBar.onCancelClickListener = {
            val callback = store.state
                .selectedAppState
                .pushProvisioningSchema
                ?.run { getCallback(this, PushProvisioningFailedReason.Cancelled) }
                ?: ""

            if (callback.isNotEmpty()) { openUri(callback) }

            store.dispatch(StepBack())
        }
        // Unlike Cancel, the toolbar's back arrow never opens the caller's cancellation callback.
        toolbar.setNavigationOnClickListener { store.dispatch(StepBack()) }
    }

    override fun onResume() {
        super.onResume()

        // skipRepeats drops states equal to the previous one, so newState runs only on a change.
        // The subscription exists only between onResume and onPause.
        store.subscribe(this) { it.select { it.deliveryState } .skipRepeats() }
    }

    override fun onPause() {
        // Unsubscribing here keeps the store from calling newState while the fragment is paused,
        // when its views may be gone.
        store.unsubscribe(this)

        super.onPause()
    }

    /**
     * The store may call this off the main thread, so all view work is posted to the UI thread. If
     * the fragment has no activity, the update is dropped.
     */
    override fun newState(state: DeliveryState) {
        activity?.runOnUiThread {
            // A state that a later one has replaced meanwhile (dispatched on another thread and already
            // shown) is not shown over it.
            if (state != store.state.deliveryState) return@runOnUiThread
        	// The shared widgets are refreshed from every state before the step view is chosen.
        	waitingLayer.updateUI(state)
            bottomNavBar.updateUI(state)
            stepperIndicator.updateUI(state)
            // The toolbar title changes only while SettingUp with a device description; other
            // states keep the last title.
            if (state is DeliveryState.SettingUp && state.deviceDescription != null)
                toolbar.title =  state.deviceDescription.name.toString()
	        when {
		        // Clearing the container means the next goToStep always builds a fresh step.
		        state is DeliveryState.NotStarted -> viewContainer.removeAllViews()
		        state is DeliveryState.SettingUp -> {
		            // A null idle reason with a cin means setup is complete, so DeliverySetupReady
		            // is dispatched. Without a cin, nothing happens.
		            val idle = state.idle()
                    if (idle == null) {
                        if (state.cin != null)
                            store.dispatch(DeliverySetupReady(state.cin))
                    } else when (idle)
                    {
                        DeliveryState.Idle.WaitingForServiceDescriptionConfirmation -> goToStep(ServiceDescriptionStep::class.java)
                        is DeliveryState.Idle.WaitingForConnection -> goToStep(ConnectDeviceStep::class.java)
                        DeliveryState.Idle.WaitingForPhoneSeConnection -> goToStep(ConnectPhoneSeStep::class.java)
                        DeliveryState.Idle.WaitingForNfcWearableConnection -> goToStep(ConnectNfcWearableStep::class.java)
                        // The current step stays on screen while a server reply is pending.
                        DeliveryState.Idle.WaitingForServerResponse -> {}
                        is DeliveryState.Idle.WaitingForUserData -> {
                            // Only the first requirement decides the step, and a null requirement
                            // leaves the current step unchanged.
                            val setupReq = state.requirements?.get(0)
                            when {
                                setupReq?.id == SetupRequirementIds.Email.value -> { goToStep(EmailStep::class.java) }
                                setupReq?.id == SetupRequirementIds.Confirmation.value -> {
                                    goToStep(ConfirmationStep::class.java)
                                }
                                setupReq?.id == SetupRequirementIds.Msisdn.value -> { goToStep(PhoneStep::class.java) }
                                // The requirement's toString becomes the step tag, so a different
                                // requirement forces a new CustomFormStep instead of reusing the
                                // current one.
                                setupReq?.id != null -> {
                                    goToStep(CustomFormStep::class.java, setupReq.toString())
                                }
                            }
                        }
                        else -> {}
                    }
		        }
		        // Only the two APDU data flows show DeliveryStep. A repeated state reuses the view
		        // and just pushes the new progress.
		        state is DeliveryState.Going -> when (state.dataFlow) {
                    DeliveryUpdate.DataFlow.apdusToDevice,
                    DeliveryUpdate.DataFlow.apdusToServer -> {
                        (goToStep(DeliveryStep::class.java) as? DeliveryStep)?.apply {
                            setDeliveryInProgress()
                            setDeliveryProgress(state.progress)
                        }
                    }
                    else -> {}
                }
		        // Here the idle reason alone picks the step, and each user-data, action or
		        // interaction step is tagged with its requirements' toString.
		        state is DeliveryState.IsIdle -> when (val reason = state.reason) {
                    is DeliveryState.Idle.WaitingForReconnect,
                    is DeliveryState.Idle.WaitingForFirstConnection -> {
                        goToStep(ConnectNfcWearableStep::class.java)
                    }
                    is DeliveryState.Idle.WaitingForConnectionVerification -> {
                        // showVerifyConnectionContainer is called on every such state, including
                        // when goToStep returns the view already shown.
                        goToStep(VerifyConnectionStep::class.java).apply {
                            (this as? VerifyConnectionStep)?.showVerifyConnectionContainer()
                        }
                    }
                    is DeliveryState.Idle.WaitingForUserData -> goToStep(CustomFormStep::class.java, reason.requirements.toString())
                    is DeliveryState.Idle.WaitingForUserAction -> goToStep(UiActionStep::class.java, reason.uiRequirements.toString())
                    is DeliveryState.Idle.WaitingForUserInteraction -> goToStep(UserInteractionStep::class.java, reason.requirements.toString())
                    is DeliveryState.Idle.WaitingForServerResponse,
                    is DeliveryState.Idle.WaitingForDeliverySession -> {}
                    is DeliveryState.Idle.WaitingForResponseAfterConnect -> {
                        (goToStep(DeliveryStep::class.java) as? DeliveryStep)?.setDeliveryInProgress()
                    }
                    else -> {}
                }
		        state is DeliveryState.Finished -> {
		            goToStep(QuittanceStep::class.java)
                    // The URL comes from the delivery status metadata under the uriAfterDelivery
                    // key, and an empty value sets no action.
                    state.status.clientMetadata?.get(uriAfterDelivery)?.run {
                        if (this.isNotEmpty()) {
                            // The next tap on Next opens this URL in addition to the step's own
                            // handling, once.
                            onNextClicked = { openUri(this) }
                        }
                    }
		        }
                // The failure callback uses the Error reason; when it is missing or empty, Next
                // only gets the FailedStep's own handling.
                state is DeliveryState.Failed -> {
                    goToStep(FailedStep::class.java)
                    store.state.selectedAppState.pushProvisioningSchema
                        ?.run { getCallback(this, PushProvisioningFailedReason.Error) }?.run {
                            if (isNotEmpty()) {
                                onNextClicked = { openUri(this) }
                            }
                        }
                }
	        }
        }
    }

    private fun backToStep(className: String) {
        // TODO: To be implemented
    }

    /**
     * Returns the step now shown, or null when the fragment has no context.
     */
    private fun <T : View> goToStep(stepClass: Class<T>, stepTag: String? = null): Step? {
        if (context == null) return null

        // The keyboard is hidden on every call, even when the current step is kept.
        activity?.let { it.hideKeyboard() }

        // Keep the visible step when it is already the requested one
        if (viewContainer.getChildAt(0)?.javaClass == stepClass
            && viewContainer.getChildAt(0)?.tag.let { it == null || it == stepTag }
        ) {
            // A view with a null tag is reused for any requested tag. A tagged one is reused only
            // for an equal tag: a step tagged "A" is rebuilt when "B" is requested.
            return viewContainer.getChildAt(0) as Step
        }

        // This has to run before the views are changed, so that the removal and addition below
        // animate with SlideInOut.
        TransitionManager.beginDelayedTransition(viewContainer, SlideInOut())

        // The step is built through its constructor that takes a single Context, and the class must
        // implement Step. Otherwise the reflective call or the cast throws at runtime.
        return (
            stepClass.getConstructor(android.content.Context::class.java).newInstance(context)
        ).apply {
            // The tag is stored on the view so that the reuse check above can compare it on the
            // next call.
            tag = stepTag
            // The container holds at most one step, and the Next listener relies on child 0 being
            // the visible one.
            viewContainer.removeAllViews()
            viewContainer.addView(this)
            (this as Step).onSelected()
        } as Step
    }

    /**
     * Opens the URI in any app that handles ACTION_VIEW for it, and shows a short toast if none
     * can.
     */
    fun openUri(uriString: String) {
        val uri = Uri.parse(uriString) ?: return

        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // A missing handler is reported to the user instead of letting the exception crash the
            // fragment.
            Toast.makeText(context, getString(R.string.errorReturningToCallingApp), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * New steps enter from the right edge and old ones leave to the left. With a scene width of
     * 1080, the new step moves from translationX 1080 to 0 and the old one from 0 to -1080.
     */
    private class SlideInOut : Visibility() {
        override fun onAppear(
            sceneRoot: ViewGroup,
            view: View,
            startValues: TransitionValues?,
            endValues: TransitionValues?
        ): Animator? {
            // Without end values, the appearing view gets no animation.
            return if (endValues == null) null
            else {
                ObjectAnimator.ofFloat(
                    view,
                    "translationX",
                    sceneRoot.width.toFloat(),
                    0f
                )
            }
        }

        override fun onDisappear(
            sceneRoot: ViewGroup,
            view: View,
            startValues: TransitionValues?,
            endValues: TransitionValues?
        ): Animator? {
            // The slide starts from the view's current translationX, so a view already offset
            // keeps moving one full scene width further left.
            return if (startValues == null) null
            else ObjectAnimator.ofFloat(
                view,
                "translationX",
                view.translationX,
                view.translationX - sceneRoot.width
        )}
    }
}
