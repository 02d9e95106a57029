/*
 * Builds a radio group from a newline-separated option list held in the requirement's label and
 * reports the chosen option by its position. setContent creates one button per line and uses its
 * index as the view id, and getValue returns the group's checked id as text.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement

class RadioButtonComponent @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0, defStyleRes: Int = 0):LinearLayout(context,attributeSet, defStyleAttr, defStyleRes),
    FormComponent {
    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_radio,this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        // A null or non-numeric prefill falls back to index 0, so the first option starts checked.
        var prefillIndex = 0
        if(prefill?.toIntOrNull() != null){
            prefillIndex = prefill.toInt()
        }

        val dataRequirement = requirement as? DataRequirement.OptionAsRadioButton ?: return
        val options: String = dataRequirement.label.toString()
        // one option per line, trailing empty lines dropped
        val optionsEntries = options.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for(i in (0..optionsEntries.size-1)){
            val newRadioButton = RadioButton(context)
            newRadioButton.text = optionsEntries[i]
            // The id equals the position: a label of "Yes", "No" and a trailing newline gives Yes
            // = 0 and No = 1, so prefill "1" checks No and getValue then returns "1".
            newRadioButton.id = i
            findViewById<RadioGroup>(R.id.radioBtnGroup).addView(newRadioButton)
            if(i == prefillIndex){
                newRadioButton.isChecked = true
            }
        }
    }

    override fun getValue(): String = findViewById<RadioGroup>(R.id.radioBtnGroup).checkedRadioButtonId.toString()
}
