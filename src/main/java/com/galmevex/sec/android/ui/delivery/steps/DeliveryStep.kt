/*
 * Shows delivery progress as a loading animation, a title, a subtitle and a circular indicator.
 * Attaching starts the animation, and setDeliveryProgress fills in the texts and animates the
 * indicator. The step has no input and always passes verification.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.TransitionManager

import com.airbnb.lottie.LottieAnimationView
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DeliveryProgress
import com.google.android.material.progressindicator.CircularProgressIndicator

class DeliveryStep @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), Step {
    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_delivery, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setDeliveryInProgress()
    }

    /**
     * Nothing to check, so this step always passes.
     */
    override fun verifyStep() = null

    override fun onSelected() {

    }

    override fun onError(error: VerificationError) {
    }

    fun setDeliveryProgress(progress: DeliveryProgress?) {
        if (progress != null) {
            // Falls back to a default title when the progress has no message.
            findViewById<TextView>(R.id.progressTitle).text = progress.message?.toString() ?: context.getString(R.string.sendingDataToDevice)
            // currentStep - 1 is shown as the number of finished steps out of totalSteps.
            findViewById<TextView>(R.id.progressSubtitle).text = String.format(
                context.getString(R.string.deliveryOperationComplete),
                progress.currentStep - 1,
                progress.totalSteps
            )
            updateProgressBar(progress.currentStep - 1, progress.totalSteps)
        } else {
            // With currentCount 0 the update does nothing, so the indicator keeps its last value.
            updateProgressBar(0)
        }
    }

    fun setDeliveryInProgress() {
        val rootLayout = findViewById<CoordinatorLayout>(R.id.rootLayout)
        TransitionManager.beginDelayedTransition(rootLayout)
        // Checking isAnimating keeps a repeated attach from restarting a running animation.
        if (!findViewById<LottieAnimationView>(R.id.loadingAnimation).isAnimating) {
            findViewById<LottieAnimationView>(R.id.loadingAnimation).playAnimation()
        }
    }

    private fun updateProgressBar(currentCount: Int, maxValue: Int = 0) {
        val circularProgressIndicator = findViewById<CircularProgressIndicator>(R.id.circularProgressBar)
        // Deferred with post so it runs on the UI thread after any pending layout.
        post {
            circularProgressIndicator.animate().apply {
                if (currentCount > 0) {
                    duration = 99L
                    setUpdateListener {
                        // Integer division: with currentCount 2 and maxValue 5, 2 * 20 - 10 = 30,
                        // and the animation fraction adds up to 10, ending at 40; with maxValue 3
                        // a full count ends at 3 * 33 = 99.
                        val progress = currentCount * (100 / maxValue) - 10
                        val newProgress = progress + ((it.animatedValue as Float) * 10).toInt() //value between 0 and 1
                        // The indicator only moves forward, never back.
                        if (newProgress > circularProgressIndicator.progress) {
                            circularProgressIndicator.progress = newProgress
                        }
                    }
                    start()
                }
            }
        }
    }
}
