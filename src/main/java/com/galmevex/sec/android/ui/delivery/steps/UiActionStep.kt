/*
 * Shows the user action that a paused delivery is waiting for, and starts it when the step view is
 * first attached. The step reads the store's delivery state and handles each requirement in one of
 * three ways: it launches an app, link, store page or dialer, or it goes straight to manual mode.
 * Launches go through MainActivity for a result under actionActivityCode, and the retry button
 * repeats the same launch. When no launch is possible, the button turns into a next button that
 * dispatches ActionPerformed.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.ActionPerformed
import com.galmevex.sec.android.helpers.UiActionRequirement
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.android.ui.MainActivity


class UiActionStep @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BlockingStep {
    private val retryActionButton get() = findViewById<Button>(R.id.retryActionButton)
    private val messageTextView get() = findViewById<TextView>(R.id.messageTextView)
    private val loadingView get() = findViewById<View>(R.id.loadingView)

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_action, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val deliveryState = store.state.deliveryState

        // Requirements are only read when the delivery is idle waiting for a user action and this
        // is the view's first attach; on a later re-attach the list is empty, so nothing is
        // launched again.
        val stepUiActions: List<UiActionRequirement> =
            if (deliveryState is DeliveryState.IsIdle && deliveryState.reason is DeliveryState.Idle.WaitingForUserAction && windowAttachCount == 1) {
                deliveryState.reason.uiRequirements
            } else emptyList()

        // Every requirement is launched in turn, but each one overwrites the message and the
        // button listener, so with two requirements the last one's text and action remain.
        for (uiAction in stepUiActions) {
            when (uiAction) {
                is UiActionRequirement.OpenApp -> {
                    // The retry listener is set before the launch, so if the launch falls back to
                    // manual mode, manualAppStartUi's next listener replaces it rather than the
                    // other way round.
                    retryActionButton.setOnClickListener { startAppAction(uiAction) }
                    startAppAction(uiAction)
                    messageTextView.text = uiAction.description.toString()
                }
                is UiActionRequirement.PhoneCall -> {
                    startCall(uiAction.phoneNumber)
                    messageTextView.text = uiAction.description.toString()
                    retryActionButton.setOnClickListener { startCall(uiAction.phoneNumber) }
                }

                is UiActionRequirement.NotSupported -> {
                    // Unsupported actions launch nothing: the loader is hidden and the button at
                    // once lets the user continue.
                    loadingView.visibility = View.GONE
                    messageTextView.text = uiAction.description.toString()
                    retryActionButton.setText(R.string.deliveryNextBtn)
                    retryActionButton.setOnClickListener { store.dispatch(ActionPerformed()) }
                }
            }
        }
    }

    private fun startCall(phoneNumber: String) {
        // With phoneNumber "0123" the URI becomes "tel:0123"; ACTION_DIAL only fills in the
        // dialer, and the user still places the call.
        val phoneNumberUri = Uri.parse("$phoneIntentPre$phoneNumber")
        val dialIntent = Intent(Intent.ACTION_DIAL, phoneNumberUri)
        // The view's context must be a MainActivity or the cast fails. The result comes back under
        // actionActivityCode. Without a dialer the user continues by hand, as with the other
        // launches.
        try {
            ActivityCompat.startActivityForResult(
                context as MainActivity,
                dialIntent,
                actionActivityCode,
                null
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.failedLaunchingExternalApp, Toast.LENGTH_SHORT).show()
            manualAppStartUi()
        }
    }

    /**
     * The package takes precedence over the data URI. A set package opens the app if installed, or
     * its store page otherwise. A URI alone is opened as a view, and with neither the step goes
     * straight to manual mode.
     */
    private fun startAppAction(actionUi: UiActionRequirement.OpenApp) {
        val packageName = actionUi.appPackage
        val dataUri = actionUi.intentDataUri
        if (packageName != null) {
            if (isPackageInstalled(packageName, context.packageManager))
                startInstalledAppWithPackage(packageName, actionUi.qualifiedAppName, actionUi.extraTextValue)
            else
                startPlayStore(packageName)
        } else if (dataUri != null) {
            startInstalledAppWithUri(dataUri, actionUi.extraTextValue)
        } else manualAppStartUi()
    }

    /**
     * Shared fallback for failed or impossible launches: the user completes the action outside the
     * app and taps next to move the delivery on.
     */
    private fun manualAppStartUi() {
        loadingView.visibility = View.GONE
        retryActionButton.setText(R.string.deliveryNextBtn)
        retryActionButton.setOnClickListener { store.dispatch(ActionPerformed()) }
    }

    private fun startInstalledAppWithUri(intentDataUri: String, extraTextValue: String?) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(intentDataUri)
        extraTextValue?.let { i.putExtra(Intent.EXTRA_TEXT, it) }
        try {
            ActivityCompat.startActivityForResult(
                context as MainActivity,
                i,
                actionActivityCode,
                null
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.failedLaunchingExternalApp, Toast.LENGTH_SHORT).show()
            manualAppStartUi()
        }
    }

    private fun startInstalledAppWithPackage(packageName: String, qualifiedAppName: String?, extraTextValue: String?) {
        // The package's launcher intent is used when it has one; otherwise a bare view intent is
        // built, and setPackage then restricts either intent to that package.
        val i = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_VIEW)
        i.setPackage(packageName)
        // A null or empty class name keeps the resolved entry point, while a given one pins the
        // exact activity.
        if (!qualifiedAppName.isNullOrEmpty()) {
            i.setClassName(packageName, qualifiedAppName)
        }
        extraTextValue?.let { i.putExtra(Intent.EXTRA_TEXT, it) }
        try {
            ActivityCompat.startActivityForResult(
                context as MainActivity,
                i,
                actionActivityCode,
                null
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.failedLaunchingExternalApp, Toast.LENGTH_SHORT).show()
            manualAppStartUi()
        }
    }

    /**
     * The store page opens as a plain activity, not for a result, so nothing arrives under
     * actionActivityCode; the market scheme is tried first, and the web page only if no app
     * handles it.
     */
    private fun startPlayStore(packageName: String) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is unknown to the package
     * manager, which maps to false.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The stepper callbacks do nothing and verifyStep reports no error; progress from this step
     * comes from the ActionPerformed dispatches above.
     */
    override fun onNextClicked() {
    }

    override fun onBackClicked() {
    }

    override fun onSelected() {
    }

    override fun verifyStep(): VerificationError? = null

    override fun onError(error: VerificationError) {
    }

    companion object {
        /**
         * Request code for every launch for a result from this step, distinct from the codes in
         * UserInteractionStep.
         */
        const val actionActivityCode: Int = 1434
    }

    private val phoneIntentPre = "tel:"
}
