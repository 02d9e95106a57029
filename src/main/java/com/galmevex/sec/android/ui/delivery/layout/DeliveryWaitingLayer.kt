/*
 * Shows or hides this whole waiting overlay, inflated from its own layout, by setting the view's
 * visibility from each DeliveryState passed to updateUI. It is visible only while setup waits on a
 * server response, while an idle state waits on the server or a delivery session, or while a
 * running delivery is talking to the server.
 */
package com.galmevex.sec.android.ui.delivery.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.android.state.DeliveryState
import com.galmevex.sec.delivery.models.DeliveryUpdate

class DeliveryWaitingLayer @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes) {

    init {
        LayoutInflater.from(context).inflate(R.layout.delivery_waiting_layout, this)
    }

    // Every branch sets visibility, so the result depends only on the state passed in, not on
    // earlier calls.
    fun updateUI(deliveryState: DeliveryState) {
        when (deliveryState) {
            is DeliveryState.SettingUp -> {
                when (deliveryState.idle()) {
                    is DeliveryState.Idle.WaitingForResponseAfterConnect, is DeliveryState.Idle.WaitingForServerResponse ->
                        visibility = View.VISIBLE
                    else ->
                        visibility = View.GONE
                }

            }
            is DeliveryState.IsIdle -> {
                when (deliveryState.reason) {
                    is DeliveryState.Idle.WaitingForServerResponse, is DeliveryState.Idle.WaitingForDeliverySession ->
                        visibility = View.VISIBLE
                    else ->
                        visibility = View.GONE
                }
            }
            is DeliveryState.Going -> {
                when (deliveryState.dataFlow) {
                    DeliveryUpdate.DataFlow.talkingToServer ->
                        visibility = View.VISIBLE
                    else ->
                        visibility = View.GONE
                }
            }
            else -> {
                // Any state not matched above, including Finished and Failed, hides the layer.
                visibility = View.GONE
            }
        }
    }
}
