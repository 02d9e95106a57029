package com.galmevex.sec.android.model

import java.util.Calendar

/**
 * A card as entered in the payment card form, sent as JSON (keys cardNumber, expiryMonth,
 * expiryYear, cvv). expiryYear has two digits. scheme has no backing field, so it stays out of
 * the JSON.
 */
data class PaymentCard(
    val cardNumber: String,
    val expiryMonth: Int,
    val expiryYear: Int,
    val cvv: String
) {
    val scheme: CardScheme
        get() = schemeOf(cardNumber)

    /**
     * A known scheme, a length the scheme allows, a good Luhn check digit, a month 1..12 and an
     * expiry not in the past, and a 3 (Amex: 4) digit CVV unless the scheme has none (Maestro).
     */
    fun isValid(): Boolean {
        val type = paymentCardTypes[scheme] ?: return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR) % 100
        val thisMonth = now.get(Calendar.MONTH) + 1
        val cvvLength = if (scheme == CardScheme.AMEX) 4 else 3
        return cardNumber.all { it.isDigit() } &&
            cardNumber.length in type.minLength..type.maxLength &&
            luhn(cardNumber) &&
            expiryMonth in 1..12 &&
            (expiryYear > thisYear || (expiryYear == thisYear && expiryMonth >= thisMonth)) &&
            (scheme == CardScheme.MAESTRO || (cvv.length == cvvLength && cvv.all { it.isDigit() }))
    }
}

/**
 * IIN ranges (as prefixes: (51, 55) matches numbers starting 51..55) and PAN lengths per scheme.
 * Schemes are tried in CardScheme order, so Discover's 6011/65 win over Maestro's 6.
 */
private val paymentCardTypes: Map<CardScheme, PaymentCardType> = linkedMapOf(
    CardScheme.MASTERCARD to PaymentCardType(arrayOf(51 to 55, 2221 to 2720), 16, 16),
    CardScheme.DINERS to PaymentCardType(arrayOf(300 to 305, 36 to 36, 38 to 39), 14, 19),
    CardScheme.DISCOVER to PaymentCardType(arrayOf(6011 to 6011, 644 to 649, 65 to 65), 16, 19),
    CardScheme.MAESTRO to PaymentCardType(arrayOf(50 to 50, 56 to 69), 12, 19),
    CardScheme.VISA to PaymentCardType(arrayOf(4 to 4), 13, 19),
    CardScheme.AMEX to PaymentCardType(arrayOf(34 to 34, 37 to 37), 15, 15),
    CardScheme.JCB to PaymentCardType(arrayOf(3528 to 3589), 16, 19),
)

private fun schemeOf(number: String): CardScheme =
    paymentCardTypes.entries.firstOrNull { (_, type) ->
        type.ranges.any { (from, to) ->
            val digits = from.toString().length
            number.length >= digits && number.take(digits).toIntOrNull()?.let { it in from..to } == true
        }
    }?.key ?: CardScheme.UNKNOWN

private fun luhn(number: String): Boolean =
    number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

/**
 * The longest PAN of the scheme; 19 for an unknown one.
 */
fun maxPanLengthForScheme(scheme: CardScheme): Int = paymentCardTypes[scheme]?.maxLength ?: 19

/**
 * Spaces in the PAN as the form shows it, in groups of four.
 */
fun numSpacesForPanPresentation(scheme: CardScheme): Int = (maxPanLengthForScheme(scheme) - 1) / 4
