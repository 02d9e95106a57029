/*
 * Wraps a PaymentCardForm as a form component: getValue hands back the form's payment card
 * serialised to JSON with Gson, and setFinishedCallback passes a completion callback straight
 * through to the form.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.android.ui.extra.PaymentCardForm
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.gson.GsonBuilder

class PaymentCardComponent @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0, defStyleRes: Int = 0):LinearLayout(context,attributeSet, defStyleAttr, defStyleRes),
    FormComponent {

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_paymentcard,this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
    }

    override fun getValue(): String {
        // A card that fails isValid yields an empty string instead of JSON, so callers can treat
        // an empty value as no usable card.
        if(findViewById<PaymentCardForm>(R.id.paymentCardForm).paymentCard.isValid()){
            val gson = GsonBuilder().create()
            return gson.toJson(findViewById<PaymentCardForm>(R.id.paymentCardForm).paymentCard)
        }
        return ""
    }

    fun setFinishedCallback(callbackFunction: ()->Unit){
        findViewById<PaymentCardForm>(R.id.paymentCardForm).setFinishedCallback(callbackFunction)
    }
}
