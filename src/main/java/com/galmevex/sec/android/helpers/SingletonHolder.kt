/*
 * Lazily creates one instance from a creator function and an argument, then shares it with every
 * later caller.
 */
package com.galmevex.sec.android.helpers

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    // double-checked locking; the creator is released once the instance exists
    fun getInstance(arg: A): T {
        // Reading the volatile field once into a local lets every call after creation skip the
        // lock.
        val i = instance
        if (i != null) return i

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // The argument is used only here, so arguments passed after the first creation
                // have no effect.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
