/*
 * Closed set of connection kinds, where only IfxBle carries data: an address.
 */
package com.galmevex.sec.android.model

sealed class ConnectionType {
  object Nfc: ConnectionType()
  object PhoneEse: ConnectionType()
  data class IfxBle(val address: String) : ConnectionType()
  object GalmevexBle: ConnectionType()
}
