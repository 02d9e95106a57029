/*
 * Shows a labelled text field for a number requirement, with an optional prefill. It also keeps
 * the requirement it was given so that outside code can read it back.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class NumberInputComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes), FormComponent {

    /**
     * Can be read from outside but is set only by setContent.
     */
    var dataRequirement: DataRequirement? = null
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_numberinput, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        // Stored before the type check, so a requirement that is not EditNumber is still kept here
        // even though the field stays unset.
        this.dataRequirement = requirement
        val numberInput = requirement as? DataRequirement.EditNumber ?: return
        findViewById<TextInputLayout>(R.id.textInputLayout).hint = numberInput.label.toString()
        // With a null prefill, any text already in the field is left as it is.
        if (prefill != null) {
            findViewById<TextInputEditText>(R.id.editText).setText(prefill)
        }
    }

    /**
     * Returns the raw field text, which is empty when nothing was entered; this class does no
     * numeric check.
     */
    override fun getValue(): String = findViewById<TextInputEditText>(R.id.editText).text.toString()
}
