/*
 * Abstracts one open secure-element channel: its select response, further selection, command
 * transmission and closing.
 */
package com.galmevex.sec.omapi

import java.io.IOException

interface Channel {
    fun getSelectResponse(): ByteArray?

    fun close()
    @Throws(IOException::class)
    fun selectNext(): Boolean
    @Throws(IOException::class)
    fun transmit(command: ByteArray): ByteArray
}
