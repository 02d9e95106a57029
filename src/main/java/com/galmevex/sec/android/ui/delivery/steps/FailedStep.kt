/*
 * Shows the end screen of a failed delivery, using the reason held in the store's Failed delivery
 * state. On attach it looks up the selected app on the selected device. With the app it loads the
 * app's logo, and without it it shows the error image; in both cases it renders a message from
 * getMessageFromError as Markdown. The step never fails verification, and its next action
 * dispatches StepBack.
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
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.reducers.selectedDevice
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store

import java.net.SocketTimeoutException

import retrofit2.HttpException

import ru.noties.markwon.Markwon

class FailedStep @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BlockingStep {

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_failed, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val appId = store.state.selectedAppState.selectedApp

        // App ids match case-insensitively; a missing device, app list or app leaves app null.
        val app =
            selectedDevice(store.state.deviceManagerState)?.appModels?.firstOrNull {
                it.appId.equals(
                    appId,
                    true
                )
            }

        val failed = store.state.deliveryState

        // If deliveryState is not Failed, neither branch runs and the views keep their inflated
        // defaults.
        when {
            app != null && failed is DeliveryState.Failed -> setContent(failed.reason, app)
            failed is DeliveryState.Failed -> setFailedWithoutContent(failed.reason)
        }
    }

    override fun onBackClicked() {
    }

    override fun onNextClicked() {
        // Next dispatches StepBack, so the flow goes back a step rather than forward.
        store.dispatch(StepBack())
    }

    override fun verifyStep(): VerificationError? {
        // Returning null means this step never yields a VerificationError, which is why onError
        // does nothing.
        return null
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }

    private fun setContent(error: Throwable, app: AppModel) {
        // Only Result.Ok loads a logo; for any other result appLogo keeps its layout image,
        // whereas setFailedWithoutContent sets image_error explicitly.
        when(val res = app.description) {
            is Result.Ok -> {
                // The logo is turned into a string and parsed as a Uri; if the load fails,
                // BitmapHelper shows image_error.
                val uri = Uri.parse(res.value.logo.toString())
                BitmapHelper.newInstance(findViewById<ImageView>(R.id.appLogo).context)
                    .error(R.drawable.image_error)
                    .load(uri)
                    .into(findViewById<ImageView>(R.id.appLogo))
            }
            else -> {}
        }

        findViewById<TextView>(R.id.statusText).text = context.getString(R.string.deliveryFailed)
        findViewById<TextView>(R.id.providerMessageText).text =
            context.getString(R.string.deliveryFailedTitle)
        // The message goes through Markwon, so any Markdown in a server or exception message is
        // rendered as formatting.
        Markwon.setMarkdown(findViewById<TextView>(R.id.resultMessage), getMessageFromError(error))
        findViewById<TextView>(R.id.resultMessage).visibility = View.VISIBLE
    }

    private fun setFailedWithoutContent(error: Throwable) {
        findViewById<ImageView>(R.id.appLogo).setImageDrawable(context.getDrawable(R.drawable.image_error))
        findViewById<TextView>(R.id.statusText).text = context.getString(R.string.deliveryFailed)
        findViewById<TextView>(R.id.providerMessageText).text =
            context.getString(R.string.deliveryFailedTitle)
        Markwon.setMarkdown(findViewById<TextView>(R.id.resultMessage), getMessageFromError(error))
        findViewById<TextView>(R.id.resultMessage).visibility = View.VISIBLE
    }

    /**
     * An HttpException's status code is always mapped (its message, "HTTP 412 ...", is never
     * blank): code 412 shows error412DeliveriesLimitReached, while code 500 falls through to
     * errorGeneric. For any other error a non-blank localized message wins.
     */
    private fun getMessageFromError(error: Throwable): String {
        // A non-HTTP error with a non-blank message shows that message verbatim, so a
        // SocketTimeoutException that carries a message never reaches errorGeneric; the when below
        // handles only blank-message errors and every HttpException.
        if(error !is HttpException && !error.localizedMessage.isNullOrBlank()) {
            return error.localizedMessage
        } else {
            // For example, a 403 response shows error403RequirementsFailed, while 401 or 503 falls
            // to errorGeneric, the same as a blank-message timeout.
            return when (error) {
                is SocketTimeoutException -> context.getString(R.string.errorGeneric)
                is HttpException -> {
                    context.getString(
                        when (error.code()) {
                            400 -> R.string.error400BadRequest
                            402 -> R.string.error402PaymentFailedError
                            403 -> R.string.error403RequirementsFailed
                            404 -> R.string.error404ServicesNotFound
                            412 -> R.string.error412DeliveriesLimitReached
                            502 -> R.string.error502ProviderNotConfigured
                            504 -> R.string.error504ProviderResponseTimeout
                            else -> R.string.errorGeneric
                        }
                    )
                }
                else -> context.getString(R.string.errorGeneric)
            }
        }
    }
}
