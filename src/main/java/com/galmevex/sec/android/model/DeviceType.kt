/*
 * Enumerates two device kinds named like the Nfc and PhoneEse connection types.
 */
package com.galmevex.sec.android.model

enum class DeviceType {
  Nfc,
  PhoneEse
}
