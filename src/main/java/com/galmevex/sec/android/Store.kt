/*
 * Defines one top-level ReKotlin store that combines appReducer with five middleware. It is
 * created when this file's class is first used.
 */
package com.galmevex.sec.android

import com.galmevex.sec.android.middleware.deliveryMiddleware
import com.galmevex.sec.android.middleware.deviceMiddleware
import com.galmevex.sec.android.middleware.loggingMiddleware
import com.galmevex.sec.android.middleware.networkMiddleware
import com.galmevex.sec.android.middleware.phoneSeMiddleware
import com.galmevex.sec.android.reducers.appReducer

import org.rekotlin.Store

/**
 * With a null state, appReducer must build the first state. loggingMiddleware is listed first, so
 * it handles each action earliest.
 */
val store = Store(
        reducer = ::appReducer,
        state = null,
        middleware = listOf(
                loggingMiddleware,
                deviceMiddleware,
                networkMiddleware,
                deliveryMiddleware,
                phoneSeMiddleware
        )
)
