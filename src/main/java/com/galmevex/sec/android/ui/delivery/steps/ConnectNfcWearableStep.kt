/*
 * Hosts a ConnectComponent and keeps it visible only while the step is attached to a window.
 * Attaching makes the component visible, and detaching sets it to GONE before the parent's detach
 * logic runs. The remaining Step callbacks do nothing, and verifyStep reports no error, so this
 * step never blocks progress on its own.
 */
package com.galmevex.sec.android.ui.delivery.steps

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.galmevex.sec.android.R
import com.galmevex.sec.android.ui.delivery.components.ConnectComponent


class ConnectNfcWearableStep @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), Step {
    private val connectComponent get() = findViewById<ConnectComponent>(R.id.connectComponent)

    init {
        LayoutInflater.from(context).inflate(R.layout.step_layout_connect_nfc_wearable, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        connectComponent.visibility = View.VISIBLE
    }

    override fun onDetachedFromWindow() {
        connectComponent.visibility = View.GONE
        super.onDetachedFromWindow()
    }

    override fun onSelected() {
    }

    override fun onError(error: VerificationError) {
    }

    override fun verifyStep(): VerificationError? {
        return null
    }
}
