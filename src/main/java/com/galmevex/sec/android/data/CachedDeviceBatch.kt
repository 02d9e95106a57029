/*
 * Persisted batch reference; conversion to the library model reads only batchId.
 */
package com.galmevex.sec.android.data

data class CachedDeviceBatch(
        @Deprecated("Field not used anymore",
                replaceWith = ReplaceWith("Remove after prudential time"))
        val issuer: Long = 0,
        val batchId: Int
)
