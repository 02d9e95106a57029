/*
 * Defines a secure element session: opening basic or logical channels, reporting closed state,
 * closing channels or itself.
 */
package com.galmevex.sec.omapi

import java.io.IOException

interface Session {

    @Throws(IOException::class)
    fun openBasicChannel(aid: ByteArray?, p2: Byte): Channel?

    @Throws(IOException::class)
    fun openLogicalChannel(aid: ByteArray?, p2: Byte): Channel?

    fun isClosed(): Boolean

    fun closeChannels()

    fun close()

}
