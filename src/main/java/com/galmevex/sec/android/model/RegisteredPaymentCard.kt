/*
 * Builds a stored card record from a PaymentCard and a token, masking the number and formatting
 * the expiry.
 */
package com.galmevex.sec.android.model

data class RegisteredPaymentCard(
    val token: String,
    val obfuscatedCardNumber: String,
    val userFriendlyName: String,
    val expirationDay: String,
    val confirmed: Boolean = false,
    val cardScheme: CardScheme
) {
    companion object {
        /**
         * Throws if the card number is shorter than four characters; the masked number also serves
         * as the friendly name, and confirmed stays false.
         */
        fun from(origin: PaymentCard, token: String): RegisteredPaymentCard {
            // Only the last four digits of the card number stay visible
            val cardNumber =
                "XXXX XXXX XXXX " + origin.cardNumber.substring(origin.cardNumber.length - 4)
            // Joins month and year with a slash as given, so 3 and 27 yield "3/27".
            val expiration = "${origin.expiryMonth}/${origin.expiryYear}"

            return RegisteredPaymentCard(
                token,
                cardNumber,
                cardNumber,
                expiration,
                cardScheme = origin.scheme
            )
        }
    }
}
