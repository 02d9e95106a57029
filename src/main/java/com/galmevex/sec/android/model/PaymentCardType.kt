/*
 * Describes a card type by integer pairs and an allowed length span.
 */
package com.galmevex.sec.android.model

data class PaymentCardType(val ranges: Array<Pair<Int, Int>>, val minLength: Int, val maxLength: Int)
