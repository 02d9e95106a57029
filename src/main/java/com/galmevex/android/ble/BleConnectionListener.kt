/*
 * Callback interface with two no-argument hooks reporting connection success or failure.
 */
package com.galmevex.android.ble

interface BleConnectionListener {

    fun connectionEstablished()

    fun connectionFailed()
}
