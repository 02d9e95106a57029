/*
 * Shows a labelled date picker and converts its value to and from "yyyy-MM-dd" text. setContent
 * parses an optional prefill into the picker, and getValue writes the picker's fields back out in
 * the same format.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import com.galmevex.sec.android.R
import com.galmevex.sec.delivery.models.DataRequirement
import java.text.ParseException
import java.text.SimpleDateFormat

class DatePickerComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes), FormComponent {
    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_datepicker, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        val dateRequirement = requirement as? DataRequirement.Date ?: return
        findViewById<TextView>(R.id.textView).text = dateRequirement.label.toString()
        if (prefill != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            try {
                // If the prefill does not parse, the catch leaves the picker on whatever date it
                // already had.
                val date = dateFormat.parse(prefill)
                // Date.year counts from 1900 and Date.date is the day of the month
                findViewById<DatePicker>(R.id.datePicker)
                    .updateDate(date.year + 1900, date.month, date.date)
            } catch (e: ParseException) {
            }
        }
    }

    /**
     * The picker's month is zero-based, so inc() makes it one-based. For example, month 3 and day
     * 9 become "-04-09". The year is not padded.
     */
    override fun getValue(): String =
        "${findViewById<DatePicker>(R.id.datePicker).year}" +
            "-${findViewById<DatePicker>(R.id.datePicker).month.inc().formatDate()}" +
            "-${findViewById<DatePicker>(R.id.datePicker).dayOfMonth.formatDate()}"

    /**
     * Pads single digits to two, so 9 gives "09" and 12 stays "12".
     */
    private fun Int.formatDate(): String {
        val dayOrMonth = this.toString()
        return if (dayOrMonth.length != 2) "0$dayOrMonth" else dayOrMonth
    }
}
