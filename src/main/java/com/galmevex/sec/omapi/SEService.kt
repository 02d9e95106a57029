/*
 * Abstracts the secure-element service: its readers, connection state and shutdown.
 */
package com.galmevex.sec.omapi

interface SEService {
    fun getReaders(): Array<Reader>

    fun isConnected(): Boolean

    fun shutdown()
}
