/*
 * Compound view for entering a payment card: number, expiry month, expiry year and CVV. A watcher
 * on the number field regroups digits into blocks of four. On each edit it also re-reads the
 * scheme and reconfigures the card icon, CVV visibility, year keyboard action and maximum length.
 * Further watchers move focus to the next field once one is full. They read currentScheme and
 * isCvvShown, which the formatting watcher sets. paymentCard builds a PaymentCard from whatever
 * text the fields hold. setFinishedCallback hooks the keyboard's Done action on the year and CVV
 * fields.
 */
package com.galmevex.sec.android.ui.extra

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.galmevex.sec.android.R
import com.galmevex.sec.android.model.CardScheme
import com.galmevex.sec.android.model.PaymentCard
import com.galmevex.sec.android.model.maxPanLengthForScheme
import com.galmevex.sec.android.model.numSpacesForPanPresentation
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PaymentCardForm @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Last formatted number string written back by the watcher. When the watcher's own replace
     * fires it again, the text matches this value and it returns instead of looping.
     */
    private var current = ""
    /**
     * Set false for Maestro. A full year then no longer moves focus to the hidden CVV, and the
     * year field's keyboard action becomes Done.
     */
    var isCvvShown = true
    /**
     * Starts as UNKNOWN until the first edit of the number field sets it.
     */
    var currentScheme = CardScheme.UNKNOWN

    init {
        inflate(context, R.layout.view_payment_card_form, this)

        findViewById<TextInputEditText>(R.id.paymentCardNumberText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.toString() == current)
                    return

                // The scheme comes from the whole card as currently entered, with the spaces
                // stripped by the paymentCard getter.
                currentScheme = paymentCard.scheme

                configureUIForCardScheme()
                // Copies the view's filters, including the length limit just set for the scheme,
                // onto the editable, so the replace below is held to the new maximum.
                editable.filters = findViewById<TextInputEditText>(R.id.paymentCardNumberText).filters

                var oldStr: String = editable.toString()
                oldStr = oldStr.replace(" ", "")
                // Spaces are removed and then the digits are regrouped, so a mid-number edit
                // reflows. For example, "41111111 1" becomes "411111111" and then "4111 1111 1".
                val separatedStr: MutableList<String> = oldStr.chunked(4).toMutableList()
                current = separatedStr.joinToString(" ")
                // This replace triggers afterTextChanged again. The early return on current stops
                // the recursion.
                editable.replace(0, editable.length, current, 0, current.length)
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Registered after the formatting watcher, so the number field's focus check sees
        // regrouped text.
        moveToNext()
    }

    val paymentCard: PaymentCard
        get() {
            // Spaces from the display grouping are removed, so the PAN holds only the typed
            // characters.
            val pan = findViewById<TextInputEditText>(R.id.paymentCardNumberText).text.toString().replace(" ", "")

            val monthStr = findViewById<TextInputEditText>(R.id.cardMonthText).text.toString()
            // An empty field yields 0 rather than being parsed.
            val month = if (monthStr.isEmpty()) 0 else monthStr.toInt()

            val yearStr = findViewById<TextInputEditText>(R.id.cardYearText).text.toString()
            val year = if (yearStr.isEmpty()) 0 else yearStr.toInt()
            // Returned as typed, even when the CVV field is hidden for Maestro.
            val cvv = findViewById<TextInputEditText>(R.id.cardCvvText).text.toString()

            return PaymentCard(pan, month, year, cvv)
        }

    private fun moveToNext() {
        val editTextArray: Array<TextInputEditText> = arrayOf(
                findViewById(R.id.paymentCardNumberText),
                findViewById(R.id.cardMonthText),
                findViewById(R.id.cardYearText))

        for (editText in editTextArray) {
            editText.addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(editable: Editable?) {
                    when {
                        // Each branch matches the watched field by reference against a fresh
                        // lookup of the same view.
                        editText == findViewById<TextInputEditText>(R.id.paymentCardNumberText) -> {
                            val length = findViewById<TextInputEditText>(R.id.paymentCardNumberText).text?.length
                            // The limit counts digits plus separators. A 16-digit number grouped
                            // by four is 19 characters long, for example.
                            if (length == (maxPanLengthForScheme(currentScheme) + numSpacesForPanPresentation(currentScheme)))
                                findViewById<TextInputEditText>(R.id.cardMonthText).requestFocus()
                        }
                        editText == findViewById<TextInputEditText>(R.id.cardMonthText) -> {
                            val length = findViewById<TextInputEditText>(R.id.cardMonthText).text?.length
                            // Focus moves forward after a two-digit month.
                            if (length == 2)
                                findViewById<TextInputEditText>(R.id.cardYearText).requestFocus()
                        }
                        (editText == findViewById<TextInputEditText>(R.id.cardYearText)) && isCvvShown -> {
                            // Reached only while the CVV is shown. Otherwise a full year leaves
                            // focus in place.
                            val length = findViewById<TextInputEditText>(R.id.cardYearText).text?.length
                            if (length == 2)
                                findViewById<TextInputEditText>(R.id.cardCvvText).requestFocus()
                        }
                    }
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    fun setFinishedCallback(callbackFunction: () -> Unit) {
        // Both fields get the listener, because the year is the last field when the CVV is hidden.
        val editTextArray = arrayOf(findViewById<TextInputEditText>(R.id.cardYearText), findViewById<TextInputEditText>(R.id.cardCvvText))
        for (editText in editTextArray) {
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    callbackFunction.invoke()
                    // Returning true consumes Done. Any other action returns false, so default
                    // handling such as Next moving focus still happens.
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun configureUIForCardScheme() {

        // Stays null for schemes without an icon. Passing null to setDrawableRight then clears any
        // icon left from an earlier scheme.
        var drawable: Drawable? = null
        when (currentScheme) {
            CardScheme.VISA -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.visa)
            }
            CardScheme.MAESTRO -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.maestro)
            }
            CardScheme.AMEX -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.amex)
            }
            CardScheme.MASTERCARD -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.mastercard)
            }
            CardScheme.DISCOVER -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.discover)
            }
            CardScheme.JCB -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.jcb)
            }
            CardScheme.DINERS -> {
                drawable = ContextCompat.getDrawable(context, R.drawable.diners)
            }
            else -> {
                // No card icon for other schemes.
            }
        }

        findViewById<TextInputEditText>(R.id.paymentCardNumberText).setDrawableRight(drawable)

        // Maestro is the only scheme that hides the CVV field.
        isCvvShown = (currentScheme != CardScheme.MAESTRO)
        findViewById<TextInputLayout>(R.id.paymentCardCvvLayout).visibility = if (!isCvvShown) GONE else VISIBLE
        if (isCvvShown)
            // Next when a CVV field follows the year, Done when the year is the last field.
            findViewById<TextInputEditText>(R.id.cardYearText).imeOptions = EditorInfo.IME_ACTION_NEXT
        else
            findViewById<TextInputEditText>(R.id.cardYearText).imeOptions = EditorInfo.IME_ACTION_DONE

        // The number field's limit follows the scheme and includes room for the grouping spaces.
        findViewById<TextInputEditText>(R.id.paymentCardNumberText).setMaxLen(maxPanLengthForScheme(currentScheme) + numSpacesForPanPresentation(currentScheme))
    }
}
