/*
 * Provides one text field whose hint and keyboard type follow the kind of requirement passed to
 * setContent, and getValue reads back the raw text. An optional callback can be attached that
 * fires when the user presses the done key on the soft keyboard.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class TextInputComponent @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0, defStyleRes: Int = 0):LinearLayout(context,attributeSet, defStyleAttr, defStyleRes),FormComponent {
    var dataRequirement:DataRequirement? = null
        private set
    /**
     * Starts as a no-op, and only setFinishedCallback replaces it.
     */
    private var finishedCallback = { }

    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_textinput,this)
    }
    fun setFinishedCallback(callbackFunction: ()->Unit){

        // show "done" as the enter button on the soft keyboard
        findViewById<TextInputEditText>(R.id.editText).imeOptions = EditorInfo.IME_ACTION_DONE
        // The listener reads finishedCallback when the key is pressed, not when the listener is
        // set up, so assigning the new callback below still takes effect. Returning true marks the
        // done action as handled, while false leaves any other action to the default handling.
        findViewById<TextInputEditText>(R.id.editText).setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                finishedCallback()
                true
            } else {
                false
            }

        }
        finishedCallback = callbackFunction
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        dataRequirement = requirement
        // Requirement types other than these three are still stored and prefilled, but keep
        // whatever hint and input type the field already had.
        when(requirement){
            is DataRequirement.EditText -> {
                findViewById<TextInputLayout>(R.id.textInputLayout).hint = requirement.label.toString()
                findViewById<TextInputEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT
            }
            is DataRequirement.EditNumber -> {
                // NOTE: decimal values are not supported here.
                findViewById<TextInputLayout>(R.id.textInputLayout).hint = requirement.label.toString()
                findViewById<TextInputEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_NUMBER
            }
            is DataRequirement.EditEmail -> {
                findViewById<TextInputLayout>(R.id.textInputLayout).hint = requirement.label.toString()
                findViewById<TextInputEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
        }
        if(prefill!=null) findViewById<TextInputEditText>(R.id.editText).setText(prefill)
    }

    override fun getValue() = findViewById<TextInputEditText>(R.id.editText).text.toString()
}
