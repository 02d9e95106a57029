package com.galmevex.sec.delivery.models

/**
 * What the issuer's app returns from a step-up; sent as JSON (property names) as the answer.
 */
data class FpAppStepupReturn(
    val response: String?,
    val stepUpAuthCode: String?,
    val issuerMobileAppAuthResponse: String?,
    val tav: String?,
    val tokenUniqueReference: String?
)
