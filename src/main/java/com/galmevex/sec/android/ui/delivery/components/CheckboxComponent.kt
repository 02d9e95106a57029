/*
 * Shows a single checkbox for a checkbox requirement, taking its label and an optional
 * "true"/"false" prefill, and reports the checked state back in that same text form.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement

class CheckboxComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
), FormComponent {
    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_checkbox, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        val checkboxRequirement = requirement as? DataRequirement.Checkbox ?: return
        findViewById<CheckBox>(R.id.formCheckBox).text = checkboxRequirement.label.toString()
        // A null prefill, or any text other than "true" in any letter case, leaves the box
        // unchecked.
        findViewById<CheckBox>(R.id.formCheckBox).isChecked = prefill.toBoolean()
    }

    /**
     * Gives "true" or "false", which setContent accepts again as a prefill.
     */
    override fun getValue(): String = findViewById<CheckBox>(R.id.formCheckBox).isChecked.toString()
}
