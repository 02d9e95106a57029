/*
 * Helpers on TextInputEditText used by the card form. One sets the field's length limit by
 * replacing or appending an InputFilter.LengthFilter among its filters. The other places a
 * fixed-size icon at the field's end side.
 */
package com.galmevex.sec.android.ui.extra

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.InputFilter
import com.galmevex.sec.android.helpers.toPx
import com.google.android.material.textfield.TextInputEditText

@SuppressLint("RestrictedApi")
internal fun TextInputEditText.setMaxLen(maxLength: Int) {
    val maxLengthFilter = InputFilter.LengthFilter(maxLength)

    val currentFilters = filters
    // Only the first LengthFilter is replaced, and the other filters keep their order.
    val existingFilterIndex = currentFilters.indexOfFirst { it is InputFilter.LengthFilter }

    if (existingFilterIndex != -1) {
        currentFilters[existingFilterIndex] = maxLengthFilter
        // Set again, so the editable's own copy of the filters gets the new limit too.
        filters = currentFilters
    } else {
        // Array plus an element creates a new array with the length filter appended last.
        filters = currentFilters + maxLengthFilter
    }

    invalidate()
}

internal fun TextInputEditText.setDrawableRight(drawable: Drawable?) {
    // setCompoundDrawablesRelative uses the drawable's bounds, so they are set first, here 38 by
    // 24 converted through toPx. A null drawable clears the end slot.
    drawable?.setBounds(0, 0, 38.toPx(), 24.toPx())
    setCompoundDrawablesRelative(null, null, drawable, null)
}
