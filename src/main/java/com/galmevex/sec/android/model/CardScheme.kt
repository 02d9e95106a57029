/*
 * Enumerates payment card schemes, plus a separate UNKNOWN constant.
 */
package com.galmevex.sec.android.model

enum class CardScheme {
  MASTERCARD,
  DINERS,
  DISCOVER,
  MAESTRO,
  VISA,
  AMEX,
  JCB,
  UNKNOWN,
}
