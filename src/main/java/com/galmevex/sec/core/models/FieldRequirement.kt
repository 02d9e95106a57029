package com.galmevex.sec.core.models

import java.io.Serializable

/**
 * One field that a service or a delivery session asks the user for. type is one of bool, text,
 * email, number, obfuscatedNumber, checkbox, date, staticText, image, radio, options, paymentCard,
 * openUrl, fpAppStepupAndroid, fpAppUrlStepupAndroid (see DataRequirement.from).
 */
data class FieldRequirement(
    val id: String,
    val type: String,
    val label: Translations?,
    val mandatory: Boolean = false,
    val url: String? = null,
    val appPackage: String? = null,
    val qualifiedAppName: String? = null,
    val intentExtra: String? = null
) : Serializable
