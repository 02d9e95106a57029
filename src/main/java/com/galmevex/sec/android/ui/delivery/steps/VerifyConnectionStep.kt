/*
 * Shows a progress view while an NFC device connection is checked for stability, and marks the
 * connection stable in the app store once the check succeeds. Attaching to a window resets the
 * visible container and subscribes to the store. Each new state carrying an unstable connection
 * starts a background check. That check's callbacks drive the circular progress indicator and, on
 * success, dispatch DeviceConnected.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.animation.ValueAnimator
import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DeviceConnected
import com.galmevex.sec.android.model.DeviceConnection
import com.galmevex.sec.android.state.AppState
import com.galmevex.sec.android.store
import com.galmevex.sec.nfc.NfcDevice
import com.google.android.material.progressindicator.CircularProgressIndicator

import org.rekotlin.StoreSubscriber

class VerifyConnectionStep @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), Step, StoreSubscriber<AppState> {

    init {
        // Inflates the step layout into this view itself, so the findViewById lookups below search
        // its children.
        LayoutInflater.from(context).inflate(R.layout.step_layout_verify_connection, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showVerifyConnectionContainer()
        store.subscribe(this) {
            // Only state changes where deviceConnection differs by equality reach newState.
            it.skipRepeats { oldState, newState -> oldState.deviceConnection == newState.deviceConnection }
        }
    }

    override fun onDetachedFromWindow() {
        // Unsubscribing before the parent's detach stops store updates once the view has left the
        // window.
        store.unsubscribe(this)
        super.onDetachedFromWindow()
    }

    override fun newState(state: AppState) {
        val deviceConnection = state.deviceConnection
        // Null or already stable connections are ignored, so a connection marked stable after a
        // successful check is not checked again in later states.
        if (deviceConnection != null && !deviceConnection.stable) {
            handleDeviceConnection(deviceConnection)
        }
    }

    private fun handleDeviceConnection(deviceConnection: DeviceConnection?) {
        showVerifyConnectionContainer()
        // The check runs off the main thread; its results reach the UI only through
        // updateProgressBar, which posts its work to the view.
        val thread = Thread {
            deviceConnection?.connection.apply {
                // Connections of any type other than NfcDevice start nothing, so the progress bar
                // stays where it is.
                when (this) {
                    is NfcDevice -> isConnectionStable(
                        nfcDevice = deviceConnection?.connection,
                        verifyAcknowledgeUpdateCallback = { connectionStable: Boolean ->
                            if (connectionStable) {
                                updateProgressBar(10)
                                // The flag is set before dispatching, so the state produced by
                                // DeviceConnected is filtered out in newState rather than checked
                                // again.
                                deviceConnection?.stable = true
                                store.dispatch(DeviceConnected(deviceConnection!!))
                            } else {
                                // A failed check passes 0, which cannot lower the bar because
                                // updateProgressBar only ever raises progress.
                                updateProgressBar(0)
                            }
                        },
                        progressCallback = { progress ->
                            updateProgressBar(progress)
                        })
                }
            }
        }
        thread.start()
    }

    override fun onSelected() {}
    override fun verifyStep(): VerificationError? = null
    override fun onError(error: VerificationError) {}

    fun showVerifyConnectionContainer() {
        // Animates the visibility swap below within the root scroll container.
        TransitionManager.beginDelayedTransition(findViewById<NestedScrollView>(R.id.rootContainer))
        findViewById<LinearLayout>(R.id.verifyConnectionContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.errorContainer).visibility = View.GONE
    }

    internal fun updateProgressBar(currentCount: Int) {
        val progressBar = findViewById<CircularProgressIndicator>(R.id.circularProgressBar)
        // Posting runs the animation on the view's UI thread, since callers may be on the check
        // thread.
        post {
            progressBar.animate().apply {
                duration = 99L
                setUpdateListener { animator: ValueAnimator ->
                    val count: Int = currentCount * 9 + (animator.animatedValue as Float * 10).toInt()
                    // Progress only rises, so a late or lower update never moves the bar back.
                    if (count > progressBar.progress)
                        progressBar.progress = count
                }
            }.start()
        }
    }
}
