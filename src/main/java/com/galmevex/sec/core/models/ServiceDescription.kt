package com.galmevex.sec.core.models

import java.io.Serializable

/**
 * What a service shows and asks for before a delivery. Absent fields are null; publicKey is the
 * service's key as base64 X.509, if it has one.
 */
data class ServiceDescription(
    val title: Translations,
    val description: Translations?,
    val termsAndConditions: String?,
    val confirmationRequired: Boolean?,
    val emailRequired: Translations?,
    val msisdnRequired: Translations?,
    val fieldsRequired: List<FieldRequirement>?,
    val publicKey: String?
) : Serializable

/**
 * A service of an app, with the app it belongs to.
 */
data class ServiceDescriptionResponse(
    val serviceId: String,
    val description: ServiceDescription,
    val app: AppDescription
)
