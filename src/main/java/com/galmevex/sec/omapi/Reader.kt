/*
 * Abstracts one secure-element reader, which opens sessions and closes them all.
 */
package com.galmevex.sec.omapi

import java.io.IOException

interface Reader {
    fun getName(): String

    fun isSecureElementPresent(): Boolean

    fun closeSessions()
    @Throws(IOException::class)
    fun openSession(): Session
}
