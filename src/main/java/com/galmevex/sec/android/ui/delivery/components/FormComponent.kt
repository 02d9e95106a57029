package com.galmevex.sec.android.ui.delivery.components

import com.galmevex.sec.delivery.models.DataRequirement

/**
 * A form field view. setContent fills it from a requirement and an optional prefill, and getValue
 * reads the answer back as a string.
 */
interface FormComponent {
    fun setContent(requirement: DataRequirement, prefill: String?)
    fun getValue(): String
}

/** The answer as a property, read so by the steps. */
val FormComponent.value: String get() = getValue()
