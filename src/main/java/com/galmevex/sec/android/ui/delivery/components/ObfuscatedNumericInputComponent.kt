package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A number input field that obfuscates the data.
 */
class ObfuscatedNumericInputComponent @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0, defStyleRes: Int = 0):LinearLayout(context,attributeSet, defStyleAttr, defStyleRes),FormComponent {
    var dataRequirement:DataRequirement? = null
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_obfuscatednumericinput,this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        dataRequirement = requirement
        // The property is stored before this cast, so a requirement of another type is still kept
        // in dataRequirement but leaves the hint and the prefill untouched.
        val dataRequirement = dataRequirement as? DataRequirement.EditObfuscatedNumber ?: return
        findViewById<TextInputLayout>(R.id.textInputLayout).hint = dataRequirement.label.toString()
        if(prefill!=null) findViewById<TextInputEditText>(R.id.editText).setText(prefill)
    }

    override fun getValue() = findViewById<TextInputEditText>(R.id.editText).text.toString()
}
