/*
 * Builds one button per line of an options requirement's label and remembers which was tapped.
 * setContent creates the buttons, and each click stores the button's index and then runs the
 * callback given to setSelectOptionCallback. getValue reports that stored index as text, so the
 * callback can read the choice right away.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.android.material.button.MaterialButton

class ButtonComponent @JvmOverloads constructor(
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
    /**
     * Index of the last tapped button; it stays 0 until a click, the same value the first button
     * gives.
     */
    private var pickedButtonId = 0
    /**
     * Runs after pickedButtonId is updated, so a caller reading getValue inside it sees the new
     * choice.
     */
    private var selectCallback: () -> Unit = { }

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_button, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        val buttonRequirement = requirement as? DataRequirement.OptionsAsButton ?: return
        // Each line becomes a button in order; for example, "Yes\nNo" gives button 0 "Yes" and
        // button 1 "No".
        val labels = buttonRequirement.label.toString().split("\n")
        labels.forEachIndexed { i, label ->
            val button = MaterialButton(ContextThemeWrapper(context, R.style.Button_Regular)).also {
                with(it) {
                    text = label
                    // The view id is the index, which is also what getValue returns.
                    id = i
                    setOnClickListener {
                        pickedButtonId = i
                        selectCallback()
                    }
                }
            }
            findViewById<LinearLayout>(R.id.buttonHolderLayout).addView(button)
        }
    }

    fun setSelectOptionCallback(callback: () -> Unit) {
        selectCallback = callback
    }

    /**
     * Returns the index as a decimal string, for example "1", not the label text.
     */
    override fun getValue(): String = pickedButtonId.toString()
}
