/*
 * Shows the connection-waiting screen and escalates its hint text the longer the wait lasts. On
 * attach it picks an intro line from the current delivery state and starts a one-second timer on
 * the main thread. Each tick derives when waiting began and maps the elapsed seconds to a message
 * in the switcher. Detaching disposes the timer, and setVisibility plays or pauses the looping
 * hands animation.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.state.DeliveryState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Date
import java.util.concurrent.TimeUnit

class ConnectComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
) {

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_connect, this)
    }

    /**
     * The ticking timer; it is set on attach and disposed on detach.
     */
    private var disposable: Disposable? = null
    /**
     * The message last shown. The -1 value means blank, so a change away from blank is needed
     * before anything is displayed.
     */
    private var previousMessageId: Int = -1

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        store.state.deliveryState.let {
            if (it is DeliveryState.SettingUp) {
                findViewById<TextView>(R.id.connectMessageText).setText(R.string.deliveryPutDevice)
            } else {
                findViewById<TextView>(R.id.connectMessageText).setText(R.string.deliveryPutDeviceBack)
            }
        }
        findViewById<TextSwitcher>(R.id.progressLog).apply {
            setInAnimation(context, android.R.anim.fade_in)
        }
        findViewById<TextView>(R.id.progressViewOne).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.progressViewTwo).movementMethod = LinkMovementMethod.getInstance()
        // The first tick arrives one second after attach, and then one arrives every second.
        disposable = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val waitStartedTime = store.state.deliveryState.let { getWaitingStartedTime(it) }
                setDeviceConnectionMessage(waitStartedTime)
            }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            findViewById<LottieAnimationView>(R.id.handsAnimation).apply {
                repeatCount = LottieDrawable.INFINITE
                playAnimation()
            }
        } else {
            findViewById<LottieAnimationView>(R.id.handsAnimation).apply {
                pauseAnimation()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposable?.dispose()
    }

    /**
     * Gives the moment waiting began for the states that track one. Every other state gives the
     * current time, so the elapsed time is about zero and no hint is shown.
     */
    private fun getWaitingStartedTime(deliveryState: DeliveryState): Date = deliveryState.let {
        when (it) {
            is DeliveryState.SettingUp ->
                when (it.idle()) {
                    is DeliveryState.Idle.WaitingForDeviceInfo, is DeliveryState.Idle.WaitingForConnection -> it.connectionUpdatedAt
                    else -> Date()
                }
            is DeliveryState.IsIdle ->
                when (it.reason) {
                    is DeliveryState.Idle.WaitingForReconnect -> it.reason.startedAt
                    is DeliveryState.Idle.WaitingForFirstConnection -> it.reason.startedAt
                    else -> Date()
                }
            else -> Date()
        }
    }

    private fun setDeviceConnectionMessage(waitStartedAt: Date) {
        // Milliseconds elapsed since waiting began.
        val duration = Date().time - waitStartedAt.time
        // Whole seconds elapsed since waiting started
        val durationInSeconds = (duration / 1000).toDouble()
        // Integer division truncates first, so 10,999 ms gives 10, which is still blank; hints
        // start after 11 s. For example, 25 s gives connectionRemoveAndPutBack.
        val messageId: Int = when {
            durationInSeconds > 10.0 && durationInSeconds <= 20.0 -> {
                R.string.connectionStillNotEstablished
            }
            durationInSeconds > 20.0 && durationInSeconds <= 30.0 -> {
                R.string.connectionRemoveAndPutBack
            }
            durationInSeconds > 30.0 && durationInSeconds <= 40.0 -> {
                R.string.connectionMoveAroundABit
            }
            durationInSeconds > 40.0 -> {
                R.string.connectionNotEstablishedSupportPages
            }
            else -> -1
        }

        // previousMessageId changes only while visible, so a change that happens while hidden is
        // shown on the first tick after the view becomes visible.
        if (previousMessageId != messageId) {
            if (visibility == View.VISIBLE) {
                previousMessageId = messageId
                findViewById<TextSwitcher>(R.id.progressLog).setText(
                    if (messageId == -1) {
                        ""
                    } else {
                        context.getString(messageId)
                    }
                )
            }
        }
    }
}
