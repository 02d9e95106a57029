/*
 * Shows the closing receipt of a service delivery, filled from the global store when the view is
 * attached. If the delivery state is Finished, setContent writes the provider message, the success
 * or failure text and animation, an optional script status and a list of instance elements.
 * Nothing is validated here, and Next refreshes app data before dispatching a step back.
 * getPaymentReceiptContent builds a title and body pair from the app, service and status.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.animation.ValueAnimator
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.airbnb.lottie.LottieAnimationView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.RefreshAppExtraInfo
import com.galmevex.sec.android.actions.RefreshAvailableServices
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.getOrNull
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.delivery.models.ServiceStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.noties.markwon.Markwon

/**
 * This class represents the main receipt for any service delivery that is displayed
 * to the user at the end of any service delivery.
 */
class QuittanceStep @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), BlockingStep {

    /**
     * Inflates the layout into this view so that every later findViewById call resolves children
     * of this step.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_quittance, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reads the shared store once per attach; any state other than DeliveryState.Finished
        // leaves the layout as inflated, with no content set.
        val deliveryState = store.state.deliveryState

        (deliveryState as? DeliveryState.Finished)?.let {
            setContent(it.status)
        }
    }

    private fun setContent(status: ServiceStatus) {

        // The provider message is optional; when it is null the text view keeps its layout
        // content.
        status.message?.let { message ->
            Markwon.setMarkdown(findViewById<TextView>(R.id.providerMessageText), message.toString())
        }

        // On a failure the animator plays the first 0.243 of failed_animation, easing over 1500 ms.
        // For example, a fraction of 0.5 gives progress 0.1215. A success plays finish_animation.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 1500
        animator.interpolator = FastOutSlowInInterpolator()

        // Only failed_animation is driven by this listener, and the animator is started only in
        // the failure branch.
        animator.addUpdateListener { fraction ->
            findViewById<LottieAnimationView>(R.id.failed_animation).progress = fraction.animatedFraction * 0.243f
        }

        // On success the failed animation is hidden and the finish animation plays on its own
        // timeline.
        if (status.success) {
            findViewById<TextView>(R.id.statusText).text = context.getString(R.string.deliverySuccess)
            findViewById<LottieAnimationView>(R.id.failed_animation).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.finish_animation).playAnimation()
        } else {
            // Starting before the texts are set does not matter, because updates arrive on later
            // frames.
            animator.start()
            findViewById<TextView>(R.id.statusText).text = context.getString(R.string.deliveryFailed)
            findViewById<LottieAnimationView>(R.id.finish_animation).visibility = View.GONE
            // A null script status becomes an empty string, so resultMessage is not made visible.
            val statusMessage = status.scriptStatus?.toString() ?: ""

            if (statusMessage.isNotEmpty()) {
                Markwon.setMarkdown(
                        findViewById<TextView>(R.id.resultMessage),
                        getStatusMessage(statusMessage)
                )
                findViewById<TextView>(R.id.resultMessage).visibility = View.VISIBLE
            }
        }

        val instanceElements = status.instanceElements

        // A null or empty element list hides the whole extra section.
        if (instanceElements != null && instanceElements.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.extraContent).visibility = View.VISIBLE
            // Clears earlier rows, because attaching to a window again runs setContent again and
            // would otherwise add the rows a second time.
            findViewById<LinearLayout>(R.id.extraContent).removeAllViews()
            val inflater = LayoutInflater.from(context)

            instanceElements.forEach {
                // Inflated without a parent; the row is attached by addView below.
                val element = inflater.inflate(R.layout.instance_element_item_view, null)

                it.description?.let { description ->
                    element.findViewById<TextView>(R.id.instanceElementDescription).visibility = View.VISIBLE
                    Markwon.setMarkdown(
                            element.findViewById<TextView>(R.id.instanceElementDescription),
                            description.toString()
                    )
                }

                // Skips the image when it is null or empty; otherwise the view is shown and
                // BitmapHelper loads the parsed URI into it.
                if (it.image?.isNotEmpty() == true) {
                    element.findViewById<ImageView>(R.id.instanceElementImage).visibility = View.VISIBLE
                    val imageUri = Uri.parse(it.image)
                    val imageLoader = BitmapHelper.newInstance(context).load(imageUri)
                    imageLoader.into(element.findViewById<ImageView>(R.id.instanceElementImage))
                }

                findViewById<LinearLayout>(R.id.extraContent).addView(element)
            }
        } else {
            findViewById<LinearLayout>(R.id.extraContent).visibility = View.GONE
        }
    }

    /**
     * Always returns null, so this step never blocks Next.
     */
    override fun verifyStep(): VerificationError? = null

    override fun onSelected() {}

    override fun onError(error: VerificationError) {}

    /**
     * Refreshes extra info and available services only when both a selected app and the selected
     * device's cin exist; StepBack is dispatched in every case.
     */
    override fun onNextClicked() {

        val selectedApp = store.state.selectedAppState.selectedApp
        val cin = selectedDevice(store.state.deviceManagerState)?.cin

        if (selectedApp != null && cin != null) {
            store.dispatch(RefreshAppExtraInfo(cin, selectedApp))
            store.dispatch(RefreshAvailableServices(selectedApp))
        }

        store.dispatch(StepBack())
    }

    override fun onBackClicked() {}

    /**
     * The builder only copies a non-empty input, so the result equals scriptStatus, and an empty
     * input gives an empty string.
     */
    private fun getStatusMessage(scriptStatus: String): String {
        val scriptStatusBuilder = StringBuilder(200)

        if (scriptStatus.isNotEmpty()) {
            scriptStatusBuilder.append(scriptStatus)
        }

        return scriptStatusBuilder.toString()
    }

    /**
     * Returns two empty strings when the app description is absent; otherwise the title holds the
     * service title, and the body holds the status word, names, card field, date and closing
     * message in the order receiptContent expects.
     */
    private fun getPaymentReceiptContent(
            appModel: AppModel,
            selectedService: ServiceModel,
            receiptStatus: ServiceStatus
    ): Pair<String, String> {

        val appDescription = appModel.description.getOrNull() ?: return Pair("", "")

        val successStatus = if (receiptStatus.success) {
            context.getString(R.string.receiptSuccessful)
        } else {
            context.getString(R.string.receiptUnSuccessful)
        }
        // A new formatter is built on each call in the default locale, and it stamps the current
        // day, not the time of delivery.
        val currentDate = SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
        ).format(Date())
        val whichStatusMessage = if (receiptStatus.success) {
            context.getString(R.string.purchaseThanks)
        } else {
            context.getString(R.string.paymentCancelledMoneyReturn)
        }
        val title: String = String.format(
                context.getString(R.string.receiptTitle),
                selectedService.description.title
        )
        val content: String =
                String.format(
                        context.getString(R.string.receiptContent),
                        successStatus,
                        selectedService.description.title,
                        appDescription.name,
                        appDescription.organization.name,
                        store.state.settingsState.selectedPaymentCard?.obfuscatedCardNumber,
                        currentDate,
                        whichStatusMessage
                )
        return Pair(title, content)
    }
}
