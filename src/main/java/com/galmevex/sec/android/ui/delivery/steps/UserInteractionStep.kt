/*
 * Launches the external app or link that a paused delivery needs the user to interact with, when
 * the step view is first attached. The view reads the store's delivery state, picks a handler by
 * requirement type and starts the target through MainActivity for a result. Package launches and
 * URL launches each use their own request code. The retry button repeats the same launch, and
 * failed launches are recorded to Crashlytics and logged through a LogEvent dispatch before a
 * toast tells the user.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import com.galmevex.sec.android.actions.LogEvent
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.android.store
import com.galmevex.sec.android.ui.MainActivity
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.firebase.crashlytics.FirebaseCrashlytics


import ru.noties.markwon.Markwon

class UserInteractionStep @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), BlockingStep {
    private val retryActionButton get() = findViewById<Button>(R.id.retryActionButton)
    private val messageTextView get() = findViewById<TextView>(R.id.messageTextView)
    private val loadingView get() = findViewById<View>(R.id.loadingView)

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_action, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The default message is set before the state check, so it stays when the state does not
        // match or the requirement type has no branch below.
        loadingView.visibility = View.GONE
        messageTextView.setText(R.string.launchingBankApp)
        val deliveryState = store.state.deliveryState
        // Only the first attach launches anything; a re-attached view keeps its earlier listener
        // and starts nothing new.
        if (deliveryState is DeliveryState.IsIdle &&
            deliveryState.reason is DeliveryState.Idle.WaitingForUserInteraction &&
            windowAttachCount == 1
        ) {
            when (val requirement = deliveryState.reason.requirements) {
                is DataRequirement.FpAppStepupAndroid -> {
                    handleExternalApp(requirement)
                }
                is DataRequirement.FpAppUrlStepupAndroid -> {
                    handleExternalAppUrl(requirement)
                }
                is DataRequirement.OpenUrl -> {
                    handleOpenUrl(requirement)
                }
            }
        }
    }

    private fun handleOpenUrl(requirement: DataRequirement.OpenUrl) {
        // The label is rendered as Markdown into the message view, replacing the default launching
        // text.
        val markdown = requirement.label.toString()
        Markwon.setMarkdown(messageTextView, markdown)
        val urlUri = Uri.parse(requirement.url)
        retryActionButton.setOnClickListener { startAppFromUrl(urlUri) }
        startAppFromUrl(urlUri)
    }

    private fun handleExternalAppUrl(requirement: DataRequirement.FpAppUrlStepupAndroid) {
        // Unlike an open-URL requirement, this one keeps the default launching message.
        val urlUri = Uri.parse(requirement.url)
        retryActionButton.setOnClickListener { startAppFromUrl(urlUri) }
        startAppFromUrl(urlUri)
    }

    private fun startAppFromUrl(uri: Uri) {
        // No new-task flag: a launch for a result in a new task is answered at once with a
        // cancelled result, before the user has acted.
        val intent: Intent = Intent()
            .setAction(Intent.ACTION_VIEW)
            .setData(uri)
        try {
            ActivityCompat.startActivityForResult(context as MainActivity, intent, userInteractionAppUrlRequestCode, null)
        } catch (e: ActivityNotFoundException) {
            // On failure there is no fallback: the user only gets a toast and can try again with
            // the retry button.
            FirebaseCrashlytics.getInstance().recordException(e)
            store.dispatch(LogEvent(context.getString(R.string.failedLaunchingExternalApp) + ": $e"))
            Toast.makeText(context, R.string.failedLaunchingExternalApp, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleExternalApp(requirement: DataRequirement.FpAppStepupAndroid) {
        // Without a package nothing is launched and the retry button gets no listener.
        val packageName = requirement.appPackage ?: return
        retryActionButton.setOnClickListener {
            startInstalledApp(packageName, requirement.qualifiedAppName, requirement.intentExtra)
        }
        startInstalledApp(packageName, requirement.qualifiedAppName, requirement.intentExtra)
    }

    private fun startInstalledApp(packageName: String, qualifiedAppName: String?, extraTextValue: String?) {
        // qualifiedAppName becomes the intent's action string, not a component class; with none,
        // the intent carries only the package.
        val i = if (qualifiedAppName.isNullOrEmpty()) Intent() else Intent(qualifiedAppName)
        i.setPackage(packageName)
        extraTextValue?.let { i.putExtra(Intent.EXTRA_TEXT, it) }
        try {
            ActivityCompat.startActivityForResult(context as MainActivity, i, userInteractionAppRequestCode, null)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            store.dispatch(LogEvent(context.getString(R.string.failedLaunchingExternalApp) + ": $e"))
            Toast.makeText(context, R.string.installaAppToContinue, Toast.LENGTH_SHORT).show()
            // When no activity handles the intent, the user is told to install the app and is sent
            // to its store page.
            startPlayStore(packageName)
        }
    }

    private fun startPlayStore(packageName: String) {
        // The market scheme is tried first, then the web store page if no app handles it; the
        // second launch is not caught.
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
     * The stepper callbacks are empty and verifyStep reports no error.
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
         * Separate request codes tell package launches from URL launches when results come back.
         */
        const val userInteractionAppRequestCode: Int = 1793
        const val userInteractionAppUrlRequestCode: Int = 1794

    }

}
