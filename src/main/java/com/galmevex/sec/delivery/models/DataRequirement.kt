package com.galmevex.sec.delivery.models

import com.galmevex.sec.core.models.FieldRequirement
import com.galmevex.sec.core.models.Translations

/**
 * Something the user must give before or during a delivery, answered as a string under id.
 * Not sealed: form code matches only the kinds it handles.
 */
abstract class DataRequirement {
    abstract val id: String

    data class Bool(val label: Translations, override val id: String) : DataRequirement()
    data class EditText(val label: Translations, override val id: String, val mandatory: Boolean) : DataRequirement()
    data class EditEmail(val label: Translations, override val id: String, val mandatory: Boolean) : DataRequirement()
    data class EditNumber(val label: Translations, override val id: String, val mandatory: Boolean) : DataRequirement()
    data class EditObfuscatedNumber(val label: Translations, override val id: String, val mandatory: Boolean) : DataRequirement()
    data class Checkbox(val label: Translations, override val id: String) : DataRequirement()
    data class Date(val label: Translations, override val id: String) : DataRequirement()

    /** Markdown text to show. */
    data class Text(val label: Translations, override val id: String) : DataRequirement()

    /** The label holds the image URL. */
    data class Image(val label: Translations, override val id: String) : DataRequirement()

    /** One option per line of the label; the answer is the chosen index. */
    data class OptionAsRadioButton(val label: Translations, override val id: String) : DataRequirement()
    data class OptionsAsButton(val label: Translations, override val id: String) : DataRequirement()

    /** Answered with the PaymentCard JSON. */
    data class PaymentCard(override val id: String) : DataRequirement()
    data class OpenUrl(val label: Translations, val url: String, override val id: String) : DataRequirement()

    /** Issuer app step-up: answered with the FpAppStepupReturn JSON. */
    data class FpAppStepupAndroid(
        val appPackage: String?,
        val qualifiedAppName: String?,
        val intentExtra: String?,
        override val id: String
    ) : DataRequirement()
    data class FpAppUrlStepupAndroid(val url: String, override val id: String) : DataRequirement()

    companion object {
        /**
         * Null for an unknown type, or an openUrl / fpAppUrlStepupAndroid field without url.
         */
        fun from(field: FieldRequirement): DataRequirement? {
            val label = field.label ?: Translations(emptyMap<String, String>())
            val id = field.id
            return when (field.type) {
                "bool" -> Bool(label, id)
                "text" -> EditText(label, id, field.mandatory)
                "email" -> EditEmail(label, id, field.mandatory)
                "number" -> EditNumber(label, id, field.mandatory)
                "obfuscatedNumber" -> EditObfuscatedNumber(label, id, field.mandatory)
                "checkbox" -> Checkbox(label, id)
                "date" -> Date(label, id)
                "staticText" -> Text(label, id)
                "image" -> Image(label, id)
                "radio" -> OptionAsRadioButton(label, id)
                "options" -> OptionsAsButton(label, id)
                "paymentCard" -> PaymentCard(id)
                "openUrl" -> field.url?.let { OpenUrl(label, it, id) }
                "fpAppStepupAndroid" -> FpAppStepupAndroid(field.appPackage, field.qualifiedAppName, field.intentExtra, id)
                "fpAppUrlStepupAndroid" -> field.url?.let { FpAppUrlStepupAndroid(it, id) }
                else -> null
            }
        }
    }
}

/**
 * Ids of the answers gathered by the setup steps themselves (confirmation, email, phone number).
 */
enum class SetupRequirementIds(val value: String) {
    Confirmation("confirmation"),
    Email("email"),
    Msisdn("msisdn")
}

private val setupIds = SetupRequirementIds.values().map { it.value }

/**
 * The answers that go into ServiceDeliveryRequired.fields: all but the setup ones, without nulls.
 */
fun filterExtraRequirements(responses: Map<String, String?>): Map<String, String> =
    responses.filterKeys { it !in setupIds }.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

/**
 * The requirements that a form shows: all but the setup ones.
 */
fun List<DataRequirement>.filterExtraRequirements(): List<DataRequirement> = filter { it.id !in setupIds }
